/*
 * Plays synthesized audio one chunk at a time through a single MediaPlayer, driven by a background
 * HandlerThread. Message 0 polls the data source until a chunk is ready, and message 2 takes the
 * next chunk, writes it to a cache file and plays it. The completion callback deletes that file
 * and either posts message 2 again or stops once the source reports it is finished. Pause, resume,
 * stop and the 200 ms progress timer share the flags inherited from PlayerBase, and the lock keeps
 * stop from interleaving with a reset/prepare/start sequence.
 */
package com.baidu.speechsynthesizer.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.config.PlayerConfig;
import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.data.AudioDataSource;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.AudioCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer extends PlayerBase
{
    private Context context;

    private MediaPlayer mediaPlayer;

    private Handler playerHandler;

    private PlayerThread playerThread;

    /**
     * Absolute index of the chunk now playing; the progress timer passes it to the data source to
     * turn a percentage into a position.
     */
    private int dataIndex;

    private boolean playing = false;

    private File tempFile;

    /**
     * Zero-length array used only as a monitor between playFromTempFile and stop.
     */
    private byte[] lock;

    private Timer progressTimer;

    private int lastProgress = 0;

    public AudioPlayer(Context context, AudioDataSource dataSource, PlayerConfig config, PlayerListener listener)
    {
        this.context = context;
        this.dataSource = dataSource;
        this.config = config;
        this.listener = listener;
        // Runs before lock is assigned; this is fine because the listeners set up here only run
        // during playback.
        initPlayer();
        lock = new byte[0];
    }

    private void initPlayer()
    {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                // Clearing playing first means a start() that arrives now fetches the next chunk
                // instead of resuming a finished MediaPlayer.
                playing = false;
                if (tempFile != null && tempFile.exists())
                {
                    tempFile.delete();
                    SpeechLogger.logV(tempFile.getName() + " deleted");
                }

                if (dataSource.isFinished())
                {
                    stop(false, true);
                    SpeechLogger.logD("player stopped");
                } else
                {
                    if (playerHandler != null)
                        playerHandler.sendEmptyMessage(2);
                    else
                        SpeechLogger.logD("mediaPlayerHandler is null, probably stopped by user");
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                int code;
                switch (what)
                {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        code = 3002;
                        break;
                    default:
                        code = 3004;
                        break;
                }
                // Server death maps to 3002 and every other error to 3004; returning false makes
                // MediaPlayer then call the completion listener, which continues or stops the
                // chain.
                listener.onError(AudioPlayer.this, code);
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // set progress bar
                lastProgress = 0;
                // A timer from the previous chunk is cancelled so that only one timer reports
                // progress at a time.
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer.purge();
                }
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (playing && mediaPlayer.isPlaying())
                        {
                            int progress;
                            try
                            {
                                // current position shifted ahead by 400 ms
                                int pos = mediaPlayer.getCurrentPosition() + 400;
                                // Example: position 1000 ms and duration 5000 ms give (1000 + 400)
                                // * 100 / 5000 = 28 percent.
                                progress = pos * 100 / mediaPlayer.getDuration();
                            } catch (Exception e)
                            {
                                progress = lastProgress;
                            }

                            // throw a fake progress if mediaPlayer can't get right duration
                            if (progress > lastProgress)
                            {
                                lastProgress = progress;
                            } else if (lastProgress < 100)
                            {
                                // When the value does not advance, the emitted value is
                                // lastProgress + 1, but lastProgress itself is not raised in this
                                // branch.
                                progress = lastProgress + 1;
                            }

                            if (progress > 100)
                                progress = 100;

                            int curPos = dataSource.getPosition(dataIndex, progress);
                            SpeechLogger.logV("onPlayProgressChange: " + curPos);
                            listener.onProgressChanged(AudioPlayer.this, curPos);
                        }
                    }
                }, 100L, 200L);
            }
        });
    }

    private void playData(byte[] data)
    {
        playFromTempFile(data, "");
    }

    private void playEncoded(byte[] data)
    {
        playFromTempFile(AudioCodec.decode(data), "");
    }

    /**
     * Writes the chunk to a fresh cache file, reports onPlayStart before the first chunk, then
     * prepares synchronously and starts playback under the lock. An IOException is only printed,
     * and the chain then waits for the next message.
     */
    private void playFromTempFile(byte[] data, String suffix)
    {
        try
        {
            tempFile = File.createTempFile("baidu_speech", suffix, context.getCacheDir());
            // Fallback cleanup in case the completion callback never deletes the file.
            tempFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(data);
            fos.close();
            if (!playStarted)
                listener.onPlayStart(this);
            synchronized (lock)
            {
                // stop() sets this flag inside the same lock, so a chunk that finishes writing
                // after a stop is not played.
                if (stoppedByUser)
                    SpeechLogger.logD("player has stopped by user");
                else
                {
                    // reset returns the player to the idle state, which setDataSource requires
                    // after a previous chunk.
                    mediaPlayer.reset();
                    FileInputStream fis = new FileInputStream(tempFile);
                    mediaPlayer.setDataSource(fis.getFD());
                    // Closing the stream right after setDataSource is allowed because MediaPlayer
                    // keeps its own handle to the descriptor.
                    fis.close();
                    mediaPlayer.setAudioStreamType(streamType);
                    mediaPlayer.prepare();
                    playing = true;
                    mediaPlayer.start();

                    if (!playStarted)
                        playStarted = true;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void start()
    {
        // The first call creates the thread, whose looper callback begins polling. Later calls act
        // as resume: they restart a paused MediaPlayer, or post message 2 when nothing is loaded.
        if (!threadStarted)
        {
            playerThread = new PlayerThread("MediaPlayerThread");
            playerThread.start();
            stoppedByUser = false;
            threadStarted = true;
        } else
        {
            paused = false;
            if (playing)
                mediaPlayer.start();
            else
                playerHandler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void setPaused(final boolean paused)
    {
        // Pausing only affects the MediaPlayer while a chunk is actually playing.
        if (playing)
        {
            this.paused = paused;
            mediaPlayer.pause();
        }

        if (!paused)
            listener.onPlayPause(this);
    }

    private void release()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void stop(boolean stoppedByUser, boolean apply)
    {
        SpeechLogger.logD("player will stop");
        // Reports error 3001 when an automatic stop (apply set, not user-initiated) happens while
        // the thread ran but no chunk ever started.
        if (!playStarted && apply && !stoppedByUser && threadStarted)
        {
            listener.onError(this, 3001);
        }
        synchronized (lock)
        {
            // Set to true whatever the argument is, so any in-flight playFromTempFile skips
            // playback from now on.
            this.stoppedByUser = true;
            playing = false;
            paused = false;
            waitingForData = false;
            if (playStarted)
            {
                playStarted = false;
                mediaPlayer.stop();
            }
        }
        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer.purge();
        }
        release();
        SpeechLogger.logV("media player released");
        // Quitting the looper ends the message chain; nulling the handler tells the completion
        // callback not to post further messages.
        if (playerThread != null && playerHandler != null)
        {
            playerThread.quit();
            playerHandler = null;
            playerThread = null;
        }
        if (threadStarted)
        {
            threadStarted = false;
            // onPlayFinish fires once per started thread and only when apply is true, so
            // stopPlayback ends silently.
            if (apply)
                listener.onPlayFinish(this);
        }
    }

    private class PlayerThread extends HandlerThread
    {

        public PlayerThread(String name)
        {
            super(name);
        }

        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
            playerHandler = new Handler(getLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        // Message 0 is the wait loop: it forwards to message 2 when data exists,
                        // stops when the source is finished with nothing played, or else sleeps
                        // 200 ms and posts itself again.
                        case 0:
                            // wait for ready
                            if (dataSource.hasData())
                            {
                                if (!stoppedByUser && !paused)
                                {
                                    // Leaving the waiting state is reported as onPlayResume,
                                    // matching the onPlayPause sent when the wait began.
                                    if (waitingForData)
                                    {
                                        listener.onPlayResume(AudioPlayer.this);
                                        waitingForData = false;
                                    }
                                    sendEmptyMessage(2);
                                }
                            } else if (dataSource.isFinished())
                            {
                                SpeechLogger.logD("no more data");
                                if (!playStarted && threadStarted)
                                    stop(true, true);
                            } else
                            {
                                try
                                {
                                    Thread.sleep(200L);
                                } catch (InterruptedException e)
                                {
                                    SpeechLogger.logD("cancel wait package");
                                }

                                // The pause notification for a data gap is sent once per gap, and
                                // only after playback has started.
                                if (playStarted && !waitingForData)
                                {
                                    waitingForData = true;
                                    listener.onPlayPause(AudioPlayer.this);
                                }
                                SpeechLogger.logD("wait for new data...");
                                try
                                {
                                    sendEmptyMessage(0);
                                } catch (Exception e)
                                {
                                    SpeechLogger.logD("message queue dead");
                                }
                            }
                            break;
                        // Message 2 plays the next chunk unless paused; with no chunk ready it
                        // falls back to the wait loop.
                        case 2:
                            if (!paused)
                            {
                                if (dataSource.hasData())
                                {
                                    AudioChunk chunk = dataSource.nextChunk();
                                    if (chunk != null)
                                    {
                                        // The sign of the chunk index is dropped before it is used
                                        // for progress mapping.
                                        dataIndex = Math.abs(chunk.index);
                                        byte[] data = chunk.data;

                                        if (dataSource.isFinished())
                                        {
                                            SpeechLogger.logD("all data enqueued");
                                            // An empty final chunk ends playback at once; a
                                            // non-empty final chunk plays, and its completion then
                                            // triggers the stop.
                                            if (data.length == 0)
                                                stop(false, true);
                                        }
                                        if (data.length > 0)
                                        {
                                            // A params value of "3" means the bytes play as they
                                            // are; any other value sends them through
                                            // AudioCodec.decode first.
                                            if (config.getParams().get("").equals("3"))
                                            {
                                                playData(data);
                                            } else
                                            {
                                                playEncoded(data);
                                            }
                                            SpeechLogger.logD("player playing");
                                        }
                                    }
                                } else
                                {
                                    sendEmptyMessage(0);
                                }
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Starts the wait loop as soon as the handler exists on the player thread.
            playerHandler.sendEmptyMessage(0);
        }
    }
}
