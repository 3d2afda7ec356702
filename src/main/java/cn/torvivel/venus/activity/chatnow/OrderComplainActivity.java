/*
 * Lets the user type a complaint about one chat order and submits it through
 * ServiceManager.orderComplaint on a background task. The order id is read from the same intent
 * extra the comment screen uses. A text watcher updates a character counter as the user types. On
 * success the screen sets RESULT_OK and finishes; otherwise it shows the server message or a
 * network-failure toast.
 */
package cn.torvivel.venus.activity.chatnow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class OrderComplainActivity extends BackActivity {

	public static final String TAG = "OrderComplainActivity";

	private EditText mEtComplain;

	private Button mBtnSave;

	private TextView wordNum;

	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_complain_activity);

		setTitle(R.string.title_complain);

		// Null if the intent has no such extra; passed as-is to the complaint call.
		orderId = getIntent().getStringExtra(".chatnow_order_id");

		initViews();
	}

	private void initViews() {
		mEtComplain = (EditText) findViewById(R.id.complain_edit_text);
		mEtComplain.addTextChangedListener(editListener);
		mBtnSave = (Button) findViewById(R.id.btn_complain);

		wordNum = (TextView) findViewById(R.id.text_size);

		mBtnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the comment screen there is no required field; an empty trimmed text is
				// still submitted.
				String comment = mEtComplain.getText().toString().trim();
				new ComplainOrderTask(comment).execute();
			}
		});
	}

	TextWatcher editListener = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			change();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		private void change() {
			// Counts untrimmed characters, so the shown number can exceed the length actually
			// sent.
			int cou = mEtComplain.getText().length();

			String text = String.format(getString(R.string.text_comment_size),
					String.valueOf(cou));
			wordNum.setText(text);
		}
	};

	/**
	 * Runs the complaint request off the UI thread; exceptions become a null result.
	 */
	class ComplainOrderTask extends AsyncTask<Void, Void, ServiceCallback> {

		private String comment;

		public ComplainOrderTask(String comment) {
			this.comment = comment;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				return ServiceManager.orderComplaint(
						OrderComplainActivity.this, orderId, comment);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			setProgressDialogText(R.string.dialog_please_wait);
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			// Success shows a toast, returns RESULT_OK and closes; a failed request shows the
			// server message; a null result shows the network-failure toast.
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					MyToast.show(R.string.msg_submit_succeed);
					setResult(RESULT_OK);
					finish();
				} else {
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
