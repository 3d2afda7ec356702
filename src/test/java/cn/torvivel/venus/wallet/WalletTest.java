/*
 * Drives the wallet screens under Robolectric against the store of Stand's server. Each UI test
 * signs a user in with a set coin balance, clicks through the activities and waits with
 * Stand.until for an expected text. It then checks the store's balance, bills and gift stock.
 * Screen changes are followed through the intent each activity last started (next), and dialogs
 * through the latest AlertDialog shadow (press, rechargePrompt). row and collect flatten an
 * adapter row into its visible texts, each followed by '|', and the assertions compare against
 * that string. Some tests call ServiceManager, WalletApi or XmlParse directly to check the rules
 * without the UI.
 */
package cn.torvivel.venus.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.GiftStockActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.member.MemberInfoDetailActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.GiftHistoryActivity;
import cn.torvivel.venus.activity.user.MoneyBalanceActivity;
import cn.torvivel.venus.activity.user.MoneyBalanceDetailActivity;
import cn.torvivel.venus.activity.user.MyTaMoneyActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.activity.user.UserInfoNewActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.swiperefreshandload.view.SwipeRefreshLayout;
import cn.torvivel.venus.xml.WxUnifiedOrderResult;
import cn.torvivel.venus.xml.XmlParse;
import venus.stub.Store;
import venus.stub.VenusServer.ApiError;
import venus.stub.WalletApi;

