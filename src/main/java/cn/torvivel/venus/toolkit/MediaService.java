/*
 * Records microphone audio to a file and plays audio files back, switching a voice-message icon
 * when playback stops. The recorder and the player are created on demand and set to null after
 * stopping, so the next start builds a fresh instance. Two separate locks keep recording and
 * playback independent of each other. stopRecord and getAmplitude also share the object's monitor,
 * so an amplitude read never overlaps a stop.
 */
package cn.torvivel.venus.toolkit;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.ImageView;

import cn.torvivel.venus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaService {
	
	private String tag = this.getClass().getName();

	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Guards mediaRecorder only.
	 */
	private Lock recorderLock = new ReentrantLock();
	/**
	 * Guards mediaPlayer only.
	 */
	private Lock playerLock = new ReentrantLock();
	
	/**
	 * 
	startRecord:(开始录音).
	  
	 * @param tempAudioFile
	 */
	public void startRecord(File tempAudioFile) {
		try {
			recorderLock.lock();
			// A recorder left over from an earlier call without stopRecord is reused and
			// configured again.
			if (mediaRecorder == null) {
				mediaRecorder = new MediaRecorder();
			} 
			// MediaRecorder requires this order: source, then format, then encoder, then output,
			// then prepare, then start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Writes AMR-NB in a raw AMR container.
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			FileOutputStream fos = new FileOutputStream(tempAudioFile);
			mediaRecorder.setOutputFile(fos.getFD());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			Log.e(tag, "Exception", e);
		} finally {
			recorderLock.unlock();
		}
	}

	/**
	 * 
	stopRecord:(结束录音).
	 */
	synchronized public void stopRecord() {
		if (mediaRecorder == null)
			return;
		try {
			recorderLock.lock();
			try {
				// stop throws a RuntimeException when no valid audio was captured. It is caught
				// separately so that reset and release still run.
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(tag, "Exception", e);
			}
			mediaRecorder.reset();
			mediaRecorder.release();
		} catch (Exception e) {
			Log.e(tag, "Exception", e);
		} finally {
			// Cleared in every case, so the next startRecord builds a new recorder.
			mediaRecorder = null;
			recorderLock.unlock();
		}
	}

	public int getAmplitude() throws Exception {
		// Locks the same monitor as the synchronized stopRecord.
		synchronized (this) {

			int ret = 0;
			try {
				// getMaxAmplitude gives the peak since its previous call. The method returns 0
				// when there is no recorder or the recorder is in a state that rejects the call.
				if (mediaRecorder != null)
					ret = this.mediaRecorder.getMaxAmplitude();
			} catch (IllegalStateException ex) {
				ret = 0;
			}

			return ret;
		}
	}

	/**
	 * Pauses and rewinds while keeping the player, so a later start can reuse it after reset.
	 */
	private void doStop() {
		mediaPlayer.pause();
		mediaPlayer.seekTo(0);
	}

	// 用于播放音频文件
	public void startPlay(File audioFie, final AnimationDrawable animationDrawable,
			final ImageView mImageView, final int yourOrMy) {
		try {
			playerLock.lock();
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}

			// Calling startPlay while audio is playing works as a toggle: it stops playback, stops
			// the animation, restores the idle icon and returns without loading the new file.
			if (mediaPlayer.isPlaying()) {
				doStop();
				animationDrawable.stop();
				// A yourOrMy of 1 selects the right-side icon. Any other value selects the
				// left-side one.
				if (yourOrMy == 1) {
					mImageView.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
				} else {
					mImageView.setImageResource(R.drawable.input_switch_knob_audio_left_icon3);
				}
				return;
			}

			// Returns the player to idle so that setDataSource is allowed after earlier playback.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
			FileInputStream fis = new FileInputStream(audioFie);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// 当MediaPlayer播放完一个音频之后调用的回调函数
						public void onCompletion(MediaPlayer mp) {
							animationDrawable.stop();
							if (yourOrMy == 1) {
								mImageView.setImageResource(R.drawable.input_switch_knob_audio_right_icon3);
							} else {
								mImageView.setImageResource(R.drawable.input_switch_knob_audio_left_icon3);
							}
						}
					});
			// prepare is synchronous and blocks until the file is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e(tag, "Exception", e);
		} finally {
			playerLock.unlock();
		}
	}
	
	/**
	stopPlay:(停止播放).
	 */
	public void stopPlay() {
		playerLock.lock();
		try {
			if (mediaPlayer == null)
				return;
			// The player is stopped and released only while it is playing. The reference is
			// cleared in every case, so the next startPlay creates a new one.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
		} catch (Exception e) {
			Log.e(tag, "Exception", e);
		} finally {
			mediaPlayer = null;
			playerLock.unlock();
		}
	}

}
