/*
 * Covers gifts in the chat screen against the test server. A player with 10 coins opens an avatar
 * chat with the gift panel already shown and sends two roses. The test checks the gift row, the
 * toast, and the notify 605001 that reaches the owner's own connection. Then a crown the balance
 * cannot cover brings up the too-little-money dialog, which leads to recharge and charges nothing.
 * In the second test the player gives coffee over HTTP while the owner has the chat open. The
 * Store's balances and received gifts show what the server recorded.
 */
package cn.torvivel.venus.chat;

import static cn.torvivel.venus.chat.TextChatTest.last;
import static cn.torvivel.venus.chat.TextChatTest.openChat;
import static cn.torvivel.venus.chat.TextChatTest.providerWithFollower;
import static cn.torvivel.venus.chat.TextChatTest.rows;
import static cn.torvivel.venus.chat.TextChatTest.signInAndConnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.domain.RewardItem;
import venus.stub.WalletApi;
import venus.stub.Store;

/** Gifts in a chat: the gift list, the balance check, the gift message; a received gift shows. */
@RunWith(RobolectricTestRunner.class)
public class GiftChatTest {

    @After
    public void logOut() {
        new TextChatTest().logOut();
    }

    /**
     * This searches like EmojiChatTest.tapFace, but by RewardItem name on the first page of the
     * gift pager, and throws AssertionError if the gift is not there.
     */
    static void tapGift(ChatActivity chat, String name) {
        ViewPager pager = (ViewPager) chat.findViewById(R.id.chat_frag_gift_pager);
        Stand.until("the gifts on the panel", () -> pager.getChildCount() > 0);
        GridView grid = (GridView) pager.getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((RewardItem) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no gift " + name);
    }

    @Test
    public void aPlayerGivesAGiftWhatTheWalletAllows() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("林老师", true);
        Store.User me = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(owner, me);
        // 10 coins is enough for two roses at 2 each, leaving 6, but not for the crown that
        // follows.
        store.credit(me.id, 10);
        signInAndConnect(me);
        // The owner's own connection receives the gift notification and is closed by
        // try-with-resources, even if an assertion fails.
        try (Device ownerLine = Device.login(owner)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
            intent.putExtra(ChatActivity.FLAG_SEND_TO, ChatActivity.FLAG_SEND_TO_ACTOR);
            intent.putExtra(ChatActivity.TARGET_ID, avatar.id);
            // ACTOR_IS_GIFT opens the chat with the gift panel already visible, as the next check
            // confirms.
            intent.putExtra(ChatActivity.ACTOR_IS_GIFT, true);
            ChatActivity chat = Stand.launch(ChatActivity.class, intent);
            assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_frag_gift_panel).getVisibility());

            tapGift(chat, "玫瑰");
            // The name line shows the gift's unit price, and the quantity starts at 1; one press
            // of plus makes it 2, as the ×2 in the message below shows.
            assertEquals("玫瑰  2TA币", ((TextView) chat.findViewById(R.id.chat_frag_gift_name)).getText().toString());
            chat.findViewById(R.id.chat_frag_gift_plus).performClick();
            chat.findViewById(R.id.chat_frag_gift_send).performClick();
            Stand.until("the gift message", () -> "你赠送了玫瑰×2".equals(last(rows(chat))));
            assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
            JSONObject notify = ownerLine.await("the gift at the avatar's owner", m -> m.optInt("notify_type") == 605001);
            assertEquals(me.id, notify.getLong("fromId"));
            assertEquals(avatar.id, notify.getLong("toId"));
            assertEquals(1, notify.getLong("giftId"));
            assertEquals(2, notify.getInt("quantity"));
            // amount comes as a string. 2 per rose × 2 gives "4", which takes the balance from 10
            // to 6.
            assertEquals("4", notify.getString("amount"));
            assertEquals(6, store.balance(me.id));
            assertEquals(1, WalletApi.receivedGifts(store, avatar.id).size());

            // This reopens the gift panel after the first send, so a second gift can be picked.
            chat.findViewById(R.id.chat_frag_more_gift).performClick();
            tapGift(chat, "皇冠");
            // The crown costs more than the 6 coins left. The unchanged balance and gift count
            // below show that nothing was charged.
            chat.findViewById(R.id.chat_frag_gift_send).performClick();
            String tooLittle = chat.getString(R.string.dialog_money_no_enough);
            // The latest dialog is matched by its message text, not just by existing, so no other
            // dialog can end the wait.
            Stand.until("the too-little-money dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && tooLittle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The positive button leads to recharge, and idle() lets the click's start request go
            // through before it is read.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(RechargeActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
            assertEquals(6, store.balance(me.id));
            assertEquals(1, WalletApi.receivedGifts(store, avatar.id).size());
        }
    }

    @Test
    public void aReceivedGiftShowsInTheChatWithThePlayer() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(me, player);
        // The player gets 20 coins. 3 coffees at 5 each cost 15, leaving 5, and the owner's row
        // shows +15TA币.
        store.credit(player.id, 20);
        signInAndConnect(me);
        try (Device playerLine = Device.login(player)) {
            ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_PLAYER, player.id, avatar.id);
            // This waits until the content view is set, since a received gift can only show once
            // the list exists.
            Stand.until("the chat screen", () -> chat.findViewById(R.id.chat_frag_list) != null);
            // The gift is given from the player's side straight over HTTP with the player's token,
            // not through the screen. The reply counts as success when it has no errcode or an
            // errcode of 0.
            JSONObject answer = Device.http("GET", "/v2/gifts/coffee/present?avatarid=" + avatar.id + "&quantity=3",
                    playerLine.token);
            assertTrue(answer.toString(), !answer.has("errcode") || answer.getInt("errcode") == 0);
            // The gift arrives over the owner's connection and is drawn as the newest row, with
            // its quantity and the coins gained.
            Stand.until("the gift on the screen", () -> "你收到了咖啡×3，+15TA币".equals(last(rows(chat))));
            assertEquals(5, store.balance(player.id));
        }
    }
}
