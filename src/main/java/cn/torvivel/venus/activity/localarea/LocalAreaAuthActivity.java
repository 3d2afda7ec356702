/*
 * Shows the LocalArea passed in ".local_area_info" (icon and name) and submits the code the user
 * types through UserRenzhengLocalAreaTask. On success it sets RESULT_OK. When
 * ".local_area_list_visit" is 1 it then runs GetLocalSettleTypeTask, which fetches the area's
 * settle types and opens the matching settle screen; otherwise it finishes. A RESULT_OK back from
 * a settle screen closes this screen with RESULT_OK as well.
 */
package cn.torvivel.venus.activity.localarea;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LocalAreaAuthActivity extends BackActivity {

	public static final String TAG = "LocalAreaAuthActivity";

	private ImageView localIcon;
	private TextView localName, tvVisitor;
	private EditText renzhengCode;
	private Button renzhengBtn;

	/**
	 * Used for the settle screens; RESULT_OK from them closes this screen too.
	 */
	private int REQUEST_CODE_REFRESH = 100;
	/**
	 * Used for LocalAreaFreeFriendsActivity; RESULT_OK from it only sets this screen's result.
	 */
	private int REQUEST_CODE_ADD = 101;
	private LocalArea mLocalArea;
	/**
	 * 1 means a successful check goes on to the settle flow; any other value finishes right after
	 * success.
	 */
	private int visitType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_area_auth_activity);
		setTitle("用户认证");
		// 获取参数
		visitType = getIntent().getIntExtra(".local_area_list_visit", 0);
		mLocalArea = (LocalArea) getIntent().getSerializableExtra(".local_area_info");

		localIcon = (ImageView) findViewById(R.id.local_area_icon);
		localName = (TextView) findViewById(R.id.local_area_name);
		renzhengCode = (EditText) findViewById(R.id.local_area_auth_code);
		renzhengBtn = (Button) findViewById(R.id.local_area_auth_btn);
		tvVisitor = (TextView) findViewById(R.id.tv_visitor);
		tvVisitor.setVisibility(View.GONE);
		// Without a LocalArea the icon and name keep their layout defaults, and the submit button
		// does nothing after the empty-code check.
		if (mLocalArea != null) {
			// 加载信息
			if (StringKit.isNotEmpty(mLocalArea.getIcon())) {
				ImageLoader.getInstance().displayImage(mLocalArea.getIcon(), localIcon);
			} else {
				localIcon.setImageResource(R.drawable.image_loader_default);
			}
			localName.setText(mLocalArea.getName());
		}
		// 设置事件
		renzhengBtn.setOnClickListener(onClick);
		tvVisitor.setOnClickListener(onClick);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.local_area_auth_btn:
				String code = renzhengCode.getText().toString();
				// An empty code shows an inline error and focuses the field without sending a
				// request; the text is not trimmed, so spaces count as a code.
				if (code.length() == 0) {
					renzhengCode.requestFocus();
					renzhengCode.setError("请输入认证码");
				} else if (mLocalArea != null) {
					new UserRenzhengLocalAreaTask(mLocalArea.getId(), code).execute();
				}
				break;
			case R.id.tv_visitor:
				intent = new Intent(LocalAreaAuthActivity.this, LocalAreaFreeFriendsActivity.class);
				intent.putExtra(".local_area_info", mLocalArea);
				startActivityForResult(intent, REQUEST_CODE_ADD);
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A settle screen's RESULT_OK is passed on and closes this screen; the visitor screen's
		// RESULT_OK only sets the result and leaves this screen open.
		if (requestCode == REQUEST_CODE_REFRESH) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (requestCode == REQUEST_CODE_ADD) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
			}
		}
	}

	class UserRenzhengLocalAreaTask extends AsyncTask<Void, Void, ServiceCallback> {

		private String localId, code;

		public UserRenzhengLocalAreaTask(String localId, String code) {
			this.localId = localId;
			this.code = code;
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback info = null;
			try {
				// Any exception leaves info null, which onPostExecute reports as a network error.
				info = ServiceManagerLocalArea.localAreaUserRenzheng(LocalAreaAuthActivity.this, localId, code);
			} catch (Exception e) {

			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("认证成功");
				// The result is set before the settle flow starts, so the caller sees RESULT_OK
				// even if the settle type lookup then fails.
				setResult(Activity.RESULT_OK);
				if (LocalAreaAuthActivity.this.visitType == 1) {
					// 入驻
					new GetLocalSettleTypeTask(mLocalArea).execute();
				} else {
					finish();
				}
			} else {
				if (result != null) {
					MyToast.show(result.getMessage());
				} else {
					MyToast.show("网络错误");
				}
			}
		}
	}

	class GetLocalSettleTypeTask extends AsyncTask<Void, Void, List<String>> {

		private LocalArea mLocalArea;

		public GetLocalSettleTypeTask(LocalArea mLocalArea) {
			this.mLocalArea = mLocalArea;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> list = null;
			try {
				// mLocalArea is non-null here because the task starts only after a submit that
				// required a LocalArea.
				list = ServiceManagerLocalArea.getLocalSettleType(LocalAreaAuthActivity.this, mLocalArea.getId());
			} catch (Exception e) {

			}
			return list;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(List<String> result) {
			// Checked in order: "straight" opens the direct screen; otherwise any two-entry list
			// gives type 2, even one that includes "audit"; otherwise "audit" gives type 1;
			// anything else gives type 0. E.g. ["audit"] gives 1. A null or empty list shows a
			// network error.
			if (result != null && result.size() != 0) {
				Intent intent;
				if (result.contains("straight")) {
					intent = new Intent(LocalAreaAuthActivity.this, LocalAreaSettleDirectActivity.class);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else if (result.size() == 2) {
					// 入驻
					intent = new Intent(LocalAreaAuthActivity.this, LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 2);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else if (result.contains("audit")) {
					// 入驻
					intent = new Intent(LocalAreaAuthActivity.this, LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 1);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else {
					// 入驻
					intent = new Intent(LocalAreaAuthActivity.this, LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 0);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
			} else {
				MyToast.show("网络错误");
			}
		}
	}

}
