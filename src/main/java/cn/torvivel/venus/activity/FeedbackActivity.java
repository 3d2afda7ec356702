/*
 * Collects feedback text and submits it with the app's version code through FeedbackTask, which
 * disables the submit button and shows the progress dialog while ServiceManager.userFeedback runs
 * off the UI thread. On success it thanks the user and closes; otherwise it shows the server's
 * message or a generic failure and re-enables the button.
 */
package cn.torvivel.venus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.StringServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();

	private EditText mContentEdit;
	private Button mSubmitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		setTitle("意见反馈");

		mContentEdit = (EditText) findViewById(R.id.feedback_content);
		mSubmitBtn = (Button) findViewById(R.id.feedback_submit);
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mContentEdit.getText().toString().trim();
				// Trimmed, so whitespace-only input is rejected; the error appears on the field
				// itself rather than as a toast.
				if (StringKit.isEmpty(content)) {
					mContentEdit.requestFocus();
					mContentEdit.setError("请输入反馈内容");
					return;
				}
				new FeedbackTask(content).execute();
			}
		});
	}

	class FeedbackTask extends AsyncTask<Void, Void, StringServiceCallback> {
		private String content;

		public FeedbackTask(String content) {
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			// Stays disabled until onPostExecute, so repeated taps cannot send the same feedback
			// twice.
			mSubmitBtn.setEnabled(false);
			showProgressDialog();
		}

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			try {
				// Read from the installed package; a lookup failure or network exception is logged
				// and yields a null result.
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				return ServiceManager.userFeedback(FeedbackActivity.this, content, versionCode);
			} catch (Exception e) {
				Logger.e(tag, e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgressDialog();
			mSubmitBtn.setEnabled(true);
			// A null result, or a failure without a message, falls through to the generic prompt
			// below.
			if (result != null && result.isSuccess()) {
				MyToast.show("感谢您的反馈");
				finish();
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				MyToast.show(result.getMessage());
			} else {
				MyToast.show("提交失败，请稍后再试");
			}
		}
	}
}
