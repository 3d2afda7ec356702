/*
 * ORMLite entity for chats between one of my avatars and a player. Each row links to both a Player
 * and a MyAvatar and also stores chatNowFlag and requestId.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 我的化身与玩家的聊天记录
 */
@DatabaseTable(tableName = "with_player_message_history")
public class WithPlayerMessageHistory extends BaseMessageHistory {

	/**
	 * Like the other foreign fields, player_id and myAvatar_id hold only ids, so a loaded row's
	 * Player and MyAvatar carry just their id until refreshed.
	 */
	@DatabaseField(columnName = "player_id", foreign = true)
	private Player player;

	@DatabaseField(columnName = "myAvatar_id", foreign = true)
	private MyAvatar myAvatar;

	@DatabaseField(columnName = "chatNowFlag")
	private int chatNowFlag;

	/**
	 * A primitive int column, so an unset requestId is stored as 0 rather than null.
	 */
	@DatabaseField(columnName = "requestId")
	private int requestId;

	public WithPlayerMessageHistory() {
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public MyAvatar getMyAvatar() {
		return myAvatar;
	}

	public void setMyAvatar(MyAvatar myAvatar) {
		this.myAvatar = myAvatar;
	}

	public int getChatNowFlag() {
		return chatNowFlag;
	}

	public void setChatNowFlag(int chatNowFlag) {
		this.chatNowFlag = chatNowFlag;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
}
