/*
 * Shared base for one-to-one chat screens: it shows the local message list, sends text, emoji,
 * voice, image and video, and tracks whether each outgoing message was delivered. Subclasses
 * supply the partner, the layout and the storage and socket work through the abstract hooks, while
 * this class drives the UI and calls those hooks. Media is recorded or copied to a cache file and
 * uploaded on a background thread. On success, the main-thread handler calls send, which pushes
 * the message and then calls afterSend. afterSend records the newest outgoing row in a per-account
 * map file, keyed by a send flag id, and starts a timeout. A fragment.RECEIVE_SEND_FLAG_ID
 * broadcast removes that entry, and applySendFlags turns the map plus sendingIds into each row's
 * state 0, 1 or 2.
 */
package cn.torvivel.venus.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import cn.torvivel.venus.adapter.ChatMsgAdapter;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.emoji.EmojiGridItemAdapter;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.image.Bimp;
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
 * 一对一聊天界面（机器人、化身、玩家）的共同部分：
 * 消息列表（本地数据库分页，每页15条，顶部加载更多），文字、表情、语音、图片、视频的发送，
 * 发送失败的消息记录在 send_fail_map_<账号> 文件里，可点击重发。
 * 子类给出聊天对象、布局、ChatActivity 的回调，以及自己的按钮、面板和广播。
 *
 * @param <L> 子类的 OnChatFragmentInteractionListener，由 ChatActivity 实现
 */
