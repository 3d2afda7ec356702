package cn.torvivel.venus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.CustomOrgInfo;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.io.ChatNowMsg;
import cn.torvivel.venus.io.FromChatMsg;
import cn.torvivel.venus.io.FromGroupChatMsg;
import cn.torvivel.venus.io.FromStatusMsg;
import cn.torvivel.venus.io.FromSystemMsg;
import cn.torvivel.venus.io.PushMsg;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.toolkit.HttpFileDownloader;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.BadgeUtil;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.weldefen.framework.Config;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver implements HttpFileDownloader.MediaDownloadCallback {

    private final String tag = this.getClass().getName();
    private int badgeCount = 1;
    // Source of the pending media download: 0 player, 1 actor, 2 robot, 3 group host, 4 group player
    private int fromType = 0;
    private Context mContext;
    private FromChatMsg mFromChatMsg;
    private FromGroupChatMsg mFromGroupChatMsg;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (("cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ROBOT").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            String content = obj.getText_content();
            NewMessageNotification.notify(context, content, obj.getFrom_name(), obj.getId(), null, 1);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Robot robot = databaseHelper.getRobotDao().queryForId(obj.getId());
            if (robot == null || robot.getId() == 0) {
                requestUsersPlayersRobots(context, databaseHelper, obj);
            } else {
                WithRobotMessageHistory msg = new WithRobotMessageHistory();
                msg.setType(1);
                msg.setUnread(true);
                msg.setChat_type(1);
                Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setRobot(robot);
                msg.setContent(content);
                msg.setCreateTime(obj.getDate_time());
                databaseHelper.getWithRobotMessageHistoryDao().create(msg);
                if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                    MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                OpenHelperManager.releaseHelper();
                Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT");
                intent2.putExtra("obj", obj);
                context.sendBroadcast(intent2);
            }
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_PLAYER").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            String content = obj.getText_content();
            NewMessageNotification.notify(context, content, obj.getFrom_name(), obj.getId2(), String.valueOf(obj.getId()), 3);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(1);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Player player = databaseHelper.getPlayerDao().queryForId(obj.getId2());
            MyAvatar myAvatar = databaseHelper.getMyAvatarDao().queryForId(obj.getId());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setContent(content);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(context, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_FROM_PLAYER");
            intent2.putExtra("obj", obj);
            context.sendBroadcast(intent2);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ACTOR").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            final Actor actor = databaseHelper.getActorDao().queryForId(obj.getId());
            final Long actorId = obj.getId();
            if (actor == null || StringKit.isEmpty(actor.getName())) {
                mFromChatMsg = obj;
                mContext = context;
                new Thread() {
                    @Override
                    public void run() {
                        UserInfo info = null;
                        try {
                            Lover mLover = new Lover();
                            mLover.setId(actorId);
                            mLover.setType(2);
                            info = ServiceManager.getOtherUserInfo(context, mLover);
                        } catch (Exception e) {
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = info;
                        mHandler.sendMessage(msg);
                    }
                }.start();
            } else {
                String content = obj.getText_content();
                NewMessageNotification.notify(context, content, obj.getFrom_name(), obj.getId(), null, 2);
                WithActorMessageHistory msg = new WithActorMessageHistory();
                msg.setType(1);
                msg.setUnread(true);
                msg.setChat_type(1);
                Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setActor(actor);
                msg.setContent(content);
                msg.setCreateTime(obj.getDate_time());
                msg.setChatNowFlag(obj.getChatNowFlag());
                databaseHelper.getWithActorMessageHistoryDao().create(msg);
                if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                    MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                OpenHelperManager.releaseHelper();
                Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR");
                intent2.putExtra("obj", obj);
                context.sendBroadcast(intent2);
            }
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ROBOT").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 2;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/voices/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVoicePath(), media_id + ".amr");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadSpeechSound(url, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_PLAYER").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 0;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/voices/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVoicePath(), media_id + ".amr");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadSpeechSound(url, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ACTOR").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 1;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/voices/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVoicePath(), media_id + ".amr");
            Log.i(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadSpeechSound(url, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 0;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/videos/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVideoPath(), media_id + ".3gp");
            Log.i(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatVideo(context, media_id, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 1;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/videos/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVideoPath(), media_id + ".3gp");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatVideo(context, media_id, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 0;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String imgId = media_id;
            final File file = new File(Config.getCacheImagePath(), media_id + ".jpg");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatImage(context, imgId, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 1;
            mFromChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String imgId = media_id;
            final File file = new File(Config.getCacheImagePath(), media_id + ".jpg");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatImage(context, imgId, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_ADD_FRIEND_FROM_PLAYER").equals(action)) {
            FromSystemMsg obj = (FromSystemMsg) intent.getSerializableExtra("obj");
            String content = obj.getHint_content();
            NewMessageNotification.notify(context, content, obj.getFrom_name(), obj.getPlayer_id(), String.valueOf(obj.getAvatar_id()), 3);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Player player = new Player();
            player.setId(obj.getPlayer_id());
            player.setName(obj.getFrom_name());
            player.setHead(obj.getFrom_head());
            player.setAccount(account);
            databaseHelper.getPlayerDao().createOrUpdate(player);
            MyAvatar myAvatar = databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setContent(content);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(context, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent newIntent = new Intent("fragment.FRAGMENT_RECEIVE_ADD_FRIEND_MSG");
            context.sendBroadcast(newIntent);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_STATUS_CHANGE_MESSAGE").equals(action)) {
            FromStatusMsg obj = (FromStatusMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getId());
            if (actor != null){
                actor.setStatus(obj.getCode());
                databaseHelper.getActorDao().update(actor);
            }
            Long accountNo = SessionContext.getInstance(context).getAccountNO();
            List<Lover> loverList = (List<Lover>) FileKit.getObject(context,"friends_actor_" + accountNo);
            if(loverList != null){
                for (int i = 0; i < loverList.size(); i++) {
                    if(loverList.get(i).getId().equals(obj.getId())){
                        loverList.get(i).setStatus(obj.getCode());
                        break;
                    }
                }
            }
            FileKit.save(context, loverList, "friends_actor_" + accountNo);
            OpenHelperManager.releaseHelper();
            Intent newIntent = new Intent("status_updated");
            newIntent.putExtra("status",obj.getCode());
            context.sendBroadcast(newIntent);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_PLAYER_STATUS_CHANGE_MESSAGE").equals(action)) {
            FromStatusMsg obj = (FromStatusMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getId());
            if (player != null){
                player.setStatus(obj.getCode());
                databaseHelper.getPlayerDao().update(player);
            }
            OpenHelperManager.releaseHelper();
            Intent newIntent = new Intent("player_status_updated");
            newIntent.putExtra("status",obj.getCode());
            context.sendBroadcast(newIntent);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_REQUEST_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            String accountNo = String.valueOf(SessionContext.getInstance(context).getAccountNO());
            List<ChatNowMsg> currentChatNowList = (List<ChatNowMsg>) FileKit.getObject(context, "preference_current_chatnow_list" + accountNo);
            if (currentChatNowList == null) {
                currentChatNowList = new ArrayList<>();
            }
            currentChatNowList.add(0,obj);
            FileKit.save(context, currentChatNowList,"preference_current_chatnow_list" + accountNo);
            List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit.getObject(context, "preference_current_chatnow_unread" + accountNo);
            if (currentChatNowUnreadList == null) {
                currentChatNowUnreadList = new ArrayList<>();
            }
            currentChatNowUnreadList.add(obj.getRequestId());
            FileKit.save(context, currentChatNowUnreadList, "preference_current_chatnow_unread" + accountNo);
            NewMessageNotification.notify(context, obj);
            if(PreferenceKit.getBoolean(context,"preference_is_out_app",false)){
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                OpenHelperManager.releaseHelper();
            }
            Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE");
            context.sendBroadcast(newIntent);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            NewMessageNotification.notifyP2P(context, obj);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getPlayer_id());
            if(player != null && player.getId() != 0){
                WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
                msg.setType(1);
                msg.setUnread(true);
                msg.setChat_type(5);
                msg.setRequestId(obj.getRequestId());
                msg.setChatNowFlag(obj.getChatOrContinue());
                msg.setContent(obj.getNote());
                Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                MyAvatar myAvatar = databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
                msg.setPlayer(player);
                msg.setMyAvatar(myAvatar);
                Date datetime = new Date();
                msg.setCreateTime(datetime);
                databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
                if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                    MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                OpenHelperManager.releaseHelper();
                Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE");
                newIntent.putExtra("obj",obj);
                context.sendBroadcast(newIntent);
            }else{
                requestUsersPlayersInfo(context,databaseHelper,obj);
            }
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_PLAYER").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getPlayer_id());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(3);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getTimeHint());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_CHATNOW_TIME_PLAYER");
            intent2.putExtra("obj", obj);
            context.sendBroadcast(intent2);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_ACTOR").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getTimeHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_CHATNOW_TIME_ACTOR");
            intent2.putExtra("obj", obj);
            context.sendBroadcast(intent2);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getPlayer_id());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(3);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            PreferenceKit.putInt(context, ".chat_now_last_req_id_" + account.getAccountno() + obj.getAvatar_id(),obj.getRequestId());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            if(obj.isAgreeContinue()){
                PreferenceKit.putInt(context, ".chat_now_last_req_id_" + account.getAccountno() + obj.getAvatar_id(),obj.getRequestId());
            }
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_COMPLETE").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(3);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getAvatar_id());
            msg.setActor(actor);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_COMPLETE");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CUSTOM_CHANGE_MSG").equals(action)) {
            refreshCustomInfo(context);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GIFT_MESSAGE").equals(action)) {
            FromChatMsg obj = (FromChatMsg) intent.getSerializableExtra("obj");
            requestGiftInfo(context, obj);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_BE_CANCEL").equals(action)) {
            ChatNowMsg obj = (ChatNowMsg) intent.getSerializableExtra("obj");
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getPlayer_id());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(3);
            Date datetime = new Date();
            msg.setCreateTime(datetime);
            msg.setContent(obj.getHint());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_CHATNOW_BE_CANCEL");
            item.putExtra("obj", obj);
            context.sendBroadcast(item);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_START_SOON").equals(action)) {
            Long lectureId = intent.getLongExtra("lectureId",0);
            int left = intent.getIntExtra("left",0);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(lectureId);
            if(lectureUser!=null){
                String content = "本讲座即将开始";
                NewMessageNotification.notifyGroup(context, content, lectureUser.getName(), lectureId, null);
                WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
                msg.setType(1);
                msg.setUnread(true);
                Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setLectureUser(lectureUser);
                msg.setChat_type(3);
                Date datetime = new Date();
                msg.setCreateTime(datetime);
                msg.setContent(content);
                databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            }else{
                LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(lectureId);
                if(lectureHost!=null){
                    String content = "本讲座即将开始";
                    NewMessageNotification.notifyGroup(context, content, lectureHost.getName(), lectureId, null);
                    WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
                    msg.setType(1);
                    msg.setUnread(true);
                    Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                    msg.setAccount(account);
                    msg.setLectureHost(lectureHost);
                    msg.setChat_type(3);
                    Date datetime = new Date();
                    msg.setCreateTime(datetime);
                    msg.setContent(content);
                    databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
                }
            }
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_GROUP_START_SONN");
            item.putExtra("lectureId",lectureId);
            context.sendBroadcast(item);
        }
        if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_STARTED").equals(action)) {
            Long lectureId = intent.getLongExtra("lectureId",0);
            int left = intent.getIntExtra("left",0);
            String content = "讲座已经开始，剩余时间"+String.valueOf(left)+"分钟";
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(lectureId);
            if(lectureUser!=null){
                NewMessageNotification.notifyGroup(context, content, lectureUser.getName(), lectureId, null);
                WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
                msg.setType(1);
                msg.setUnread(true);
                Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setLectureUser(lectureUser);
                msg.setChat_type(3);
                Date datetime = new Date();
                msg.setCreateTime(datetime);
                msg.setContent(content);
                databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            }else{
                LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(lectureId);
                if(lectureHost!=null){
                    NewMessageNotification.notifyGroup(context, content, lectureHost.getName(), lectureId, null);
                    WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
                    msg.setType(1);
                    msg.setUnread(true);
                    Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                    msg.setAccount(account);
                    msg.setLectureHost(lectureHost);
                    msg.setChat_type(3);
                    Date datetime = new Date();
                    msg.setCreateTime(datetime);
                    msg.setContent(content);
                    databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
                }
            }
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_GROUP_STARTED");
            item.putExtra("lectureId",lectureId);
            context.sendBroadcast(item);
        }
        if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_FINISHED").equals(action)) {
            Long lectureId = intent.getLongExtra("lectureId",0);
            String content = "讲座已结束";
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(lectureId);
            if(lectureUser!=null){
                WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
                msg.setType(1);
                msg.setUnread(true);
                Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setLectureUser(lectureUser);
                msg.setChat_type(3);
                Date datetime = new Date();
                msg.setCreateTime(datetime);
                msg.setContent(content);
                databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            }else{
                LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(lectureId);
                WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
                msg.setType(1);
                msg.setUnread(true);
                Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                msg.setAccount(account);
                msg.setLectureHost(lectureHost);
                msg.setChat_type(3);
                Date datetime = new Date();
                msg.setCreateTime(datetime);
                msg.setContent(content);
                databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
            }
            OpenHelperManager.releaseHelper();
            Intent item = new Intent("fragment.RECEIVE_GROUP_FINISHED");
            item.putExtra("lectureId",lectureId);
            context.sendBroadcast(item);
        }
        if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_HOST").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            String content = obj.getText_content();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(1);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(obj.getLectureId());
            if(lectureHost != null)
                NewMessageNotification.notifyGroup(context, content, lectureHost.getName(), obj.getLectureId(), obj.getUserId());
            msg.setLectureHost(lectureHost);
            msg.setUser_type(obj.getSenderUserType());
            msg.setContent(content);
            msg.setCreateTime(obj.getDate_time());
            msg.setUser_id(obj.getUserId());
            databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
            if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(context, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_GROUP_HOST");
            intent2.putExtra("obj", obj);
            context.sendBroadcast(intent2);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_PLAYER").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            String content = obj.getText_content();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(1);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
            msg.setAccount(account);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(obj.getLectureId());
            if(lectureUser != null)
                NewMessageNotification.notifyGroup(context, content, lectureUser.getName(), obj.getLectureId(), obj.getUserId());
            msg.setLectureUser(lectureUser);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setContent(content);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(context, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_GROUP_PLAYER");
            intent2.putExtra("obj", obj);
            context.sendBroadcast(intent2);
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_HOST").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 3;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String imgId = media_id;
            final File file = new File(Config.getCacheImagePath(), media_id + ".jpg");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatImage(context, imgId, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_PLAYER").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 4;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String imgId = media_id;
            final File file = new File(Config.getCacheImagePath(), media_id + ".jpg");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatImage(context, imgId, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        }else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_HOST").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 3;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/voices/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVoicePath(), media_id + ".amr");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadSpeechSound(url, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        }else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_PLAYER").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 4;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/voices/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVoicePath(), media_id + ".amr");
            Log.d(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadSpeechSound(url, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        }else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_HOST").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 3;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/videos/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVideoPath(), media_id + ".3gp");
            Log.i(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatVideo(context, media_id, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        } else if (("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_PLAYER").equals(action)) {
            FromGroupChatMsg obj = (FromGroupChatMsg) intent.getSerializableExtra("obj");
            final String media_id = obj.getMedia_id();
            fromType = 4;
            mFromGroupChatMsg = obj;
            mContext = context;
            final HttpFileDownloader downloader = new HttpFileDownloader();
            final String url = PropUtils.getApiHost(context) + "/v2/medias/videos/" + media_id + "?token=" + SessionContext.getInstance(context).getToken();
            final File file = new File(Config.getCacheVideoPath(), media_id + ".3gp");
            Log.i(tag, "file://" + file.getAbsolutePath());
            Runnable downloadTask = new Runnable() {
                @Override
                public void run() {
                    downloader.downloadChatVideo(context, media_id, file, MessageReceiver.this);
                }
            };
            new Thread(downloadTask).start();
        }
    }

    @Override
    public void onVoiceDownloadSuccess(File file) {
        Log.d(tag, "file://" + file.getAbsolutePath());
        if(fromType == 0){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "语音消息", obj.getFrom_name(), obj.getId2(), String.valueOf(obj.getId()), 3);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getId2());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getId());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(2);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VOICE_MESSAGE_FROM_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if(fromType == 1){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "语音消息", obj.getFrom_name(), obj.getId(), null, 2);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(2);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getId());
            msg.setActor(actor);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if(fromType == 2){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "语音消息", obj.getFrom_name(), obj.getId(), null, 1);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithRobotMessageHistory msg = new WithRobotMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(2);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Robot robot = databaseHelper.getRobotDao().queryForId(obj.getId());
            msg.setRobot(robot);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithRobotMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VOICE_MESSAGE_FROM_ROBOT");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 3){
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(2);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(obj.getLectureId());
            if(lectureHost != null)
                NewMessageNotification.notifyGroup(mContext, "语音消息", lectureHost.getName(), obj.getLectureId(), null);
            msg.setLectureHost(lectureHost);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VOICE_MESSAGE_GROUP_HOST");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 4){
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(2);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(obj.getLectureId());
            if(lectureUser != null)
                NewMessageNotification.notifyGroup(mContext, "语音消息", lectureUser.getName(), obj.getLectureId(), null);
            msg.setLectureUser(lectureUser);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VOICE_MESSAGE_GROUP_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }

    }

    @Override
    public void onVideoDownloadSuccess(File file) {
        Log.d(tag, "file://" + file.getAbsolutePath());
        if(fromType == 0){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "视频消息", obj.getFrom_name(), obj.getId2(), String.valueOf(obj.getId()), 3);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getId2());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getId());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(7);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if(fromType == 1){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "视频消息", obj.getFrom_name(), obj.getId(), null, 2);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(7);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getId());
            msg.setActor(actor);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 2){
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "视频消息", obj.getFrom_name(), obj.getId(), null, 1);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithRobotMessageHistory msg = new WithRobotMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(7);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Robot robot = databaseHelper.getRobotDao().queryForId(obj.getId());
            msg.setRobot(robot);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithRobotMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VIDEO_MESSAGE_FROM_ROBOT");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 3){
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(7);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(obj.getLectureId());
            if(lectureHost != null)
                NewMessageNotification.notifyGroup(mContext, "视频消息", lectureHost.getName(), obj.getLectureId(), null);
            msg.setLectureHost(lectureHost);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VIDEO_MESSAGE_GROUP_HOST");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 4){
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(7);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(obj.getLectureId());
            if(lectureUser != null)
                NewMessageNotification.notifyGroup(mContext, "视频消息", lectureUser.getName(), obj.getLectureId(), null);
            msg.setLectureUser(lectureUser);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_VIDEO_MESSAGE_GROUP_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }
    }

    @Override
    public void onVideoDownloadError(String reason) {
        Log.e(tag, "reason=" + reason);
    }

    @Override
    public void onVoiceDownloadError(String reason) {
        Log.e(tag, "reason=" + reason);
    }

    @Override
    public void onImageDownloadSuccess(File file) {
        Log.d(tag,"file://"+file.getAbsolutePath());
        if (fromType == 0) {
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "图片消息", obj.getFrom_name(), obj.getId2(), String.valueOf(obj.getId()), 3);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getId2());
            MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getId());
            msg.setPlayer(player);
            msg.setMyAvatar(myAvatar);
            msg.setChat_type(4);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        } else if (fromType == 1) {
            FromChatMsg obj = mFromChatMsg;
            final String media_id = obj.getMedia_id();
            NewMessageNotification.notify(mContext, "图片消息", obj.getFrom_name(), obj.getId(), null, 2);
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithActorMessageHistory msg = new WithActorMessageHistory();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(4);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            Actor actor = (Actor) databaseHelper.getActorDao().queryForId(obj.getId());
            msg.setActor(actor);
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            msg.setChatNowFlag(obj.getChatNowFlag());
            databaseHelper.getWithActorMessageHistoryDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        } else if (fromType == 3) {
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryHost msg = new WithGroupMessageHistoryHost();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(4);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureHost lectureHost = (LectureHost) databaseHelper.getLectureHostDao().queryForId(obj.getLectureId());
            if(lectureHost != null)
                NewMessageNotification.notifyGroup(mContext, "图片消息", lectureHost.getName(), obj.getLectureId(), null);
            msg.setLectureHost(lectureHost);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryHostDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_IMAGE_MESSAGE_GROUP_HOST");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }else if (fromType == 4) {
            FromGroupChatMsg obj = mFromGroupChatMsg;
            final String media_id = obj.getMedia_id();
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
            WithGroupMessageHistoryUser msg = new WithGroupMessageHistoryUser();
            msg.setType(1);
            msg.setUnread(true);
            msg.setChat_type(4);
            Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
            msg.setAccount(account);
            LectureUser lectureUser = (LectureUser) databaseHelper.getLectureUserDao().queryForId(obj.getLectureId());
            if(lectureUser != null)
                NewMessageNotification.notifyGroup(mContext, "图片消息", lectureUser.getName(), obj.getLectureId(), null);
            msg.setLectureUser(lectureUser);
            msg.setUser_type(obj.getSenderUserType());
            msg.setUser_id(obj.getUserId());
            msg.setMedia_id(media_id);
            msg.setCreateTime(obj.getDate_time());
            databaseHelper.getWithGroupMessageHistoryUserDao().create(msg);
            if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
            OpenHelperManager.releaseHelper();
            Intent intent2 = new Intent("fragment.RECEIVE_IMAGE_MESSAGE_GROUP_PLAYER");
            intent2.putExtra("obj", obj);
            mContext.sendBroadcast(intent2);
        }
    }

    @Override
    public void onImageDownloadError(String reason) {
        Log.e(tag, "reason=" + reason);
    }

    // Stores a text message from an actor missing locally, once its user info has been fetched
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        UserInfo userInfo = (UserInfo)msg.obj;
                        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
                        String content = mFromChatMsg.getText_content();
                        NewMessageNotification.notify(mContext, content, mFromChatMsg.getFrom_name(), mFromChatMsg.getId(), null, 2);
                        WithActorMessageHistory msg1 = new WithActorMessageHistory();
                        msg1.setType(1);
                        msg1.setUnread(true);
                        msg1.setChat_type(1);
                        Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(mContext).getAccountNO());
                        msg1.setAccount(account);
                        final Actor actor = new Actor();
                        actor.setId(mFromChatMsg.getId());
                        if (userInfo != null) {
                            actor.setName(userInfo.getName());
                            actor.setHead(userInfo.getHeadIcon());
                            actor.setCharacter(userInfo.getRoleType());
                            actor.setStatus(userInfo.getStatus());
                        }
                        actor.setAccount(account);
                        if (userInfo != null) {
                        List<Lover> loverList =  (List<Lover>) FileKit.getObject(mContext,"friends_actor_" + account.getAccountno());
                        if(loverList == null){
                            loverList = new ArrayList<>();
                        }
                        Lover item = new Lover();
                        item.type = 2;
                        item.status = actor.getStatus();
                        item.head = actor.getHead();
                        item.id = actor.getId();
                        item.name = actor.getName();
                        item.gender = actor.getGender();
                        item.character = actor.getCharacter();
                        loverList.add(item);
                        FileKit.save(mContext, loverList, "friends_actor_" + account.getAccountno());
                        }
                        databaseHelper.getActorDao().createOrUpdate(actor);
                        msg1.setActor(actor);
                        msg1.setContent(content);
                        msg1.setCreateTime(mFromChatMsg.getDate_time());
                        msg1.setChatNowFlag(mFromChatMsg.getChatNowFlag());
                        databaseHelper.getWithActorMessageHistoryDao().create(msg1);
                        if(PreferenceKit.getBoolean(mContext,"preference_is_out_app",false))
                            MessageReceiver.sendAllUnReadCount(mContext, databaseHelper);
                        OpenHelperManager.releaseHelper();
                        Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR");
                        intent2.putExtra("obj", mFromChatMsg);
                        mContext.sendBroadcast(intent2);
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    public static void requestUsersPlayersRobots(final Context context, final DatabaseHelper databaseHelper,final FromChatMsg obj) {
        String url = PropUtils.getApiHost(context) + "/v2/users/infos/robots/" +obj.getId()+"?token="+SessionContext.getInstance(context).getToken();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                try {
                    if(databaseHelper != null){
                        Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                        Robot robot = new Robot();
                        robot.setId(json.optLong("id"));
                        robot.setHead(json.optString("headIcon"));
                        robot.setName(json.optString("name"));
                        robot.setAccount(account);
                        robot.setCharacter(json.optString("character"));
                        robot.setGender(json.optString("gender"));
                        databaseHelper.getRobotDao().createOrUpdate(robot);
                        WithRobotMessageHistory msg = new WithRobotMessageHistory();
                        msg.setType(1);
                        msg.setUnread(true);
                        msg.setChat_type(1);
                        msg.setAccount(account);
                        msg.setRobot(robot);
                        msg.setContent(obj.getText_content());
                        msg.setCreateTime(obj.getDate_time());
                        databaseHelper.getWithRobotMessageHistoryDao().create(msg);
                        if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                            MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                        OpenHelperManager.releaseHelper();
                        Intent intent2 = new Intent("fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT");
                        intent2.putExtra("obj", obj);
                        context.sendBroadcast(intent2);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        req.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        req.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void requestUsersPlayersInfo(final Context context, final DatabaseHelper databaseHelper,final ChatNowMsg obj) {
        String url = PropUtils.getApiHost(context) + "/v2/users/infos/players/" +obj.getPlayer_id()+"?token="+SessionContext.getInstance(context).getToken();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                try {
                    if(databaseHelper != null){
                        Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                        Player player = new Player();
                        player.setId(json.optLong("id"));
                        player.setHead(json.optString("headIcon"));
                        player.setName(json.optString("name"));
                        player.setAccount(account);
                        player.setStatus(json.optInt("onlineStatus",1));
                        player.setCharacter(json.optString("character"));
                        player.setGender(json.optString("gender"));
                        databaseHelper.getPlayerDao().createOrUpdate(player);
                        WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
                        msg.setType(1);
                        msg.setUnread(true);
                        msg.setChat_type(5);
                        msg.setRequestId(obj.getRequestId());
                        msg.setContent(obj.getNote());
                        msg.setAccount(account);
                        MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getAvatar_id());
                        msg.setPlayer(player);
                        msg.setMyAvatar(myAvatar);
                        Date datetime = new Date();
                        msg.setCreateTime(datetime);
                        databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
                        if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                            MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                        OpenHelperManager.releaseHelper();
                        Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE");
                        newIntent.putExtra("obj",obj);
                        context.sendBroadcast(newIntent);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        req.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        req.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void refreshCustomInfo(final Context context) {
        final CustomOrgInfo customOrgInfo = (CustomOrgInfo) FileKit.getObject(context, "preference_custom_org_info");
        if (customOrgInfo != null && StringKit.isNotEmpty(customOrgInfo.getId())) {
            String url = PropUtils.getApiHost(context) + "/v2/organization/" + customOrgInfo.getId() + "/filters";
            JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        final List<String> filterList = new ArrayList<String>();
                        JSONArray filterArray = response.optJSONArray("filters");
                        if (filterArray != null) {
                            for (int i = 0; i < filterArray.length(); i++) {
                                try {
                                    String cusId = filterArray.getJSONObject(i).optString("code");
                                    filterList.add(cusId);
                                } catch (JSONException e) {
                                }
                            }
                        }
                        if ("blacklist".equals(customOrgInfo.getPermType())) {
                            FileKit.save(context, filterList, "preference_blacklist");
                            FileKit.remove(context, "preference_whitelist");
                        } else if ("whitelist".equals(customOrgInfo.getPermType())) {
                            FileKit.save(context, filterList, "preference_whitelist");
                            FileKit.remove(context, "preference_blacklist");
                        }
                        Intent intent2 = new Intent("fragment.RECEIVE_CUSTOM_CHANGE_MSG");
                        context.sendBroadcast(intent2);
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
            request.setShouldCache(false);
            VolleySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    public static void requestGiftInfo(final Context context, final FromChatMsg obj) {
        String url = PropUtils.getApiHost(context) + "/v2/gifts/"+obj.getGift_id();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                try {
                    RewardItem rewardItem = RewardItem.fromJson(json);
                    if(rewardItem!=null){
                        double price = Double.parseDouble(rewardItem.getMoney());
                        String allMoney = obj.getGift_amount();
                        String content = "你收到了"+rewardItem.getName()+"×"+obj.getGift_quantity()+"，+"+allMoney+"TA币";
                        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        WithPlayerMessageHistory msg = new WithPlayerMessageHistory();
                        msg.setUnread(true);
                        msg.setType(2);
                        msg.setChat_type(6);
                        Account account = (Account) databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(context).getAccountNO());
                        msg.setAccount(account);
                        Player player = (Player) databaseHelper.getPlayerDao().queryForId(obj.getId2());
                        MyAvatar myAvatar = (MyAvatar) databaseHelper.getMyAvatarDao().queryForId(obj.getId());
                        msg.setPlayer(player);
                        msg.setMyAvatar(myAvatar);
                        msg.setContent(content);
                        msg.setCreateTime(obj.getDate_time());
                        msg.setMedia_id(rewardItem.getImgUrl());
                        databaseHelper.getWithPlayerMessageHistoryDao().create(msg);
                        if(PreferenceKit.getBoolean(context,"preference_is_out_app",false))
                            MessageReceiver.sendAllUnReadCount(context, databaseHelper);
                        OpenHelperManager.releaseHelper();
                        NewMessageNotification.notifyGift(context,rewardItem,player.getName(),obj.getId2(),obj.getId());
                        Intent intent2 = new Intent("fragment.RECEIVE_GIFT_MESSAGE");
                        intent2.putExtra("obj", obj);
                        context.sendBroadcast(intent2);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        req.setTag(context).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        req.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void sendAllUnReadCount(Context context, DatabaseHelper databaseHelper) {
        int newCount = 0;
        Long accountNo = SessionContext.getInstance(context).getAccountNO();
        try {
            RuntimeExceptionDao<WithActorMessageHistory, Long> dao = databaseHelper.getWithActorMessageHistoryDao();
            QueryBuilder<WithActorMessageHistory, Long> qb = dao.queryBuilder();
            PreparedQuery<WithActorMessageHistory> pq = qb.distinct().selectColumns("actor_id").where().eq("account_id", accountNo).prepare();
            pq.getStatement();
            List<WithActorMessageHistory> items = dao.query(pq);
            for (WithActorMessageHistory history : items) {
                Actor actor = history.getActor();
                databaseHelper.getActorDao().refresh(actor);
                if(actor != null){
                    String query = "SELECT COUNT(*) AS count FROM with_actor_message_history WHERE account_id = "
                            + accountNo + " AND actor_id = " + actor.getId() + " AND unread = 1";
                    GenericRawResults<String[]> rawResults = dao.queryRaw(query);
                    String countStr = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(countStr)) {
                        int count = Integer.parseInt(countStr);
                        newCount = newCount + count;
                    }
                    rawResults.close();
                }
            }
        } catch (Exception e) {}

        try {
            RuntimeExceptionDao<WithPlayerMessageHistory, Long> dao = databaseHelper.getWithPlayerMessageHistoryDao();
            QueryBuilder<WithPlayerMessageHistory, Long> qb = dao.queryBuilder();
            PreparedQuery<WithPlayerMessageHistory> pq = qb.distinct().selectColumns("player_id").selectColumns("myAvatar_id").where().eq("account_id", accountNo).prepare();
            pq.getStatement();
            List<WithPlayerMessageHistory> items = dao.query(pq);
            for (WithPlayerMessageHistory history : items) {
                Player player = history.getPlayer();
                databaseHelper.getPlayerDao().refresh(player);
                if(player != null){
                    MyAvatar myAvatar = history.getMyAvatar();
                    databaseHelper.getMyAvatarDao().refresh(myAvatar);
                    if(myAvatar != null){
                        String query = "SELECT COUNT(*) AS count FROM with_player_message_history WHERE account_id = "
                                + accountNo + " AND player_id = " + player.getId() + " AND myAvatar_id = " + myAvatar.getId() + " AND unread = 1";
                        GenericRawResults<String[]> rawResults = dao.queryRaw(query);
                        String countStr = rawResults.getFirstResult()[0];
                        if (StringKit.isNotEmpty(countStr)) {
                            int count = Integer.parseInt(countStr);
                            newCount = newCount + count;
                        }
                        rawResults.close();
                    }
                }
            }
        } catch (Exception e) {}

        try {
            RuntimeExceptionDao<WithRobotMessageHistory, Long> dao = databaseHelper.getWithRobotMessageHistoryDao();
            QueryBuilder<WithRobotMessageHistory, Long> qb = dao.queryBuilder();
            PreparedQuery<WithRobotMessageHistory> pq = qb.distinct().selectColumns("robot_id").where().eq("account_id", accountNo).prepare();
            pq.getStatement();
            List<WithRobotMessageHistory> items = dao.query(pq);
            for (WithRobotMessageHistory history : items) {
                Robot robot = history.getRobot();
                databaseHelper.getRobotDao().refresh(robot);
                if(robot != null){
                    String query = "SELECT COUNT(*) AS count FROM with_robot_message_history WHERE account_id = "
                            + accountNo + " AND robot_id = " + robot.getId() + " AND unread = 1";
                    GenericRawResults<String[]> rawResults = dao.queryRaw(query);
                    String countStr = rawResults.getFirstResult()[0];
                    if (StringKit.isNotEmpty(countStr)) {
                        int count = Integer.parseInt(countStr);
                        newCount = newCount + count;
                    }
                    rawResults.close();
                    qb.reset();
                }
            }
        } catch (Exception e) {}

        PushMsg pushMsg = (PushMsg) FileKit.getObject(context, "latest_push_msg" + accountNo);
        if (pushMsg != null && StringKit.isNotEmpty(pushMsg.getHint())) {
            int unReadCount = PreferenceKit.getInt(context,"un_read_count" + accountNo,0);
            if (unReadCount > 0) {
                newCount = newCount + unReadCount;
            }
        }
        List<ChatNowMsg> chatNowMsgList = (List<ChatNowMsg>) FileKit.getObject(context, "preference_current_chatnow_list" + accountNo);
        if (chatNowMsgList != null && chatNowMsgList.size() > 0) {
            int unReadCount = 0;
            List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit.getObject(context, "preference_current_chatnow_unread" + accountNo);
            if (currentChatNowUnreadList != null && currentChatNowUnreadList.size() != 0) {
                unReadCount = currentChatNowUnreadList.size();
            }
            if (unReadCount > 0) {
                newCount = newCount + unReadCount;
            }
        }
        BadgeUtil.setBadgeCount(context, newCount);
    }
}
