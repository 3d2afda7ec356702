/*
 * Shows the actor's view of the chat clock. It reads the request id from the intent and, if it is
 * nonzero, asks the service for the remaining minutes in a background task. The minutes are shown
 * as HH:mm:ss and counted down once per second. Unlike the user-side screen it has no duration,
 * price or coupon controls.
 */
package cn.torvivel.venus.activity.chatnow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.StringServiceCallback;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatNowContinueForActorActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();
	
	private TextView mChatNowCountDownText;
	private int reqId;
	/**
	 * Formatted in GMT (set in onCreate), so a millisecond duration reads as hours, minutes and
	 * seconds.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss",
			Locale.CHINA);

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_now_continue_actor_activity);
		setTitle("对话时钟");
		
		reqId = getIntent().getIntExtra(".chatnow_request_id", 0);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		initViews();
	}
	
	private void initViews(){
		mChatNowCountDownText = (TextView) findViewById(R.id.chat_now_count_down_text);

		// 获取倒计时
		if(reqId != 0)
			new GetTimeRestTask().execute();
	}
	
	
	class GetTimeRestTask extends AsyncTask<Void, Void, StringServiceCallback> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback callback = null;
			try {
				callback = ServiceManager.getChatNowRestTime(ChatNowContinueForActorActivity.this, reqId);
			} catch (Exception e) {
				// A thrown exception yields null, and onPostExecute then shows nothing.
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			if (result != null) {
				if(result.isSuccess()){
					int rest = result.getRestTime();
					if(rest !=0){
						// Minutes are turned into milliseconds, for example 2 into 120000, shown
						// as 00:02:00.
						Date date = new Date(rest*1000*60);
						mChatNowCountDownText.setText(formatter.format(date));
						@SuppressWarnings("unused")
						CountDownTimer timer = new CountDownTimer(rest*1000*60, 1000) {
					           @Override
					           public void onTick(long millisUntilFinished) {
					        	   Date date = new Date(millisUntilFinished);
					        	   mChatNowCountDownText.setText(formatter.format(date));
					           }
					           @Override
					           public void onFinish() {

					           }
					       }.start();
					}
				}else{
					// On failure the server's message is shown as a toast.
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			}
		}
	}
	


}
