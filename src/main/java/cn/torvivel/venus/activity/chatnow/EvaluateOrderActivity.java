/*
 * Shows an order evaluation form with a head image, name, ID card and service content views and a
 * comment field, and sends submit-button taps to submit(). onCreate finds the views with initView
 * before it calls loadData. ReplyArticle is an AsyncTask that holds an order entry id, aunt id,
 * phone number, grade and content. It shows the activity's progress dialog before its background
 * step and hides it afterwards. On a true result it sets RESULT_OK and finishes the activity.
 */
package cn.torvivel.venus.activity.chatnow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;

/**
 * 评价订单界面
 */
public class EvaluateOrderActivity extends BackActivity {

	private ImageView mIvAuntHead;
	private TextView mTvAuntName;
	private TextView mTvIdCard;
	private TextView mTvServiceContent;
	private EditText mEtEvaluate;
	private Button mBtnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_evaluate_activity);
		setTitle(R.string.title_evaluate);

		// initView has to run first so that the view fields are set before loadData runs.
		initView();
		loadData();
	}

	private void initView() {
		mIvAuntHead = (ImageView) this.findViewById(R.id.aunt_head_pic);
		mTvAuntName = (TextView) this.findViewById(R.id.aunt_name);
		mTvIdCard = (TextView) this.findViewById(R.id.aunt_id_card);
		mTvServiceContent = (TextView) this.findViewById(R.id.aunt_service_content);
		mEtEvaluate = (EditText) this.findViewById(R.id.edit_evaluation);
		mBtnSubmit = (Button) this.findViewById(R.id.btn_submit_evaluation);

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void loadData() {

	}

	private void submit() {

	}

	class ReplyArticle extends AsyncTask<Void, Void, Boolean> {

		private String orderEntryId;
		private String auntId;
		private String tel;
		private int grade;
		private String content;

		public ReplyArticle(String orderEntryId, String auntId, String tel,
				int grade, String content) {
			this.orderEntryId = orderEntryId;
			this.auntId = auntId;
			this.tel = tel;
			this.grade = grade;
			this.content = content;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			EvaluateOrderActivity.this.showProgressDialog();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			EvaluateOrderActivity.this.hideProgressDialog();

			// The Boolean result is unboxed here; only true ends the screen with RESULT_OK, and
			// false leaves the form open with the dialog hidden.
			if (result) {
				EvaluateOrderActivity.this.setResult(RESULT_OK);
				EvaluateOrderActivity.this.finish();
			}
		};
	}
}
