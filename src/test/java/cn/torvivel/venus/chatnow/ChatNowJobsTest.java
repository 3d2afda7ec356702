/*
 * Robolectric tests of the "chat now" flows: broadcast requests, one-to-one invites, provider
 * answers, renewals, orders (pay, comment, complain), coupons and the free trial. One side runs
 * the app's real screens, and the other side is a Device socket client that sends named requests
 * and awaits numbered message types. Server state is arranged and checked through Store and
 * ChatNowApi. What the app recorded is read from its ORMLite message histories and PreferenceKit
 * keys. Tests that open the app's socket disconnect it in a finally block. startedFrom polls until
 * the expected activity is the next one started, and the test then launches it explicitly to
 * continue.
 */
package cn.torvivel.venus.chatnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Device;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowContinueActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowContinueForActorActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowOrderDetailActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseP2PActivity;
import cn.torvivel.venus.activity.chatnow.CouponsListFragmentActivity;
import cn.torvivel.venus.activity.chatnow.CurrentChatNowListActivity;
import cn.torvivel.venus.activity.chatnow.EvaluateOrderActivity;
import cn.torvivel.venus.activity.chatnow.OrderCommentActivity;
import cn.torvivel.venus.activity.chatnow.OrderComplainActivity;
import cn.torvivel.venus.activity.chatnow.OrderListFragmentActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.ChatNowApi;
import venus.stub.Store;

