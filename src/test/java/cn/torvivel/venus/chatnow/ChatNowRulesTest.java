/*
 * Exercises the chat-now rules end to end: each test creates users and avatars through the shared
 * server's store, logs some of them in as Devices, drives requests over the device message channel
 * and over HTTP, and checks the pushed notices by their numeric codes. The helpers ask and invite
 * send a request and block for its direct answer, while errno and ids pull fields out of answers
 * and out of paged order or coupon lists. Balances are set with credit and debit right before a
 * step whose outcome depends on funds, so the order of credits and requests inside each test
 * matters.
 */
package cn.torvivel.venus.chatnow;

import static cn.torvivel.venus.Device.http;
import static cn.torvivel.venus.chatnow.ChatNowJobsTest.avatar;
import static cn.torvivel.venus.chatnow.ChatNowJobsTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.Stand;
import venus.stub.ChatNowApi;
import venus.stub.Store;
import venus.stub.WalletApi;

/** The rules the chat-now jobs rest on, on the stand-in: matching, first taker wins, timing, charging, orders, coupons. */
@RunWith(RobolectricTestRunner.class)
public class ChatNowRulesTest {

    /**
     * Both fields come from the same Stand.server(), so credits, coupons and session changes made
     * through them are what the logged-in devices see.
     */
    private final Store store = Stand.server().store();
    private final ChatNowApi api = ChatNowApi.of(Stand.server());

    /** A broadcast request; the 601007 answer. */
    private static JSONObject ask(Device player, String sid, String scope, int min, int max, String couponId)
            throws Exception {
        // Minutes are fixed at 30; min and max are the price range that matching compares with
        // each avatar's price, and a null coupon is sent as an empty string.
        player.send("chat_request", "sid", sid, "scope", new JSONArray().put(new JSONObject().put("code", scope)),
                "minutes", "30", "note", "", "min", min, "max", max, "couponid", couponId == null ? "" : couponId);
        return player.await(601007);
    }

    /** A one-to-one request; the 602004 answer. */
    private static JSONObject invite(Device player, Store.Avatar avatar, String couponId) throws Exception {
        // A fresh sid on every call lets the same player invite again and again, as the loop in
        // the order test does.
        player.send("p2p_chat_request", "sid", "s" + System.nanoTime(), "avatarid", avatar.id, "minutes", "30",
                "couponid", couponId == null ? "" : couponId);
        return player.await(602004);
    }

    /**
     * In these tests errno 0 marks an accepted action and any other value a refusal.
     */
    private static int errno(JSONObject notify) throws Exception {
        return notify.getJSONObject("callback").getInt("errno");
    }

