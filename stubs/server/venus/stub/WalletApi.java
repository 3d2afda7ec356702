// Stand-in for the Venus backend: wallet, bills, gifts and membership. The TA-coin balance (Store.balance), the bills
// of a month, the gift catalogue and each user's gift stock, gifts presented to avatars, recharge orders (made, never
// paid here: WeChat Pay is not reachable, and the app's own "paid" report is not trusted) and membership
// (callers: MyTaMoneyActivity, MoneyBalanceActivity, RechargeActivity, GiftStockActivity, GiftHistoryActivity,
// MemberInfoDetailActivity; ChatApi presents gifts through presentGift, other areas pay through spend).
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class WalletApi {

    /** Gift purchase with too few TA coins (the code GiftStockActivity itself uses for it). */
    public static final int ERR_GIFT_BALANCE = 1000;
    /** Membership purchase with too few TA coins (MemberInfoDetailActivity). */
    public static final int ERR_MEMBER_BALANCE = 99999;
    public static final int ERR_AMOUNT = 45001;
    public static final int ERR_NOT_PAID = 45002;

    /** billingType as MoneyBalanceAdapter reads it (7: membership, which the app shows without a type text). */
    public static final int BILL_RECHARGE = 1;
    public static final int BILL_ORDER = 2;
    public static final int BILL_GIFT_BUY = 5;
    public static final int BILL_MEMBER = 7;

    /** Bill status as the app reads it: 0 waiting (payment), 1 done, 2 failed. */
    public static final int BILL_WAITING = 0;
    public static final int BILL_DONE = 1;

    /** One line of a user's bills (GET /v2/billing/detail). */
    public static class Bill {
        public final long id;
        public final long userId;
        public final int billingType;
        public final boolean income;
        public final long quantity;
        public int status;
        public Date time = new Date();
        public String comment;
        /** What the app shows with it: the chat order (type 2), the gift bought (type 5). */
        public JSONObject order;
        public JSONObject giftBuyHistory;

        Bill(long id, long userId, int billingType, boolean income, long quantity, int status, String comment) {
            this.id = id;
            this.userId = userId;
            this.billingType = billingType;
            this.income = income;
            this.quantity = quantity;
            this.status = status;
            this.comment = comment;
        }
    }

    /** A recharge order (POST /v2/trade/order); it stays unpaid: no payment result ever reaches the stand-in. */
    public static class RechargeOrder {
        public final String orderNo;
        public final long userId;
        public final long amount;
        public final long fen;

        RechargeOrder(String orderNo, long userId, long amount, long fen) {
            this.orderNo = orderNo;
            this.userId = userId;
            this.amount = amount;
            this.fen = fen;
        }
    }

    private static class Present {
        long fromUserId;
        long avatarId;
        JSONObject json;
    }

    private static class State {
        long nextId = 1;
        final List<Bill> bills = new ArrayList<>();
        /** userId → gift id → quantity in the gift box. */
        final Map<Long, Map<String, Integer>> stock = new HashMap<>();
        final List<Present> presents = new ArrayList<>();
        final Map<String, RechargeOrder> recharges = new LinkedHashMap<>();
        /** userId → membership {id, registTime, fromDate, dateLine}. */
        final Map<Long, JSONObject> members = new HashMap<>();
    }

    private static final Map<Store, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, s -> new State());
        }
    }

    public static void register(VenusServer server) {
        server.route("GET", "/v2/users/wallets", WalletApi::wallet);
        server.route("GET", "/v2/billing/detail", WalletApi::billing);
        server.route("GET", "/v2/trade/price", WalletApi::tradePrice);
        server.route("POST", "/v2/trade/order", WalletApi::tradeOrder);
        server.route("POST", "/v2/trade/order/status/notify_url", WalletApi::tradeNotify);
        server.route("GET", "/v2/gifts", WalletApi::gifts);
        server.route("GET", "/v2/gifts/box/list", WalletApi::giftBox);
        server.route("GET", "/v2/gifts/{code}/buy", WalletApi::buyGift);
        server.route("GET", "/v2/gifts/present/history", WalletApi::presentHistory);
        server.route("GET", "/v2/gifts/{avatarid}/receive/history", WalletApi::receiveHistory);
        server.route("GET", "/v2/member/getInfo", WalletApi::memberInfo);
        server.route("GET", "/v2/member/getPrice", req -> {
            req.user();
            return catalogue(req.store(), "memberPrices");
        });
        server.route("GET", "/v2/member/getPrivilege", req -> {
            req.user();
            JSONObject json = new JSONObject();
            Store.put(json, "privilegeList", catalogue(req.store(), "privileges"));
            return json;
        });
        server.route("POST", "/v2/member/{priceId}/buy", WalletApi::buyMember);
    }

    // ------------------------------------------------------------------ for other areas (and tests)

    /**
     * Takes TA coins from the wallet and writes the bill (status done) of this month; null (and nothing taken) when
     * the balance is too low. The caller may attach what the bill is about (order, giftBuyHistory).
     */
    public static Bill spend(Store store, long userId, long amount, int billingType, String comment) {
        State state = state(store);
        synchronized (state) {
            if (!store.debit(userId, amount)) {
                return null;
            }
            Bill bill = new Bill(state.nextId++, userId, billingType, false, amount, BILL_DONE, comment);
            state.bills.add(bill);
            return bill;
        }
    }

    /** The user's bills, oldest first (a test may move one to another month through Bill.time). */
    public static List<Bill> bills(Store store, long userId) {
        State state = state(store);
        synchronized (state) {
            List<Bill> list = new ArrayList<>();
            for (Bill b : state.bills) {
                if (b.userId == userId) {
                    list.add(b);
                }
            }
            return list;
        }
    }

    /** Gifts in the user's gift box, by gift id. */
    public static int stock(Store store, long userId, String giftId) {
        State state = state(store);
        synchronized (state) {
            return state.stock.getOrDefault(userId, Collections.emptyMap()).getOrDefault(giftId, 0);
        }
    }

    /** The recharge order with this number, or null. */
    public static RechargeOrder rechargeOrder(Store store, String orderNo) {
        State state = state(store);
        synchronized (state) {
            return state.recharges.get(orderNo);
        }
    }

    /**
     * A gift presented to an avatar (GET /v2/gifts/{code}/present, in ChatApi): taken from the giver's gift box; what
     * the box lacks is bought with the balance first (a gift-purchase bill). Answers the record (RewardHistoryItem
     * keys); ApiError when the gift is unknown, the quantity is wrong or the balance is too low (nothing changes).
     */
    public static JSONObject presentGift(Store store, Store.User from, Store.Avatar to, String giftCode, int quantity) {
        JSONObject gift = gift(store, giftCode);
        if (quantity < 1) {
            throw new ApiError(ERR_AMOUNT, "礼物数量不正确");
        }
        State state = state(store);
        synchronized (state) {
            int inBox = stock(store, from.id, gift.optString("id"));
            if (inBox < quantity) {
                buy(store, from, gift, quantity - inBox);
            }
            addStock(state, from.id, gift.optString("id"), -quantity);
            Present p = new Present();
            p.fromUserId = from.id;
            p.avatarId = to.id;
            p.json = record(state, gift, quantity);
            Store.put(p.json, "fromUser", store.playerJson(from));
            Store.put(p.json, "toUser", store.avatarJson(to));
            state.presents.add(p);
            return p.json;
        }
    }

    /** Gifts the avatar received, newest first (RewardHistoryItem keys). */
    public static List<JSONObject> receivedGifts(Store store, long avatarId) {
        State state = state(store);
        synchronized (state) {
            List<JSONObject> list = new ArrayList<>();
            for (Present p : state.presents) {
                if (p.avatarId == avatarId) {
                    list.add(0, p.json);
                }
            }
            return list;
        }
    }

    // ------------------------------------------------------------------ wallet and bills

    /** GET /v2/users/wallets → {"quantity": balance}. */
    static Object wallet(Request req) {
        JSONObject json = new JSONObject();
        Store.put(json, "quantity", String.valueOf(req.store().balance(req.user().id)));
        return json;
    }

    /** GET /v2/billing/detail?year&month (empty: this month) → {revenue, expenditure, details[] newest first}. */
    static Object billing(Request req) {
        Store.User user = req.user();
        Calendar now = Calendar.getInstance();
        int year = number(req.query("year"), now.get(Calendar.YEAR));
        int month = number(req.query("month"), now.get(Calendar.MONTH) + 1);
        if (month < 1 || month > 12) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "月份不正确");
        }
        long revenue = 0;
        long expenditure = 0;
        JSONArray details = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Bill> list = bills(req.store(), user.id);
        list.sort((a, b) -> b.time.compareTo(a.time));
        for (Bill b : list) {
            Calendar c = Calendar.getInstance();
            c.setTime(b.time);
            if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) + 1 != month) {
                continue;
            }
            if (b.status == BILL_DONE) {
                if (b.income) {
                    revenue += b.quantity;
                } else {
                    expenditure += b.quantity;
                }
            }
            JSONObject json = new JSONObject();
            Store.put(json, "id", String.valueOf(b.id));
            Store.put(json, "comment", b.comment);
            Store.put(json, "quantity", String.valueOf(b.quantity));
            Store.put(json, "createtime", format.format(b.time));
            Store.put(json, "income", b.income);
            Store.put(json, "status", b.status);
            Store.put(json, "billingType", b.billingType);
            if (b.order != null) {
                Store.put(json, "order", b.order);
            }
            if (b.giftBuyHistory != null) {
                Store.put(json, "giftBuyHistory", b.giftBuyHistory);
            }
            details.put(json);
        }
        JSONObject json = new JSONObject();
        Store.put(json, "revenue", String.valueOf(revenue));
        Store.put(json, "expenditure", String.valueOf(expenditure));
        Store.put(json, "details", details);
        return json;
    }

    // ------------------------------------------------------------------ recharge

    /** GET /v2/trade/price?amount= (no token) → {"price": yuan} for that many TA coins. */
    static Object tradePrice(Request req) {
        long fen = fen(req.store(), amount(req.query("amount")));
        JSONObject json = new JSONObject();
        Store.put(json, "price", String.format("%d.%02d", fen / 100, fen % 100));
        return json;
    }

    /** POST /v2/trade/order {amount} → {orderNo, goodsName, price (fen, WeChat's total_fee)}; a waiting bill. */
    static Object tradeOrder(Request req) throws Exception {
        Store.User user = req.user();
        long amount = amount(req.field("amount"));
        State state = state(req.store());
        RechargeOrder order;
        synchronized (state) {
            order = new RechargeOrder("CZ" + (100000 + state.nextId++), user.id, amount, fen(req.store(), amount));
            state.recharges.put(order.orderNo, order);
            state.bills.add(new Bill(state.nextId++, user.id, BILL_RECHARGE, true, amount, BILL_WAITING,
                    "充值" + amount + "TA币，订单" + order.orderNo));
        }
        JSONObject json = new JSONObject();
        Store.put(json, "orderNo", order.orderNo);
        Store.put(json, "goodsName", amount + "TA币");
        Store.put(json, "price", String.valueOf(order.fen));
        return json;
    }

    /**
     * POST /v2/trade/order/status/notify_url {orderNo, status} — the app saying an order is paid. Only WeChat Pay's
     * own notice could make it paid, and none reaches the stand-in: the order stays unpaid, nothing is credited.
     */
    static Object tradeNotify(Request req) throws Exception {
        Store.User user = req.user();
        RechargeOrder order = rechargeOrder(req.store(), req.field("orderNo"));
        if (order == null || order.userId != user.id) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "订单不存在");
        }
        throw new ApiError(ERR_NOT_PAID, "未收到微信支付的付款结果，订单尚未支付");
    }

    // ------------------------------------------------------------------ gifts

    /** GET /v2/gifts → the catalogue's gifts (array). */
    static Object gifts(Request req) {
        req.user();
        return catalogue(req.store(), "gifts");
    }

    /** GET /v2/gifts/box/list → [{id, gift, quantity}] of the gifts in the caller's box. */
    static Object giftBox(Request req) {
        Store.User user = req.user();
        JSONArray gifts = catalogue(req.store(), "gifts");
        JSONArray list = new JSONArray();
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.optJSONObject(i);
            int quantity = stock(req.store(), user.id, gift.optString("id"));
            if (quantity > 0) {
                JSONObject json = new JSONObject();
                Store.put(json, "id", user.id + "-" + gift.optString("id"));
                Store.put(json, "gift", gift);
                Store.put(json, "quantity", quantity);
                list.put(json);
            }
        }
        return list;
    }

    /** GET /v2/gifts/{code}/buy?quantity= → paid from the balance into the gift box; a gift-purchase bill. */
    static Object buyGift(Request req) {
        Store.User user = req.user();
        JSONObject gift = gift(req.store(), req.param("code"));
        int quantity = req.queryInt("quantity", 0);
        if (quantity < 1) {
            throw new ApiError(ERR_AMOUNT, "礼物数量不正确");
        }
        State state = state(req.store());
        synchronized (state) {
            buy(req.store(), user, gift, quantity);
        }
        JSONObject json = new JSONObject();
        Store.put(json, "quantity", String.valueOf(stock(req.store(), user.id, gift.optString("id"))));
        return json;
    }

    /** GET /v2/gifts/present/history?page&size → the gifts the caller presented, newest first. */
    static Object presentHistory(Request req) {
        Store.User user = req.user();
        State state = state(req.store());
        List<JSONObject> list = new ArrayList<>();
        synchronized (state) {
            for (Present p : state.presents) {
                if (p.fromUserId == user.id) {
                    list.add(0, p.json);
                }
            }
        }
        return VenusServer.page(list, req.page(), req.size());
    }

    /** GET /v2/gifts/{avatarid}/receive/history?page&size → the gifts the avatar received, newest first. */
    static Object receiveHistory(Request req) {
        req.user();
        if (req.store().avatar(req.paramLong("avatarid")) == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "化身不存在");
        }
        return VenusServer.page(receivedGifts(req.store(), req.paramLong("avatarid")), req.page(), req.size());
    }

    /** Buys gifts into the box with the balance (caller holds the state's lock); ApiError 1000 when too low. */
    private static void buy(Store store, Store.User user, JSONObject gift, int quantity) {
        State state = state(store);
        long price = gift.optLong("money") * quantity;
        Bill bill = spend(store, user.id, price, BILL_GIFT_BUY, "购买礼物：" + gift.optString("name") + "×" + quantity);
        if (bill == null) {
            throw new ApiError(ERR_GIFT_BALANCE, "TA币余额不足，请先充值");
        }
        bill.giftBuyHistory = record(state, gift, quantity);
        addStock(state, user.id, gift.optString("id"), quantity);
    }

    private static void addStock(State state, long userId, String giftId, int quantity) {
        state.stock.computeIfAbsent(userId, k -> new HashMap<>()).merge(giftId, quantity, Integer::sum);
    }

    /** {id, gift, quantity, createTime} (RewardHistoryItem). */
    private static JSONObject record(State state, JSONObject gift, int quantity) {
        JSONObject json = new JSONObject();
        Store.put(json, "id", String.valueOf(state.nextId++));
        Store.put(json, "gift", gift);
        Store.put(json, "quantity", String.valueOf(quantity));
        Store.put(json, "createTime", Store.now());
        return json;
    }

    /** The catalogue gift with this giftCode; ApiError when there is none. */
    private static JSONObject gift(Store store, String giftCode) {
        JSONArray gifts = catalogue(store, "gifts");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.optJSONObject(i).optString("giftCode").equals(giftCode)) {
                return gifts.optJSONObject(i);
            }
        }
        throw new ApiError(AccountApi.ERR_NOT_FOUND, "礼物不存在");
    }

    // ------------------------------------------------------------------ membership

    /** GET /v2/member/getInfo → {isMember, memberRegistration{id, user, registTime, fromDate, dateLine}}. */
    static Object memberInfo(Request req) throws Exception {
        Store.User user = req.user();
        State state = state(req.store());
        JSONObject json = new JSONObject();
        synchronized (state) {
            JSONObject registration = state.members.get(user.id);
            user.member = registration != null && registration.optString("dateLine").compareTo(Store.now()) > 0;
            Store.put(json, "isMember", user.member);
            if (registration != null) {
                JSONObject copy = new JSONObject(registration.toString());
                Store.put(copy, "user", req.store().playerJson(user));
                Store.put(json, "memberRegistration", copy);
            }
        }
        return json;
    }

    /** POST /v2/member/{priceId}/buy → membership from now (or its end) for the price's months; 99999 when too poor. */
    static Object buyMember(Request req) throws Exception {
        Store.User user = req.user();
        JSONObject price = null;
        JSONArray prices = catalogue(req.store(), "memberPrices");
        for (int i = 0; i < prices.length(); i++) {
            if (prices.optJSONObject(i).optString("id").equals(req.param("priceId"))) {
                price = prices.optJSONObject(i);
            }
        }
        if (price == null) {
            throw new ApiError(AccountApi.ERR_NOT_FOUND, "请选择会员套餐");
        }
        State state = state(req.store());
        synchronized (state) {
            if (spend(req.store(), user.id, price.optLong("price"), BILL_MEMBER,
                    "会员" + price.optInt("months") + "个月") == null) {
                throw new ApiError(ERR_MEMBER_BALANCE, "TA币余额不足，请先充值");
            }
            String now = Store.now();
            JSONObject registration = state.members.get(user.id);
            if (registration == null) {
                registration = new JSONObject();
                Store.put(registration, "id", String.valueOf(state.nextId++));
                Store.put(registration, "registTime", now);
                state.members.put(user.id, registration);
            }
            String from = registration.optString("dateLine").compareTo(now) > 0 ? registration.optString("dateLine") : now;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar end = Calendar.getInstance();
            end.setTime(format.parse(from));
            end.add(Calendar.MONTH, price.optInt("months"));
            if (from.equals(now)) {
                Store.put(registration, "fromDate", now);
            }
            Store.put(registration, "dateLine", format.format(end.getTime()));
            user.member = true;
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static JSONArray catalogue(Store store, String key) {
        JSONArray list = store.catalogue().optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** A recharge amount: a whole number of TA coins, 1..1000000. */
    private static long amount(String text) {
        long amount = number(text, 0);
        if (amount < 1 || amount > 1000000) {
            throw new ApiError(ERR_AMOUNT, "充值数量不正确");
        }
        return amount;
    }

    /** What the amount costs in fen (catalogue recharge.fenPerCoin). */
    private static long fen(Store store, long amount) {
        JSONObject recharge = store.catalogue().optJSONObject("recharge");
        return amount * (recharge == null ? 100 : recharge.optLong("fenPerCoin", 100));
    }

    private static int number(String text, int def) {
        if (text == null || text.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(VenusServer.ERR_BAD_REQUEST, "参数错误：" + text);
        }
    }
}