/** Chat now through the app's own screens; the other side is a plain socket client (Device). */
@RunWith(RobolectricTestRunner.class)
public class ChatNowJobsTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read fresh every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Store store = Stand.server().store();
    private final ChatNowApi api = ChatNowApi.of(Stand.server());

    static Store.Avatar avatar(Store.User owner, long character, String name, long price) {
        Store.Avatar a = Stand.server().store().createAvatar(owner.id, character, name);
        // The price is set on the returned object after creation. It is the value screens show
        // (for example "20") and the income offers carry.
        a.price = price;
        return a;
    }

    static Store.User player(String name, long balance) {
        Store.User u = Stand.newUser(name, false);
        // A balance of 0 is used by tests that need the payment or balance checks to fail.
        Stand.server().store().credit(u.id, balance);
        return u;
    }

    static String text(Activity screen, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static Intent startedFrom(Activity screen, Class<?> type) {
        // peek leaves the intent queued while polling, and only the head of the queue is examined.
        // If some other activity was started first and never taken, this waits until it times out.
        // Once the head matches, it is taken and returned.
        Stand.until(type.getSimpleName() + " to open", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown. Otherwise it is the message of the latest
        // dialog, which may be an earlier one.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The shown lists with this id (pages of a pager each have their own). */
    static List<ListView> lists(View view, int id, List<ListView> found) {
        // Depth-first search in view-tree order. A matching ListView's own children are not
        // searched.
        if (view instanceof ListView && view.getId() == id) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    static List<ListView> lists(Activity screen, int id) {
        // Starts at the decor view, so it finds lists on every page the pager has attached.
        return lists(screen.getWindow().getDecorView(), id, new ArrayList<>());
    }

    /**
     * Each history row becomes "chat_type:content", so a test can match either a type prefix such
     * as "5:" or a piece of text.
     */
    private List<String> actorChat() {
        DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<String> rows = new ArrayList<>();
        for (WithActorMessageHistory h : db.getWithActorMessageHistoryDao().queryForAll()) {
            rows.add(h.getChat_type() + ":" + h.getContent());
        }
        OpenHelperManager.releaseHelper();
        return rows;
    }

    private boolean playerChatHasRequest(int requestId) {
        DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        boolean found = false;
        for (WithPlayerMessageHistory h : db.getWithPlayerMessageHistoryDao().queryForAll()) {
            // |= scans every row. The result is true if any row has chat_type 5 and this request
            // id.
            found |= h.getChat_type() == 5 && h.getRequestId() == requestId;
        }
        OpenHelperManager.releaseHelper();
        return found;
    }

    private static boolean has(List<String> rows, String part) {
        for (String r : rows) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** A running one-to-one session of player and avatar, asked for and accepted by plain socket clients. */
    static int session(Store.User player, Store.Avatar avatar, Device owner) throws Exception {
        // The player line exists only inside this helper and is closed on return, while the owner
        // line stays open. The sid is made unique with nanoTime, so repeated calls don't collide.
        try (Device p = Device.login(player)) {
            p.send("p2p_chat_request", "sid", "s" + System.nanoTime(), "avatarid", avatar.id, "minutes", "30");
            // The owner takes the request id from 602001 and answers act 1. The player waits for
            // 602002 before the id is returned.
            int id = owner.await(602001).getInt("requestid");
            owner.send("p2p_chat_response", "requestid", id, "act", 1);
            p.await(602002);
            return id;
        }
    }

    @Test
    public void chatNowToManyOpensTheChatWithTheProviderWhoTookIt() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9003, "雨声", 20);
        Store.User other = Stand.newUser("阿木", true);
        avatar(other, 9003, "木木", 10);
        Store.User player = player("阿青", 100);
        // Two providers are online, each with an avatar of the same character id but a different
        // price, so the offer reaches both.
        try (Device p1 = Device.login(provider); Device p2 = Device.login(other)) {
            Stand.signIn(player);
            Device.connectApp(player);
            ChatNowActivity screen = Stand.launch(ChatNowActivity.class, new Intent(context, ChatNowActivity.class));
            // Choosing the not-free option and then a role through the role picker's result is
            // what lets the request go out as a paid one.
            click(screen, R.id.chat_now_not_free_text);
            click(screen, R.id.chat_now_role_layout);
            IntentForResult role = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(role.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(".search_role_type", "心理咨询").putExtra(".search_role_type_name", "心理咨询"));
            ((EditText) screen.findViewById(R.id.chat_now_edit)).setText("最近睡不好");
            click(screen, R.id.chat_now_button);

            // The first provider's offer carries the note and lists its own avatar with income
            // "20", the price set above.
            JSONObject offer = p1.await(601001);
            assertEquals("最近睡不好", offer.getString("note"));
            JSONObject mine = offer.getJSONArray("avatars").getJSONObject(0);
            assertEquals(rain.id, mine.getLong("id"));
            assertEquals("20", mine.getString("income"));
            int requestId = offer.getInt("requestid");
            p2.await(601001);
            // Only the first provider takes the request. The taker gets errno 0, and the other
            // provider gets 601006.
            p1.send("chat_response", "requestid", requestId, "avatarid", rain.id);
            assertEquals(0, p1.await(601005).getJSONObject("callback").getInt("errno"));
            p2.await(601006);

            Intent chat = startedFrom(screen, ChatActivity.class);
            // Flag 2 is the avatar chat in openChat's numbering, and it targets the avatar that
            // took the request.
            assertEquals(2, chat.getIntExtra("flag", 0));
            assertEquals(rain.id, chat.getLongExtra("target_id", 0));
            assertTrue(chat.getBooleanExtra("chat_now_flag", false));
            assertTrue(actorChat().toString(), has(actorChat(), "雨声接受了您的马上聊请求"));
            // The key joins the player id and avatar id with no separator. For example, ids 7 and
            // 12 give ".chat_now_last_req_id_712".
            assertEquals(requestId, PreferenceKit.getInt(context, ".chat_now_last_req_id_" + player.id + rain.id, 0));
            ChatNowApi.Session session = api.session(requestId);
            assertEquals(rain.id, session.avatarId);
            assertEquals(ChatNowApi.ORDER_SERVING, session.order.status);
        } finally {
            Device.disconnectApp(player);
        }
    }

    @Test
    public void aRequestNobodyCanTakeComesBackWithTheCodesMessages() throws Exception {
        Store.User player = player("阿青", 0);
        Stand.signIn(player);
        Device.connectApp(player);
        try {
            ChatNowActivity screen = Stand.launch(ChatNowActivity.class, new Intent(context, ChatNowActivity.class));
            // Without choosing the not-free option, a non-member gets the members-only free-trial
            // toast.
            click(screen, R.id.chat_now_button);
            assertEquals("您还不是会员，开通会员才能享受免费试聊", ShadowToast.getTextOfLatestToast());

            click(screen, R.id.chat_now_not_free_text);
            click(screen, R.id.chat_now_role_layout);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(".search_role_type", "法律顾问").putExtra(".search_role_type_name", "法律顾问"));
            click(screen, R.id.chat_now_button);
            // No provider is online for this role, so a no-match dialog comes back.
            Stand.until("the no-match message", () -> "暂时没有符合条件的TA在线，请稍后再试".equals(dialogMessage()));

            Store.User provider = Stand.newUser("老周", true);
            avatar(provider, 9006, "周律师", 30);
            try (Device p = Device.login(provider)) {
                // Clears the stored last chat-now date before the next attempt.
                PreferenceKit.putLong(context, "preference_last_chatnow_date", 0);
                click(screen, R.id.chat_now_button);
                // The price of 30 exceeds the balance of 0. Confirming the dialog must open
                // RechargeActivity, and the provider must never see an offer.
                Stand.until("the balance message", () -> "您的TA币余额不足以支付本次订单，是否立即充值？".equals(dialogMessage()));
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                startedFrom(screen, RechargeActivity.class);
                assertEquals(0, p.count(601001));
            }
        } finally {
            Device.disconnectApp(player);
        }
    }

    @Test
    public void oneToOneInviteOpensTheChatAndThePlayerHearsTheAnswer() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9001, "雨声", 20);
        Store.User player = player("阿青", 100);
        store.followAvatar(player.id, rain.id);
        Stand.signIn(player);
        Device.connectApp(player);
        // The outside flag plus the actor id opens the one-to-one form for one avatar.
        Intent invite = new Intent(context, ChatNowP2PActivity.class)
                .putExtra(".chatnow_1on1_outside", true).putExtra(".chatnow_1on1_actor_id", rain.id);
        try {
            ChatNowP2PActivity offline = Stand.launch(ChatNowP2PActivity.class, invite);
            Stand.until("the price", () -> "20".equals(text(offline, R.id.chat_now_money_text)));
            click(offline, R.id.chat_now_button);
            // With the provider offline, the invite screen closes itself and an offline hint is
            // written to the chat history.
            Stand.until("the refused invite to close", offline::isFinishing);
            assertTrue(has(actorChat(), "TA当前不在线"));

            try (Device p = Device.login(provider)) {
                ChatNowP2PActivity screen = Stand.launch(ChatNowP2PActivity.class, invite);
                Stand.until("the price", () -> "20".equals(text(screen, R.id.chat_now_money_text)));
                ((EditText) screen.findViewById(R.id.chat_now_edit)).setText("聊聊工作");
                click(screen, R.id.chat_now_button);
                JSONObject asked = p.await(602001);
                assertEquals("聊聊工作", asked.getString("note"));
                int requestId = asked.getInt("requestid");
                // The chat opens as soon as the invite is sent, before any answer. A chat_type 5
                // row is written at that point.
                Intent chat = startedFrom(screen, ChatActivity.class);
                assertEquals(rain.id, chat.getLongExtra("target_id", 0));
                assertTrue(has(actorChat(), "5:"));

                // Once the provider accepts over its socket, the app records the acceptance and
                // the request id for this player-avatar pair.
                p.send("p2p_chat_response", "requestid", requestId, "act", 1);
                Stand.until("the acceptance in the chat", () -> has(actorChat(), "雨声接受了您的马上聊请求"));
                assertEquals(requestId, PreferenceKit.getInt(context, ".chat_now_last_req_id_" + player.id + rain.id, 0));
                assertEquals(player.id, api.session(requestId).playerId);
            }
        } finally {
            Device.disconnectApp(player);
        }
    }

    @Test
    public void theProviderAcceptsOrRefusesAnInviteInItsScreen() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9001, "雨声", 20);
        Store.User player = player("阿青", 100);
        // Here the app is the provider and the player is the socket client, so the invite arrives
        // as a notification.
        Stand.signIn(provider);
        Device.connectApp(provider);
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Device p = Device.login(player)) {
            p.send("p2p_chat_request", "sid", "s1", "avatarid", rain.id, "minutes", "30", "note", "在吗");
            // The player learns the request id from 602004. The test then waits until the
            // provider's local history holds a chat_type 5 row for it.
            int requestId = p.await(602004).getInt("requestid");
            Stand.until("the request in the chat with the player", () -> playerChatHasRequest(requestId));
            Intent opened = null;
            // Picks the notification whose saved intent carries this request id. If several match,
            // the last one wins.
            for (Notification n : shadowOf(notices).getAllNotifications()) {
                Intent saved = shadowOf(n.contentIntent).getSavedIntent();
                if (saved.getIntExtra(".chat_now_req_id", 0) == requestId) {
                    opened = saved;
                }
            }
            ChatNowResponseP2PActivity screen = Stand.launch(ChatNowResponseP2PActivity.class, opened);
            // Name and note are joined with a space. For example, "阿青" and "留言：在吗" give "阿青
            // 留言：在吗".
            assertEquals("阿青 留言：在吗", text(screen, R.id.p2p_name_text) + " " + text(screen, R.id.p2p_note_text));
            click(screen, R.id.p2p_accept_btn);
            assertTrue(p.await(602002).getString("hint").contains("雨声接受了"));
            Intent chat = startedFrom(screen, ChatActivity.class);
            // Flag 3 is the provider-side chat: it targets the player and carries the accepting
            // avatar.
            assertEquals(3, chat.getIntExtra("flag", 0));
            assertEquals(player.id, chat.getLongExtra("target_id", 0));
            assertEquals(rain.id, chat.getLongExtra(".avatar_friends_target_id", 0));
            // The first session is ended before the second invite is sent.
            api.endSession(requestId);

            p.send("p2p_chat_request", "sid", "s2", "avatarid", rain.id, "minutes", "60", "note", "想聊聊考研的压力");
            // count counts every 602004 the player has received so far, so 2 means the second
            // invite has arrived.
            Stand.until("the second invite", () -> p.count(602004) == 2);
            // The second request's id is looked up on the server by player and sid. The refusal
            // screen is then opened straight from it, without a notification.
            int second = api.request(player.id, "s2").id;
            Stand.until("the second request in the chat", () -> playerChatHasRequest(second));
            ChatNowResponseP2PActivity refuse = Stand.launch(ChatNowResponseP2PActivity.class,
                    new Intent(context, ChatNowResponseP2PActivity.class).putExtra(".chat_now_req_id", second));
            assertEquals("留言：想聊聊考研的压力", text(refuse, R.id.p2p_note_text));
            click(refuse, R.id.p2p_refuse_btn);
            assertTrue(p.await(602003).getString("hint").contains("拒绝"));
            assertEquals(ChatNowApi.REFUSED, api.request(second).state);
        } finally {
            Device.disconnectApp(provider);
        }
    }

    @Test
    public void aProviderTakesAnOpenRequestFromItsList() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9003, "雨声", 20);
        Store.User player = player("阿青", 100);
        Stand.signIn(provider);
        Device.connectApp(provider);
        try (Device p = Device.login(player)) {
            // A broadcast request with a role scope, rather than one aimed at an avatar. Success
            // is confirmed to the player with 601007 before the list is opened.
            p.send("chat_request", "sid", "s1", "scope", new JSONArray().put(new JSONObject().put("code", "心理咨询")),
                    "minutes", "60", "note", "想找人聊聊", "min", 0, "max", 30);
            assertEquals("success", p.await(601007).getString("result"));
            CurrentChatNowListActivity list = Stand.launch(CurrentChatNowListActivity.class,
                    new Intent(context, CurrentChatNowListActivity.class));
            ListView requests = list.findViewById(R.id.current_chatnow_list_view);
            Stand.until("the request in the list", () -> requests.getAdapter().getCount() == 1);
            // Tapping the only request must start ChatNowResponseActivity. The test launches it
            // from that intent.
            shadowOf(requests).performItemClick(0);
            ChatNowResponseActivity screen = Stand.launch(ChatNowResponseActivity.class,
                    startedFrom(list, ChatNowResponseActivity.class));
            assertEquals("阿青", text(screen, R.id.response_name_text));
            assertEquals("60分钟", text(screen, R.id.response_time_text));
            assertEquals("想找人聊聊", text(screen, R.id.response_note_text));
            // Accepting opens a dialog of avatars to answer with. The first item is taken, which
            // here is the only avatar.
            click(screen, R.id.response_accept_btn);
            Dialog choose = ShadowDialog.getLatestDialog();
            shadowOf((ListView) choose.findViewById(R.id.dialog_lv)).performItemClick(0);

            JSONObject told = p.await(601003);
            assertEquals(rain.id, told.getJSONObject("avatar").getLong("id"));
            Intent chat = startedFrom(screen, ChatActivity.class);
            assertEquals(3, chat.getIntExtra("flag", 0));
            assertEquals(rain.id, chat.getLongExtra(".avatar_friends_target_id", 0));
            // The list must drop the request after it is taken.
            Stand.until("the taken request to leave the list", () -> requests.getAdapter().getCount() == 0);

            int requestId = told.getInt("requestid");
            // Sets five minutes left on the server. The countdown is checked only by its prefix,
            // so the ticking seconds don't matter.
            api.setRest(requestId, 5 * 60_000);
            ChatNowContinueForActorActivity clock = Stand.launch(ChatNowContinueForActorActivity.class,
                    new Intent(context, ChatNowContinueForActorActivity.class).putExtra(".chatnow_request_id", requestId));
            Stand.until("the time left", () -> text(clock, R.id.chat_now_count_down_text).startsWith("00:0"));
        } finally {
            Device.disconnectApp(provider);
        }
    }

    @Test
    public void renewingARunningSessionAddsTheMinutesTheProviderAgreedTo() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9001, "雨声", 20);
        Store.User player = player("阿青", 100);
        store.followAvatar(player.id, rain.id);
        Stand.signIn(player);
        // The returned service is used to send the invite directly, without going through a
        // screen.
        SocketClientService service = Device.connectApp(player);
        try (Device p = Device.login(provider)) {
            service.sendP2pChatRequest(rain.id, "30", "", "s1", "");
            int requestId = p.await(602001).getInt("requestid");
            p.send("p2p_chat_response", "requestid", requestId, "act", 1);
            String key = ".chat_now_last_req_id_" + player.id + rain.id;
            // The stored last-request id for this player-avatar pair changes to the accepted id,
            // which marks the session as running on the app side.
            Stand.until("the session", () -> PreferenceKit.getInt(context, key, 0) == requestId);
            long end = api.session(requestId).endAt;

            ChatNowContinueActivity screen = Stand.launch(ChatNowContinueActivity.class,
                    new Intent(context, ChatNowContinueActivity.class)
                            .putExtra(".chatnow_1on1_actor_id", rain.id).putExtra(".chatnow_request_id", requestId));
            Stand.until("the time left and the price", () -> text(screen, R.id.chat_now_count_down_text)
                    .startsWith("00:") && "20".equals(text(screen, R.id.chat_now_money_text)));
            // Renewing sends the request, closes the screen with RESULT_OK and writes a success
            // line to the chat history.
            click(screen, R.id.chat_now_continue_button);
            Stand.until("the renewal to be sent", screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(has(actorChat(), "您的续聊请求发送成功"));

            // The provider gets the renewal under a new request id. Accepting it moves the stored
            // last-request id to that id.
            int renewal = p.await(603003).getInt("requestid");
            p.send("p2p_chat_response", "requestid", renewal, "act", 1);
            Stand.until("the provider's yes", () -> PreferenceKit.getInt(context, key, 0) == renewal);
            assertTrue(has(actorChat(), "雨声同意了您的续聊请求"));
            ChatNowApi.Session session = api.session(renewal);
            // Worked case: accepting a 30-minute renewal moves the end by 30 × 60 000 ms. The
            // order goes to 60 minutes and a quantity of 40, which is 2 × the price of 20.
            assertEquals(30 * 60_000L, session.endAt - end);
            assertEquals(60, api.orderOf(session.order.id).minutes);
            assertEquals(40, api.orderOf(session.order.id).quantity);
        } finally {
            Device.disconnectApp(player);
        }
    }

    @Test
    public void anOrderIsPaidFromTheWalletThenCommentedAndComplainedAbout() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9001, "雨声", 20);
        Store.User player = player("阿青", 20);
        long orderId;
        try (Device owner = Device.login(provider)) {
            // A session is run with plain sockets and then ended, which leaves an order waiting
            // for payment.
            int requestId = session(player, rain, owner);
            orderId = api.session(requestId).order.id;
            api.endSession(requestId);
            Stand.until("the order to wait for payment", () -> store.order(orderId).status == ChatNowApi.ORDER_NOT_PAYED);
        }
        // Debiting 20 from a balance of 20 leaves 0, so the first payment attempt must fail.
        store.debit(player.id, 20);
        Stand.signIn(player);
        OrderListFragmentActivity orders = Stand.launch(OrderListFragmentActivity.class,
                new Intent(context, OrderListFragmentActivity.class));
        // The orders screen is a pager. The first order_list must hold exactly this one order.
        Stand.until("the order in the list", () -> !lists(orders, R.id.order_list).isEmpty()
                && lists(orders, R.id.order_list).get(0).getAdapter().getCount() == 1);
        Stand.until("the unpaid badge", () -> orders.findViewById(R.id.wait_pay_num).getVisibility() == View.VISIBLE);
        ListView list = lists(orders, R.id.order_list).get(0);
        assertEquals(String.valueOf(orderId), ((OrderInfo) list.getAdapter().getItem(0)).getOrderId());
        shadowOf(list).performItemClick(0);
        // The item click starts the detail screen for a result, and the test launches it from that
        // intent.
        Intent open = shadowOf(orders).getNextStartedActivityForResult().intent;
        ChatNowOrderDetailActivity detail = Stand.launch(ChatNowOrderDetailActivity.class, open);
        Stand.until("the unpaid order", () -> "聊单待支付".equals(text(detail, R.id.order_detail_status_text)));
        assertEquals("20TA币", text(detail, R.id.order_detail_money));
        // bottom_btn3 is pay while the order is unpaid. The balance of 0 gets a refusal toast, and
        // the status stays unchanged.
        click(detail, R.id.bottom_btn3);
        Stand.until("the refusal", () -> "您的TA币余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ChatNowApi.ORDER_NOT_PAYED, store.order(orderId).status);

        // Worked case: the balance is 0 + 25, paying 20 leaves 5, and the provider receives 20.
        store.credit(player.id, 25);
        click(detail, R.id.bottom_btn3);
        Stand.until("the paid order", () -> "聊单待评价".equals(text(detail, R.id.order_detail_status_text)));
        assertEquals(5, store.balance(player.id));
        assertEquals(20, store.balance(provider.id));

        click(detail, R.id.bottom_btn1);
        IntentForResult toComment = shadowOf(detail).getNextStartedActivityForResult();
        OrderCommentActivity comment = Stand.launch(OrderCommentActivity.class, toComment.intent);
        // Four stars show as the title "很满意" once the comment is saved.
        click(comment, R.id.comment_4_star);
        ((EditText) comment.findViewById(R.id.comment_edit_text)).setText("很耐心");
        click(comment, R.id.btn_comment);
        Stand.until("the comment to be saved", comment::isFinishing);
        // Robolectric does not deliver the child's result by itself, so the test feeds RESULT_OK
        // to the detail screen by hand.
        shadowOf(detail).receiveResult(toComment.intent, Activity.RESULT_OK, null);
        Stand.until("the finished order", () -> "聊单已完成".equals(text(detail, R.id.order_detail_status_text)));
        assertEquals("很耐心", text(detail, R.id.order_comment_detail));
        assertEquals("很满意", text(detail, R.id.order_comment_title));

        // On a finished order the same bottom_btn3 now opens the complaint screen.
        click(detail, R.id.bottom_btn3);
        IntentForResult toComplain = shadowOf(detail).getNextStartedActivityForResult();
        OrderComplainActivity complain = Stand.launch(OrderComplainActivity.class, toComplain.intent);
        ((EditText) complain.findViewById(R.id.complain_edit_text)).setText("时间没聊满");
        click(complain, R.id.btn_complain);
        Stand.until("the complaint to be sent", complain::isFinishing);
        shadowOf(detail).receiveResult(toComplain.intent, Activity.RESULT_OK, null);
        Stand.until("the complaint shown", () -> "投诉中".equals(text(detail, R.id.order_detail_bottom_text)));
        assertEquals("时间没聊满", api.orderOf(orderId).complaint);

        EvaluateOrderActivity evaluate = Stand.launch(EvaluateOrderActivity.class,
                new Intent(context, EvaluateOrderActivity.class));
        // Submitting an empty evaluation must leave the screen open.
        click(evaluate, R.id.btn_submit_evaluation);
        assertFalse(evaluate.isFinishing());
    }

    @Test
    public void couponsAreListedByStateAndOneIsPickedForARequest() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9003, "雨声", 20);
        Store.User player = player("阿青", 100);
        // The first coupon stays valid. The second is marked used after it is given, and the third
        // is given with -1 and lands on the expired page.
        ChatNowApi.Coupon eight = api.giveCoupon(player.id, "八折券", 1, 8, 30);
        api.giveCoupon(player.id, "五元券", 2, 5, 30).used = true;
        api.giveCoupon(player.id, "过期券", 2, 5, -1);
        Stand.signIn(player);
        CouponsListFragmentActivity mine = Stand.launch(CouponsListFragmentActivity.class,
                new Intent(context, CouponsListFragmentActivity.class));
        // Pages in view-tree order: the unused page shows 八折券 and the used page shows 五元券.
        Stand.until("the unused and used pages", () -> "[[八折券], [五元券]]".equals(shown(mine).toString()));
        click(mine, R.id.coupons_tab_expired);
        Stand.until("the expired page", () -> shown(mine).contains(List.of("过期券")));

        Device.connectApp(player);
        try (Device p = Device.login(provider)) {
            ChatNowActivity screen = Stand.launch(ChatNowActivity.class, new Intent(context, ChatNowActivity.class));
            // On opening, the request screen fills in the first valid coupon by itself.
            Stand.until("the first valid coupon applied", () -> "八折券".equals(text(screen, R.id.chat_now_coupons_text)));
            click(screen, R.id.chat_now_not_free_text);
            click(screen, R.id.chat_now_coupons_layout);
            IntentForResult toPick = shadowOf(screen).getNextStartedActivityForResult();
            // The picker is opened with use-coupons type 1. Tapping the first valid coupon closes
            // it with that coupon's id as the result.
            assertEquals(1, toPick.intent.getIntExtra(".use_coupons_type", 0));
            CouponsListFragmentActivity pick = Stand.launch(CouponsListFragmentActivity.class, toPick.intent);
            Stand.until("the valid coupons", () -> shown(pick).contains(List.of("八折券")));
            shadowOf(lists(pick, R.id.coupons_list).get(0)).performItemClick(0);
            assertTrue(pick.isFinishing());
            Intent picked = shadowOf(pick).getResultIntent();
            assertEquals(eight.id, picked.getStringExtra(".use_coupons_id"));
            // The picker's result is fed back to the request screen by hand before sending.
            shadowOf(screen).receiveResult(toPick.intent, Activity.RESULT_OK, picked);
            click(screen, R.id.chat_now_button);

            JSONObject offer = p.await(601001);
            assertEquals(eight.id, offer.getString("couponid"));
            // Worked case: a price of 20 with the 八折券 coupon gives an income of "16". The coupon
            // then counts as used, and the order quantity is 16.
            assertEquals("16", offer.getJSONArray("avatars").getJSONObject(0).getString("income"));
            p.send("chat_response", "requestid", offer.getInt("requestid"), "avatarid", rain.id);
            startedFrom(screen, ChatActivity.class);
            assertTrue(api.coupon(eight.id).used);
            assertEquals(16, api.orderOf(api.session(offer.getInt("requestid")).order.id).quantity);
        } finally {
            Device.disconnectApp(player);
        }
    }

    /** The coupon names each page shows. */
    private static List<List<String>> shown(Activity screen) {
        // One list of names per coupons_list in view-tree order. Pages the pager has not attached
        // are missing.
        List<List<String>> pages = new ArrayList<>();
        for (ListView list : lists(screen, R.id.coupons_list)) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                names.add(((CouponsInfo) list.getAdapter().getItem(i)).getName());
            }
            pages.add(names);
        }
        return pages;
    }

    @Test
    public void aMemberGetsAFreeTrialWhereTheRulesAllowAndMayCancelIt() throws Exception {
        Store.User provider = Stand.newUser("小雨", true);
        Store.Avatar rain = avatar(provider, 9001, "雨声", 20);
        // Both avatars take part in the trial, and the player is a member with a balance of 0, so
        // only a free session can start.
        rain.joinChatTrial = true;
        Store.User other = Stand.newUser("阿木", true);
        avatar(other, 9002, "木木", 10).joinChatTrial = true;
        Store.User player = player("阿青", 0);
        player.member = true;
        store.followAvatar(player.id, rain.id);
        Stand.signIn(player);
        Device.connectApp(player);
        Intent invite = new Intent(context, ChatNowP2PActivity.class)
                .putExtra(".chatnow_1on1_outside", true).putExtra(".chatnow_1on1_actor_id", rain.id);
        try (Device p = Device.login(provider); Device p2 = Device.login(other)) {
            ChatNowP2PActivity screen = Stand.launch(ChatNowP2PActivity.class, invite);
            Stand.until("the free trial offered", () -> "免费试聊时长为10分钟".equals(text(screen, R.id.chat_now_free_remind)));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_now_free_or_not_layout).getVisibility());
            click(screen, R.id.chat_now_button);
            int requestId = p.await(602001).getInt("requestid");
            startedFrom(screen, ChatActivity.class);
            // The provider accepts the trial over HTTP with its own token instead of over the
            // socket, and expects errcode 0.
            assertEquals(0, Device.http("POST", "/v2/chat/trial/resp", p.token, "requestid", String.valueOf(requestId),
                    "type", "2", "act", "1", "avatarid", String.valueOf(rain.id)).optInt("errcode"));
            Stand.until("the acceptance in the chat", () -> has(actorChat(), "雨声接受了您的免费试聊请求"));
            ChatNowApi.Session trial = api.session(requestId);
            assertTrue(trial.trial);
            assertEquals(10, api.orderOf(trial.order.id).minutes);
            api.endSession(requestId);
            // When the trial ends, its 10-minute order goes to not-commented without any payment,
            // and the balance stays 0.
            Stand.until("the trial's order", () -> trial.order.status == ChatNowApi.ORDER_NOT_COMMENTED);
            assertEquals(0, store.balance(player.id));

            // A second one-to-one invite to the same avatar shows only the paid form, with the
            // trial layout gone.
            ChatNowP2PActivity again = Stand.launch(ChatNowP2PActivity.class, invite);
            Stand.until("the paid form only", () -> "20".equals(text(again, R.id.chat_now_money_text)));
            Stand.until("no trial the second time", () ->
                    again.findViewById(R.id.chat_now_free_or_not_layout).getVisibility() == View.GONE);

            // The broadcast screen still offers a 10-minute trial. Its offer reaches the other
            // provider, flagged as a trial.
            ChatNowActivity many = Stand.launch(ChatNowActivity.class, new Intent(context, ChatNowActivity.class));
            Stand.until("the trial length", () -> "免费试聊时长为10分钟".equals(text(many, R.id.chat_now_free_remind)));
            click(many, R.id.chat_now_button);
            JSONObject offer = p2.await(601001);
            assertTrue(offer.getBoolean("trial"));
            Stand.until("the wait dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.wait_taxi_cancel) != null);
            // Cancelling in the wait dialog sends the other provider 601004 with the same request
            // id. No session exists for that request afterwards.
            ShadowDialog.getLatestDialog().findViewById(R.id.wait_taxi_cancel).performClick();
            assertEquals(offer.getInt("requestid"), p2.await(601004).getInt("requestid"));
            // The first provider has received no broadcast offer at all.
            assertEquals(0, p.count(601001));
            assertNull(api.session(offer.getInt("requestid")));
        } finally {
            Device.disconnectApp(player);
        }
    }
}
