package cn.torvivel.venus.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BaseActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowContinueActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.adapter.ChatMsgAdapter;
import cn.torvivel.venus.adapter.RewardItemAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.RewardItemList;
import cn.torvivel.venus.domain.RewardQuantityItem;
import cn.torvivel.venus.domain.RewardQuantityList;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.emoji.EmojiGridItemAdapter;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.FromChatMsg;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.toolkit.HttpFileUploader;
import cn.torvivel.venus.toolkit.MediaService;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.Config;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 与机器人聊天的界面
 * 消息列表（本地数据库分页，每页15条，顶部加载更多），文字、表情、语音、图片、视频的发送，
 * 发送失败的消息记录在 send_fail_map_<账号> 文件里，可点击重发
 */
public class ChatWithActorFragment extends Fragment implements View.OnClickListener,
        ChatMsgAdapter.OnReSendClickListener, ChatMsgAdapter.OnDeleteClickListener,
        ChatMsgAdapter.OnSpeechClickListener {

    private final String tag = getClass().getName();

    private static final int PAGE_SIZE = 15;
    /** 发送后多久没收到服务器确认就算发送失败 */
    private static final int SEND_TIMEOUT = 10000;
    /** 上滑多少像素取消录音 */
    private static final int RECORD_CANCEL_DISTANCE = 100;

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_PICK_VIDEO = 3;
    private static final int REQUEST_RECORD_VIDEO = 4;
    private static final int REQUEST_CHAT_NOW = 5;
    private static final int REQUEST_CHAT_CONTINUE = 6;

    private static long lastSendFlagId = 0;

    private OnChatFragmentInteractionListener mListener;
    private Context context;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Account account;
    private Actor actor;
    /** 是否在马上聊中（发出的消息标记为马上聊消息） */
    private boolean isChatNow = false;
    private boolean isGift = false;

    private ListView mListView;
    private ChatMsgAdapter mAdapter;
    private List<ChatMsg> msgs = new ArrayList<ChatMsg>();
    private int currentPage = 1;
    private boolean hasMore = true;

    private EditText mEditText;
    private Button mVoiceSwitchBtn;
    private Button mRecordBtn;
    private Button mSendBtn;
    private Button mMoreBtn;
    private View mEmojiPanel;
    private View mMorePanel;
    private ViewPager mEmojiPager;
    private TextView mRecordHint;

    private FaceConversionUtil mUtil;
    private MediaService mediaService;
    private File mVoiceFile;
    private long mRecordStart;
    private boolean mRecordCancel = false;
    private File mCameraFile;
    private TextToSpeech mTts;

    private View mGiftPanel;
    private ViewPager mGiftPager;
    private TextView mGiftName;
    private TextView mGiftQty;
    private List<RewardItem> mGiftList;
    private RewardItem mSelectedGift;
    private int giftQuantity = 1;

    /** 本次打开界面后发出、还在等待服务器确认的消息的 send flag id */
    private Set<Long> sendingIds = new HashSet<Long>();
    private String sendFailKey;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            mListener = (OnChatFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChatFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            account = (Account) args.getSerializable("account");
            actor = (Actor) args.getSerializable("actor");
            Boolean gift = (Boolean) args.getSerializable("actor_is_gift");
            isGift = gift != null && gift;
            isChatNow = args.getBoolean("chat_now_flag", false);
        }
        sendFailKey = "send_fail_map_" + SessionContext.getInstance(context).getAccountNO();

        IntentFilter filter = new IntentFilter();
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
        filter.addAction("fragment.RECEIVE_SEND_FLAG_ID");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_with_actor_fragment, container, false);

        view.findViewById(R.id.chat_frag_back).setOnClickListener(this);
        TextView title = (TextView) view.findViewById(R.id.chat_frag_title);
        if (actor != null) {
            title.setText(actor.getName());
        }

        mListView = (ListView) view.findViewById(R.id.chat_frag_list);
        mRecordHint = (TextView) view.findViewById(R.id.chat_frag_record_hint);
        mEditText = (EditText) view.findViewById(R.id.chat_frag_edit);
        mVoiceSwitchBtn = (Button) view.findViewById(R.id.chat_frag_voice_switch);
        mRecordBtn = (Button) view.findViewById(R.id.chat_frag_record);
        mSendBtn = (Button) view.findViewById(R.id.chat_frag_send);
        mMoreBtn = (Button) view.findViewById(R.id.chat_frag_more_btn);
        mEmojiPanel = view.findViewById(R.id.chat_frag_emoji_panel);
        mMorePanel = view.findViewById(R.id.chat_frag_more_panel);
        mEmojiPager = (ViewPager) view.findViewById(R.id.chat_frag_emoji_pager);

        String myHead = account != null ? account.getHeadIcon() : null;
        String yourHead = actor != null ? actor.getHead() : null;
        mAdapter = new ChatMsgAdapter(getActivity(), msgs, myHead, yourHead);
        mAdapter.setActor(actor);
        mAdapter.setMyName(account != null ? account.getNickname() : null);
        mAdapter.setOnReSendClickListener(this);
        mAdapter.setOnDeleteClickListener(this);
        mAdapter.setOnSpeechClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑到顶部时加载更早的消息
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadMoreMessages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePanels();
                    hideKeyboard();
                }
                return false;
            }
        });

        mUtil = FaceConversionUtil.getInstace();
        initInputBar(view);
        showEmojiPage(0);
        initGiftPanel(view);
        view.findViewById(R.id.chat_frag_chatnow).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_clock).setOnClickListener(this);

        refreshMessages();
        if (isGift) {
            showGiftPanel();
        }
        return view;
    }

    private void initInputBar(View view) {
        mVoiceSwitchBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        view.findViewById(R.id.chat_frag_emoji_btn).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_emoji_tab_small).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_emoji_tab_monkey).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_emoji_tab_house).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_more_pic).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_more_camera).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_more_video).setOnClickListener(this);
        view.findViewById(R.id.chat_frag_more_record_video).setOnClickListener(this);
        View giftBtn = view.findViewById(R.id.chat_frag_more_gift);
        giftBtn.setVisibility(View.VISIBLE);
        giftBtn.setOnClickListener(this);

        mEditText.setOnClickListener(this);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mSendBtn.setVisibility(View.VISIBLE);
                    mMoreBtn.setVisibility(View.GONE);
                } else {
                    mSendBtn.setVisibility(View.GONE);
                    mMoreBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // 按住说话
        mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getY() < -RECORD_CANCEL_DISTANCE) {
                            mRecordCancel = true;
                            mRecordHint.setText("松开手指，取消发送");
                        } else {
                            mRecordCancel = false;
                            mRecordHint.setText("手指上滑，取消发送");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null && actor != null) {
            mListener.updateActorUnRead(actor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.stopPlayVoice();
        }
        if (mTts != null) {
            mTts.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        if (mediaService != null) {
            mediaService.stopRecord();
        }
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_frag_back) {
            if (mListener != null) {
                mListener.onChatWithActorFragmentInteraction();
            }
        } else if (id == R.id.chat_frag_send) {
            String content = mEditText.getText().toString();
            if (StringKit.isNotEmpty(content.trim())) {
                sendText(content);
                mEditText.setText("");
            }
        } else if (id == R.id.chat_frag_voice_switch) {
            hidePanels();
            if (mRecordBtn.getVisibility() == View.VISIBLE) {
                mRecordBtn.setVisibility(View.GONE);
                mEditText.setVisibility(View.VISIBLE);
                mVoiceSwitchBtn.setText("语音");
            } else {
                hideKeyboard();
                mRecordBtn.setVisibility(View.VISIBLE);
                mEditText.setVisibility(View.GONE);
                mVoiceSwitchBtn.setText("键盘");
            }
        } else if (id == R.id.chat_frag_emoji_btn) {
            boolean show = mEmojiPanel.getVisibility() != View.VISIBLE;
            hidePanels();
            hideKeyboard();
            if (show) {
                mRecordBtn.setVisibility(View.GONE);
                mEditText.setVisibility(View.VISIBLE);
                mVoiceSwitchBtn.setText("语音");
                mEmojiPanel.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.chat_frag_more_btn) {
            boolean show = mMorePanel.getVisibility() != View.VISIBLE;
            hidePanels();
            hideKeyboard();
            if (show) {
                mMorePanel.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.chat_frag_edit) {
            hidePanels();
        } else if (id == R.id.chat_frag_emoji_tab_small) {
            showEmojiPage(0);
        } else if (id == R.id.chat_frag_emoji_tab_monkey) {
            showEmojiPage(1);
        } else if (id == R.id.chat_frag_emoji_tab_house) {
            showEmojiPage(2);
        } else if (id == R.id.chat_frag_more_pic) {
            hidePanels();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else if (id == R.id.chat_frag_more_camera) {
            hidePanels();
            try {
                mCameraFile = new File(Config.getCacheImagePath(), "camera_" + System.currentTimeMillis() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (Exception e) {
                Logger.e(tag, "camera", e);
                MyToast.show("无法打开相机");
            }
        } else if (id == R.id.chat_frag_more_video) {
            hidePanels();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_VIDEO);
        } else if (id == R.id.chat_frag_more_gift) {
            showGiftPanel();
        } else if (id == R.id.chat_frag_gift_minus) {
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
        } else if (id == R.id.chat_frag_more_record_video) {
            hidePanels();
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(intent, REQUEST_RECORD_VIDEO);
            } catch (Exception e) {
                Logger.e(tag, "video", e);
                MyToast.show("无法打开摄像机");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CHAT_NOW) {
            if (data != null && actor != null && mListener != null) {
                int requestid = data.getIntExtra("requestid", 0);
                String sid = data.getStringExtra("sid");
                if (requestid != 0) {
                    mListener.pushChatNow2Actor(actor, requestid, sid);
                }
            }
            refreshMessages();
            return;
        }
        if (requestCode == REQUEST_CHAT_CONTINUE) {
            refreshMessages();
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (data != null && data.getData() != null) {
                uploadImage(data.getData(), null);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (mCameraFile != null && mCameraFile.exists()) {
                uploadImage(null, mCameraFile);
            }
        } else if (requestCode == REQUEST_PICK_VIDEO || requestCode == REQUEST_RECORD_VIDEO) {
            if (data != null && data.getData() != null) {
                uploadVideo(data.getData());
            }
        }
    }

    /********************* 消息列表 *************************/

    /**
     * 从第一页重新读取本地消息，并滚动到最后
     */
    private void refreshMessages() {
        if (mListener == null || actor == null) {
            return;
        }
        currentPage = 1;
        hasMore = true;
        msgs = mListener.loadLocalCacheActorMessages(actor, msgs, currentPage);
        applySendFlags();
        mAdapter.setMsgList(msgs);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(msgs.size() - 1);
    }

    /**
     * 加载更早的一页消息
     */
    private void loadMoreMessages() {
        if (mListener == null || actor == null || !hasMore) {
            return;
        }
        int oldSize = msgs.size();
        if (oldSize < currentPage * PAGE_SIZE) {
            hasMore = false;
            return;
        }
        currentPage++;
        msgs = mListener.loadLocalCacheActorMessages(actor, msgs, currentPage);
        int added = msgs.size() - oldSize;
        if (added <= 0) {
            currentPage--;
            hasMore = false;
            return;
        }
        applySendFlags();
        mAdapter.setMsgList(msgs);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(added);
    }

    /********************* 发送 *************************/

    private static synchronized long newSendFlagId() {
        long id = System.currentTimeMillis();
        if (id <= lastSendFlagId) {
            id = lastSendFlagId + 1;
        }
        lastSendFlagId = id;
        return id;
    }

    private void sendText(String content) {
        if (mListener == null || actor == null) {
            return;
        }
        Long sendFlagId = newSendFlagId();
        mListener.pushText2Actor(actor, content, isChatNow, sendFlagId, false);
        afterSend(sendFlagId);
    }

    private void sendVoice(String mediaId) {
        if (mListener == null || actor == null) {
            return;
        }
        Long sendFlagId = newSendFlagId();
        mListener.pushVoice2Actor(actor, mediaId, isChatNow, sendFlagId, false);
        afterSend(sendFlagId);
    }

    private void sendImage(String mediaId) {
        if (mListener == null || actor == null) {
            return;
        }
        Long sendFlagId = newSendFlagId();
        mListener.pushImage2Actor(actor, mediaId, sendFlagId, false);
        afterSend(sendFlagId);
    }

    private void sendVideo(String mediaId) {
        if (mListener == null || actor == null) {
            return;
        }
        Long sendFlagId = newSendFlagId();
        mListener.pushVideo2Actor(actor, mediaId, isChatNow, sendFlagId, false);
        afterSend(sendFlagId);
    }

    /**
     * 消息已写入数据库并交给socket：重新读取列表，把刚发出的消息记入发送失败记录，等服务器确认后再移除
     */
    private void afterSend(Long sendFlagId) {
        refreshMessages();
        ChatMsg sent = null;
        for (int i = msgs.size() - 1; i >= 0; i--) {
            ChatMsg msg = msgs.get(i);
            if (!msg.isIncomming() && msg.getId() != null) {
                sent = msg;
                break;
            }
        }
        if (sent != null) {
            HashMap<Long, ChatMsg> map = getSendFailMap();
            map.put(sendFlagId, sent);
            FileKit.save(context, map, sendFailKey);
            sendingIds.add(sendFlagId);
            sent.setSendFlag(1);
            startSendTimer(sendFlagId);
        }
    }

    private void startSendTimer(final Long sendFlagId) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sendingIds.remove(sendFlagId)) {
                    applySendFlags();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }, SEND_TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    private HashMap<Long, ChatMsg> getSendFailMap() {
        HashMap<Long, ChatMsg> map = null;
        try {
            if (FileKit.exists(context, sendFailKey)) {
                map = (HashMap<Long, ChatMsg>) FileKit.getObject(context, sendFailKey);
            }
        } catch (Exception e) {
            Logger.e(tag, "send_fail_map", e);
        }
        if (map == null) {
            map = new HashMap<Long, ChatMsg>();
        }
        return map;
    }

    /**
     * 按发送失败记录标记列表里我发出的消息：1 发送中，2 发送失败（显示重发按钮）
     */
    private void applySendFlags() {
        HashMap<Long, ChatMsg> map = getSendFailMap();
        for (ChatMsg msg : msgs) {
            if (msg.isIncomming() || msg.getId() == null) {
                continue;
            }
            Long sendFlagId = findSendFlagId(map, msg);
            if (sendFlagId == null) {
                msg.setSendFlag(0);
            } else {
                msg.setSendFlag(sendingIds.contains(sendFlagId) ? 1 : 2);
            }
        }
    }

    /**
     * 在发送失败记录里找这条消息（同一条数据库记录：id 和时间都相同）的 send flag id
     */
    private Long findSendFlagId(HashMap<Long, ChatMsg> map, ChatMsg msg) {
        if (msg == null || msg.getId() == null || msg.getDate() == null) {
            return null;
        }
        for (Map.Entry<Long, ChatMsg> entry : map.entrySet()) {
            ChatMsg value = entry.getValue();
            if (value != null && msg.getId().equals(value.getId()) && msg.getDate().equals(value.getDate())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 服务器确认收到了某条消息
     */
    private void onSendFlagId(long sendFlagId) {
        Long key = Long.valueOf(sendFlagId);
        HashMap<Long, ChatMsg> map = getSendFailMap();
        if (map.remove(key) != null) {
            FileKit.save(context, map, sendFailKey);
        }
        sendingIds.remove(key);
        applySendFlags();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onReSendClick(TextMsg msg, int position) {
        if (mListener == null || actor == null) {
            return;
        }
        HashMap<Long, ChatMsg> map = getSendFailMap();
        Long sendFlagId = findSendFlagId(map, msg);
        if (sendFlagId == null) {
            sendFlagId = newSendFlagId();
            map.put(sendFlagId, msg);
            FileKit.save(context, map, sendFailKey);
        }
        sendingIds.add(sendFlagId);
        msg.setSendFlag(1);
        mListener.pushText2Actor(actor, msg.getContent(), msg.getChatNowFlag() == 1, sendFlagId, true);
        mAdapter.notifyDataSetChanged();
        startSendTimer(sendFlagId);
    }

    @Override
    public void onDeleteClick(TextMsg msg, int position) {
        if (mListener == null) {
            return;
        }
        if (msg.getId() != null) {
            mListener.deleteActorChatMeg(msg.getId());
        }
        if (position >= 0 && position < msgs.size()) {
            ChatMsg row = msgs.remove(position);
            HashMap<Long, ChatMsg> map = getSendFailMap();
            Long failKey = findSendFlagId(map, row);
            if (failKey != null) {
                map.remove(failKey);
                FileKit.save(context, map, sendFailKey);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /********************* 朗读 *************************/

    @Override
    public void onSpeechClick(String text, boolean isYour) {
        if (StringKit.isEmpty(text)) {
            // 播放语音时停止朗读
            if (mTts != null) {
                mTts.stop();
            }
            return;
        }
        speak(text);
    }

    private void speak(final String text) {
        if (StringKit.isEmpty(text)) {
            return;
        }
        if (mTts == null) {
            mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS && mTts != null) {
                        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                }
            });
        } else {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    /********************* 表情 *************************/

    /**
     * @param type 0 小表情，1 猴子大表情，2 房子大表情
     */
    private void showEmojiPage(final int type) {
        String[] codes;
        int pageSize;
        int columns;
        if (type == 1) {
            codes = mUtil.getEmojiMonkeyCodes();
            pageSize = 8;
            columns = 4;
        } else if (type == 2) {
            codes = mUtil.getEmojiHouseCodes();
            pageSize = 8;
            columns = 4;
        } else {
            codes = mUtil.getEmojiCodes();
            pageSize = 21;
            columns = 7;
        }
        List<View> pages = new ArrayList<View>();
        int pageCount = (codes.length + pageSize - 1) / pageSize;
        for (int i = 0; i < pageCount; i++) {
            GridView grid = new GridView(context);
            grid.setNumColumns(columns);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setAdapter(new EmojiGridItemAdapter(context, codes, i, pageSize, type));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String code = (String) parent.getItemAtPosition(position);
                    onEmojiClick(type, code);
                }
            });
            pages.add(grid);
        }
        mEmojiPager.setAdapter(new ViewsPagerAdapter(pages));
    }

    private void onEmojiClick(int type, String code) {
        if (code == null) {
            return;
        }
        if (type != 0) {
            // 大表情直接发送
            sendText(code);
            return;
        }
        if ("[删除]".equals(code)) {
            deleteEmojiOrChar();
            return;
        }
        int start = Math.max(mEditText.getSelectionStart(), 0);
        SpannableString ss = mUtil.getExpressionString(context, code, mEditText.getTextSize());
        mEditText.getText().insert(start, ss);
    }

    private void deleteEmojiOrChar() {
        int end = mEditText.getSelectionStart();
        if (end <= 0) {
            return;
        }
        String before = mEditText.getText().toString().substring(0, end);
        int start = end - 1;
        if (before.endsWith("]")) {
            int open = before.lastIndexOf("[");
            if (open >= 0 && mUtil.getEmojiObjs().containsKey(before.substring(open))) {
                start = open;
            }
        }
        mEditText.getText().delete(start, end);
    }

    /********************* 语音 *************************/

    private void startRecord() {
        if (mediaService == null) {
            mediaService = new MediaService();
        }
        mAdapter.stopPlayVoice();
        mRecordCancel = false;
        mVoiceFile = new File(Config.getCacheVoicePath(), System.currentTimeMillis() + ".amr");
        mRecordStart = System.currentTimeMillis();
        mediaService.startRecord(mVoiceFile);
        mRecordBtn.setText("松开 结束");
        mRecordHint.setText("手指上滑，取消发送");
        mRecordHint.setVisibility(View.VISIBLE);
    }

    private void stopRecord() {
        mRecordBtn.setText("按住 说话");
        mRecordHint.setVisibility(View.GONE);
        if (mediaService == null || mVoiceFile == null) {
            return;
        }
        mediaService.stopRecord();
        final File file = mVoiceFile;
        mVoiceFile = null;
        if (mRecordCancel) {
            file.delete();
            return;
        }
        if (System.currentTimeMillis() - mRecordStart < 1000 || !file.exists() || file.length() == 0) {
            file.delete();
            MyToast.show("录音时间太短");
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = PropUtils.getApiHost(appContext) + "/v2/medias/voices/upload?token="
                        + SessionContext.getInstance(appContext).getToken();
                new HttpFileUploader().uploadSpeechSound(url, file, new UploadCallback(file));
            }
        }).start();
    }

    /********************* 图片、视频 *************************/

    private void uploadImage(final Uri uri, final File srcFile) {
        showUploading();
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File src = srcFile;
                if (uri != null) {
                    src = new File(Config.getCacheImagePath(), "pick_" + System.currentTimeMillis() + ".jpg");
                    if (!copyToFile(appContext, uri, src)) {
                        postUploadError("图片读取失败");
                        return;
                    }
                }
                File upload = new File(Config.getCacheImagePath(), System.currentTimeMillis() + ".jpg");
                try {
                    Bitmap bitmap = Bimp.revitionImageSize(src.getAbsolutePath());
                    bitmap = Bimp.rotateBitmap(bitmap, src.getAbsolutePath());
                    bitmap = Bimp.compressImage(bitmap);
                    Bimp.saveBitmapFile(bitmap, upload.getAbsolutePath());
                } catch (Exception e) {
                    Logger.e(tag, "image", e);
                    postUploadError("图片读取失败");
                    return;
                } finally {
                    src.delete();
                }
                new HttpFileUploader().uploadChatImage(appContext, upload, new UploadCallback(upload));
            }
        }).start();
    }

    private void uploadVideo(final Uri uri) {
        showUploading();
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(Config.getCacheVideoPath(), System.currentTimeMillis() + ".3gp");
                if (!copyToFile(appContext, uri, file)) {
                    postUploadError("视频读取失败");
                    return;
                }
                // 上传成功后 HttpFileUploader 把文件改名为 <media_id>.3gp
                new HttpFileUploader().uploadChatVideo(appContext, file, new UploadCallback(file));
            }
        }).start();
    }

    private boolean copyToFile(Context ctx, Uri uri, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            Logger.e(tag, "copy", e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    private void showUploading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    private void hideUploading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    private void postUploadError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideUploading();
                MyToast.show(message);
            }
        });
    }

    /**
     * 上传结果（在上传线程里回调），成功后把本地文件存成适配器读取的名字并发送消息
     */
    private class UploadCallback implements HttpFileUploader.MediaUploadCallback {

        private File file;

        UploadCallback(File file) {
            this.file = file;
        }

        @Override
        public void onVoiceUploadSuccess(final String mediaId) {
            file.renameTo(new File(Config.getCacheVoicePath(), mediaId + ".amr"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendVoice(mediaId);
                }
            });
        }

        @Override
        public void onImageUploadSuccess(final String mediaId) {
            file.renameTo(new File(Config.getCacheImagePath(), mediaId + ".jpg"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideUploading();
                    sendImage(mediaId);
                }
            });
        }

        @Override
        public void onVideoUploadSuccess(final String mediaId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideUploading();
                    sendVideo(mediaId);
                }
            });
        }

        @Override
        public void onVoiceUploadError(String error) {
            file.delete();
            postUploadError("语音发送失败");
        }

        @Override
        public void onImageUploadError(String error) {
            file.delete();
            postUploadError("图片发送失败");
        }

        @Override
        public void onVideoUploadError(String error) {
            file.delete();
            postUploadError("视频发送失败");
        }
    }

    /********************* 其他 *************************/

    private void hidePanels() {
        mEmojiPanel.setVisibility(View.GONE);
        mMorePanel.setVisibility(View.GONE);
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
            if (FileKit.exists(context, "preference_gift_list")) {
                mGiftList = (List<RewardItem>) FileKit.getObject(context, "preference_gift_list");
            }
        } catch (Exception e) {
            Logger.e(tag, "preference_gift_list", e);
        }
        showGiftPages();
    }

    private void showGiftPanel() {
        hidePanels();
        hideKeyboard();
        mGiftPanel.setVisibility(View.VISIBLE);
        new GetGiftListTask().execute();
    }

    private void showGiftPages() {
        List<View> pages = new ArrayList<View>();
        if (mGiftList != null) {
            int pageCount = (mGiftList.size() + RewardItemAdapter.APP_PAGE_SIZE - 1) / RewardItemAdapter.APP_PAGE_SIZE;
            for (int i = 0; i < pageCount; i++) {
                GridView grid = new GridView(context);
                grid.setNumColumns(4);
                grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                grid.setAdapter(new RewardItemAdapter(context, mGiftList, i));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
            if (result != null && result.isSuccess() && result.getRewardItemList() != null && getActivity() != null) {
                mGiftList = result.getRewardItemList();
                FileKit.save(context, mGiftList, "preference_gift_list");
                showGiftPages();
            }
        }
    }

    // 赠送礼物
    class GiveRewardTask extends AsyncTask<Void, Void, StringServiceCallback> {

        private RewardItem item;
        private int quantity;

        GiveRewardTask(RewardItem item, int quantity) {
            this.item = item;
            this.quantity = quantity;
        }

        @Override
        protected void onPreExecute() {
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
                        if (stockItem.getRewardItem() != null && item.getId().equals(stockItem.getRewardItem().getId())) {
                            inStock = stockItem.getQuantity();
                        }
                    }
                }
                if (inStock < quantity) {
                    StringServiceCallback money = ServiceManager.getMyTaMoney(context.getApplicationContext());
                    if (money == null || !money.isSuccess() || StringKit.isEmpty(money.getQuantity())) {
                        return money;
                    }
                    if (Double.parseDouble(money.getQuantity()) < (quantity - inStock) * Double.parseDouble(item.getMoney())) {
                        result = new StringServiceCallback();
                        result.setCode("1000");
                        return result;
                    }
                }
                result = ServiceManager.giveRewardToActor(context.getApplicationContext(), actor.getId(),
                        item.getGiftCode(), quantity);
            } catch (Exception e) {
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
                        mListener.pushReward2Actor(item, actor, quantity);
                    }
                    if (getActivity() != null) {
                        mGiftPanel.setVisibility(View.GONE);
                        refreshMessages();
                    }
                } else if ("1000".equals(result.getCode())) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_prompt)
                            .setMessage(R.string.dialog_money_no_enough)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getActivity(), RechargeActivity.class));
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                            .show();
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

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("fragment.RECEIVE_SEND_FLAG_ID".equals(action)) {
                onSendFlagId(intent.getLongExtra(".send_flag_id", 0));
                return;
            }
            if (actor == null) {
                return;
            }
            Object obj = intent.getSerializableExtra("obj");
            if (obj instanceof ChatNowMsg) {
                // 马上聊的系统提示，MessageReceiver 已写入本会话
                ChatNowMsg chatNowMsg = (ChatNowMsg) obj;
                if (chatNowMsg.getAvatar_id() == null || chatNowMsg.getAvatar_id().longValue() != actor.getId()) {
                    return;
                }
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
            if (fromChatMsg.getId() == null || fromChatMsg.getId().longValue() != actor.getId()) {
                return;
            }
            if ("fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR".equals(action)) {
                mAdapter.setReceiveVoice(PreferenceKit.getBoolean(context, "preference_auto_voice_play", true));
            }
            refreshMessages();
            if (mListener != null) {
                mListener.updateActorUnRead(actor);
            }
            if ("fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR".equals(action)
                    && PreferenceKit.getBoolean(context, "preference_auto_speech_play", false)
                    && fromChatMsg.getText_content() != null) {
                speak(FaceConversionUtil.replaceExpressionString(fromChatMsg.getText_content()));
            }
        }
    };

    static class ViewsPagerAdapter extends PagerAdapter {

        private List<View> views;

        ViewsPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 由 ChatActivity 实现
     */
    public interface OnChatFragmentInteractionListener {

        void onChatWithActorFragmentInteraction();

        void pushText2Actor(Actor actor, String content, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVoice2Actor(Actor actor, String media_id, boolean isChatNow, Long sendId, boolean isReSend);

        void pushVideo2Actor(Actor actor, String media_id, boolean isChatNow, Long sendFlagId, boolean isReSend);

        void pushImage2Actor(Actor actor, String media_id, Long sendId, boolean isReSend);

        void pushChatNow2Actor(Actor actor, int requestid, String sid);

        void pushReward2Actor(RewardItem item, Actor actor, int quantity);

        List<ChatMsg> loadLocalCacheActorMessages(Actor actor, List<ChatMsg> currentMsgs, int currentPage);

        void deleteActorChatMeg(Long id);

        void updateActorUnRead(Actor actor);
    }
}
