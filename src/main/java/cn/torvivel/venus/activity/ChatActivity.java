/*
 * Hosts one chat screen at a time, choosing a robot, actor or player conversation from the launch
 * intent's flag and target id and putting the matching fragment into the container. The fragments
 * call back into this activity for several jobs: sending messages over the bound socket service,
 * writing sent items into the local ORMLite history tables, paging older history back out as
 * ChatMsg lists, deleting rows and clearing unread marks. The database helper is taken lazily in
 * onCreate and released in onDestroy. The socket service is bound in onStart and unbound in
 * onStop, so every send relies on onServiceConnected having already run. When a player is not yet
 * stored locally, a background task fetches the profile, saves it and then shows the player chat.
 */
package cn.torvivel.venus.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.fragment.ChatWithActorFragment;
import cn.torvivel.venus.fragment.ChatWithPlayerFragment;
import cn.torvivel.venus.fragment.ChatWithRobotFragment;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.service.Msg2Actor;
import cn.torvivel.venus.service.Msg2Player;
import cn.torvivel.venus.service.Msg2Robot;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.toolkit.MediaService;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.weldefen.framework.Config;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天Activity，承载的是聊天界面
 * 1，它本身没有任何界面，只是管理聊天界面的显示和切换
 * 2， 启动聊天界面需要携带的参数有：
 *    1）根据启动聊天界面的入口不同携带不同的flag
 *    2）各个目标id，由入口的活动传送，根据flag来标识
 */
