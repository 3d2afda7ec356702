/*
 * Plays a local video file passed in the intent under MEDIA_FILE with a standard media controller.
 * A missing file or a playback error shows a toast and closes the screen; onPause pauses playback
 * and onDestroy releases it.
 */
package cn.torvivel.venus.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.torvivel.venus.R;

import com.weldefen.framework.view.MyToast;

import java.io.File;

/**
 * VideoPlayerActivity
 * 播放本地视频文件（聊天中收发的视频），参数 MEDIA_FILE 为视频文件
 */
public class VideoPlayerActivity extends Activity {

	private static final String MEDIA_FILE = "MEDIA_FILE";

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_video_player_activity);

		// The extra must be a serialized File; without one this is null and the screen finishes
		// before touching the view.
		File file = (File) getIntent().getSerializableExtra(MEDIA_FILE);
		if (file == null || !file.exists()) {
			MyToast.show("视频文件不存在");
			finish();
			return;
		}

		mVideoView = (VideoView) findViewById(R.id.video_player_view);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				MyToast.show("无法播放该视频");
				finish();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		mVideoView.setVideoPath(file.getAbsolutePath());
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}
}
