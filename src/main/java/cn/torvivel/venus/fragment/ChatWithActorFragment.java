/*
 * Shows the conversation between the signed-in account and one actor by supplying actor-specific
 * behaviour to the hooks overridden from BaseChatFragment: reading arguments, choosing broadcast
 * actions, and loading, sending and deleting messages. The host activity does all persistence and
 * network sending through OnChatFragmentInteractionListener, while this class holds the actor, the
 * chat-now flag and the gift panel state. Gifts are shown from a file cache first and then
 * refreshed by GetGiftListTask, and GiveRewardTask checks gift-box stock and coin balance before
 * giving. Chat-now invitations and the conversation clock are opened as activities for result, and
 * both their results and matching chat-now broadcasts end in refreshMessages.
 */
package cn.torvivel.venus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.chatnow.ChatNowContinueActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.adapter.ChatMsgAdapter;
import cn.torvivel.venus.adapter.RewardItemAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.RewardItemList;
import cn.torvivel.venus.domain.RewardQuantityItem;
import cn.torvivel.venus.domain.RewardQuantityList;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.FromChatMsg;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 与化身聊天的界面
 * 消息列表（本地数据库分页，每页15条，顶部加载更多），文字、表情、语音、图片、视频的发送，
 * 发送失败的消息记录在 send_fail_map_<账号> 文件里，可点击重发（共同部分见 BaseChatFragment）；
 * 另有礼物面板、马上聊邀请和对话时钟
 */
public class ChatWithActorFragment extends BaseChatFragment<ChatWithActorFragment.OnChatFragmentInteractionListener> {

    /**
     * Request codes that tell the invitation screen apart from the clock screen when results come
     * back in onPartnerActivityResult.
     */
    private static final int REQUEST_CHAT_NOW = 5;
    private static final int REQUEST_CHAT_CONTINUE = 6;

    /**
     * Conversation partner. Null means there is no partner, which hasPartner reports, and most
     * actor-dependent branches check for null before acting.
     */
    private Actor actor;
    /** 是否在马上聊中（发出的消息标记为马上聊消息） */
    private boolean isChatNow = false;
    /**
     * Set from the arguments. When true, the gift panel opens as soon as the view is created.
     */
    private boolean isGift = false;

    private View mGiftPanel;
    private ViewPager mGiftPager;
    private TextView mGiftName;
    private TextView mGiftQty;
    private List<RewardItem> mGiftList;
    /**
     * Gift tapped in the pager. It stays null until a grid item is tapped, and sending is refused
     * while it is null.
     */
    private RewardItem mSelectedGift;
    /**
     * Count of the selected gift to send. The plus and minus buttons keep it between 1 and 99, and
     * it resets to 1 whenever another gift is picked.
     */
    private int giftQuantity = 1;

    public ChatWithActorFragment() {
        super(OnChatFragmentInteractionListener.class);
    }

    @Override
    protected void readArguments(Bundle args) {
        actor = (Actor) args.getSerializable("actor");
        // The gift flag is read as a serialized Boolean, so a missing key gives null, which the
        // next line turns into false.
        Boolean gift = (Boolean) args.getSerializable("actor_is_gift");
        isGift = gift != null && gift;
        isChatNow = args.getBoolean("chat_now_flag", false);
    }

    @Override
    protected void addActions(IntentFilter filter) {
        // Actions added to the filter passed in by the base class. onChatBroadcast tells apart
        // only the text, voice and chat-now response, renew and complete actions; the rest are
        // handled by the type of their payload.
        filter.addAction("fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR");
        filter.addAction("fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR");
        filter.addAction("fragment.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR");
        filter.addAction("fragment.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR");
        filter.addAction("fragment.RECEIVE_CHATNOW_TIME_ACTOR");
        filter.addAction("fragment.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR");
        filter.addAction("fragment.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT");
        filter.addAction("fragment.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE");
        filter.addAction("fragment.RECEIVE_CHATNOW_COMPLETE");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_with_actor_fragment;
    }

    @Override
    protected boolean hasPartner() {
        return actor != null;
    }

