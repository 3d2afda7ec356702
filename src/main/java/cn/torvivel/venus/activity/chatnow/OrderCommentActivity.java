/*
 * Collects a one-to-five rating and an optional text comment for one chat order, then submits them
 * in the background. The order id comes from the launching intent. Five tappable star views each
 * reset every star to gray, highlight themselves and show that many flower icons, and they record
 * the choice in mStar. The submit button refuses to send until a star is picked, and a text
 * watcher keeps a live character count. CommentOrderTask shows a progress dialog, calls
 * ServiceManager.orderEvaluate off the UI thread, and on success returns RESULT_OK and closes the
 * screen.
 */
package cn.torvivel.venus.activity.chatnow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class OrderCommentActivity extends BackActivity {

	public static final String TAG = "OrderCommentActivity";

	/**
	 * Clickable containers for the five star choices; all five share onClickListener, which tells
	 * them apart by view id.
	 */
	private View star1, star2, star3, star4, star5;

	private ImageView star1_img, star2_img, star3_img, star4_img, star5_img;

	private ImageView flower1_img, flower2_img, flower3_img, flower4_img,
			flower5_img;

	/**
	 * The chosen rating, 1 to 5; 0 means nothing has been picked yet, and the submit handler
	 * checks for that value.
	 */
	private int mStar = 0;

	private EditText mEtComment;

	private Button mBtnSave;

	private TextView wordNum;

	/**
	 * Read once in onCreate and passed unchanged to the evaluate call; it is null if the launching
	 * intent carried no such extra.
	 */
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_comment_activity);

		setTitle(R.string.title_order_comment);

		// The same extra key is read by OrderComplainActivity, so both screens can be started with
		// one intent shape.
		orderId = getIntent().getStringExtra(".chatnow_order_id");

		initViews();
	}

	private void initViews() {
		star1 = findViewById(R.id.comment_1_star);
		star2 = findViewById(R.id.comment_2_star);
		star3 = findViewById(R.id.comment_3_star);
		star4 = findViewById(R.id.comment_4_star);
		star5 = findViewById(R.id.comment_5_star);

		star1_img = (ImageView) findViewById(R.id.comment_1_star_img);
		star2_img = (ImageView) findViewById(R.id.comment_2_star_img);
		star3_img = (ImageView) findViewById(R.id.comment_3_star_img);
		star4_img = (ImageView) findViewById(R.id.comment_4_star_img);
		star5_img = (ImageView) findViewById(R.id.comment_5_star_img);

		flower1_img = (ImageView) findViewById(R.id.comment_flower1);
		flower2_img = (ImageView) findViewById(R.id.comment_flower2);
		flower3_img = (ImageView) findViewById(R.id.comment_flower3);
		flower4_img = (ImageView) findViewById(R.id.comment_flower4);
		flower5_img = (ImageView) findViewById(R.id.comment_flower5);
		// INVISIBLE hides the flowers but keeps their layout space until the first star tap
		// switches the unused ones to GONE.
		flower1_img.setVisibility(View.INVISIBLE);
		flower2_img.setVisibility(View.INVISIBLE);
		flower3_img.setVisibility(View.INVISIBLE);
		flower4_img.setVisibility(View.INVISIBLE);
		flower5_img.setVisibility(View.INVISIBLE);

		star1.setOnClickListener(onClickListener);
		star2.setOnClickListener(onClickListener);
		star3.setOnClickListener(onClickListener);
		star4.setOnClickListener(onClickListener);
		star5.setOnClickListener(onClickListener);

		mEtComment = (EditText) findViewById(R.id.comment_edit_text);
		mEtComment.addTextChangedListener(editListener);
		mBtnSave = (Button) findViewById(R.id.btn_comment);

		wordNum = (TextView) findViewById(R.id.text_size);

		mBtnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blocks submission until a star has been tapped; the toast asks the user to rate
				// this order first.
				if (mStar == 0) {
					MyToast.show("请先给本次聊单打分");
				} else {
					// The comment is trimmed and may be empty; only the rating is required.
					String comment = mEtComment.getText().toString().trim();
					// Each tap builds and starts a new task carrying the current rating and text.
					new CommentOrderTask(mStar, comment).execute();
				}
			}
		});
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			// Every case follows the same pattern: tapping star 3 clears all highlights, grays
			// star 3's background and swaps in its colored image, shows flowers 1 to 3, hides 4
			// and 5 with GONE, and sets mStar to 3.
			case R.id.comment_1_star:
				// Clearing first means only the tapped star stays highlighted, whatever was chosen
				// before.
				clearButtonGroupCheck();
				star1.setBackgroundColor(getResources().getColor(
						R.color.userinfo_bg_gray));
				star1_img.setImageResource(R.drawable.comment_star1);
				flower1_img.setVisibility(View.VISIBLE);
				flower2_img.setVisibility(View.GONE);
				flower3_img.setVisibility(View.GONE);
				flower4_img.setVisibility(View.GONE);
				flower5_img.setVisibility(View.GONE);
				mStar = 1;
				break;
			case R.id.comment_2_star:
				clearButtonGroupCheck();
				star2.setBackgroundColor(getResources().getColor(
						R.color.userinfo_bg_gray));
				star2_img.setImageResource(R.drawable.comment_star2);
				flower1_img.setVisibility(View.VISIBLE);
				flower2_img.setVisibility(View.VISIBLE);
				flower3_img.setVisibility(View.GONE);
				flower4_img.setVisibility(View.GONE);
				flower5_img.setVisibility(View.GONE);
				mStar = 2;
				break;
			case R.id.comment_3_star:
				clearButtonGroupCheck();
				star3.setBackgroundColor(getResources().getColor(
						R.color.userinfo_bg_gray));
				star3_img.setImageResource(R.drawable.comment_star3);
				flower1_img.setVisibility(View.VISIBLE);
				flower2_img.setVisibility(View.VISIBLE);
				flower3_img.setVisibility(View.VISIBLE);
				flower4_img.setVisibility(View.GONE);
				flower5_img.setVisibility(View.GONE);
				mStar = 3;
				break;
			case R.id.comment_4_star:
				clearButtonGroupCheck();
				star4.setBackgroundColor(getResources().getColor(
						R.color.userinfo_bg_gray));
				star4_img.setImageResource(R.drawable.comment_star4);
				flower1_img.setVisibility(View.VISIBLE);
				flower2_img.setVisibility(View.VISIBLE);
				flower3_img.setVisibility(View.VISIBLE);
				flower4_img.setVisibility(View.VISIBLE);
				flower5_img.setVisibility(View.GONE);
				mStar = 4;
				break;
			case R.id.comment_5_star:
				clearButtonGroupCheck();
				star5.setBackgroundColor(getResources().getColor(
						R.color.userinfo_bg_gray));
				star5_img.setImageResource(R.drawable.comment_star5);
				flower1_img.setVisibility(View.VISIBLE);
				flower2_img.setVisibility(View.VISIBLE);
				flower3_img.setVisibility(View.VISIBLE);
				flower4_img.setVisibility(View.VISIBLE);
				flower5_img.setVisibility(View.VISIBLE);
				mStar = 5;
				break;
			}
		}
	};

	/**
	 * Puts every star back to a white background and its gray image; the click handler then
	 * re-highlights just the tapped one.
	 */
	private void clearButtonGroupCheck() {
		star1.setBackgroundColor(getResources().getColor(R.color.white));
		star1_img.setImageResource(R.drawable.comment_star1_gray);
		star2.setBackgroundColor(getResources().getColor(R.color.white));
		star2_img.setImageResource(R.drawable.comment_star2_gray);
		star3.setBackgroundColor(getResources().getColor(R.color.white));
		star3_img.setImageResource(R.drawable.comment_star3_gray);
		star4.setBackgroundColor(getResources().getColor(R.color.white));
		star4_img.setImageResource(R.drawable.comment_star4_gray);
		star5.setBackgroundColor(getResources().getColor(R.color.white));
		star5_img.setImageResource(R.drawable.comment_star5_gray);
	}

	/**
	 * Only onTextChanged does work; the other two callbacks are left empty.
	 */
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
			// Counts the raw text, so leading and trailing spaces are included even though submit
			// trims them: "  hi " shows 5 but sends "hi".
			int cou = mEtComment.getText().length();

			// The count is inserted as a string into the text_comment_size resource format.
			String text = String.format(getString(R.string.text_comment_size),
					String.valueOf(cou));
			wordNum.setText(text);
		}
	};

	/**
	 * Sends the evaluation over the service layer; runs once per execute call and reports the
	 * outcome on the UI thread.
	 */
	class CommentOrderTask extends AsyncTask<Void, Void, ServiceCallback> {

		private int star;

		private String comment;

		public CommentOrderTask(int star, String comment) {
			// Rating and comment are copied in at creation, so taps made while the request is
			// running do not change what is sent.
			this.star = star;
			this.comment = comment;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			// Any exception is logged and turned into a null result, which onPostExecute reports
			// as a network failure.
			try {
				return ServiceManager.orderEvaluate(OrderCommentActivity.this,
						orderId, star, comment);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is up before the request
			// starts.
			setProgressDialogText(R.string.dialog_please_wait);
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			// The dialog is hidden first so it closes on every outcome.
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					MyToast.show(R.string.msg_comment_succeed);
					// RESULT_OK lets the activity that started this one see that the evaluation
					// was accepted.
					setResult(RESULT_OK);
					finish();
				} else {
					result.getMessage();
					// On a rejected request the server's own message is shown to the user.
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

}
