/*
 * ORMLite entity for chat messages with an actor; it adds an actor foreign key and a chatNowFlag
 * to the BaseMessageHistory columns.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 与化身的聊天记录
 */
@DatabaseTable(tableName = "with_actor_message_history")
public class WithActorMessageHistory extends BaseMessageHistory {

	/**
	 * Stores only the actor's id in actor_id.
	 */
	@DatabaseField(columnName = "actor_id", foreign = true)
	private Actor actor;

	@DatabaseField(columnName = "chatNowFlag")
	private int chatNowFlag;

	public WithActorMessageHistory() {
	}

	public Actor getActor() {
		return actor;
	}

	public void setActor(Actor actor) {
		this.actor = actor;
	}

	public int getChatNowFlag() {
		return chatNowFlag;
	}

	public void setChatNowFlag(int chatNowFlag) {
		this.chatNowFlag = chatNowFlag;
	}
}