    @Override
    protected String getPartnerName() {
        // Dereferences actor without a null check, so it relies on hasPartner having returned
        // true.
        return actor.getName();
    }

    @Override
    protected ChatMsgAdapter createAdapter() {
        // Either head icon may be null when the account or actor is absent. The adapter shares the
        // msgs list that the base class pages into.
        String myHead = account != null ? account.getHeadIcon() : null;
        String yourHead = actor != null ? actor.getHead() : null;
        ChatMsgAdapter adapter = new ChatMsgAdapter(getActivity(), msgs, myHead, yourHead);
        adapter.setActor(actor);
        adapter.setMyName(account != null ? account.getNickname() : null);
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showGiftPanel uses mGiftPanel, which initGiftPanel assigns, so the panel is opened only
        // once the view has been built.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (isGift) {
            showGiftPanel();
        }
        return view;
    }

    @Override
    protected void initPartnerViews(View view) {
        // All three buttons use this fragment as their listener, and onPartnerClick tells their
        // ids apart.
        View giftBtn = view.findViewById(R.id.chat_frag_more_gift);
        giftBtn.setVisibility(View.VISIBLE);
        giftBtn.setOnClickListener(this);
        initGiftPanel(view);
        view.findViewById(R.id.chat_frag_chatnow).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_clock).setOnClickListener(this);
    }

    @Override
    protected void onBack() {
        mListener.onChatWithActorFragmentInteraction();
    }

    @Override
    protected void onPartnerClick(int id) {
        if (id == R.id.chat_frag_more_gift) {
            showGiftPanel();
        } else if (id == R.id.chat_frag_gift_minus) {
            // The count is clamped to 1..99. For example, pressing minus at 1 or plus at 99 leaves
            // both the value and the label unchanged.
            if (giftQuantity > 1) {
                giftQuantity--;
                mGiftQty.setText(String.valueOf(giftQuantity));
            }
        } else if (id == R.id.chat_frag_gift_plus) {
            if (giftQuantity < 99) {
                giftQuantity++;
                mGiftQty.setText(String.valueOf(giftQuantity));
            }
        } else if (id == R.id.chat_frag_gift_send) {
            // Sending needs a selected gift. The task receives the gift and count as they are at
            // click time.
            if (mSelectedGift == null) {
                MyToast.show("请选择礼物");
            } else if (actor != null) {
                new GiveRewardTask(mSelectedGift, giftQuantity).execute();
            }
        } else if (id == R.id.chat_frag_chatnow) {
            // 邀请马上聊，成功后返回 requestid、sid
            if (actor != null) {
                Intent intent = new Intent(getActivity(), ChatNowP2PActivity.class);
                intent.putExtra(".chatnow_1on1_actor_id", actor.getId().longValue());
                startActivityForResult(intent, REQUEST_CHAT_NOW);
            }
        } else if (id == R.id.chat_frag_clock) {
            // 对话时钟：剩余时间、续聊
            if (actor != null) {
                // The last chat-now request id is stored per account and actor. The account number
                // comes from the loaded account or, if that is null, from the session. A stored 0
                // or a missing key means no chat-now is running, and only a toast is shown.
                int reqId = PreferenceKit.getInt(context, ".chat_now_last_req_id_"
                        + (account != null ? account.getAccountno() : SessionContext.getInstance(context).getAccountNO())
                        + actor.getId(), 0);
                if (reqId == 0) {
                    MyToast.show("当前没有进行中的马上聊");
                } else {
                    Intent intent = new Intent(getActivity(), ChatNowContinueActivity.class);
                    intent.putExtra(".chatnow_1on1_actor_id", actor.getId().longValue());
                    intent.putExtra(".chatnow_request_id", reqId);
                    startActivityForResult(intent, REQUEST_CHAT_CONTINUE);
                }
            }
        }
    }

    @Override
    protected boolean onPartnerActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here. Returning false marks a result as not
        // consumed.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (requestCode == REQUEST_CHAT_NOW) {
            if (data != null && actor != null && mListener != null) {
                int requestid = data.getIntExtra("requestid", 0);
                String sid = data.getStringExtra("sid");
                // A requestid of 0 means the invitation screen returned no request, so nothing is
                // pushed, but the list is still refreshed.
                if (requestid != 0) {
                    mListener.pushChatNow2Actor(actor, requestid, sid);
                }
            }
            refreshMessages();
            return true;
        }
        if (requestCode == REQUEST_CHAT_CONTINUE) {
            refreshMessages();
            return true;
        }
        return false;
    }

    @Override
    protected List<ChatMsg> loadMessages(List<ChatMsg> currentMsgs, int page) {
        // The host's loadLocalCacheActorMessages handles page numbering and merging. This method
        // only supplies the actor.
        return mListener.loadLocalCacheActorMessages(actor, currentMsgs, page);
    }

    @Override
    protected void pushText(String content, Long sendFlagId) {
        // New messages carry the current chat-now flag, and isReSend is false because this is a
        // first attempt.
        mListener.pushText2Actor(actor, content, isChatNow, sendFlagId, false);
    }

    @Override
    protected void pushVoice(String mediaId, Long sendFlagId) {
        mListener.pushVoice2Actor(actor, mediaId, isChatNow, sendFlagId, false);
    }

    @Override
    protected void pushImage(String mediaId, Long sendFlagId) {
        // Images are pushed without a chat-now flag, unlike text, voice and video.
        mListener.pushImage2Actor(actor, mediaId, sendFlagId, false);
    }

    @Override
    protected void pushVideo(String mediaId, Long sendFlagId) {
        mListener.pushVideo2Actor(actor, mediaId, isChatNow, sendFlagId, false);
    }

    @Override
    protected void reSendText(TextMsg msg, Long sendFlagId) {
        // A resend takes the chat-now flag stored on the message (1 means chat-now) rather than
        // the current state, so the resent message keeps its original marking.
        mListener.pushText2Actor(actor, msg.getContent(), msg.getChatNowFlag() == 1, sendFlagId, true);
    }

    @Override
    protected void deleteMessage(Long id) {
        mListener.deleteActorChatMeg(id);
    }

    @Override
    protected void updateUnRead() {
        mListener.updateActorUnRead(actor);
    }

    @Override
    protected void hidePanels() {
        super.hidePanels();
        // mGiftPanel is assigned in initGiftPanel, so this override relies on initPartnerViews
        // having run before any panel is hidden.
        mGiftPanel.setVisibility(View.GONE);
    }

    /********************* 礼物 *************************/

    @SuppressWarnings("unchecked")
    private void initGiftPanel(View view) {
        mGiftPanel = view.findViewById(R.id.chat_frag_gift_panel);
        mGiftPager = (ViewPager) view.findViewById(R.id.chat_frag_gift_pager);
        mGiftName = (TextView) view.findViewById(R.id.chat_frag_gift_name);
        mGiftQty = (TextView) view.findViewById(R.id.chat_frag_gift_qty);
        view.findViewById(R.id.chat_frag_gift_minus).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_gift_plus).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_gift_send).setOnClickListener(this);

        // 先显示礼物商城缓存的礼物列表
        try {
            // The cached list is read before any network call so the pager has pages at once. A
            // missing or unreadable cache leaves mGiftList null, which gives an empty pager.
            if (FileKit.exists(context, "preference_gift_list")) {
                mGiftList = (List<RewardItem>) FileKit.getObject(context, "preference_gift_list");
            }
        } catch (Exception e) {
            Logger.e(tag, "preference_gift_list", e);
        }
        showGiftPages();
    }

    private void showGiftPanel() {
        // Other panels and the keyboard are closed first so that only the gift panel shows. Each
        // opening starts a fresh list download.
        hidePanels();
        hideKeyboard();
        mGiftPanel.setVisibility(View.VISIBLE);
        new GetGiftListTask().execute();
    }

    private void showGiftPages() {
        List<View> pages = new ArrayList<View>();
        if (mGiftList != null) {
            // Ceiling division. For example, with a page size of 8, 10 gifts give (10 + 7) / 8 = 2
            // pages and 16 gifts also give 2; an empty list gives 0 pages.
            int pageCount = (mGiftList.size() + RewardItemAdapter.APP_PAGE_SIZE - 1) / RewardItemAdapter.APP_PAGE_SIZE;
            for (int i = 0; i < pageCount; i++) {
                GridView grid = new GridView(context);
                grid.setNumColumns(4);
                grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                // Each grid receives the whole list plus its own page index, and the adapter picks
                // that page's slice.
                grid.setAdapter(new RewardItemAdapter(context, mGiftList, i));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a gift resets the count to 1 and shows the gift's name and its
                        // price in TA coins.
                        RewardItem item = (RewardItem) parent.getItemAtPosition(position);
                        if (item != null) {
                            mSelectedGift = item;
                            giftQuantity = 1;
                            mGiftQty.setText(String.valueOf(giftQuantity));
                            mGiftName.setText(item.getName() + "  " + item.getMoney() + "TA币");
                        }
                    }
                });
                pages.add(grid);
            }
        }
        // A new adapter replaces all pages each time, which is how the cached pages are swapped
        // out once the server list arrives.
        mGiftPager.setAdapter(new ViewsPagerAdapter(pages));
    }

    // 获取礼物列表
    class GetGiftListTask extends AsyncTask<Void, Void, RewardItemList> {
        @Override
        protected RewardItemList doInBackground(Void... params) {
            RewardItemList result = null;
            try {
                result = ServiceManager.getRewardItemList(context.getApplicationContext());
            } catch (Exception e) {
                Logger.e(tag, "gift list", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(RewardItemList result) {
            // getActivity() is checked because the fragment may have been detached while the
            // request ran. A fresh list also overwrites the file cache that initGiftPanel reads.
            if (result != null && result.isSuccess() && result.getRewardItemList() != null && getActivity() != null) {
                mGiftList = result.getRewardItemList();
                FileKit.save(context, mGiftList, "preference_gift_list");
                showGiftPages();
            }
        }
    }

    // 赠送礼物
    class GiveRewardTask extends AsyncTask<Void, Void, StringServiceCallback> {

        /**
         * Gives a number of one gift to the actor after checking that gift-box stock plus TA-coin
         * balance can cover it. The code of the returned callback decides which message is shown.
         */
        private RewardItem item;
        private int quantity;

        GiveRewardTask(RewardItem item, int quantity) {
            this.item = item;
            this.quantity = quantity;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress indicator, which onPostExecute hides again on every outcome.
            showUploading();
        }

        @Override
        protected StringServiceCallback doInBackground(Void... params) {
            StringServiceCallback result = null;
            try {
                // 礼物盒里不够的部分要用TA币买：先看库存，再看余额
                int inStock = 0;
                RewardQuantityList stock = ServiceManager.getStockRewardItemList(context.getApplicationContext());
                if (stock != null && stock.isSuccess() && stock.getRewardQuantityList() != null) {
                    for (RewardQuantityItem stockItem : stock.getRewardQuantityList()) {
                        // Stock entries are matched on gift id. If several entries share an id,
                        // the last one wins.
                        if (stockItem.getRewardItem() != null && item.getId().equals(stockItem.getRewardItem().getId())) {
                            inStock = stockItem.getQuantity();
                        }
                    }
                }
                // Example: quantity 5, stock 2 and price "3" give a shortfall cost of (5 - 2) * 3
                // = 9 coins, so a balance of "10" proceeds and "8" stops. When stock covers the
                // quantity, no balance is fetched.
                if (inStock < quantity) {
                    StringServiceCallback money = ServiceManager.getMyTaMoney(context.getApplicationContext());
                    if (money == null || !money.isSuccess() || StringKit.isEmpty(money.getQuantity())) {
                        // A failed or empty balance reply is returned as the result, so its own
                        // message is shown, or the network-failure toast if it is null.
                        return money;
                    }
                    if (Double.parseDouble(money.getQuantity()) < (quantity - inStock) * Double.parseDouble(item.getMoney())) {
                        result = new StringServiceCallback();
                        // Code "1000" is set locally to mean not enough coins, and onPostExecute
                        // turns it into the recharge prompt.
                        result.setCode("1000");
                        return result;
                    }
                }
                result = ServiceManager.giveRewardToActor(context.getApplicationContext(), actor.getId(),
                        item.getGiftCode(), quantity);
            } catch (Exception e) {
                // Any exception, including an unparsable balance or price, leaves result null,
                // which is shown as a network failure.
                Logger.e(tag, "give gift", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(StringServiceCallback result) {
            hideUploading();
            if (result != null) {
                if (result.isSuccess()) {
                    MyToast.show("赠送成功");
                    if (mListener != null) {
                        // The listener is told of the gift only after success. The panel is closed
                        // and the list reloaded only while the fragment is attached.
                        mListener.pushReward2Actor(item, actor, quantity);
                    }
                    if (getActivity() != null) {
                        mGiftPanel.setVisibility(View.GONE);
                        refreshMessages();
                    }
                } else if ("1000".equals(result.getCode())) {
                    if (getActivity() != null) {
                        // The dialog needs an attached activity. OK opens the recharge screen, and
                        // cancel just closes the dialog.
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_prompt)
                                .setMessage(R.string.dialog_money_no_enough)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(getActivity(), RechargeActivity.class));
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                } else if (StringKit.isNotEmpty(result.getMessage())) {
                    MyToast.show(result.getMessage());
                } else {
                    MyToast.show("赠送失败");
                }
            } else {
                MyToast.show(R.string.msg_network_fail);
            }
        }
    }

    @Override
    protected void onChatBroadcast(String action, Intent intent) {
        // With no actor nothing can be matched, so every broadcast is ignored.
        if (actor == null) {
            return;
        }
        Object obj = intent.getSerializableExtra("obj");
        if (obj instanceof ChatNowMsg) {
            // 马上聊的系统提示，MessageReceiver 已写入本会话
            ChatNowMsg chatNowMsg = (ChatNowMsg) obj;
            // Chat-now messages whose avatar id is not this actor's id are dropped.
            if (chatNowMsg.getAvatar_id() == null || chatNowMsg.getAvatar_id().longValue() != actor.getId()) {
                return;
            }
            // Response and renew-start switch the chat-now flag on, and complete switches it off.
            // The time, put-fail, error, reject and continue-response actions leave the flag
            // unchanged but still refresh the list and the unread count.
            if ("fragment.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE".equals(action)
                    || "fragment.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR".equals(action)) {
                isChatNow = true;
            } else if ("fragment.RECEIVE_CHATNOW_COMPLETE".equals(action)) {
                isChatNow = false;
            }
            refreshMessages();
            if (mListener != null) {
                mListener.updateActorUnRead(actor);
            }
            return;
        }
        if (!(obj instanceof FromChatMsg)) {
            return;
        }
        FromChatMsg fromChatMsg = (FromChatMsg) obj;
        // Incoming messages are filtered by sender id so that broadcasts for other actors do not
        // appear here.
        if (fromChatMsg.getId() == null || fromChatMsg.getId().longValue() != actor.getId()) {
            return;
        }
        // showReceived is told whether the action was the voice or the text action. Image and
        // video actions pass false for both.
        showReceived(fromChatMsg, "fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR".equals(action),
                "fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR".equals(action));
    }

    /**
     * 由 ChatActivity 实现
     */
    public interface OnChatFragmentInteractionListener {

        void onChatWithActorFragmentInteraction();

        /**
         * isReSend is true only on this fragment's reSendText path and false for first sends.
         */
        void pushText2Actor(Actor actor, String content, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVoice2Actor(Actor actor, String media_id, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVideo2Actor(Actor actor, String media_id, boolean isChatNow, Long sendFlagId, boolean isReSend);

        void pushImage2Actor(Actor actor, String media_id, Long sendId, boolean isReSend);

        void pushChatNow2Actor(Actor actor, int requestid, String sid);

        void pushReward2Actor(RewardItem item, Actor actor, int quantity);

        /**
         * Called from loadMessages with the list currently shown and the page number to load.
         */
        List<ChatMsg> loadLocalCacheActorMessages(Actor actor, List<ChatMsg> currentMsgs, int currentPage);

        void deleteActorChatMeg(Long id);

        void updateActorUnRead(Actor actor);
    }
}