public abstract class BaseChatFragment<L> extends Fragment implements View.OnClickListener,
        ChatMsgAdapter.OnReSendClickListener, ChatMsgAdapter.OnDeleteClickListener,
        ChatMsgAdapter.OnSpeechClickListener {

    /**
     * Log tag; getClass() yields the concrete subclass name, not this base class.
     */
    protected final String tag = getClass().getName();

    /**
     * Rows per page that loadMessages is expected to add. loadMoreMessages compares the list size
     * with currentPage * PAGE_SIZE to tell whether an older page can exist.
     */
    private static final int PAGE_SIZE = 15;
    /** 发送后多久没收到服务器确认就算发送失败 */
    private static final int SEND_TIMEOUT = 10000;
    /** 上滑多少像素取消录音 */
    private static final int RECORD_CANCEL_DISTANCE = 100;

    /**
     * Request codes for the four media intents handled in onActivityResult. Subclass results are
     * offered first to onPartnerActivityResult, so a subclass that returns true for one of these
     * values takes it over.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_PICK_VIDEO = 3;
    private static final int REQUEST_RECORD_VIDEO = 4;

    /**
     * Last id handed out by newSendFlagId. Because it is static, ids keep increasing across every
     * chat fragment in the process.
     */
    private static long lastSendFlagId = 0;

    /**
     * Listener interface that onAttach checks the host activity against.
     */
    private final Class<L> listenerClass;
    /**
     * Host activity cast to L. It is null before onAttach and after onDetach, which is why most
     * actions return early when it is null.
     */
    protected L mListener;
    protected Context context;
    /**
     * Main-looper handler: upload threads and send timeouts post back through it, and onDestroy
     * clears all of its pending callbacks.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected Account account;

    private ListView mListView;
    protected ChatMsgAdapter mAdapter;
    protected List<ChatMsg> msgs = new ArrayList<ChatMsg>();
    /**
     * 1-based number of pages currently loaded; refreshMessages resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Set to false once a load shows there are no older rows, which stops further top-of-list
     * loads until refreshMessages sets it to true again.
     */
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
    /**
     * Start time of the current recording, used by stopRecord to discard clips shorter than one
     * second.
     */
    private long mRecordStart;
    /**
     * Set while the finger is dragged above the record button; stopRecord then deletes the clip
     * instead of uploading it.
     */
    private boolean mRecordCancel = false;
    /**
     * Output file handed to the camera app. onActivityResult only checks that this file exists,
     * because the camera result carries no data for it.
     */
    private File mCameraFile;
    private TextToSpeech mTts;

    /** 本次打开界面后发出、还在等待服务器确认的消息的 send flag id */
    private Set<Long> sendingIds = new HashSet<Long>();
    /**
     * FileKit name of the failure map, built from the account number in onCreate so each account
     * has its own file.
     */
    private String sendFailKey;

    /**
     * Subclasses pass their listener interface class so that onAttach can check the host activity
     * without knowing the concrete type.
     */
    protected BaseChatFragment(Class<L> listenerClass) {
        this.listenerClass = listenerClass;
    }

    /********************* 子类给出的部分 *************************/

    /** 读取聊天对象等参数（account 已读取） */
    protected abstract void readArguments(Bundle args);

    /** 子类要接收的广播（fragment.RECEIVE_SEND_FLAG_ID 已包含） */
    protected abstract void addActions(IntentFilter filter);

    protected abstract int getLayoutId();

    /** 是否有聊天对象 */
    protected abstract boolean hasPartner();

    protected abstract String getPartnerName();

    /** 消息列表的适配器（头像、聊天对象） */
    protected abstract ChatMsgAdapter createAdapter();

    /** 子类自己的按钮、面板，在读取消息之前 */
    protected void initPartnerViews(View view) {
    }

    /** 返回按钮 */
    protected abstract void onBack();

    /** 子类自己的按钮 */
    protected void onPartnerClick(int id) {
    }

    /**
     * 子类自己的请求结果，处理了就返回 true
     */
    protected boolean onPartnerActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The returned list replaces msgs. loadMoreMessages treats a result that is no larger than the
     * current list as having no older page.
     */
    protected abstract List<ChatMsg> loadMessages(List<ChatMsg> currentMsgs, int page);

    /**
     * Called by send with a fresh sendFlagId. afterSend then reloads the list and takes the newest
     * outgoing row that has an id as the one just sent, so the row is expected to be stored by the
     * time this returns.
     */
    protected abstract void pushText(String content, Long sendFlagId);

    protected abstract void pushVoice(String mediaId, Long sendFlagId);

    protected abstract void pushImage(String mediaId, Long sendFlagId);

    protected abstract void pushVideo(String mediaId, Long sendFlagId);

    /** 重发一条文字消息 */
    protected abstract void reSendText(TextMsg msg, Long sendFlagId);

    protected abstract void deleteMessage(Long id);

    protected abstract void updateUnRead();

    /** 子类的广播（fragment.RECEIVE_SEND_FLAG_ID 以外） */
    protected abstract void onChatBroadcast(String action, Intent intent);

    /********************* 生命周期 *************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // Checks the host against listenerClass. On failure it throws a new ClassCastException
            // that names the activity.
            mListener = listenerClass.cast(activity);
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
            readArguments(args);
        }
        // Built after the arguments are read; every read and write of the failure map uses this
        // name.
        sendFailKey = "send_fail_map_" + SessionContext.getInstance(context).getAccountNO();

        IntentFilter filter = new IntentFilter();
        addActions(filter);
        // Added after the subclass actions so delivery confirmations are always received.
        // mReceiver handles this action itself and passes every other action to onChatBroadcast.
        filter.addAction("fragment.RECEIVE_SEND_FLAG_ID");
        // Registered on the activity here and unregistered in onDestroy, so these two callbacks
        // must stay paired.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        view.findViewById(R.id.chat_frag_back).setOnClickListener(this);
        TextView title = (TextView) view.findViewById(R.id.chat_frag_title);
        // Without a partner, the title keeps whatever text the layout gives it.
        if (hasPartner()) {
            title.setText(getPartnerName());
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

        mAdapter = createAdapter();
        mAdapter.setOnReSendClickListener(this);
        mAdapter.setOnDeleteClickListener(this);
        mAdapter.setOnSpeechClickListener(this);
        mListView.setAdapter(mAdapter);
        // When scrolling stops with the first row visible, an older page is requested.
        // loadMoreMessages itself decides whether one exists.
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
                // Returning false lets the list still scroll and handle item touches after the
                // panels and keyboard are closed.
                return false;
            }
        });

        mUtil = FaceConversionUtil.getInstace();
        initInputBar(view);
        // Fills the pager with the small-emoji set so the panel has content before any tab is
        // tapped.
        showEmojiPage(0);
        // Subclass views are set up before the first refreshMessages, which loads rows only when a
        // listener and a partner are present.
        initPartnerViews(view);

        refreshMessages();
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
                // The Send button replaces the More button while the field holds any text,
                // including spaces.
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
                        // getY is relative to the button, so a value below -100 means the finger
                        // is more than RECORD_CANCEL_DISTANCE pixels above its top edge. Moving
                        // back down clears the cancel flag again.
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
                // Consumes every event so the button keeps receiving MOVE and UP for the whole
                // press.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts are updated only while attached and with a partner.
        if (mListener != null && hasPartner()) {
            updateUnRead();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops voice playback and speech when the screen leaves the foreground. The TTS engine is
        // kept for reuse and released only in onDestroy.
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
        // Drops pending send timeouts and posted upload results so none of them runs on a
        // destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        if (mediaService != null) {
            mediaService.stopRecord();
        }
        if (mTts != null) {
            // Releases the speech engine and clears the field, so a later speak call would build a
            // new one.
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
                onBack();
            }
        } else if (id == R.id.chat_frag_send) {
            String content = mEditText.getText().toString();
            // Input that is only whitespace is ignored, but non-blank text is sent untrimmed.
            if (StringKit.isNotEmpty(content.trim())) {
                send(0, content);
                mEditText.setText("");
            }
        } else if (id == R.id.chat_frag_voice_switch) {
            hidePanels();
            // Toggles between keyboard and hold-to-talk mode. The button label names the mode a
            // tap will switch to.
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
            // Visibility is read before hidePanels runs; otherwise a second tap would reopen the
            // panel instead of closing it.
            boolean show = mEmojiPanel.getVisibility() != View.VISIBLE;
            hidePanels();
            hideKeyboard();
            if (show) {
                // Emoji are inserted into the text field, so voice mode is left and the field is
                // shown.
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
                // Timestamped name in the image cache, so each shot gets its own file. A missing
                // cache path or camera app ends in the toast below.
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
        } else if (id == R.id.chat_frag_more_record_video) {
            hidePanels();
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Extra value 0 asks the camera app for low video quality.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(intent, REQUEST_RECORD_VIDEO);
            } catch (Exception e) {
                Logger.e(tag, "video", e);
                MyToast.show("无法打开摄像机");
            }
        } else {
            onPartnerClick(id);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The subclass sees every result first, including cancelled ones, and a true return ends
        // handling here.
        if (onPartnerActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (data != null && data.getData() != null) {
                // A picked image arrives as a content Uri and a camera shot as mCameraFile;
                // uploadImage takes exactly one of the two.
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
    protected void refreshMessages() {
        if (mListener == null || !hasPartner()) {
            return;
        }
        // Resets paging so the list holds only the newest page.
        currentPage = 1;
        hasMore = true;
        msgs = loadMessages(msgs, currentPage);
        applySendFlags();
        mAdapter.setMsgList(msgs);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(msgs.size() - 1);
    }

    /**
     * 加载更早的一页消息
     */
    private void loadMoreMessages() {
        if (mListener == null || !hasPartner() || !hasMore) {
            return;
        }
        int oldSize = msgs.size();
        // Fewer rows than full pages would give means the oldest row is already loaded. For
        // example, with 15 per page, page 1 holding 12 rows means there is no page 2, so no query
        // is made.
        if (oldSize < currentPage * PAGE_SIZE) {
            hasMore = false;
            return;
        }
        currentPage++;
        msgs = loadMessages(msgs, currentPage);
        // Nothing new came back, so the page counter is restored and loading stops.
        int added = msgs.size() - oldSize;
        if (added <= 0) {
            currentPage--;
            hasMore = false;
            return;
        }
        applySendFlags();
        mAdapter.setMsgList(msgs);
        mAdapter.notifyDataSetChanged();
        // setSelection(added) keeps the previously first row in place, which assumes the older
        // rows come before the existing ones. For example, 15 rows growing to 30 selects position
        // 15.
        mListView.setSelection(added);
    }

    /**
     * 对方发来的消息（MessageReceiver 已写入数据库）：刷新列表，语音按设置自动播放，文字按设置朗读
     */
    protected void showReceived(FromChatMsg msg, boolean isVoice, boolean isText) {
        if (isVoice) {
            // Autoplay of received voice follows the preference, which defaults to on.
            mAdapter.setReceiveVoice(PreferenceKit.getBoolean(context, "preference_auto_voice_play", true));
        }
        refreshMessages();
        if (mListener != null) {
            updateUnRead();
        }
        // Text is read aloud only when the auto-speech preference is on (off by default).
        // Expression codes are passed through replaceExpressionString before speaking.
        if (isText
                && PreferenceKit.getBoolean(context, "preference_auto_speech_play", false)
                && msg.getText_content() != null) {
            speak(FaceConversionUtil.replaceExpressionString(msg.getText_content()));
        }
    }

    /********************* 发送 *************************/

    private static synchronized long newSendFlagId() {
        // Uses the current millisecond but never repeats or goes backwards. Two calls within
        // millisecond 1000 give 1000 and then 1001, and a clock behind lastSendFlagId still gets
        // lastSendFlagId + 1; synchronized guards the shared static.
        long id = System.currentTimeMillis();
        if (id <= lastSendFlagId) {
            id = lastSendFlagId + 1;
        }
        lastSendFlagId = id;
        return id;
    }

    /**
     * @param type 0 文字（content 是文字），1 语音、2 图片、3 视频（content 是 media_id）
     */
    private void send(int type, String content) {
        if (mListener == null || !hasPartner()) {
            return;
        }
        // Type 1 is pushed as voice, 2 as image and 3 as video; 0 and any other value are pushed
        // as text.
        Long sendFlagId = newSendFlagId();
        if (type == 1) {
            pushVoice(content, sendFlagId);
        } else if (type == 2) {
            pushImage(content, sendFlagId);
        } else if (type == 3) {
            pushVideo(content, sendFlagId);
        } else {
            pushText(content, sendFlagId);
        }
        afterSend(sendFlagId);
    }

    /**
     * 消息已写入数据库并交给socket：重新读取列表，把刚发出的消息记入发送失败记录，等服务器确认后再移除
     */
    private void afterSend(Long sendFlagId) {
        // Reloads so the new row carries its database id, then walks back from the end to the last
        // outgoing row with an id and treats it as the message just pushed.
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
            // The entry is written to disk before any confirmation. If the app stops before the
            // server confirms, the row is missing from sendingIds on the next load and shows as
            // failed with a resend button.
            HashMap<Long, ChatMsg> map = getSendFailMap();
            map.put(sendFlagId, sent);
            FileKit.save(context, map, sendFailKey);
            sendingIds.add(sendFlagId);
            // Set directly because the refreshMessages above ran before this id was tracked, so
            // the row still shows its old state.
            sent.setSendFlag(1);
            startSendTimer(sendFlagId);
        }
    }

    /**
     * After SEND_TIMEOUT, an id still waiting is dropped from sendingIds so applySendFlags shows
     * the row as failed. If a confirmation came first, remove returns false and nothing is
     * redrawn.
     */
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

    /**
     * Reads the whole map from the FileKit file on every call. A missing, unreadable or null file
     * gives an empty map, and changes reach disk only when the caller saves the map.
     */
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
        // Incoming rows and rows without an id keep whatever flag they already have.
        HashMap<Long, ChatMsg> map = getSendFailMap();
        for (ChatMsg msg : msgs) {
            if (msg.isIncomming() || msg.getId() == null) {
                continue;
            }
            Long sendFlagId = findSendFlagId(map, msg);
            if (sendFlagId == null) {
                msg.setSendFlag(0);
            } else {
                // A row in the map is shown as sending while its id is in sendingIds, and as
                // failed otherwise. Rows not in the map are reset to 0.
                msg.setSendFlag(sendingIds.contains(sendFlagId) ? 1 : 2);
            }
        }
    }

    /**
     * 在发送失败记录里找这条消息（同一条数据库记录：id 和时间都相同）的 send flag id
     */
    private Long findSendFlagId(HashMap<Long, ChatMsg> map, ChatMsg msg) {
        // Linear scan over every entry. The first entry with equal id and date wins, and a message
        // lacking an id or date never matches.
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
        // An unknown id leaves the file untouched, since the map is saved only when an entry was
        // actually removed, but flags are recomputed and redrawn either way.
        Long key = Long.valueOf(sendFlagId);
        HashMap<Long, ChatMsg> map = getSendFailMap();
        if (map.remove(key) != null) {
            FileKit.save(context, map, sendFailKey);
        }
        sendingIds.remove(key);
        applySendFlags();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reuses the row's existing send flag id when the map has one, so a confirmation for that id
     * clears the same entry. Only an untracked row gets a new id written to the file.
     */
    @Override
    public void onReSendClick(TextMsg msg, int position) {
        if (mListener == null || !hasPartner()) {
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
        // The flag and tracking are set before the push, so the redraw below already shows the row
        // as sending.
        reSendText(msg, sendFlagId);
        mAdapter.notifyDataSetChanged();
        startSendTimer(sendFlagId);
    }

    /**
     * Deletes the database row by id, then removes the list row at position along with any
     * matching failure entry. A position outside the list leaves msgs unchanged.
     */
    @Override
    public void onDeleteClick(TextMsg msg, int position) {
        if (mListener == null) {
            return;
        }
        if (msg.getId() != null) {
            deleteMessage(msg.getId());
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
        // An empty text is the adapter's signal to stop reading aloud.
        if (StringKit.isEmpty(text)) {
            // 播放语音时停止朗读
            if (mTts != null) {
                mTts.stop();
            }
            return;
        }
        speak(text);
    }

    /**
     * The engine is created lazily. The first text is spoken from onInit once the engine is ready,
     * and later calls speak directly, with QUEUE_FLUSH dropping whatever is still being read.
     */
    private void speak(final String text) {
        if (StringKit.isEmpty(text)) {
            return;
        }
        if (mTts == null) {
            mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The null check skips speaking if onDestroy has already shut the engine down.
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
        // Small emoji use 21 per page in 7 columns; the other two sets use 8 per page in 4
        // columns. pageCount rounds up, so 50 codes at 21 per page give (50 + 20) / 21 = 3 pages.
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
            // Each grid adapter receives the whole code array plus its page index and size, and
            // picks its own slice.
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
        // Setting a new pager adapter on every tab switch rebuilds all the grids of that set.
        mEmojiPager.setAdapter(new ViewsPagerAdapter(pages));
    }

    private void onEmojiClick(int type, String code) {
        if (code == null) {
            return;
        }
        // Big emoji are not inserted into the field; the code itself is sent as a text message.
        if (type != 0) {
            // 大表情直接发送
            send(0, code);
            return;
        }
        if ("[删除]".equals(code)) {
            deleteEmojiOrChar();
            return;
        }
        // With no selection the start is -1, which is clamped to 0 so the insert goes at the
        // front.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        SpannableString ss = mUtil.getExpressionString(context, code, mEditText.getTextSize());
        mEditText.getText().insert(start, ss);
    }

    private void deleteEmojiOrChar() {
        // Removes one character before the cursor, or a whole bracketed code when the text before
        // the cursor ends with one that getEmojiObjs knows. For "hi[smile]" with the cursor at the
        // end and "[smile]" a known key, start moves back to the "[" and the full code is deleted.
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
        // MediaService is created on the first recording and reused after that. Voice playback in
        // the list is stopped before recording starts.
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

    /**
     * Runs on UP and CANCEL. mVoiceFile is cleared before the upload starts, so a repeated stop
     * returns early at the null check.
     */
    private void stopRecord() {
        mRecordBtn.setText("按住 说话");
        mRecordHint.setVisibility(View.GONE);
        if (mediaService == null || mVoiceFile == null) {
            return;
        }
        mediaService.stopRecord();
        final File file = mVoiceFile;
        mVoiceFile = null;
        // A cancelled clip is deleted without any upload or message.
        if (mRecordCancel) {
            file.delete();
            return;
        }
        // Clips shorter than 1000 ms, missing or empty are deleted and reported as too short.
        if (System.currentTimeMillis() - mRecordStart < 1000 || !file.exists() || file.length() == 0) {
            file.delete();
            MyToast.show("录音时间太短");
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session token goes in the query string of the upload URL.
                String url = PropUtils.getApiHost(appContext) + "/v2/medias/voices/upload?token="
                        + SessionContext.getInstance(appContext).getToken();
                new HttpFileUploader().uploadSpeechSound(url, file, new UploadCallback(file));
            }
        }).start();
    }

    /********************* 图片、视频 *************************/

    private void uploadImage(final Uri uri, final File srcFile) {
        // Exactly one of uri and srcFile is given. A picked image is first copied to a pick_ file;
        // the image is then resized, rotated, compressed and saved to a new time-named file, and
        // the source is deleted in finally whether or not that worked.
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
                // The processed file goes to the callback so it can be renamed after the media id
                // on success or deleted on error.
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
                // The picked or recorded video is copied into the video cache first, and that copy
                // is what gets uploaded.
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

    /**
     * Streams the content in 8 KB blocks. A null stream or any exception yields false, and both
     * streams are closed in finally.
     */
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

    /**
     * The progress dialog is shown only when the host is a BaseActivity; otherwise upload progress
     * is not shown.
     */
    protected void showUploading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    protected void hideUploading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Posted to the main thread because callers run on upload threads.
     */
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

        /**
         * Cache file that the upload callbacks rename or delete.
         */
        private File file;

        UploadCallback(File file) {
            this.file = file;
        }

        /**
         * Called on the upload thread, so the rename happens there and only send is posted to the
         * main thread.
         */
        @Override
        public void onVoiceUploadSuccess(final String mediaId) {
            file.renameTo(new File(Config.getCacheVoicePath(), mediaId + ".amr"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    send(1, mediaId);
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
                    send(2, mediaId);
                }
            });
        }

        @Override
        public void onVideoUploadSuccess(final String mediaId) {
            // Unlike voice and image, no local rename happens here; only the progress dialog and
            // the send are posted.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideUploading();
                    send(3, mediaId);
                }
            });
        }

        @Override
        public void onVoiceUploadError(String error) {
            // On any upload error the local file is removed and a toast is shown through the main
            // thread.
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

    protected void hidePanels() {
        // Hides both the emoji and the more panel; several click paths call this before showing
        // one of them.
        mEmojiPanel.setVisibility(View.GONE);
        mMorePanel.setVisibility(View.GONE);
    }

    protected void hideKeyboard() {
        // Uses the text field's window token, so it works even while the field is hidden in voice
        // mode.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Delivery confirmations carry their id in the extra ".send_flag_id". A missing extra gives 0,
     * which matches no entry.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("fragment.RECEIVE_SEND_FLAG_ID".equals(action)) {
                onSendFlagId(intent.getLongExtra(".send_flag_id", 0));
                return;
            }
            onChatBroadcast(action, intent);
        }
    };

    /**
     * Pages are prebuilt views. instantiateItem attaches the view itself and returns it as the
     * key, and isViewFromObject matches by identity.
     */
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
}
