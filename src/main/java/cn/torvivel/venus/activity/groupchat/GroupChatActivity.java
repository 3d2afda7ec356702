/*
 * Hosts one group chat for a lecture: it looks up the Lecture row for the signed-in account and
 * the target id from the intent, then shows the host fragment (type 1) or the player fragment
 * (type 2), passing the account and the matching LectureHost or LectureUser as arguments. Those
 * fragments call back into the push methods, which send each text, voice, image or video message
 * through the bound SocketClientService and, on a first send, write a history row through ORMLite.
 * The two loaders read that history back in pages of 15 and turn the rows into ChatMsg objects.
 * They fill sender names and avatars from a member list that GetMemberListTask fetches and caches
 * in a file. The socket service is bound in onStart and unbound in onStop, while the database
 * helper is acquired lazily and released in onDestroy.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.SplashActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.GroupLectureMemberInfo;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.service.Msg2Group;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.toolkit.MediaService;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.weldefen.framework.Config;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupChatActivity extends BackActivity implements
GroupChatHostFragment.OnChatFragmentInteractionListener,
GroupChatPlayerFragment.OnChatFragmentInteractionListener,ServiceConnection {
	
	/**
	 * Intent extra key holding the lecture id as a long; onCreate, onNewIntent and initPage all
	 * read it.
	 */
	public static final String TARGET_ID = "target_id";
	/**
	 * Default returned when the TARGET_ID extra is missing, so the lecture lookup then runs with
	 * id 0.
	 */
	public static final Long TARGET_ID_KNOWN = 0L;
	
	public static final String SENDER_USER_ID = "sender_user_id";
	
	/**
	 * Rows per history page; page n starts at offset (n-1)*15, so page 3 covers offsets 30 to 44.
	 */
	private static int pageSize = 15;
	/** DatabaseHelper is used to manage the connection to the database. */
	private DatabaseHelper databaseHelper;
	//me
	private Account account;
	
	/**
	 * Filled with the application package in onCreate and compared with the base activity's
	 * package in isTopActivity.
	 */
	private String PackageName = "";
	/**
	 * Compared with the base activity's class name in isTopActivity, so this activity as the
	 * task's base counts as not on top.
	 */
	private String ClassName = GroupChatActivity.class.getName();
	private final String tag = this.getClass().getName();
	/**
	 * Set from the cn.torvivel.venus.exit extra in onCreate; finish considers launching
	 * SplashActivity only when it is true.
	 */
	private boolean mFromTitleBar = false; 
	/**
	 * Set only in onServiceConnected; every push method sends through it, so pushes rely on the
	 * binding started in onStart having completed.
	 */
	private SocketClientService socketClientService;
	/**
	 * Updated only in onNewIntent from the .chat_from_alert extra; when true, initPage replaces
	 * the current fragment instead of adding one, and it keeps that value until the next new
	 * intent.
	 */
	private boolean isFromNoti = false;
	/**
	 * Acquires the shared ORMLite helper on first use and caches it; onDestroy releases it once
	 * and clears the field, so each acquire is paired with one release.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
												DatabaseHelper.class);
		}
		return databaseHelper;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		hideTopBar();
		// Acquired here because the push, delete and loader paths read the databaseHelper field,
		// and some of them read it directly instead of calling getHelper.
		getHelper();
		PackageName = getApplicationContext().getPackageName();
		mFromTitleBar = getIntent().getBooleanExtra("cn.torvivel.venus.exit", false);
		// Loads the signed-in account by its session number; this object is stored in every
		// history row and used as the account_id filter in queries and updates.
		account = getHelper().getAccountDao().queryForId((SessionContext.getInstance(this).getAccountNO()));
		// On recreation the fragment manager restores the fragment already in the container, so
		// the member fetch and initPage run only on a fresh start.
		if(savedInstanceState == null){  
			Intent intent = getIntent();
			long target_id = intent.getLongExtra(TARGET_ID, TARGET_ID_KNOWN);
			// The id goes to the task as a string and is also the suffix of the file key under
			// which the member list is cached.
			new GetMemberListTask(String.valueOf(target_id)).execute();
			initPage(intent);
		}
		
		 // Runs once per install: on the first entry a recording is started and stopped at once
		 // into a timestamped .amr file in the voice cache, then the flag is stored so later
		 // launches skip it.
		 boolean alreadyEnter = PreferenceKit.getBoolean(this, ".first_enter_chat", false);
		 if(!alreadyEnter)
		 {
			 MediaService service = new MediaService();
			 File audioFie = new File(Config.getCacheVoicePath(), System.currentTimeMillis()+".amr");
			 service.startRecord(audioFie);
			 service.stopRecord();
			 PreferenceKit.putBoolean(GroupChatActivity.this, ".first_enter_chat", true);
		 }
	}
	
	
	/**
	 * Runs when an existing instance receives a new intent; only intents carrying .chat_from_alert
	 * reload the member list and rebuild the page, and other intents only update isFromNoti.
	 */
	@Override
	protected void onNewIntent(Intent intent) { 
		super.onNewIntent(intent);
		isFromNoti = intent.getBooleanExtra(".chat_from_alert", false);
		if(isFromNoti)
		{
			long target_id = intent.getLongExtra(TARGET_ID, TARGET_ID_KNOWN);
			new GetMemberListTask(String.valueOf(target_id)).execute();
			initPage(intent);
		}
	}
	
	/**
	 * Looks up the lecture by both the signed-in account number and the target id; a missing row
	 * shows an error toast and closes the activity. The lecture type picks the fragment: 1 gives
	 * the host view with a LectureHost, 2 gives the player view with a LectureUser, and any other
	 * value leaves the container empty. SQL errors are only printed.
	 */
	private void initPage(Intent intent)
	{
		long target_id = intent.getLongExtra(TARGET_ID, TARGET_ID_KNOWN);
		QueryBuilder<Lecture, Long> queryBuilder = getDatabaseHelper()
				.getLectureDao().queryBuilder();
		try {
			Lecture lecture = queryBuilder.where()
					.eq("user_id", SessionContext.getInstance(this).getAccountNO()).and()
					.eq("lecture_id", target_id).queryForFirst();
			if (null == lecture) {
				MyToast.show("数据异常");
				this.finish();
			} else {
				int type = lecture.getType();
				if (type == 1) {
					LectureHost lectureHost = getHelper().getLectureHostDao().queryForId(target_id);
					GroupChatHostFragment fragment = new GroupChatHostFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("account", account);
					bundle.putSerializable("lectureHost", lectureHost);
					fragment.setArguments(bundle);
					// replace removes whatever fragment the container already holds before adding
					// the new one, whereas add would place a second fragment over the first.
					if(isFromNoti)
					getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
					else
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, fragment).commit();
				} else if (type == 2) {
					LectureUser lectureUser = getHelper().getLectureUserDao().queryForId(target_id);
					GroupChatPlayerFragment fragment = new GroupChatPlayerFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("account", account);
					bundle.putSerializable("lectureUser", lectureUser);
					fragment.setArguments(bundle);
					if(isFromNoti)
					getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
					else
						getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.container, fragment).commit();
				}
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only if a helper was acquired, then clears the field so a second call does not
		// release again.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Both fragment callbacks close the activity, which goes through the overridden finish below.
	 */
	@Override
	public void onChatLectureHostFragmentInteraction() {
		finish();
	}
	
	@Override
	public void onChatLectureUserFragmentInteraction()
	{
		finish();
	}

	/**
	 * Builds a group message with the host's lecture id, the "host" sender type and the caller's
	 * send flag id, then sends it over the socket. A history row is written only when isReSend is
	 * false: type 2 marks it as sent, chat_type 1 as text and user_type 1 as host, which are the
	 * codes the loader decodes. A resend goes only over the socket and adds no second row.
	 */
	@Override
	public void pushText2LectureHost(LectureHost lectureHost, String content,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureHost.getId());
		msg2Group.setType("text");
		msg2Group.setContent(content);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("host");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryHost data = new WithGroupMessageHistoryHost();
			data.setUnread(false);
			data.setLectureHost(lectureHost);
			data.setCreateTime(new Date());
			data.setContent(content);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(1);
			data.setUser_type(1);
			databaseHelper.getWithGroupMessageHistoryHostDao().create(data);
		}
		
	}
	/**
	 * Same flow as the host version, but it sends with sender type "guest" and writes to the
	 * user-history table with user_type 2.
	 */
	@Override
	public void pushText2LectureUser(LectureUser lectureUser,
			String content,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureUser.getId());
		msg2Group.setType("text");
		msg2Group.setContent(content);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("guest");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryUser data = new WithGroupMessageHistoryUser();
			data.setUnread(false);
			data.setLectureUser(lectureUser);
			data.setCreateTime(new Date());
			data.setContent(content);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(1);
			data.setUser_type(2);
			databaseHelper.getWithGroupMessageHistoryUserDao().create(data);
		}	
		
	}
	/**
	 * Voice messages carry a media id instead of content; the history row uses chat_type 2, which
	 * the loader maps back to ChatMsg.Type.voice.
	 */
	@Override
	public void pushVoice2LectureHost(LectureHost lectureHost, String media_id,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureHost.getId());
		msg2Group.setType("voice");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("host");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryHost data = new WithGroupMessageHistoryHost();
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setLectureHost(lectureHost);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(2);
			data.setUser_type(1);
			databaseHelper.getWithGroupMessageHistoryHostDao().create(data);
		}
	}
	
	/**
	 * Same pattern with type "video"; chat_type 7 is the code the loader maps to
	 * ChatMsg.Type.video.
	 */
	@Override
	public void pushVideo2LectureHost(LectureHost lectureHost, String media_id,Long sendFlagId,
			boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureHost.getId());
		msg2Group.setType("video");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendFlagId);
		msg2Group.setSender_type("host");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryHost data = new WithGroupMessageHistoryHost();
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setLectureHost(lectureHost);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(7);
			data.setUser_type(1);
			databaseHelper.getWithGroupMessageHistoryHostDao().create(data);
		}
	}
	
	/**
	 * Guest counterpart of the voice push: sender type "guest", user-history table, user_type 2,
	 * chat_type 2.
	 */
	@Override
	public void pushVoice2LectureUser(LectureUser lectureUser, String media_id,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureUser.getId());
		msg2Group.setType("voice");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("guest");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryUser data = new WithGroupMessageHistoryUser();
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setLectureUser(lectureUser);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(2);
			data.setUser_type(2);
			databaseHelper.getWithGroupMessageHistoryUserDao().create(data);
		}
		
	}
	
	/**
	 * Guest counterpart of the video push, storing chat_type 7 with user_type 2.
	 */
	@Override
	public void pushVideo2LectureUser(LectureUser lectureUser, String media_id,Long sendFlagId,
			boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureUser.getId());
		msg2Group.setType("video");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendFlagId);
		msg2Group.setSender_type("guest");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryUser data = new WithGroupMessageHistoryUser();
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setLectureUser(lectureUser);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(7);
			data.setUser_type(2);
			databaseHelper.getWithGroupMessageHistoryUserDao().create(data);
		}
		
	}

	/**
	 * Image messages store the media id with chat_type 4; the loader passes that id to the message
	 * as its image id, not as its media id.
	 */
	@Override
	public void pushImage2LectureHost(LectureHost lectureHost, String media_id,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureHost.getId());
		msg2Group.setType("image");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("host");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryHost data = new WithGroupMessageHistoryHost();
			data.setLectureHost(lectureHost);
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(4);
			data.setUser_type(1);
			databaseHelper.getWithGroupMessageHistoryHostDao().create(data);
		}
		
	}
	/**
	 * Guest counterpart of the image push, storing chat_type 4 with user_type 2.
	 */
	@Override
	public void pushImage2LectureUser(LectureUser lectureUser,
			String media_id,Long sendId,boolean isReSend) {
		Msg2Group msg2Group = new Msg2Group();
		msg2Group.setGroupId(lectureUser.getId());
		msg2Group.setType("image");
		msg2Group.setMedia_id(media_id);
		msg2Group.setSend_flag_id(sendId);
		msg2Group.setSender_type("guest");
		socketClientService.sendChatMsgToGroup(msg2Group);
		if(!isReSend)
		{
			WithGroupMessageHistoryUser data = new WithGroupMessageHistoryUser();
			data.setLectureUser(lectureUser);
			data.setUnread(false);
			data.setCreateTime(new Date());
			data.setMedia_id(media_id);
			data.setAccount(account);
			data.setType(2);
			data.setChat_type(4);
			data.setUser_type(2);
			databaseHelper.getWithGroupMessageHistoryUserDao().create(data);
		}
	}

	/**
	 * Reads one page of host-history rows for this account and lecture, with the highest id first,
	 * and converts each row into a TextMsg. Each message is inserted at index 0, so the page ends
	 * up oldest-first. For page 1 a new list is built; for later pages the messages are prepended
	 * to currentMsgs itself, which is then returned. Example: with 40 rows, page 1 holds the 15
	 * highest ids, and page 2 puts the next 15 in front of them. A failed query leaves list null,
	 * so nothing is added.
	 */
	@Override
	public List<ChatMsg> loadLocalCacheLectureHostMessages(LectureHost lectureHost,
			List<ChatMsg> currentMsgs,int currentPage) {
		List<WithGroupMessageHistoryHost> list = null;
		int fromIndex = (currentPage-1)*pageSize;
		try {
			list = getHelper().getWithGroupMessageHistoryHostDao().queryBuilder().orderBy("id", false).offset(fromIndex).limit(pageSize).
					where().eq("account_id", account).and()
					.eq("lecture_host_id", lectureHost).query();
		} catch (SQLException e) {
		}
		
		List<ChatMsg> msgs = new ArrayList<ChatMsg>();
		if (currentPage != 1) {
			msgs = currentMsgs;
		}
		// Member list cached by GetMemberListTask under the same key, because the host row was
		// looked up by target_id. It is null until a fetch has succeeded, and guest senders then
		// get no name or avatar.
		List<UserInfo> allUserlist = (List<UserInfo>) FileKit.getObject(this,"group_user_list"+lectureHost.getId());
		if(list!=null&&list.size()!=0)
		for(WithGroupMessageHistoryHost history:list)
		{

			// Rows whose chat_type is not 1, 2, 3, 4, 6 or 7 produce no message.
			int chat_type = history.getChat_type();
			if(chat_type == 1)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				// type 1 marks a received row and 2 a sent one, as the push methods write it; any
				// other value leaves the message's incoming flag unset.
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.text);
				msg.setContent(history.getContent());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				// user_type 1 rows carry the sender name directly. Other rows are resolved by
				// matching user_id, as a string, against each member's userId. The loop does not
				// stop at a match, so if several members share an id, the last one's name and head
				// picture remain.
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}else if(chat_type == 2)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.voice);
				msg.setMedia_id(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}else if(chat_type == 3)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				// System rows are always shown as incoming and get no id, sender type or sender
				// details.
				msg.setIncomming(true);
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.system);
				msg.setContent(history.getContent());
			}else if(chat_type == 4)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.image);
				// The stored media id becomes the image id, matching what pushImage2LectureHost
				// saved.
				msg.setImageId(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}
			else if(chat_type == 6)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				// Gift rows keep both the media id (as the image id) and the content, but get no
				// sender type or sender details.
				msg.setType(ChatMsg.Type.gift_your);
				msg.setImageId(history.getMedia_id());
				msg.setContent(history.getContent());
				msg.setId(history.getId());
			}
			else if (chat_type == 7) {
				TextMsg msg = new TextMsg();
				msgs.add(0, msg);
				if (history.getType().equals(1)) {
					msg.setIncomming(true);
				} else if (history.getType().equals(2)) {
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.video);
				// Video rows, like voice rows, pass the stored id on as a media id.
				msg.setMedia_id(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}

		}
		return msgs;
	}
	/**
	 * Same as the host loader but reads the user-history table filtered by lecture_user_id;
	 * paging, ordering, type codes and sender lookup work the same way.
	 */
	@Override
	public List<ChatMsg> loadLocalCacheLectureUserMessages(LectureUser lectureUser,
			List<ChatMsg> currentMsgs, int currentPage) {
		List<WithGroupMessageHistoryUser> list = null;
		int fromIndex = (currentPage-1)*pageSize;
		try {
			list = getHelper().getWithGroupMessageHistoryUserDao().queryBuilder().orderBy("id", false).offset(fromIndex).limit(pageSize).
					where().eq("account_id", account).and()
					.eq("lecture_user_id", lectureUser).query();
		} catch (SQLException e) {
		}
		
		List<ChatMsg> msgs = new ArrayList<ChatMsg>();
		if (currentPage != 1) {
			msgs = currentMsgs;
		}
		// Cache key built from the lecture user id, which is the target_id initPage looked it up
		// by, so it matches the key GetMemberListTask writes.
		List<UserInfo> allUserlist = (List<UserInfo>) FileKit.getObject(this,"group_user_list"+lectureUser.getId());
		if(list!=null&&list.size()!=0)
		for(WithGroupMessageHistoryUser history:list)
		{
			int chat_type = history.getChat_type();
			if(chat_type == 1)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.text);
				msg.setContent(history.getContent());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}else if(chat_type == 2)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.voice);
				msg.setMedia_id(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}else if(chat_type == 3)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				msg.setIncomming(true);
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.system);
				msg.setContent(history.getContent());
			}else if(chat_type == 4)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.image);
				msg.setImageId(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}
			else if(chat_type == 6)
			{
				TextMsg msg = new TextMsg();
				msgs.add(0,msg);
				if(history.getType().equals(1))
				{	
					msg.setIncomming(true);
				}else if(history.getType().equals(2))
				{
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.gift_your);
				msg.setImageId(history.getMedia_id());
				msg.setContent(history.getContent());
				msg.setId(history.getId());
			}
			else if (chat_type == 7) {
				TextMsg msg = new TextMsg();
				msgs.add(0, msg);
				if (history.getType().equals(1)) {
					msg.setIncomming(true);
				} else if (history.getType().equals(2)) {
					msg.setIncomming(false);
				}
				msg.setDate(history.getCreateTime());
				msg.setType(ChatMsg.Type.video);
				msg.setMedia_id(history.getMedia_id());
				msg.setId(history.getId());
				msg.setSendUserType(history.getUser_type());
				if(history.getUser_type()==1)
				{
					msg.setSenderName(history.getUser_name());
				}else
				{
					Long userId = history.getUser_id();
					if(userId!=null&&allUserlist!=null)
						for(int i=0;i<allUserlist.size();i++)
						{
							UserInfo info = allUserlist.get(i);
							if(String.valueOf(userId).equals(info.getUserId()))
							{
								msg.setSenderHeadPic(info.getHeadIcon());
								msg.setSenderName(info.getName());
							}
						}
				}
			}

		}
		return msgs;
	}

	/**
	 * Deletes one host-history row by primary key through the helper field acquired in onCreate.
	 */
	@Override
	public void deleteLectureHostChatMeg(Long id) 
	{
		databaseHelper.getWithGroupMessageHistoryHostDao().deleteById(id);
	}
	/**
	 * Deletes one user-history row by primary key; it uses the same helper field.
	 */
	@Override
	public void deleteLectureUserChatMeg(Long id) 
	{
		databaseHelper.getWithGroupMessageHistoryUserDao().deleteById(id);	
	}

	/**
	 * Clears the unread flag on every host-history row for this lecture and account in a single
	 * UPDATE statement; exceptions are only printed.
	 */
	@Override
	public void updateLectureHostUnRead(LectureHost lectureHost) 
	{
		RuntimeExceptionDao<WithGroupMessageHistoryHost, Long> dao = getHelper().getWithGroupMessageHistoryHostDao();
		UpdateBuilder<WithGroupMessageHistoryHost, Long> ub = dao.updateBuilder();
		try {
			ub.updateColumnValue("unread", false)
			.where().eq("lecture_host_id", lectureHost).and()
			.eq("account_id", account);
			dao.update(ub.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same single UPDATE against the user-history table, filtered by lecture_user_id and account.
	 */
	@Override
	public void updateLectureUserUnRead(LectureUser lectureUser) 
	{
		RuntimeExceptionDao<WithGroupMessageHistoryUser, Long> dao = getHelper().getWithGroupMessageHistoryUserDao();
		UpdateBuilder<WithGroupMessageHistoryUser, Long> ub = dao.updateBuilder();
		try {
			ub.updateColumnValue("unread", false)
			.where().eq("lecture_user_id", lectureUser).and()
			.eq("account_id", account);
			dao.update(ub.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * The binder from SocketClientService hands over the service instance; storing it here is what
	 * lets the push methods send.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		SocketClientService.ClientSocketServiceBinder binder = (SocketClientService.ClientSocketServiceBinder) service;
		socketClientService = binder.getService();
		
	}


	/**
	 * Nothing is cleared here, so socketClientService keeps its last value after a disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}

	/**
	 * Binding here and unbinding in onStop ties the connection to the visible lifetime;
	 * BIND_AUTO_CREATE creates the service if it is not running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		final Intent service = new Intent(GroupChatActivity.this,SocketClientService.class);
		bindService(service, this, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		unbindService(this);
		super.onStop();
	}
	/**
	 * After finishing, SplashActivity is started when the activity was opened with the exit flag
	 * and isTopActivity reports false.
	 */
	@Override
	public void finish() {
		super.finish();
		if(mFromTitleBar&&!isTopActivity())
		{
			Intent intent = new Intent(GroupChatActivity.this, SplashActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Asks for the single most recent running task and returns true only when its base activity is
	 * in this app's package and is an activity other than this class. An empty result, another
	 * package, or this activity as the base all give false.
	 */
	private boolean isTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            // 应用程序位于堆栈的顶层
            ComponentName component = tasksInfo.get(0).baseActivity;
            if (PackageName.equals(component.getPackageName())) {
                if (!ClassName.equals(component.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
	}
	
	/**
	 * Fetches the group's members off the main thread and refreshes the cached copy that the
	 * history loaders read.
	 */
	class GetMemberListTask extends AsyncTask<String, Integer, GroupLectureMemberInfo> {
		private String mGroupId;
		
		public GetMemberListTask(String id) {
			mGroupId = id;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
        /**
         * Any exception is logged and yields null, which onPostExecute treats as an unsuccessful
         * result.
         */
        @Override
        protected GroupLectureMemberInfo doInBackground(String... params) {
        	GroupLectureMemberInfo mList = null;
            try {
            	mList = ServiceManagerGroup.getAllGroupLectureMemberInfo(GroupChatActivity.this, mGroupId);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }
        
        @Override
        protected void onPostExecute(GroupLectureMemberInfo result) {
        	super.onPostExecute(result);
        	// A null or unsuccessful result leaves the cached list untouched.
        	if (result != null && result.isSuccess()) {
        		List<UserInfo> allUser = result.getAllMemberList();
        		// Reads the previous cache before it is overwritten so the two lists can be
        		// compared.
        		List<UserInfo> allUserlist = (List<UserInfo>) FileKit.getObject(GroupChatActivity.this,"group_user_list"+mGroupId);

        		if (allUser != null) {
        			FileKit.save(GroupChatActivity.this, allUser,"group_user_list"+mGroupId);
        			  // The update broadcast goes out only when the old cache was missing, empty,
        			  // or of a different length; a same-size list with different members is saved
        			  // but sends no broadcast.
        			  if(allUserlist==null||allUserlist.size() == 0||allUserlist.size()!=allUser.size())
        			  {
	      					Intent intent = new Intent("fragment.FRAGMENT_RECEIVE_GROUP_LIST_UPDATE");
	          				sendBroadcast(intent);
        			  }
        		}
        	}
        }
	}

}
