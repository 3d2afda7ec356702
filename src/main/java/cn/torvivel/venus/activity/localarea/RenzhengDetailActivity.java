/*
 * Shows the progress of one certificate, identified by an id from the launching intent, together
 * with a list of users drawn by RenzhengCharacterAdapter. The status int from the intent sets the
 * first visibility of the apply button and the details link. GetRenzhengInfoTask then fetches the
 * certificate and, on success, redraws the three progress steps and their lines, the visibility
 * and the user list from the status string. The apply button opens one of four apply screens
 * chosen by the intent's type. When that screen returns RESULT_OK the fetch runs again and this
 * screen reports RESULT_OK to its own caller.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.RenzhengInfo;
import cn.torvivel.venus.domain.UserInfo;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.List;

public class RenzhengDetailActivity extends BackActivity {
	
	private final String tag = getClass().getSimpleName();
	
	private RenzhengCharacterAdapter adapter;
	
	private ListView mListView;
	
	private Button mApplyButton;
	
	private TextView mXiangqing;
	
	private ImageView mXiangqingLine;
	
	private ImageView mStatusProgress1;
	
	private ImageView mStatusProgress2;
	
	private ImageView mStatusProgress3;
	
	private ImageView mStatusProgress2Line;
	
	private ImageView mStatusProgress3Line;
	
	private int status;
	
	/**
	 * Only 0 to 3 map to an apply screen; any other value makes the apply button do nothing.
	 */
	private int type; // 0 情感认证 1心理认证 2职业认证 3其他认证 
	
	/**
	 * Lets onActivityResult tell results from the apply screens apart from any other result.
	 */
	private int REQUEST_CODE_REFRESH = 100;
	
	private String id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_status_detail);
		setTitle("证书详情");
		id = getIntent().getStringExtra(".zhengshu_id");
		status = getIntent().getIntExtra(".zhengshu_status", 0);
		type = getIntent().getIntExtra(".zhengshu_type", 0);
		initViews();
		// Without an id nothing is fetched, so the screen keeps the visibility set from the intent
		// status and an empty list.
		if (StringKit.isNotEmpty(id)) {
			new GetRenzhengInfoTask(id).execute();
		}
	}

	private void initViews() {
		mApplyButton = (Button) findViewById(R.id.zhengshu_detail_button);
		mXiangqing = (TextView) findViewById(R.id.zhengshu_xiangqing_text);
		mXiangqingLine = (ImageView) findViewById(R.id.zhengshu_xiangqing_line);
		mStatusProgress1 = (ImageView) findViewById(R.id.renzheng_detail_progress1);
		mStatusProgress2 = (ImageView) findViewById(R.id.renzheng_detail_progress2);
		mStatusProgress3 = (ImageView) findViewById(R.id.renzheng_detail_progress3);
		mStatusProgress2Line = (ImageView) findViewById(R.id.renzheng_detail_progress2_line);
		mStatusProgress3Line = (ImageView) findViewById(R.id.renzheng_detail_progress3_line);
		// Statuses 0 and 3 show the apply button and hide the details link, 1 and 2 do the
		// reverse, and any other value leaves the layout defaults. A successful fetch overrides
		// this.
		if (status == 0) {
			mApplyButton.setVisibility(View.VISIBLE);
			mXiangqing.setVisibility(View.GONE);
			mXiangqingLine.setVisibility(View.GONE);
		} else if (status == 1) {
			mApplyButton.setVisibility(View.GONE);
			mXiangqing.setVisibility(View.VISIBLE);
			mXiangqingLine.setVisibility(View.VISIBLE);
		} else if (status == 2) {
			mApplyButton.setVisibility(View.GONE);
			mXiangqing.setVisibility(View.VISIBLE);
			mXiangqingLine.setVisibility(View.VISIBLE);
		} else if (status == 3) {
			mApplyButton.setVisibility(View.VISIBLE);
			mXiangqing.setVisibility(View.GONE);
			mXiangqingLine.setVisibility(View.GONE);
		}
		
		mApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null when type is outside 0 to 3, so the click starts nothing.
				Intent intent = null;
				if (type == 0) { // 情感
					intent = new Intent(RenzhengDetailActivity.this, ApplyQingganAvatarActivity.class);
					intent.putExtra(".zhengshu_id", id);
				} else if (type == 1) { // 心理
					intent = new Intent(RenzhengDetailActivity.this, ApplyXinliAvatarActivity.class);
					intent.putExtra(".zhengshu_id", id);
				} else if (type == 2) { // 职业
					intent = new Intent(RenzhengDetailActivity.this, ApplyZhiyeAvatarActivity.class);
					intent.putExtra(".zhengshu_id", id);
				} else if (type == 3) { // 其他
					intent = new Intent(RenzhengDetailActivity.this, ApplyOtherActivity.class);
					intent.putExtra(".zhengshu_id", id);
				}
				if (intent != null) {
					// Started for a result so that onActivityResult can refetch once the
					// application is submitted.
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
			}
		});
		mListView = (ListView) findViewById(R.id.renzheng_detail_list);
		// The adapter starts with no list, so the list stays empty until the task hands one over.
		adapter = new RenzhengCharacterAdapter(this);
		mListView.setAdapter(adapter);
		mXiangqing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenzhengDetailActivity.this, CertificateInfoDetailActivity.class);
				intent.putExtra(".zhengshu_id", id);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 从申请页面成功返回后刷新证书信息
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed return from the apply screen leaves the screen unchanged.
		if (requestCode == REQUEST_CODE_REFRESH && resultCode == RESULT_OK) {
			new GetRenzhengInfoTask(id).execute();
			// Passes the success on to whatever started this screen, for when it finishes later.
			setResult(RESULT_OK);
		}
	}
	
	/**
	 * Runs the fetch off the main thread. onPreExecute shows the progress indicator,
	 * doInBackground calls the service with the id captured when the task was built, and
	 * onPostExecute hides the indicator and applies the result on the main thread.
	 */
	class GetRenzhengInfoTask extends AsyncTask<Void, Void, RenzhengInfo> {

		private String id;
		
		public GetRenzhengInfoTask(String id) {
			this.id = id;
		}
		
		@Override
		protected RenzhengInfo doInBackground(Void... params) {
			RenzhengInfo renzhengInfo;
			try {
				// Any exception, network errors included, is logged and turned into null, which
				// onPostExecute reports with the network-failure toast.
				renzhengInfo = ServiceManagerLocalArea.getCertificateRenzhengInfo(RenzhengDetailActivity.this, this.id);
			} catch (Exception e) {
				renzhengInfo = null;
				Logger.e(BackActivity.TAG, e.getMessage(), e);
			}
			return renzhengInfo;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(RenzhengInfo result) {
			hideProgress();
			// Three outcomes: null gives the network-failure toast, a result that is not
			// successful shows the server's message only if it is non-empty, and success redraws
			// the screen.
			if (result != null) {
				if (result.isSuccess()) {
					if (result != null) {
						String status = result.getStatus(); // 取证状态 unreviewed 未认证 authenticated 已认证 unpassed 未通过 unapplyed 未申请
						// For "unreviewed", steps 1 and 2 are active and step 3 is gray. For
						// "authenticated", all three are active and the adapter's type becomes 1.
						// For "unpassed" and "unapplyed", every step is gray and the apply button
						// returns. An unknown status string leaves the steps and visibility as
						// they were.
						if ("unreviewed".equals(status)) {
							mStatusProgress1.setImageResource(R.drawable.renzheng_detail_progress1);
							mStatusProgress2.setImageResource(R.drawable.renzheng_detail_progress2);
							mStatusProgress2Line.setBackgroundResource(R.drawable.order_liucheng_line);
							mStatusProgress3.setImageResource(R.drawable.renzheng_detail_progress3_gray);
							mStatusProgress3Line.setBackgroundResource(R.drawable.order_liucheng_line_gray);
							adapter.setType(0);
							mApplyButton.setVisibility(View.GONE);
							mXiangqing.setVisibility(View.VISIBLE);
							mXiangqingLine.setVisibility(View.VISIBLE);
						} else if ("authenticated".equals(status)) {
							mStatusProgress1.setImageResource(R.drawable.renzheng_detail_progress1);
							mStatusProgress2.setImageResource(R.drawable.renzheng_detail_progress2);
							mStatusProgress2Line.setBackgroundResource(R.drawable.order_liucheng_line);
							mStatusProgress3.setImageResource(R.drawable.renzheng_detail_progress3);
							mStatusProgress3Line.setBackgroundResource(R.drawable.order_liucheng_line);
							adapter.setType(1);
							mApplyButton.setVisibility(View.GONE);
							mXiangqing.setVisibility(View.VISIBLE);
							mXiangqingLine.setVisibility(View.VISIBLE);
						} else if ("unpassed".equals(status)) {
							mStatusProgress1.setImageResource(R.drawable.renzheng_detail_progress1_gray);
							mStatusProgress2.setImageResource(R.drawable.renzheng_detail_progress2_gray);
							mStatusProgress2Line.setBackgroundResource(R.drawable.order_liucheng_line_gray);
							mStatusProgress3.setImageResource(R.drawable.renzheng_detail_progress3_gray);
							mStatusProgress3Line.setBackgroundResource(R.drawable.order_liucheng_line_gray);
							adapter.setType(0);
							mApplyButton.setVisibility(View.VISIBLE);
							mXiangqing.setVisibility(View.GONE);
							mXiangqingLine.setVisibility(View.GONE);
						} else if ("unapplyed".equals(status)) {
							mStatusProgress1.setImageResource(R.drawable.renzheng_detail_progress1_gray);
							mStatusProgress2.setImageResource(R.drawable.renzheng_detail_progress2_gray);
							mStatusProgress2Line.setBackgroundResource(R.drawable.order_liucheng_line_gray);
							mStatusProgress3.setImageResource(R.drawable.renzheng_detail_progress3_gray);
							mStatusProgress3Line.setBackgroundResource(R.drawable.order_liucheng_line_gray);
							adapter.setType(0);
							mApplyButton.setVisibility(View.VISIBLE);
							mXiangqing.setVisibility(View.GONE);
							mXiangqingLine.setVisibility(View.GONE);
						}
						// The user list is replaced on every successful result, even when the
						// status string is unknown. notifyDataSetChanged makes the list view call
						// getView again, so both the new rows and the new icon mode appear.
						List<UserInfo> characterList = result.getCharacterList();
						adapter.setmCharacterList(characterList);
						adapter.notifyDataSetChanged();
						
					} else {
						MyToast.show(R.string.msg_network_fail);
					}
				} else {
					String message = result.getMessage();
					if (StringKit.isNotEmpty(message)) {
						MyToast.show(result.getMessage());
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
			
		}
	}
}