    /**
     * Keeps the order of the page's content array, so assertions compare order as well as
     * membership; an empty content array gives an empty list.
     */
    private static List<String> ids(JSONObject page, String key) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray content = page.getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            ids.add(content.getJSONObject(i).getString(key));
        }
        return ids;
    }

    /**
     * Worked trace: no avatar has the scope 法律顾问, so condition fails. In range 0..10, prices 20
     * and 40 are out, and the price-5 avatar's owner never logs in, so range fails. The coupon is
     * bound to the price-40 avatar, which is outside 0..30, so coupon fails. With the range
     * passing, balance 0 fails until 20 is credited.
     */
    @Test
    public void requestsGoToOnlineProvidersInScopeAndPriceRangeWhoTakeTheCoupon() throws Exception {
        Store.User a = Stand.newUser("甲", true);
        Store.User b = Stand.newUser("乙", true);
        Store.User c = Stand.newUser("丙", true);
        Store.Avatar cheap = avatar(a, 9003, "甲一", 20);
        Store.Avatar dear = avatar(b, 9003, "乙一", 40);
        avatar(c, 9003, "丙一", 5);
        Store.User player = player("玩家", 0);
        ChatNowApi.Coupon onlyDear = api.giveCoupon(player.id, "乙专用", 2, 5, 30, dear.id);
        try (Device pa = Device.login(a); Device pb = Device.login(b); Device pp = Device.login(player)) {
            assertEquals("fail_no_match_for_condition", ask(pp, "s1", "法律顾问", 0, 30, null).getString("result"));
            JSONObject range = ask(pp, "s2", "心理咨询", 0, 10, null);
            assertEquals("fail_no_match_for_range", range.getString("result"));
            assertEquals("没有在您的费用区间内的TA，请调整费用区间", range.getString("hint"));
            assertEquals("fail_no_match_for_coupon", ask(pp, "s3", "心理咨询", 0, 30, onlyDear.id).getString("result"));
            assertEquals("fail_balance_not_enough", ask(pp, "s4", "心理咨询", 0, 30, null).getString("result"));
            store.credit(player.id, 20);
            assertEquals("success", ask(pp, "s5", "心理咨询", 0, 30, null).getString("result"));
            // Only the price-20 avatar is offered, and the price-40 provider gets no offer at all,
            // because 40 is above the 30 cap.
            JSONArray offered = pa.await(601001).getJSONArray("avatars");
            assertEquals(1, offered.length());
            assertEquals(cheap.id, offered.getJSONObject(0).getLong("id"));
            assertEquals(0, pb.count(601001));
            // With 20..40 the dear avatar matches, but its 40 less the 5 from the coupon is 35,
            // which is more than the balance of 20.
            assertEquals("fail_balance_not_enough", ask(pp, "s6", "心理咨询", 20, 40, onlyDear.id).getString("result"));
        }
    }

    /**
     * Both providers receive the same offer; the order of the two responses decides who wins.
     */
    @Test
    public void theFirstProviderToTakeARequestGetsItAndACancelComesTooLate() throws Exception {
        Store.User a = Stand.newUser("甲", true);
        Store.User b = Stand.newUser("乙", true);
        Store.Avatar first = avatar(a, 9004, "甲一", 10);
        Store.Avatar second = avatar(b, 9004, "乙一", 10);
        Store.User player = player("玩家", 50);
        try (Device pa = Device.login(a); Device pb = Device.login(b); Device pp = Device.login(player)) {
            ask(pp, "s1", "两性专家", 0, 30, null);
            int id = pa.await(601001).getInt("requestid");
            pb.await(601001);
            pa.send("chat_response", "requestid", id, "avatarid", first.id);
            // The first taker gets errno 0; the second, arriving after, gets a non-zero errno and
            // the late hint.
            assertEquals(0, errno(pa.await(601005)));
            pb.send("chat_response", "requestid", id, "avatarid", second.id);
            JSONObject late = pb.await(601005);
            assertNotEquals(0, errno(late));
            assertEquals("来晚了，该请求已被其他TA接单", late.getString("hint"));
            pb.await(601006);
            assertEquals(first.id, pp.await(601003).getJSONObject("avatar").getLong("id"));
            // A cancel after the request has been taken is answered with 604001 for the request
            // and a non-zero 601002; the session stays with the first taker, and no second 601003
            // is sent.
            pp.send("chat_request_cancel", "sid", "s1");
            assertEquals(id, pp.await(604001).getInt("requestid"));
            assertNotEquals(0, errno(pp.await(601002)));
            assertEquals(1, pp.count(601003));
            assertEquals(first.id, api.session(id).avatarId);

            // This time the cancel comes before anyone takes the request, so it succeeds, both
            // offered providers get 601004 with the request id, and a later take is refused with
            // the cancelled hint.
            ask(pp, "s2", "两性专家", 0, 30, null);
            int cancelled = pa.await(601001).getInt("requestid");
            pp.send("chat_request_cancel", "sid", "s2");
            assertEquals(0, errno(pp.await(601002)));
            assertEquals(cancelled, pa.await(601004).getInt("requestid"));
            assertEquals(cancelled, pb.await(601004).getInt("requestid"));
            pa.send("chat_response", "requestid", cancelled, "avatarid", first.id);
            assertEquals("该用户已经取消了请求", pa.await(601005).getString("hint"));
        }
    }

    @Test
    public void aSessionIsTimedRenewedWithinTheWalletAndEndsInAnOrderToPay() throws Exception {
        Store.User owner = Stand.newUser("甲", true);
        Store.Avatar avatar = avatar(owner, 9001, "甲一", 20);
        Store.User player = player("玩家", 30);
        try (Device po = Device.login(owner); Device pp = Device.login(player)) {
            int id = invite(pp, avatar, null).getInt("requestid");
            po.await(602001);
            po.send("p2p_chat_response", "requestid", id, "act", 1);
            pp.await(602002);
            // Both sides read the same remaining time, in minutes, for a fresh 30-minute session.
            assertEquals(30, http("GET", "/v2/chat/time_rest/" + id, pp.token).getInt("rest"));
            assertEquals(30, http("GET", "/v2/chat/time_rest/" + id, po.token).getInt("rest"));

            JSONObject tooDear = http("POST", "/v2/chat/renew/submit", pp.token, "sid", "r1",
                    "correlationid", String.valueOf(id), "minutes", "30", "note", "", "couponid", "");
            assertEquals(ChatNowApi.ERR_BALANCE, tooDear.getInt("errcode"));
            store.credit(player.id, 10);
            int renewal = http("POST", "/v2/chat/renew/submit", pp.token, "sid", "r2",
                    "correlationid", String.valueOf(id), "minutes", "30", "note", "", "couponid", "").getInt("requestid");
            assertEquals(renewal, po.await(603003).getInt("requestid"));
            // act 0 declines the renewal, and the player is told DISAGREE.
            po.send("p2p_chat_response", "requestid", renewal, "act", 0);
            assertEquals("DISAGREE", pp.await(603004).getString("result"));

            // Setting the remaining time to 30_000 triggers the 603001 and 603002 notices to owner
            // and player and makes time_rest report 1.
            api.setRest(id, 30_000);
            assertEquals(id, po.await(603001).getInt("requestid"));
            assertEquals(id, pp.await(603002).getInt("requestid"));
            assertEquals(1, http("GET", "/v2/chat/time_rest/" + id, pp.token).getInt("rest"));
            // Ending the session yields an unpaid order, a rest of 0, and a refusal of any further
            // renewal with ERR_STATE.
            api.endSession(id);
            JSONObject over = pp.await(604003);
            ChatNowApi.Session session = api.session(id);
            assertEquals(session.order.id, over.getLong("orderid"));
            assertEquals(ChatNowApi.ORDER_NOT_PAYED, session.order.status);
            assertEquals(0, http("GET", "/v2/chat/time_rest/" + id, pp.token).getInt("rest"));
            assertEquals(ChatNowApi.ERR_STATE, http("POST", "/v2/chat/renew/submit", pp.token, "sid", "r3",
                    "correlationid", String.valueOf(id), "minutes", "30").getInt("errcode"));
            assertEquals(40, store.balance(player.id));
        }
    }

    /**
     * Two sessions at price 20 each: the first is ended and the second is cancelled, giving one
     * order of each kind to check against the listing, paying, commenting and complaint rules.
     */
    @Test
    public void ordersMoveThroughTheirStatesAndPayingMovesTheMoney() throws Exception {
        Store.User owner = Stand.newUser("甲", true);
        Store.Avatar avatar = avatar(owner, 9001, "甲一", 20);
        Store.User player = player("玩家", 20);
        Store.User stranger = player("路人", 0);
        try (Device po = Device.login(owner); Device pp = Device.login(player)) {
            int[] ids = new int[2];
            for (int i = 0; i < 2; i++) {
                ids[i] = invite(pp, avatar, null).getInt("requestid");
                po.send("p2p_chat_response", "requestid", ids[i], "act", 1);
                pp.await(602002);
            }
            String ended = String.valueOf(api.session(ids[0]).order.id);
            String cancelled = String.valueOf(api.session(ids[1]).order.id);
            api.endSession(ids[0]);
            pp.await(604003);
            assertEquals(0, http("GET", "/v2/chat/" + ids[1] + "/cancel", pp.token).getInt("errcode"));
            assertEquals(cancelled, String.valueOf(po.await(604002).getLong("orderid")));

            // The cancelled order counts as neither paid nor payable, so each side sees exactly
            // one unpaid order.
            assertEquals(1, http("GET", "/v2/orders/player/stat", pp.token).getInt("count_not_payed"));
            assertEquals(1, http("GET", "/v2/orders/actor/stat", po.token).getInt("count_not_payed"));
            // The player's list puts the later order, the cancelled one, first.
            assertEquals(List.of(cancelled, ended), ids(http("GET", "/v2/orders/player", pp.token), "id"));
            assertEquals(List.of(ended), ids(http("GET", "/v2/orders/player/before/pay", pp.token), "id"));
            assertEquals(List.of(cancelled), ids(http("GET", "/v2/orders/actor/canceled", po.token), "id"));
            assertEquals(List.of(), ids(http("GET", "/v2/orders/player/invalid", pp.token), "id"));
            // A user who is not a party to the order gets ERR_NOT_FOUND rather than the order.
            assertEquals(ChatNowApi.ERR_NOT_FOUND, http("GET", "/v2/orders/" + ended, Stand.server().store()
                    .newToken(stranger.id)).getInt("errcode"));

            // Debiting 20 leaves 0, which is short of the 20 owed; a cancelled order is refused
            // with ERR_STATE whatever the balance.
            store.debit(player.id, 20);
            assertEquals(ChatNowApi.ERR_BALANCE, http("POST", "/v2/orders/" + ended + "/pay", pp.token).getInt("errcode"));
            assertEquals(ChatNowApi.ERR_STATE, http("POST", "/v2/orders/" + cancelled + "/pay", pp.token).getInt("errcode"));
            // Balance becomes 25; paying 20 leaves 5 for the player and moves 20 to the owner, and
            // the newest bill is an order bill for the ended order.
            store.credit(player.id, 25);
            assertEquals(0, http("POST", "/v2/orders/" + ended + "/pay", pp.token).getInt("errcode"));
            assertEquals(5, store.balance(player.id));
            assertEquals(20, store.balance(owner.id));
            WalletApi.Bill bill = WalletApi.bills(store, player.id).get(0);
            assertEquals(WalletApi.BILL_ORDER, bill.billingType);
            assertEquals(ended, bill.order.getString("id"));
            // A paid order cannot be paid twice; it now waits for a comment on the actor side.
            assertEquals(ChatNowApi.ERR_STATE, http("POST", "/v2/orders/" + ended + "/pay", pp.token).getInt("errcode"));
            assertEquals(List.of(ended), ids(http("GET", "/v2/orders/actor/before/comment", po.token), "id"));

            // Commenting is refused on the cancelled order; on the paid order, 5 stars are stored
            // and show in the finished list.
            assertEquals(ChatNowApi.ERR_STATE, http("POST", "/v2/orders/" + cancelled + "/comment", pp.token,
                    "stars", "5", "comment", "").getInt("errcode"));
            assertEquals(0, http("POST", "/v2/orders/" + ended + "/comment", pp.token, "stars", "5", "comment", "好")
                    .getInt("errcode"));
            JSONObject finished = http("GET", "/v2/orders/player/finished", pp.token).getJSONArray("content")
                    .getJSONObject(0);
            assertEquals(5, finished.getJSONObject("orderScore").getInt("stars"));
            // Only one complaint is accepted per order; the second is refused with ERR_STATE.
            assertEquals(0, http("POST", "/v2/orders/" + ended + "/complaint", pp.token, "reason", "太短")
                    .getInt("errcode"));
            assertEquals(ChatNowApi.ERR_STATE, http("POST", "/v2/orders/" + ended + "/complaint", pp.token,
                    "reason", "再投诉").getInt("errcode"));
            assertEquals(0, http("GET", "/v2/orders/player/stat", pp.token).getInt("count_not_payed"));
        }
    }

    @Test
    public void aCouponIsUsedOnceBeforeItsEndAndOnlyWithItsAvatars() throws Exception {
        Store.User owner = Stand.newUser("甲", true);
        Store.Avatar x = avatar(owner, 9001, "甲一", 20);
        Store.Avatar y = avatar(owner, 9002, "甲二", 20);
        Store.User player = player("玩家", 40);
        Store.User other = player("别人", 0);
        // The giveCoupon arguments seen here: kind 1 with 8 takes 20 down to 16, and kind 2 with 5
        // takes 20 down to 15. The day count of -1 gives an expired coupon, and any trailing ids
        // bind the coupon to those avatars.
        ChatNowApi.Coupon eight = api.giveCoupon(player.id, "八折券", 1, 8, 30);
        ChatNowApi.Coupon fiveOnX = api.giveCoupon(player.id, "五元券", 2, 5, 30, x.id);
        ChatNowApi.Coupon onY = api.giveCoupon(player.id, "甲二专用", 2, 5, 30, y.id);
        ChatNowApi.Coupon old = api.giveCoupon(player.id, "过期券", 2, 5, -1);
        ChatNowApi.Coupon notMine = api.giveCoupon(other.id, "别人的", 2, 5, 30);
        try (Device po = Device.login(owner); Device pp = Device.login(player)) {
            String valid = "/v2/coupons/users/valid";
            // The valid list leaves out the expired coupon and the coupon given to the other user;
            // the supported list for x also leaves out the coupon bound to y.
            assertEquals(List.of(eight.id, fiveOnX.id, onY.id), ids(http("GET", valid, pp.token), "id"));
            assertEquals(List.of(eight.id, fiveOnX.id),
                    ids(http("GET", "/v2/coupons/users/supported?avatarid=" + x.id, pp.token), "id"));
            assertEquals(List.of(old.id), ids(http("GET", "/v2/coupons/users/expired", pp.token), "id"));
            // A coupon bound to another avatar, an expired one and another user's coupon are each
            // refused with ERR_COUPON.
            for (ChatNowApi.Coupon wrong : new ChatNowApi.Coupon[] { onY, old, notMine }) {
                assertEquals(ChatNowApi.ERR_COUPON, errno(invite(pp, x, wrong.id)));
            }

            int id = invite(pp, x, eight.id).getInt("requestid");
            po.send("p2p_chat_response", "requestid", id, "act", 1);
            pp.await(602002);
            long orderId = api.session(id).order.id;
            // Price 20 with the kind-1, 8 coupon gives 20 * 8 / 10 = 16.
            assertEquals(16, api.orderOf(orderId).quantity);
            assertEquals(List.of(eight.id), ids(http("GET", "/v2/coupons/users/used", pp.token), "id"));
            assertEquals(ChatNowApi.COUPON_USED, http("GET", "/v2/coupons/" + eight.id, pp.token).getInt("status"));
            // Once used, the coupon is listed as used and cannot be applied again.
            assertEquals(ChatNowApi.ERR_COUPON, errno(invite(pp, x, eight.id)));

            int renewal = http("POST", "/v2/chat/renew/submit", pp.token, "sid", "r1", "correlationid",
                    String.valueOf(id), "minutes", "30", "note", "", "couponid", fiveOnX.id).getInt("requestid");
            assertEquals(renewal, po.await(603003).getInt("requestid"));
            po.send("p2p_chat_response", "requestid", renewal, "act", 1);
            pp.await(603004);
            // The renewal at 20 less 5 adds 15 to the same order: 16 + 15 = 31, and the order
            // keeps the first coupon.
            assertEquals(16 + 15, api.orderOf(orderId).quantity);
            assertEquals(List.of(onY.id), ids(http("GET", valid, pp.token), "id"));
            assertEquals(eight.id, http("GET", "/v2/orders/" + orderId, pp.token).getJSONObject("coupon").getString("id"));
        }
    }

    /**
     * The trial needs a member and an avatar flagged joinChatTrial, and it can be used once per
     * member and avatar.
     */
    @Test
    public void aFreeTrialIsForMembersWithAvatarsThatJoinOnceEach() throws Exception {
        Store.User owner = Stand.newUser("甲", true);
        Store.Avatar joins = avatar(owner, 9001, "甲一", 20);
        // Flags are set on the returned objects after creation, before any device logs in or any
        // request is made.
        joins.joinChatTrial = true;
        Store.Avatar paidOnly = avatar(owner, 9001, "甲二", 20);
        Store.User member = player("会员", 0);
        member.member = true;
        Store.User plain = player("普通", 0);
        try (Device po = Device.login(owner); Device pm = Device.login(member)) {
            String plainToken = store.newToken(plain.id);
            // The trial length comes back as the string "10".
            assertEquals("10", http("GET", "/v2/chat/trial/minutes", pm.token).getString("minutes"));
            assertFalse(http("GET", "/v2/chat/trial/test?avatarid=" + joins.id, plainToken).getBoolean("result"));
            assertFalse(http("GET", "/v2/chat/trial/test?avatarid=" + paidOnly.id, pm.token).getBoolean("result"));
            assertTrue(http("GET", "/v2/chat/trial/test?avatarid=" + joins.id, pm.token).getBoolean("result"));
            assertEquals(ChatNowApi.ERR_TRIAL, http("POST", "/v2/chat/trial/req", plainToken, "sid", "t0", "type", "1",
                    "charids", "", "note", "").getInt("errcode"));

            // The member has a balance of 0, so the trial request itself needs no funds; only the
            // joined avatar is offered, and the offer is marked as a trial.
            assertEquals(0, http("POST", "/v2/chat/trial/req", pm.token, "sid", "t1", "type", "1", "charids", "情感陪聊师",
                    "note", "").optInt("errcode"));
            JSONObject offer = po.await(601001);
            assertTrue(offer.getBoolean("trial"));
            assertEquals(1, offer.getJSONArray("avatars").length());
            po.send("chat_response", "requestid", offer.getInt("requestid"), "avatarid", joins.id);
            assertEquals(joins.id, pm.await(601003).getJSONObject("avatar").getLong("id"));
            ChatNowApi.Session trial = api.session(offer.getInt("requestid"));
            // The trial session's order has a quantity of 0.
            assertEquals(0, api.orderOf(trial.order.id).quantity);
            // After one trial with this avatar, the test turns false, and a second trial or a
            // renewal of the trial session is refused with ERR_TRIAL.
            assertFalse(http("GET", "/v2/chat/trial/test?avatarid=" + joins.id, pm.token).getBoolean("result"));
            assertEquals(ChatNowApi.ERR_TRIAL, http("POST", "/v2/chat/trial/req", pm.token, "sid", "t2", "type", "2",
                    "avatarid", String.valueOf(joins.id), "note", "").getInt("errcode"));
            assertEquals(ChatNowApi.ERR_TRIAL, http("POST", "/v2/chat/renew/submit", pm.token, "sid", "t3",
                    "correlationid", String.valueOf(offer.getInt("requestid")), "minutes", "30").getInt("errcode"));
        }
    }
}