/** Wallet, bills, recharge, gift shop, gift history, membership; and the balance and recharge rules. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * The Robolectric application, used to build intents, read the app's strings and make
     * ServiceManager calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every test reads balances, bills and stock back from this store after acting through the UI.
     */
    private final Store store = Stand.server().store();

    /**
     * Makes a user with the flag false (the providers below use true), credits the coins before
     * sign-in and returns the user so tests can look it up by id.
     */
    private Store.User signedIn(String name, long coins) {
        Store.User user = Stand.newUser(name, false);
        store.credit(user.id, coins);
        Stand.signIn(user);
        return user;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no such view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of one row of a list or grid, as the adapter draws it. */
    private static String row(AdapterView<?> list, int position) {
        // Each text is followed by '|', so a gift cell reads like "玫瑰|2TA币|库存：0|" and tests can
        // match a whole field with contains.
        StringBuilder text = new StringBuilder();
        // A null convertView makes the adapter inflate a fresh row, so the result does not depend
        // on what the list has drawn on screen.
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    /**
     * Walks depth first in child order. An invisible or gone view is skipped with its whole
     * subtree, so hidden labels never show up in a row string.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The TextView check comes first, so a TextView subclass such as a Button is read as text
        // and its children are not visited.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Takes the newest started intent from the shadow and asserts its target, failing with the
     * source screen's name if nothing was started. It then launches that same intent so the extras
     * reach the new screen.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Stand.launch(type, intent);
    }

    /**
     * Idling the main looper after the click runs the work the button posted before the caller
     * checks anything.
     */
    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The reset keeps a toast from an earlier step from satisfying the wait; the one-element array
     * carries the value out of the lambda, which cannot assign a local.
     */
    private static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        String[] toast = new String[1];
        Stand.until("a toast", () -> (toast[0] = ShadowToast.getTextOfLatestToast()) != null);
        return toast[0];
    }

    /** Waits for the code's "balance too low" dialog and takes its way to recharge. */
    private void rechargePrompt() {
        // Matches the app's own string resource, so the test follows any change to the wording.
        String prompt = context.getString(R.string.dialog_money_no_enough);
        // String.valueOf turns a missing message into "null" instead of throwing, so the loop
        // keeps waiting until the prompt is shown.
        Stand.until("the recharge prompt", () -> prompt.equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theWalletFromTheSideMenuShowsTheBalance() {
        Store.User user = signedIn("钱包", 120);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(context, MainActivity.class));
        main.findViewById(R.id.menu_money_bag).performClick();
        MyTaMoneyActivity wallet = next(main, MyTaMoneyActivity.class);
        // Opening the wallet only reads the balance; the assertion below shows the store still
        // holds all 120 coins.
        Stand.until("the balance", () -> "120".equals(text(wallet, R.id.my_ta_money)));
        assertEquals(120, store.balance(user.id));
    }

    @Test
    public void theBillsOfAMonthAndTheDetailOfOneWithItsLinks() throws JSONException {
        Store.User user = signedIn("账单", 100);
        Store.User provider = Stand.newUser("咨询师", true);
        Store.Avatar avatar = store.createAvatar(provider.id, 9001, "小安");
        WalletApi.Bill order = WalletApi.spend(store, user.id, 30, WalletApi.BILL_ORDER, "聊单");
        // The bill carries its order as JSON with the avatar and player, which the detail screen
        // later uses for its two profile links.
        order.order = new JSONObject().put("id", "300009").put("avatar", store.avatarJson(avatar))
                .put("player", store.playerJson(user));
        WalletApi.Bill old = WalletApi.spend(store, user.id, 25, WalletApi.BILL_MEMBER, "会员1个月");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Moves the member bill back one month so the month filter can be checked. Calendar.add
        // clamps the day, so March 31 becomes the last day of February and the date stays in the
        // previous month.
        old.time = lastMonth.getTime();

        MyTaMoneyActivity wallet = Stand.launch(MyTaMoneyActivity.class, new Intent(context, MyTaMoneyActivity.class));
        wallet.findViewById(R.id.ta_money_layout).performClick();
        MoneyBalanceActivity bills = next(wallet, MoneyBalanceActivity.class);
        AdapterView<?> list = (AdapterView<?>) bills.findViewById(R.id.balance_list);
        // Only the 30-coin order is in this month, so spending is 30 and income 0.
        Stand.until("this month's bills", () -> list.getCount() == 1);
        assertEquals("30", text(bills, R.id.balance_zhichu_all));
        assertEquals("0", text(bills, R.id.balance_shouru_all));
        assertTrue(row(list, 0), row(list, 0).contains("小安 - 交易担保|") && row(list, 0).contains("-30|"));

        // Switching to last month should show just the 25-coin member bill.
        pickMonth(bills, lastMonth);
        Stand.until("last month's bills", () -> "25".equals(text(bills, R.id.balance_zhichu_all)));
        assertEquals(1, list.getCount());
        assertTrue(row(list, 0).contains("-25|"));
        // The label is the one-based month, possibly zero-padded. For example, February is
        // Calendar.MONTH 1, so the expected value is "2", and a label "02" matches once its
        // leading zero is removed.
        assertEquals(String.valueOf(lastMonth.get(Calendar.MONTH) + 1),
                text(bills, R.id.balance_time_month).replaceFirst("^0", ""));

        pickMonth(bills, Calendar.getInstance());
        Stand.until("this month again", () -> "30".equals(text(bills, R.id.balance_zhichu_all)));
        // Clicks row 0 with a null view, which is the 30-coin order once this month is shown
        // again.
        list.performItemClick(null, 0, 0);
        MoneyBalanceDetailActivity detail = next(bills, MoneyBalanceDetailActivity.class);
        assertEquals("交易类型：交易担保", text(detail, R.id.balance_type));
        assertEquals("聊单号：300009", text(detail, R.id.balance_order_id));
        assertEquals("-30", text(detail, R.id.balance_amoount_text));
        assertEquals("账单", text(detail, R.id.balance_player_name));
        detail.findViewById(R.id.balance_avatar_layout).performClick();
        // The profile screens are only checked by their intents, not launched. The same
        // ".visited_user_id" extra carries the avatar id for one link and the user id for the
        // other.
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(AvatarInfoNewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(avatar.id), profile.getStringExtra(".visited_user_id"));
        detail.findViewById(R.id.balance_player_layout).performClick();
        profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserInfoNewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(user.id), profile.getStringExtra(".visited_user_id"));
    }

    /** Picks the month in the screen's MonthPickerDialog (a year and a month picker) and presses OK. */
    private static void pickMonth(Activity bills, Calendar month) {
        bills.findViewById(R.id.balance_time_choose).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        pickers(picker.getWindow().getDecorView(), pickers);
        pickers.get(0).setValue(month.get(Calendar.YEAR));
        pickers.get(1).setValue(month.get(Calendar.MONTH));
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Does not descend into a NumberPicker, whose own children would otherwise be searched too;
     * other views that are not groups are ignored.
     */
    private static void pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Recharging 100 coins shows a price of 10.00元. The payment then ends in failure, and the
     * result text names the unpaid order.
     */
    @Test
    public void aRechargeMakesAnOrderThatStaysUnpaid() throws Exception {
        Store.User user = signedIn("充值", 0);
        MyTaMoneyActivity wallet = Stand.launch(MyTaMoneyActivity.class, new Intent(context, MyTaMoneyActivity.class));
        wallet.findViewById(R.id.goto_recharge_btn).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        ((EditText) recharge.findViewById(R.id.recharge_amount_edit)).setText("100");
        Stand.until("the price", () -> "需支付：10.00元".equals(text(recharge, R.id.recharge_price_text)));
        recharge.findViewById(R.id.recharge_pay_btn).performClick();
        Stand.until("the payment's end", () -> text(recharge, R.id.recharge_result_text).startsWith("支付失败"));

        String result = text(recharge, R.id.recharge_result_text);
        assertTrue(result, result.endsWith("未支付，TA币未到账"));
        // Pulls the order number out of the result text: the word characters between "订单" and
        // "未支付". For example, "…订单AB12未支付…" gives "AB12".
        WalletApi.RechargeOrder order = WalletApi.rechargeOrder(store, result.replaceAll(".*订单(\\w+)未支付.*", "$1"));
        assertEquals(user.id, order.userId);
        assertEquals(100, order.amount);
        assertEquals(0, store.balance(user.id));
        // The failed payment still leaves one recharge bill, in the waiting state, and credits
        // nothing.
        List<WalletApi.Bill> bills = WalletApi.bills(store, user.id);
        assertEquals(1, bills.size());
        assertEquals(WalletApi.BILL_RECHARGE, bills.get(0).billingType);
        assertEquals(WalletApi.BILL_WAITING, bills.get(0).status);

        // the app reporting the order paid (ServiceManager.syncRechargeOrder) credits nothing
        ServiceCallback sync = ServiceManager.syncRechargeOrder(context, order.orderNo);
        assertFalse(sync.isSuccess());
        assertEquals(String.valueOf(WalletApi.ERR_NOT_PAID), sync.getCode());
        assertEquals(WalletApi.BILL_WAITING, bills.get(0).status);
        assertEquals(0, store.balance(user.id));
        assertEquals("0", ServiceManager.getMyTaMoney(context).getQuantity());
    }

    /** WeChat Pay's answer to an order, as RechargeActivity reads it: each tag in its own field. */
    @Test
    public void weChatPaysAnswerIsReadTagByTag() throws Exception {
        // return_code is SUCCESS while result_code is FAIL, so the assertions show that each field
        // is read on its own rather than one overall outcome. mch_id is present but not checked.
        String answer = "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><mch_id>10000100</mch_id>"
                + "<result_code>FAIL</result_code><err_code_des>订单已关闭</err_code_des></xml>";
        WxUnifiedOrderResult result = XmlParse.parseUnifiedOrderResult(new ByteArrayInputStream(answer.getBytes("UTF-8")));
        assertEquals("FAIL", result.getResult_code());
        assertEquals("OK", result.getReturn_msg());
        assertEquals("订单已关闭", result.getErr_code_des());
    }

    @Test
    public void theGiftShopSellsForTheBalanceIntoTheStock() {
        Store.User user = signedIn("礼物", 10);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(context, MainActivity.class));
        main.findViewById(R.id.menu_left_gift).performClick();
        GiftStockActivity shop = next(main, GiftStockActivity.class);
        AdapterView<?> grid = (AdapterView<?>) shop.findViewById(R.id.gift_gridview);
        // The shop lists five gifts; the first is the rose at 2 coins with none in stock yet.
        Stand.until("the gifts", () -> grid.getCount() == 5);
        assertEquals("玫瑰|2TA币|库存：0|", row(grid, 0));

        grid.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Two presses raise the count from 1 to 3, so the total is 3 × 2 = 6.0 coins.
        dialog.findViewById(R.id.reward_num_add).performClick();
        dialog.findViewById(R.id.reward_num_add).performClick();
        assertEquals("6.0TA币", ((TextView) dialog.findViewById(R.id.reward_num_gift_price)).getText().toString());
        assertEquals("购买成功", toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
        Stand.until("the stock", () -> row(grid, 0).equals("玫瑰|2TA币|库存：3|"));
        // 10 − 6 leaves 4 coins and 3 roses in stock under gift id "1". The bill's quantity is the
        // 6 coins spent, not the 3 gifts.
        assertEquals(4, store.balance(user.id));
        assertEquals(3, WalletApi.stock(store, user.id, "1"));
        WalletApi.Bill bill = WalletApi.bills(store, user.id).get(0);
        assertEquals(6, bill.quantity);
        assertEquals(WalletApi.BILL_GIFT_BUY, bill.billingType);

        // too few coins: the code's own message, and the way to recharge
        grid.performItemClick(null, 4, 4);
        press(DialogInterface.BUTTON_POSITIVE);
        rechargePrompt();
        assertNotNull(next(shop, RechargeActivity.class));
        assertEquals(4, store.balance(user.id));
        assertEquals(1, WalletApi.bills(store, user.id).size());
    }

    @Test
    public void theServerRefusesWhatTheBalanceCannotPay() throws Exception {
        Store.User user = signedIn("余额", 9);
        // With 9 coins, one "cake" is refused with code "1000". Four roses then cost 8 coins,
        // leaving 1 coin and 4 in stock.
        StringServiceCallback buy = ServiceManager.buyReward(context, "cake", 1);
        assertFalse(buy.isSuccess());
        assertEquals("1000", buy.getCode());
        assertTrue(ServiceManager.buyReward(context, "rose", 4).isSuccess());
        assertEquals(1, store.balance(user.id));
        assertEquals(4, WalletApi.stock(store, user.id, "1"));

        Store.User provider = Stand.newUser("收礼", true);
        Store.Avatar avatar = store.createAvatar(provider.id, 9002, "小暖");
        // presenting (ChatApi) takes the box first and buys what it lacks; too few coins change nothing
        try {
            // Five roses need one more than the 4 in stock, and the 1 coin left cannot buy it. The
            // call throws ERR_GIFT_BALANCE and the stock stays at 4.
            WalletApi.presentGift(store, user, avatar, "rose", 5);
            throw new AssertionError("presented without the coins");
        } catch (ApiError e) {
            assertEquals(WalletApi.ERR_GIFT_BALANCE, e.code);
        }
        assertEquals(4, WalletApi.stock(store, user.id, "1"));
        // Four roses come wholly from stock: the stock drops to 0, the balance stays 1, and no
        // bill is added beyond the earlier purchase.
        WalletApi.presentGift(store, user, avatar, "rose", 4);
        assertEquals(0, WalletApi.stock(store, user.id, "1"));
        assertEquals(1, store.balance(user.id));
        assertEquals(1, WalletApi.bills(store, user.id).size());
    }

    @Test
    public void theGiftHistoryOfAnAvatarAndOfMyOwnGifts() throws Exception {
        Store.User user = signedIn("送礼", 0);
        Store.User provider = Stand.newUser("收礼者", true);
        Store.Avatar avatar = store.createAvatar(provider.id, 9003, "小诗");
        // Each round credits 5 coins before presenting. Rounds 0 to 8 give 2 roses each and round
        // 9 gives 1 coffee, so the coffee is the newest of the ten.
        for (int i = 0; i < 10; i++) {
            store.credit(user.id, 5);
            WalletApi.presentGift(store, user, avatar, i == 9 ? "coffee" : "rose", i == 9 ? 1 : 2);
        }

        // Type 0 with the user's own name opens the list of gifts this user sent, newest first;
        // the received-gift count is hidden there.
        Intent mine = new Intent(context, GiftHistoryActivity.class).putExtra(".gift_his_type", 0)
                .putExtra(".gift_his_name", "送礼").putExtra(".gift_his_icon", "");
        GiftHistoryActivity history = Stand.launch(GiftHistoryActivity.class, mine);
        AdapterView<?> list = (AdapterView<?>) history.findViewById(R.id.gift_his_list);
        Stand.until("my gifts", () -> list.getCount() == 10);
        assertTrue(row(list, 0), row(list, 0).startsWith("咖啡×1|赠送给|小诗|"));
        assertEquals(View.GONE, history.findViewById(R.id.gift_num_text).getVisibility());
        // pulling up for more when nothing more is there keeps the list
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) history.findViewById(R.id.gift_his_swipe_container);
        // Reads the swipe layout's private load listener and loading flag to trigger a page load
        // without a gesture. Renaming either field makes this test fail with NoSuchFieldException.
        Field load = SwipeRefreshLayout.class.getDeclaredField("mLoadListener");
        Field loading = SwipeRefreshLayout.class.getDeclaredField("mLoading");
        load.setAccessible(true);
        loading.setAccessible(true);
        ((SwipeRefreshLayout.OnLoadListener) load.get(swipe)).onLoad();
        Stand.until("the second page", () -> {
            try {
                return !loading.getBoolean(swipe);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // The extra page brings nothing, so the list keeps its ten rows.
        assertEquals(10, list.getCount());

        // Type 1 with the avatar's id opens the gifts the avatar received. The last row is the
        // oldest gift, and the count text comes from the ".gift_avatar_count" extra.
        Intent received = new Intent(context, GiftHistoryActivity.class).putExtra(".gift_his_type", 1)
                .putExtra(".gift_his_actor_id", String.valueOf(avatar.id)).putExtra(".gift_avatar_count", "10")
                .putExtra(".gift_his_name", "小诗");
        GiftHistoryActivity avatarHistory = Stand.launch(GiftHistoryActivity.class, received);
        AdapterView<?> avatarList = (AdapterView<?>) avatarHistory.findViewById(R.id.gift_his_list);
        Stand.until("the avatar's gifts", () -> avatarList.getCount() == 10);
        assertTrue(row(avatarList, 9), row(avatarList, 9).startsWith("玫瑰×2|来自于|送礼|"));
        assertEquals("已收到 10 份打赏礼物", text(avatarHistory, R.id.gift_num_text));
    }

    @Test
    public void membershipShowsItsStatePricesAndPrivilegesAndIsBoughtWithTheBalance() {
        Store.User user = signedIn("会员", 30);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(context, MainActivity.class));
        main.findViewById(R.id.menu_left_member).performClick();
        MemberInfoDetailActivity member = next(main, MemberInfoDetailActivity.class);
        // The shown prices are 30 coins, 25 for one month and 238 for twelve. With 30 coins the
        // user can afford only some of them.
        Stand.until("the prices", () -> "30TA币".equals(text(member, R.id.member_price1)));
        assertEquals("25TA币/1个月", text(member, R.id.member_cut_price1));
        assertEquals("238TA币/12个月", text(member, R.id.member_cut_price4));
        Stand.until("the privileges", () -> ((ViewGroup) member.findViewById(R.id.member_privilege_list))
                .getChildCount() == 3);
        assertEquals("会员到期时间：您尚未开通会员", text(member, R.id.member_date_expire));

        member.findViewById(R.id.member_open_button).performClick();
        // Opening membership takes the first option: 30 − 25 leaves 5 coins and marks the user a
        // member. The expiry date then starts with the year, and the button turns to renewal.
        assertEquals("开通成功", toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
        Stand.until("the renewal button", () -> "续费会员".equals(text(member, R.id.member_open_button)));
        assertTrue(text(member, R.id.member_date_expire).startsWith("会员到期时间：20"));
        assertEquals(5, store.balance(user.id));
        assertTrue(user.member);
        assertEquals(WalletApi.BILL_MEMBER, WalletApi.bills(store, user.id).get(0).billingType);

        // renewing with too few coins: code 99999 brings the way to recharge; nothing is taken
        member.findViewById(R.id.member_price_layout2).performClick();
        member.findViewById(R.id.member_open_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        rechargePrompt();
        assertNotNull(next(member, RechargeActivity.class));
        assertEquals(5, store.balance(user.id));
        assertEquals(1, WalletApi.bills(store, user.id).size());
    }
}
