/*
 * Creates, upgrades and hands out the app's local SQLite database through ORMLite, one table and
 * one DAO per domain class. The constructor builds every DAO once, and the getters return those
 * same instances for the helper's lifetime. The Android open helper calls onCreate when the
 * database file has no schema yet. It calls onUpgrade when the stored version is below
 * DATABASE_VERSION. onUpgrade drops every table and then reuses onCreate to rebuild them, so both
 * paths end with the same fifteen tables.
 */
package cn.torvivel.venus.toolkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.AccountInfo;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.LectureHost;
import cn.torvivel.venus.domain.LectureUser;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.Player;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.domain.WithGroupMessageHistoryHost;
import cn.torvivel.venus.domain.WithGroupMessageHistoryUser;
import cn.torvivel.venus.domain.WithPlayerMessageHistory;
import cn.torvivel.venus.domain.WithRobotMessageHistory;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.domain.orm.Lecture;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Log tag shared by onCreate and onUpgrade.
	 */
	private final String tag = DatabaseHelper.class.getName();
    
    private static final String DATABASE_NAME = "venus.db";
    /**
     * When a device holds a database with a lower version, the framework runs onUpgrade, which
     * discards all stored rows. Raising this number therefore wipes local data on the next open.
     */
    private static final int DATABASE_VERSION = 34;
    
    /**
     * Each DAO field is assigned once in the constructor and never reassigned. RuntimeExceptionDao
     * rethrows SQLException as an unchecked exception, so callers need no try/catch.
     */
    private RuntimeExceptionDao<Account, Long> accountDao;
    private RuntimeExceptionDao<AccountInfo, Long> accountInfoDao;
    private RuntimeExceptionDao<Robot, Long> robotDao;
    private RuntimeExceptionDao<WithRobotMessageHistory, Long> withRobotMessageHistoryDao;
    private RuntimeExceptionDao<Actor, Long> actorDao;
    private RuntimeExceptionDao<WithActorMessageHistory, Long> withActorMessageHistoryDao;
    private RuntimeExceptionDao<Player, Long> playerDao;
    private RuntimeExceptionDao<WithPlayerMessageHistory, Long> withPlayerMessageHistoryDao;
    private RuntimeExceptionDao<MyAvatar, Long> myAvatarDao;
    private RuntimeExceptionDao<Lecture, Long> lectureDao;
    private RuntimeExceptionDao<Discovery, Long> discoveryDao;
    private RuntimeExceptionDao<LectureHost, Long> lectureHostDao;
    private RuntimeExceptionDao<LectureUser, Long> lectureUserDao;
    private RuntimeExceptionDao<WithGroupMessageHistoryHost, Long> withGroupMessageHistoryHostDao;
    
    private RuntimeExceptionDao<WithGroupMessageHistoryUser, Long> withGroupMessageHistoryUserDao;
    
	public DatabaseHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// ORMLite can create DAOs before their tables exist, so building them here does not depend
		// on onCreate having run.
		accountDao = getRuntimeExceptionDao(Account.class);
		accountInfoDao = getRuntimeExceptionDao(AccountInfo.class);
		robotDao = getRuntimeExceptionDao(Robot.class);
		withRobotMessageHistoryDao = getRuntimeExceptionDao(WithRobotMessageHistory.class);
		actorDao = getRuntimeExceptionDao(Actor.class);
		withActorMessageHistoryDao = getRuntimeExceptionDao(WithActorMessageHistory.class);
		playerDao = getRuntimeExceptionDao(Player.class);
		withPlayerMessageHistoryDao = getRuntimeExceptionDao(WithPlayerMessageHistory.class);
        myAvatarDao = getRuntimeExceptionDao(MyAvatar.class);
        lectureDao = getRuntimeExceptionDao(Lecture.class);
        discoveryDao = getRuntimeExceptionDao(Discovery.class);
        lectureHostDao = getRuntimeExceptionDao(LectureHost.class);
        lectureUserDao = getRuntimeExceptionDao(LectureUser.class);
        withGroupMessageHistoryHostDao = getRuntimeExceptionDao(WithGroupMessageHistoryHost.class);
        withGroupMessageHistoryUserDao = getRuntimeExceptionDao(WithGroupMessageHistoryUser.class);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    	// Runs once, when the database file has no schema. onUpgrade also calls it after dropping
    	// the tables.
    	try {
    		Log.i(tag, "onCreate");
            // The "if not exists" form keeps a second pass from failing when a table is already
            // there.
            TableUtils.createTableIfNotExists(connectionSource, Account.class);
            TableUtils.createTableIfNotExists(connectionSource, AccountInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Robot.class);
            TableUtils.createTableIfNotExists(connectionSource, WithRobotMessageHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, Actor.class);
            TableUtils.createTableIfNotExists(connectionSource, WithActorMessageHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, Player.class);
            TableUtils.createTableIfNotExists(connectionSource, WithPlayerMessageHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, MyAvatar.class);
            TableUtils.createTableIfNotExists(connectionSource, Lecture.class);
            TableUtils.createTableIfNotExists(connectionSource, Discovery.class);
            TableUtils.createTableIfNotExists(connectionSource, LectureHost.class);
            TableUtils.createTableIfNotExists(connectionSource, LectureUser.class);
            TableUtils.createTableIfNotExists(connectionSource, WithGroupMessageHistoryHost.class);
            TableUtils.createTableIfNotExists(connectionSource, WithGroupMessageHistoryUser.class);
        } catch (SQLException e) {
            // Only logged. The first failing call skips every later createTableIfNotExists, so
            // tables further down the list stay missing while the helper keeps running.
            Log.e(tag, "Can't create database", e);
        }
	}

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	try {
    		Log.i(tag, "onUpgrade");
    		// Passing true as ignoreErrors lets a table that was never created be skipped without
    		// aborting the rest of the drops. The drop list names the same fifteen classes as
    		// onCreate.
    		TableUtils.dropTable(connectionSource, Account.class, true);
    		TableUtils.dropTable(connectionSource, AccountInfo.class, true);
    		TableUtils.dropTable(connectionSource, Robot.class, true);
            TableUtils.dropTable(connectionSource, WithRobotMessageHistory.class, true);
            TableUtils.dropTable(connectionSource, Actor.class, true);
            TableUtils.dropTable(connectionSource, WithActorMessageHistory.class, true);
            TableUtils.dropTable(connectionSource, Player.class, true);
            TableUtils.dropTable(connectionSource, WithPlayerMessageHistory.class, true);
    		TableUtils.dropTable(connectionSource, MyAvatar.class, true);
    		TableUtils.dropTable(connectionSource, Lecture.class, true);
    		TableUtils.dropTable(connectionSource, Discovery.class, true);
    		TableUtils.dropTable(connectionSource, LectureHost.class, true);
    		TableUtils.dropTable(connectionSource, LectureUser.class, true);
    		TableUtils.dropTable(connectionSource, WithGroupMessageHistoryHost.class, true);
    		TableUtils.dropTable(connectionSource, WithGroupMessageHistoryUser.class, true);
            // oldVersion and newVersion are not consulted, so every upgrade does the same thing.
            // Going from 33 to 34, for example, drops all fifteen tables and recreates them empty.
            onCreate(database, connectionSource);
        } catch (Exception e) {
            // Catches any Exception, including a failure inside onCreate. After that, the database
            // may be left with some tables dropped and not rebuilt.
            Log.e(tag, "Can't drop databases", e);
        }
    }
    
    /**
     * 乐园
     */
    public RuntimeExceptionDao<Discovery, Long> getDiscoveryDao() {
		return discoveryDao;
	}

	/**
	 * Each getter hands back the shared instance built in the constructor, not a new DAO.
	 */
	public RuntimeExceptionDao<Account, Long> getAccountDao() {
		return accountDao;
	}
	
	public RuntimeExceptionDao<AccountInfo, Long> getAccountInfoDao() {
		return accountInfoDao;
	}
	
	public RuntimeExceptionDao<Robot, Long> getRobotDao() {
		return robotDao;
	}
	
	public RuntimeExceptionDao<WithRobotMessageHistory, Long> getWithRobotMessageHistoryDao() {
		return withRobotMessageHistoryDao;
	}
	
	public RuntimeExceptionDao<Actor, Long> getActorDao() {
		return actorDao;
	}
	
	public RuntimeExceptionDao<WithActorMessageHistory, Long> getWithActorMessageHistoryDao() {
		return withActorMessageHistoryDao;
	}
	
	public RuntimeExceptionDao<Player, Long> getPlayerDao() {
		return playerDao;
	}
	
	public RuntimeExceptionDao<WithPlayerMessageHistory, Long> getWithPlayerMessageHistoryDao() {
		return withPlayerMessageHistoryDao;
	}
	
	public RuntimeExceptionDao<MyAvatar, Long> getMyAvatarDao() {
		return myAvatarDao;
	}
	
	public RuntimeExceptionDao<Lecture, Long> getLectureDao() {
		return lectureDao;
	}

	public RuntimeExceptionDao<LectureHost, Long> getLectureHostDao() {
		return lectureHostDao;
	}

	public RuntimeExceptionDao<LectureUser, Long> getLectureUserDao() {
		return lectureUserDao;
	}

	public RuntimeExceptionDao<WithGroupMessageHistoryHost, Long> getWithGroupMessageHistoryHostDao() {
		return withGroupMessageHistoryHostDao;
	}

	public RuntimeExceptionDao<WithGroupMessageHistoryUser, Long> getWithGroupMessageHistoryUserDao() {
		return withGroupMessageHistoryUserDao;
	}
}