public class ChatActivity extends BackActivity
        implements ChatWithRobotFragment.OnChatFragmentInteractionListener,
            ChatWithActorFragment.OnChatFragmentInteractionListener,
            ChatWithPlayerFragment.OnChatFragmentInteractionListener,
            ServiceConnection
{
    /**
     * Intent extra keys read by initPage. FLAG_SEND_TO carries one of the FLAG_SEND_TO_* values
     * below, and TARGET_ID carries the database id of the robot, actor or player to open.
     */
    public static final String FLAG_SEND_TO = "flag";
    public static final String ACTOR_IS_GIFT="actor_is_gift";
    public static final String FLAG_IS_CHATNOW="chat_now_flag";
    public static final String TARGET_ID = "target_id";
    /**
     * Default passed to getLongExtra when an id extra is absent, so a missing id becomes 0 and is
     * looked up with that value.
     */
    public static final Long TARGET_ID_KNOWN = 0L;
    /**
     * Default for a missing flag. initPage only logs a warning for it and adds no fragment, so the
     * container stays empty.
     */
    public static final int FLAG_SEND_TO_UNKNOWN = 0;
    public static final int FLAG_SEND_TO_ROBOT = 1;
    public static final int FLAG_SEND_TO_ACTOR = 2;
    public static final int FLAG_SEND_TO_PLAYER = 3;

    /**
     * Set in onServiceConnected after onStart binds the service. Every push method except the
     * chat-now and reward ones dereferences it, so those sends must happen while the activity is
     * bound.
     */
    private SocketClientService socketClientService;
    /**
     * Obtained lazily by getHelper and set back to null in onDestroy. GetPlayerInfoTask checks it
     * for null to tell that the activity has already been destroyed.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Rows per history page. Page n starts at offset (n - 1) * 15, so page 3 reads rows 30 through
     * 44 of the newest-first ordering.
     */
    private static int pageSize = 15;
    /**
     * Avatar id from the player launch extra. It is kept in a field so GetPlayerInfoTask can still
     * look up the MyAvatar after its asynchronous fetch finishes.
     */
    private long avatar_target_id;

    /**
     * Current account row, loaded in onCreate before initPage runs. It is placed in every
     * fragment's arguments, written into every saved history row and used as a filter in every
     * history query and unread update.
     */
    private Account account;
    /**
     * Compared with the running task's base activity in isTopActivity. The package comes from the
     * application context in onCreate; the class name is this activity's own.
     */
    private String PackageName="";
    private String ClassName=ChatActivity.class.getName();
    /**
     * Fragment created directly by initPage, which onActivityResult forwards results to. The
     * fragment added later by GetPlayerInfoTask is not recorded here.
     */
    private Fragment tfragment;
    private final String tag = this.getClass().getName();

    /**
     * True when the activity was launched with the exit extra; finish may then start
     * SplashActivity.
     */
    private boolean mFromTitleBar=false;
    /**
     * Set by each onNewIntent. When true, initPage replaces the fragment already in the container
     * instead of adding another one.
     */
    private boolean isFromNoti = false;

    /**
     * Caches the helper so the activity holds one reference from OpenHelperManager, matching the
     * single releaseHelper call in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this,DatabaseHelper.class);
        }
        return databaseHelper;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //手动制定了，Chat这个Activity，不要显示Top Bar
        hideTopBar();

        //初始化数据库
        getHelper();
        // Stored for isTopActivity, which needs this app's package to tell its own tasks apart
        // from other apps' tasks.
        PackageName=ChatActivity.this.getApplicationContext().getPackageName();

        mFromTitleBar=ChatActivity.this.getIntent().getBooleanExtra("cn.torvivel.venus.exit",false);
        // The account has to be loaded before initPage, because each fragment's arguments carry it
        // and the history queries filter on it.
        Long accountId = SessionContext.getInstance(this).getAccountNO();
        account = getHelper().getAccountDao().queryForId(accountId);
        // After recreation with saved state, the fragment manager restores the earlier fragment
        // itself. Calling initPage only on a fresh start avoids stacking a second fragment in the
        // container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            initPage(intent);
        }

        //首次进入时预先录制并停止一次语音
        boolean alreadyEnter = PreferenceKit.getBoolean(this, ".first_enter_chat", false);
        // A stored preference makes this a one-time step. On the first chat entry, a voice
        // recording is started into a timestamped .amr file under the cache voice path and stopped
        // at once; the flag is then saved so later entries skip it.
        if(!alreadyEnter)
        {
            MediaService mediaService = new MediaService();
            File audioFie = new File(Config.getCacheVoicePath(), System.currentTimeMillis() + ".amr");
            mediaService.startRecord(audioFie);
            mediaService.stopRecord();
            PreferenceKit.putBoolean(this,".first_enter_chat",true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only an intent marked as coming from an alert rebuilds the page. Any other new intent
        // keeps the current conversation on screen.
        isFromNoti = intent.getBooleanExtra(".chat_from_alert",false);
        if(isFromNoti)
        {
            initPage(intent);
        }
    }

    private void initPage(Intent intent)
    {
        // Picks the conversation from the flag and loads the target entity by id. For example,
        // flag 2 with id 7 looks up actor 7; if no such row exists, the user sees a toast and the
        // activity finishes.
        long target_id = intent.getLongExtra(TARGET_ID, TARGET_ID_KNOWN);
        int flag = intent.getIntExtra(FLAG_SEND_TO, FLAG_SEND_TO_UNKNOWN);
        if (flag == FLAG_SEND_TO_ROBOT)
        {
            // Robot conversations carry only the account and the robot row in their arguments.
            ChatWithRobotFragment fragment = new ChatWithRobotFragment();
            Bundle args = new Bundle();
            args.putSerializable("account", account);
            Robot robot = getHelper().getRobotDao().queryForId(target_id);
            args.putSerializable("robot", robot);
            fragment.setArguments(args);
            // Alert-driven reloads replace whatever fragment is in the container, while a first
            // start adds into an empty container.
            if(isFromNoti)
            {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
            else
            {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
            tfragment = fragment;
        }
        else if (flag == FLAG_SEND_TO_ACTOR)
        {
            // The gift flag and the chat-now flag are copied from the intent into the fragment
            // arguments, and both default to false when absent.
            boolean isGift=intent.getBooleanExtra(ACTOR_IS_GIFT,false);
            Actor actor = getHelper().getActorDao().queryForId(target_id);
            if (actor != null) {
                ChatWithActorFragment fragment = new ChatWithActorFragment();
                Bundle args = new Bundle();
                args.putSerializable("account", account);
                args.putSerializable("actor", actor);
                args.putSerializable(ACTOR_IS_GIFT,isGift);
                boolean chat_now_flag=intent.getBooleanExtra(FLAG_IS_CHATNOW,false);
                args.putBoolean(FLAG_IS_CHATNOW,chat_now_flag);
                fragment.setArguments(args);
                if(isFromNoti)
                {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                }
                else
                {
                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                }
                tfragment = fragment;
            } else {
                // With no actor row there is nothing to chat with, so a data-error toast is shown
                // and the screen closes.
                MyToast.show("数据异常，请稍后再试");
                finish();
            }
        }
        else if (flag == FLAG_SEND_TO_PLAYER)
        {
            // The avatar id comes from its own extra key, not TARGET_ID. It is stored in the field
            // before the player lookup so the fallback task can also use it.
            avatar_target_id = intent.getLongExtra(".avatar_friends_target_id", TARGET_ID_KNOWN);
            Player player = getHelper().getPlayerDao().queryForId(target_id);
            if (player != null) {
                ChatWithPlayerFragment fragment = new ChatWithPlayerFragment();
                Bundle args = new Bundle();
                args.putSerializable("account", account);
                args.putSerializable("player", player);
                MyAvatar myAvatar = getHelper().getMyAvatarDao().queryForId(avatar_target_id);
                args.putSerializable("myAvatar", myAvatar);

                boolean chat_now_flag=intent.getBooleanExtra(FLAG_IS_CHATNOW,false);
                args.putBoolean(FLAG_IS_CHATNOW,chat_now_flag);

                fragment.setArguments(args);
                if (isFromNoti) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                }

                tfragment = fragment;

            }
            else
            {
                // The player is not yet in the local database, so its profile is fetched first;
                // the fragment is added only when the task completes. The chat-now flag is not
                // passed on this path.
                new GetPlayerInfoTask(String.valueOf(target_id)).execute();
            }
        }
        else
        {
            // Unknown flags are only logged, so the activity stays open with an empty container.
            Log.w(tag, "FLAG_SEND_TO_UNKNOWN");
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing and nulling the helper here is what GetPlayerInfoTask.onPostExecute detects,
        // which stops it touching the database after destruction.
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onChatWithRobotFragmentInteraction() {
        // Each fragment's close callback goes through the overridden finish below, so the
        // splash-screen check also applies when a fragment ends the chat.
        finish();
    }

    @Override
    public void onChatWithActorFragmentInteraction() {
        finish();
    }

    @Override
    public void onChatWithPlayerFragmentInteraction() {
        finish();
    }

    @Override
    public void pushText2Player(Player player, MyAvatar myAvatar, String content, boolean isChatNow, Long sendId, boolean isReSend) {
        // Sends first and stores second. A text to player 5 from avatar 9 goes out as type "text"
        // with both ids and the caller's send id, then is saved locally unless it is a resend.
        Msg2Player msg2Player = new Msg2Player();
        msg2Player.setPlayerId(player.getId());
        msg2Player.setAvatarId(myAvatar.getId());
        msg2Player.setType("text");
        msg2Player.setContent(content);
        msg2Player.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Player(msg2Player);


        // Resends stop here because the row was already stored on the first attempt; saving again
        // would show the message twice in history.
        if(isReSend)return;
        //save result to db
        WithPlayerMessageHistory data = new WithPlayerMessageHistory();
        // Own messages are saved as already read. Type 2 marks them outgoing, which the loaders
        // turn into incoming = false, and chat_type 1 marks them as text.
        data.setUnread(false);
        data.setPlayer(player);
        data.setMyAvatar(myAvatar);
        data.setCreateTime(new Date());
        data.setContent(content);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(1);

        // The chat-now flag is written as 1 only when requested; otherwise the entity's default
        // value stays.
        if(isChatNow){
            data.setChatNowFlag(1);
        }
        // Uses the field directly rather than getHelper, so it relies on onCreate having created
        // the helper.
        databaseHelper.getWithPlayerMessageHistoryDao().create(data);
    }


    @Override
    public List<ChatMsg> loadLocalCachePlayerMessages(Player player, MyAvatar myAvatar, List<ChatMsg> currentMsgs, int currentPage) {
        List<WithPlayerMessageHistory> list = null;
        // Page 1 gives offset 0 and page 2 gives offset 15. Pages count from 1.
        int fromIndex = (currentPage - 1) * pageSize;
        try {
            // Newest rows come first by id, filtered on the account, player and avatar foreign
            // columns. A SQLException is swallowed and leaves list null.
            list = getHelper().getWithPlayerMessageHistoryDao().queryBuilder().orderBy("id", false).offset(fromIndex).limit(pageSize).where().eq("account_id", account).and().eq("player_id", player).and().eq("myAvatar_id", myAvatar).query();
        } catch (SQLException e) {
            //ignore
        }

         // On page 1 a fresh list replaces what was shown. Later pages insert into the caller's
         // list itself, so that list is changed in place and also returned.
         List<ChatMsg> msgs=new ArrayList<ChatMsg>();

        if(currentPage!=1){

            msgs=currentMsgs;
        }



        // Each row is inserted at index 0, which reverses the newest-first query. If page 1
        // returns ids 40 down to 26, the list ends as 26..40. If page 2 then returns 25 down to
        // 11, the list becomes 11..25 followed by 26..40.
        if (list != null && list.size() != 0) {
            for (WithPlayerMessageHistory history : list) {
                // chat_type selects the bubble kind: 1 text, 2 voice, 3 system, 4 image, 5
                // chat-now request, 6 gift, 7 video. Any other value is skipped without adding a
                // message.
                int chat_type = history.getChat_type();
                if (chat_type == 1) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    // Stored type 1 means received and type 2 means sent. Any other value leaves
                    // the TextMsg's default direction.
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.text);
                    msg.setContent(history.getContent());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }
                else if (chat_type == 2) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.voice);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }
                else if (chat_type == 3) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    // System rows are always shown as incoming and carry only date and content,
                    // with no id or chat-now flag.
                    msg.setIncomming(true);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.system);
                    msg.setContent(history.getContent());
                }
                else if (chat_type == 4) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.image);
                    // For images the stored media id is placed in the image-id field rather than
                    // the media-id field.
                    msg.setImageId(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }

                else if (chat_type == 5) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.chatnow_your);
                    // Player chat-now rows become chatnow_your bubbles that carry the stored
                    // request id.
                    msg.setRequestId(history.getRequestId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                    msg.setId(history.getId());

                }

                else if (chat_type == 6) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    // Player gift rows become gift_your bubbles, with the image taken from
                    // media_id and the text from content.
                    msg.setType(ChatMsg.Type.gift_your);
                    msg.setImageId(history.getMedia_id());
                    msg.setContent(history.getContent());
                    msg.setId(history.getId());
                }else if (chat_type == 7) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.video);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }

            }
        }
        return msgs;
    }


    @Override
    public void pushText2Actor(Actor actor, String content, boolean isChatNow, Long sendId, boolean isReSend) {
        Msg2Actor msg2Actor = new Msg2Actor();
        msg2Actor.setAvatarId(actor.getId());
        msg2Actor.setType("text");
        msg2Actor.setContent(content);
        msg2Actor.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Actor(msg2Actor);

        if(isReSend)return;
        //save result to db
        WithActorMessageHistory data = new WithActorMessageHistory();
        data.setActor(actor);
        data.setUnread(false);
        data.setCreateTime(new Date());
        data.setContent(content);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(1);

        if(isChatNow){
            data.setChatNowFlag(1);
        }

        databaseHelper.getWithActorMessageHistoryDao().create(data);

    }

    @Override
    public List<ChatMsg> loadLocalCacheActorMessages(Actor actor, List<ChatMsg> currentMsgs, int currentPage) {

        List<WithActorMessageHistory> list = null;
        // Offset (currentPage - 1) * 15, so page 2 starts at row 15 of the newest-first list.
        int fromIndex = (currentPage - 1) * pageSize;
        try {

            // A SQLException leaves list null, so the method returns an empty list on page 1 or
            // the caller's list unchanged on later pages.
            list = getHelper().getWithActorMessageHistoryDao().queryBuilder().orderBy("id", false).offset(fromIndex).limit(pageSize).where().eq("account_id", account).and().eq("actor_id", actor).query();

        } catch (SQLException e) {
            //ignore
        }

        List<ChatMsg> msgs=new ArrayList<ChatMsg>();

        // Pages after the first build on the caller's list, which is changed in place.
        if(currentPage!=1){

            msgs=currentMsgs;
        }



        if (list != null && list.size() != 0) {
            for (WithActorMessageHistory history : list) {
                int chat_type = history.getChat_type();
                if (chat_type == 1) {
                    TextMsg msg = new TextMsg();
                    // Insertion at the front turns the newest-first rows into oldest-first display
                    // order.
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.text);
                    msg.setContent(history.getContent());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }
                else if (chat_type == 2) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.voice);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }
                else if (chat_type == 3) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    msg.setIncomming(true);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.system);
                    msg.setContent(history.getContent());
                }
                else if (chat_type == 4) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.image);
                    msg.setImageId(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }
                else if (chat_type == 5) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    // Reads back what pushChatNow2Actor stores: the request id kept as a string in
                    // media_id, and the sid in content.
                    msg.setMedia_id(history.getMedia_id());
                    msg.setContent(history.getContent());
                    msg.setType(ChatMsg.Type.chatnow_my);
                    msg.setId(history.getId());

                }
                else if (chat_type == 6) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    // Reads back what pushReward2Actor stores: the gift image URL in media_id and
                    // the "gift sent" sentence in content.
                    msg.setType(ChatMsg.Type.gift_my);
                    msg.setImageId(history.getMedia_id());
                    msg.setContent(history.getContent());
                    msg.setId(history.getId());
                }
                else if (chat_type == 7) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.video);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                    msg.setChatNowFlag(history.getChatNowFlag());
                }

            }
        }
        return msgs;

    }
    @Override
    public void deleteRobotChatMeg(Long id){
        // Ids come from the msg.setId values set by the loaders. System messages carry no id, so
        // they cannot be deleted through this path.
        databaseHelper.getWithRobotMessageHistoryDao().deleteById(id);

    }
    @Override
    public void deleteActorChatMeg(Long id){
        databaseHelper.getWithActorMessageHistoryDao().deleteById(id);

    }
    @Override
    public void deletePlayerChatMeg(Long id){
        databaseHelper.getWithPlayerMessageHistoryDao().deleteById(id);

    }

    @Override
    public void pushText2Robot(Robot robot, String content,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Robot msg2Robot = new Msg2Robot();
        msg2Robot.setRobotId(robot.getId());
        msg2Robot.setType("text");
        msg2Robot.setContent(content);
        msg2Robot.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Robot(msg2Robot);
        if(isReSend)return;
        //save result to db
        WithRobotMessageHistory data = new WithRobotMessageHistory();
        data.setRobot(robot);
        data.setUnread(false);
        data.setCreateTime(new Date());
        data.setContent(content);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(1);
        databaseHelper.getWithRobotMessageHistoryDao().create(data);

    }

    @Override
    public void pushVoice2Robot(Robot robot,String media_id,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Robot msg2Robot = new Msg2Robot();
        msg2Robot.setRobotId(robot.getId());
        msg2Robot.setType("voice");
        // Voice messages send and store a media id instead of text content. The loaders turn
        // chat_type 2 back into a voice bubble.
        msg2Robot.setMedia_id(media_id);
        msg2Robot.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Robot(msg2Robot);
        if(isReSend)return;

        //save result to db
        WithRobotMessageHistory data = new WithRobotMessageHistory();
        data.setRobot(robot);
        data.setUnread(false);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(2);
        databaseHelper.getWithRobotMessageHistoryDao().create(data);

    }

    @Override
    public void pushVoice2Actor(Actor actor,String media_id,boolean isChatNow,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Actor msg2Actor = new Msg2Actor();
        msg2Actor.setAvatarId(actor.getId());
        msg2Actor.setType("voice");
        msg2Actor.setMedia_id(media_id);
        msg2Actor.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Actor(msg2Actor);
        if(isReSend)return;

        //save result to db
        WithActorMessageHistory data = new WithActorMessageHistory();
        data.setActor(actor);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(2);
        data.setUnread(false);
        if(isChatNow){
            data.setChatNowFlag(1);
        }
        databaseHelper.getWithActorMessageHistoryDao().create(data);

    }
    @Override
    public void pushVoice2Player(Player player,MyAvatar myAvatar,String media_id,boolean isChatNow,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Player msg2Player = new Msg2Player();
        msg2Player.setPlayerId(player.getId());
        msg2Player.setAvatarId(myAvatar.getId());
        msg2Player.setType("voice");
        msg2Player.setMedia_id(media_id);
        msg2Player.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Player(msg2Player);
        if(isReSend)return;

        //save result to db
        WithPlayerMessageHistory data = new WithPlayerMessageHistory();
        data.setPlayer(player);
        data.setMyAvatar(myAvatar);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(2);
        data.setUnread(false);

        if(isChatNow){
            data.setChatNowFlag(1);
        }
        databaseHelper.getWithPlayerMessageHistoryDao().create(data);
    }

    @Override
    public void pushVideo2Actor(Actor actor,String media_id,boolean isChatNow,Long sendFlagId,boolean isReSend) {
        //send push to server
        Msg2Actor msg2Actor = new Msg2Actor();
        msg2Actor.setAvatarId(actor.getId());
        msg2Actor.setType("video");
        msg2Actor.setMedia_id(media_id);
        msg2Actor.setSend_flag_id(sendFlagId);
        socketClientService.sendChatMsg2Actor(msg2Actor);
        if(isReSend)return;

        //save result to db
        WithActorMessageHistory data = new WithActorMessageHistory();
        data.setActor(actor);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(7);
        data.setUnread(false);
        if(isChatNow){
            data.setChatNowFlag(1);
        }
        databaseHelper.getWithActorMessageHistoryDao().create(data);

    }

    @Override
    public void pushVideo2Robot(Robot robot,String media_id,Long sendFlagId,boolean isReSend) {
        //send push to server
        Msg2Robot msg2Robot = new Msg2Robot();
        msg2Robot.setRobotId(robot.getId());
        msg2Robot.setType("video");
        msg2Robot.setMedia_id(media_id);
        msg2Robot.setSend_flag_id(sendFlagId);
        socketClientService.sendChatMsg2Robot(msg2Robot);
        if(isReSend)return;

        //save result to db
        WithRobotMessageHistory data = new WithRobotMessageHistory();
        data.setRobot(robot);
        data.setUnread(false);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(7);
        databaseHelper.getWithRobotMessageHistoryDao().create(data);
    }
    @Override
    public void pushVideo2Player(Player player,MyAvatar myAvatar,String media_id,boolean isChatNow,Long sendFlagId,boolean isReSend) {
        //send push to server
        Msg2Player msg2Player = new Msg2Player();
        msg2Player.setPlayerId(player.getId());
        msg2Player.setAvatarId(myAvatar.getId());
        msg2Player.setType("video");
        msg2Player.setMedia_id(media_id);
        msg2Player.setSend_flag_id(sendFlagId);
        socketClientService.sendChatMsg2Player(msg2Player);
        if(isReSend)return;

        //save result to db
        WithPlayerMessageHistory data = new WithPlayerMessageHistory();
        data.setPlayer(player);
        data.setMyAvatar(myAvatar);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(7);
        data.setUnread(false);
        if(isChatNow){
            data.setChatNowFlag(1);
        }
        databaseHelper.getWithPlayerMessageHistoryDao().create(data);
    }

    @Override
    public void pushImage2Robot(Robot robot,String media_id,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Robot msg2Robot = new Msg2Robot();
        msg2Robot.setRobotId(robot.getId());
        msg2Robot.setType("image");
        msg2Robot.setMedia_id(media_id);
        msg2Robot.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Robot(msg2Robot);
        if(isReSend)return;

        //save result to db
        WithRobotMessageHistory data = new WithRobotMessageHistory();
        data.setRobot(robot);
        data.setUnread(false);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(4);
        databaseHelper.getWithRobotMessageHistoryDao().create(data);

    }

    @Override
    public void pushImage2Actor(Actor actor,String media_id,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Actor msg2Actor=new Msg2Actor();
        msg2Actor.setAvatarId(actor.getId());
        msg2Actor.setType("image");
        msg2Actor.setMedia_id(media_id);
        msg2Actor.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Actor(msg2Actor);
        if(isReSend)return;

        //save result to db
        WithActorMessageHistory data=new WithActorMessageHistory();
        data.setActor(actor);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(4);
        data.setUnread(false);
        databaseHelper.getWithActorMessageHistoryDao().create(data);

    }

    @Override
    public void pushImage2Player(Player player,MyAvatar myAvatar,String media_id,Long sendId,boolean isReSend) {
        //send push to server
        Msg2Player msg2Player = new Msg2Player();
        msg2Player.setPlayerId(player.getId());
        msg2Player.setAvatarId(myAvatar.getId());
        msg2Player.setType("image");
        msg2Player.setMedia_id(media_id);
        msg2Player.setSend_flag_id(sendId);
        socketClientService.sendChatMsg2Player(msg2Player);
        if(isReSend)return;

        //save result to db
        WithPlayerMessageHistory data = new WithPlayerMessageHistory();
        data.setPlayer(player);
        data.setMyAvatar(myAvatar);
        data.setCreateTime(new Date());
        data.setMedia_id(media_id);
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(4);
        data.setUnread(false);
        databaseHelper.getWithPlayerMessageHistoryDao().create(data);
    }

    @Override
    public void pushChatNow2Actor(Actor actor, int requestid,String sid) {

        //save result to db
        WithActorMessageHistory data = new WithActorMessageHistory();
        data.setActor(actor);
        data.setCreateTime(new Date());
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(5);
        data.setMedia_id(String.valueOf(requestid));
        data.setContent(sid);
        data.setUnread(false);
        databaseHelper.getWithActorMessageHistoryDao().create(data);
    }

    @Override
    public void pushReward2Actor(RewardItem item,Actor actor,int quantity) {
        Double.parseDouble(item.getMoney());
        // Builds the history text from the item name and quantity: an item named Rose with
        // quantity 3 gives "你赠送了Rose×3".
        String content="你赠送了"+item.getName()+"×"+String.valueOf(quantity);
        //save result to db
        WithActorMessageHistory data=new WithActorMessageHistory();
        data.setActor(actor);
        data.setContent(content);
        // The item's image URL is kept as media_id so the loader can show it as the gift picture.
        data.setMedia_id(item.getImgUrl());
        data.setCreateTime(new Date());
        data.setAccount(account);
        data.setType(2);
        data.setChat_type(6);
        data.setUnread(false);
        databaseHelper.getWithActorMessageHistoryDao().create(data);
    }

    @Override
    public List<ChatMsg> loadLocalCacheRobotMessages(Robot robot, List<ChatMsg> currentMsgs, int currentPage) {
        List<WithRobotMessageHistory> list = null;
        // Page 1 reads rows 0 to 14 and page 2 reads rows 15 to 29 of the newest-first order.
        int fromIndex = (currentPage - 1) * pageSize;
        try {
            list = getHelper().getWithRobotMessageHistoryDao().queryBuilder().orderBy("id", false).offset(fromIndex).limit(pageSize).where().eq("account_id", account).and().eq("robot_id", robot).query();
        } catch (SQLException e) {
           //ignore
        }


        // As in the other loaders, page 1 starts fresh and later pages prepend into the caller's
        // list.
        List<ChatMsg> msgs=new ArrayList<ChatMsg>();

        if(currentPage!=1){

            msgs=currentMsgs;
        }



        if (list != null && list.size() != 0) {
            for (WithRobotMessageHistory history : list) {
                int chat_type = history.getChat_type();
                if (chat_type == 1) {
                    TextMsg msg = new TextMsg();
                    // Each row goes to the front of the list, so the result reads oldest first.
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.text);
                    msg.setContent(history.getContent());
                    msg.setId(history.getId());
                }
                else if (chat_type == 2) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.voice);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                }
                else if (chat_type == 4) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.image);
                    msg.setImageId(history.getMedia_id());
                    msg.setId(history.getId());
                }
                else if (chat_type == 7) {
                    TextMsg msg = new TextMsg();
                    msgs.add(0, msg);
                    if (history.getType().equals(1))
                        msg.setIncomming(true);
                    else if (history.getType().equals(2))
                        msg.setIncomming(false);
                    msg.setDate(history.getCreateTime());
                    msg.setType(ChatMsg.Type.video);
                    msg.setMedia_id(history.getMedia_id());
                    msg.setId(history.getId());
                }


            }
        }
        return msgs;
    }

    @Override
    public void updatePlayerUnRead(Player player,MyAvatar myAvatar) {

            RuntimeExceptionDao<WithPlayerMessageHistory, Long> dao=getHelper().getWithPlayerMessageHistoryDao();
            UpdateBuilder<WithPlayerMessageHistory, Long> ub=dao.updateBuilder();
        try {
            ub.updateColumnValue("unread", false).where().eq("player_id", player).and().eq("myAvatar_id", myAvatar).and().eq("account_id", account);
            // Any failure is printed and the rows stay as they were; nothing is reported back to
            // the caller.
            dao.update(ub.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateActorUnRead(Actor actor) {

        RuntimeExceptionDao<WithActorMessageHistory, Long> dao=getHelper().getWithActorMessageHistoryDao();
        UpdateBuilder<WithActorMessageHistory, Long> ub=dao.updateBuilder();
        try {
            ub.updateColumnValue("unread", false).where().eq("actor_id", actor).and().eq("account_id", account);

            dao.update(ub.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateRobotUnRead(Robot robot) {

        RuntimeExceptionDao<WithRobotMessageHistory, Long> dao=getHelper().getWithRobotMessageHistoryDao();
        UpdateBuilder<WithRobotMessageHistory, Long> ub=dao.updateBuilder();
        try {
            ub.updateColumnValue("unread", false).where().eq("robot_id", robot).and().eq("account_id", account);
            dao.update(ub.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder returned for SocketClientService is its ClientSocketServiceBinder, which
        // hands out the service instance the push methods use.
        SocketClientService.ClientSocketServiceBinder binder =(SocketClientService.ClientSocketServiceBinder) service;
        this.socketClientService = binder.getService();
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start and unbinds in onStop, so the activity holds a connection only
        // while visible. BIND_AUTO_CREATE starts the service if it is not already running.
        Intent intent = new Intent(this, SocketClientService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);

    }
    @Override
    protected void onStop() {
        unbindService(this);
        super.onStop();
    }

    @Override
    public void finish() {
        // The base finish runs first. A splash screen is then started only for exit-flagged
        // launches when isTopActivity reports false.
        super.finish();

        if(mFromTitleBar&&!isTopActivity())
        {
            Intent intent=new Intent(this,SplashActivity.class);
            startActivity(intent);
        }
    }

    private boolean isTopActivity()
    {
        // Looks at the most recent running task. It returns true only when that task's root
        // activity belongs to this app and is not ChatActivity. A task rooted at this chat screen,
        // or one belonging to another package, gives false, which makes finish open
        // SplashActivity.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if(tasksInfo.size() > 0)
        {
            ComponentName component=tasksInfo.get(0).baseActivity;
            if(PackageName.equals(component.getPackageName()) && !ClassName.equals(component.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed on to the fragment recorded by initPage, so it can handle activities
        // it launched.
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("test", "进入chatactivity");
        if(tfragment!=null){
            tfragment.onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode==102 && data!=null){
            File videoFile = (File) data.getSerializableExtra("VIDEO_FILE");
        }
    }

    private static final int FLING_MIN_DISTANCE = 250;   //  手指滑动多少距离算划屏（像素点）
    private static final int FLING_MIN_VELOCITY = 0;

    /**
     * Loads a player profile from the server and, on success, saves it as a Player row and shows
     * the player chat.
     */
    class GetPlayerInfoTask extends AsyncTask<Void, Void, UserInfo> {

        private String mPlayerId;

        public GetPlayerInfoTask(String playerId) {
            mPlayerId = playerId;
        }

        @Override
        protected UserInfo doInBackground(Void... voids) {
            UserInfo result = null;
            try {
                result = ServiceManager.getOtherUserInfo(ChatActivity.this, mPlayerId);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator shown here is hidden first thing in onPostExecute, whatever
            // the outcome.
            showProgress();
        }

        @Override
        protected void onPostExecute(UserInfo result) {
            hideProgress();
            // A null helper means onDestroy has run, so the result is dropped without touching the
            // database or fragments.
            if (databaseHelper == null) {
                return;
            }
            if (result != null) {
                if (result.isSuccess()) {
                    Player player = new Player();
                    // The server's user id string becomes the Player id, and the row is linked to
                    // the current account.
                    player.setId(Long.parseLong(result.getUserId()));
                    player.setName(result.getName());
                    player.setHead(result.getHeadIcon());
                    player.setAccount(account);
                    // createOrUpdate stores the row, so a later initPage with the same id finds
                    // the player locally and skips this fetch.
                    databaseHelper.getPlayerDao().createOrUpdate(player);

                    //获取Player信息之后直接显示聊天的fragment
                    ChatWithPlayerFragment fragment = new ChatWithPlayerFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("account", account);
                    args.putSerializable("player", player);
                    MyAvatar myAvatar = getHelper().getMyAvatarDao().queryForId(avatar_target_id);
                    args.putSerializable("myAvatar", myAvatar);
                    fragment.setArguments(args);
                    // The fragment is added rather than replaced, and it is not stored in
                    // tfragment.
                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                } else {
                    //显示错误信息
                    String message = result.getMessage();
                    // Only a non-empty server message is shown; an empty one leaves the screen
                    // with no feedback.
                    if (StringKit.isNotEmpty(message)) {
                        MyToast.show(result.getMessage());
                    }
                }
            } else {
                // A null result, from an exception or no reply, shows the generic network-failure
                // message.
                MyToast.show(R.string.msg_network_fail);
            }
        }
    }
}
