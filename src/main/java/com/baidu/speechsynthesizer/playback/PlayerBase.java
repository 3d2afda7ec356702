/*
 * Holds the state shared by a player and its subclass: data source, config, listener, output
 * stream type and the lifecycle flags. It maps the public pause and stopPlayback calls onto the
 * abstract setPaused and stop.
 */
package com.baidu.speechsynthesizer.playback;

import android.media.AudioManager;

import com.baidu.speechsynthesizer.config.PlayerConfig;
import com.baidu.speechsynthesizer.data.AudioDataSource;

public abstract class PlayerBase
{
    /**
     * Applied at each prepare, so a change takes effect from the next chunk.
     */
    protected int streamType = AudioManager.STREAM_MUSIC;
        
    protected AudioDataSource dataSource;
    
    protected PlayerConfig config;
    
    protected PlayerListener listener;
    
    /**
     * True from start() until stop(); stop only reports completion while it is set.
     */
    protected boolean threadStarted = false;
    
    protected boolean stoppedByUser = false;
    
    /**
     * Set once the first chunk starts playing; decides whether an early stop counts as error 3001.
     */
    protected boolean playStarted = false;

    protected boolean paused = false;

    /**
     * True while playback is held up waiting for more data from the source.
     */
    protected boolean waitingForData = false;
    
    protected boolean reserved = false;
    
    public PlayerBase()
    {
    }
    
    public void setStreamType(int streamType)
    {
        this.streamType = streamType;
    }
    
    abstract public void start();

    public void pause()
    {
        setPaused(true);
    }

    abstract protected void setPaused(boolean paused);

    /**
     * stop the player if you want to cancel the playback
     */
    public void stopPlayback()
    {
        // User stop with apply false: no 3001 error and no onPlayFinish callback.
        stop(true, false);
    }

    /**
     * be careful to use this method, it is meant for inner use only
     */
    abstract protected void stop(boolean stoppedByUser, boolean apply);
}
