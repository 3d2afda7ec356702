/*
 * Shows the user's four certificate rows, filling each from a server list fetched in a background
 * AsyncTask and opening a detail screen when a row is tapped. GetLocalAreaListTask loads the list
 * off the UI thread, and its onPostExecute writes each certificate's name, introduction, id and a
 * numeric status code into the matching row's views and fields. The click listener reads those
 * same fields to build the detail Intent, so a row tapped before the first load finishes sends a
 * null id and status 0. A RESULT_OK from the detail screen triggers the same fetch again, so the
 * rows refresh in place.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.Certificate;
import cn.torvivel.venus.domain.CertificateList;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;

import java.util.List;

public class MyCertificateActivity extends BackActivity {
	
	public static final String TAG = "MyCertificateActivity";
	
	/**
	 * Each row has a pair of text views: the first gets the certificate name and the second its
	 * introduction, and both keep their layout text when the server value is empty.
	 */
	private TextView qingganText1,qingganText2,xinliText1,xinliText2,zhiyeText1,zhiyeText2,otherText1,otherText2;
	private TextView qingganStatusText,xinliStatusText,zhiyeStatusText,otherStatusText;
	private LinearLayout qingganLayout,xinliLayout,zhiyeLayout,otherLayout;
	private TextView tvMySettled;
	
	private int REQUEST_CODE_REFRESH = 100;
	
	/**
	 * Per-row status codes set by onPostExecute and sent to the detail screen: 1 for "unreviewed",
	 * 2 for "authenticated", 3 for "unpassed", and 0 for any other or missing status.
	 */
	private int avatarStatus = 0;
	private int xinliStatus = 0;
	private int zhiyeStatus = 0;
	private int otherStatus = 0;
	/**
	 * Server ids of the certificates shown in each row; they stay null until a certificate with
	 * the matching id arrives.
	 */
	private String avatarId,xinliId,zhiyeId,otherId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_certificate_activity);
		setTitle("我的证书");
		
		qingganLayout = (LinearLayout) findViewById(R.id.certificate_qinggan);
		xinliLayout = (LinearLayout) findViewById(R.id.certificate_xinli);
		zhiyeLayout = (LinearLayout) findViewById(R.id.certificate_zhiye);
		otherLayout = (LinearLayout) findViewById(R.id.certificate_other);
		
		qingganStatusText = (TextView) findViewById(R.id.apply_avatar_status);
		xinliStatusText = (TextView) findViewById(R.id.apply_xinli_status);
		zhiyeStatusText = (TextView) findViewById(R.id.apply_zhiye_status);
		otherStatusText = (TextView) findViewById(R.id.apply_other_status);
		
		qingganText1 = (TextView) findViewById(R.id.apply_qinggan_text1);
		qingganText2 = (TextView) findViewById(R.id.apply_qinggan_text2);
		xinliText1 = (TextView) findViewById(R.id.apply_xinli_text1);
		xinliText2 = (TextView) findViewById(R.id.apply_xinli_text2);
		zhiyeText1 = (TextView) findViewById(R.id.apply_zhiye_text1);
		zhiyeText2 = (TextView) findViewById(R.id.apply_zhiye_text2);
		otherText1 = (TextView) findViewById(R.id.apply_other_text1);
		otherText2 = (TextView) findViewById(R.id.apply_other_text2);
		
		tvMySettled = (TextView) findViewById(R.id.my_settled);
		
		qingganLayout.setOnClickListener(onClick);
		xinliLayout.setOnClickListener(onClick);
		zhiyeLayout.setOnClickListener(onClick);
		otherLayout.setOnClickListener(onClick);
		tvMySettled.setOnClickListener(onClick);
		
		// The rows are filled only when this task completes, so until then they show the layout's
		// default text.
		new GetLocalAreaListTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * One listener serves all five clickable views and branches on the view id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			// Each certificate row sends its id, a fixed type index (0 to 3 in row order) and its
			// current status code, and starts with REQUEST_CODE_REFRESH so a successful return
			// reloads the list.
			case R.id.certificate_qinggan:
				intent = new Intent(MyCertificateActivity.this, RenzhengDetailActivity.class);
				intent.putExtra(".zhengshu_id", avatarId);
				intent.putExtra(".zhengshu_type", 0);
				intent.putExtra(".zhengshu_status", avatarStatus);
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
				break;
			case R.id.certificate_xinli:
				intent = new Intent(MyCertificateActivity.this, RenzhengDetailActivity.class);
				intent.putExtra(".zhengshu_status", xinliStatus);
				intent.putExtra(".zhengshu_type", 1);
				intent.putExtra(".zhengshu_id", xinliId);
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
				break;
			case R.id.certificate_zhiye:
				intent = new Intent(MyCertificateActivity.this, RenzhengDetailActivity.class);
				intent.putExtra(".zhengshu_status", zhiyeStatus);
				intent.putExtra(".zhengshu_type", 2);
				intent.putExtra(".zhengshu_id", zhiyeId);
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
				break;
			case R.id.certificate_other:
				intent = new Intent(MyCertificateActivity.this, RenzhengDetailActivity.class);
				intent.putExtra(".zhengshu_status", otherStatus);
				intent.putExtra(".zhengshu_type", 3);
				intent.putExtra(".zhengshu_id", otherId);
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
				break;
			// This link uses plain startActivity, so returning from it never triggers a refresh.
			case R.id.my_settled:
				intent = new Intent(MyCertificateActivity.this,LocalAreaListMyActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from a screen started with REQUEST_CODE_REFRESH reloads the list; a
		// cancelled return leaves the rows as they are.
		if (requestCode == REQUEST_CODE_REFRESH) {
			if (resultCode == RESULT_OK) {
				new GetLocalAreaListTask().execute();
			}
		}
	}

	class GetLocalAreaListTask extends AsyncTask<String, Integer, CertificateList>{
		@Override
		protected void onPreExecute() 
		{	
			super.onPreExecute();
		}

		@Override
		protected CertificateList doInBackground(String... params) 
		{
			// Any exception is logged and turns into a null result, which onPostExecute ignores,
			// so a failed load leaves the current rows unchanged.
			CertificateList mList = null;
			try {
				mList = ServiceManagerLocalArea.getCertificateList(MyCertificateActivity.this);
			} catch (Exception e) {
				Logger.e("",e.getMessage(),e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(CertificateList result) 
		{		
			super.onPostExecute(result);
			if(result != null && result.isSuccess())
			{
				List<Certificate> resultList=result.getCertificateList();
				if(resultList !=null){
					// Items are applied in list order, so if two items carry the same id, the
					// later one's values win for that row.
					for(int i=0;i < resultList.size();i++){
						Certificate mCertificate = resultList.get(i);
						// Each id must parse as a long, and the value picks the row: 1 is the
						// first row, 2 the second, 3 the third, 4 the fourth; any other id is
						// skipped.
						long mCertificateId = Long.parseLong(mCertificate.getId());
						if(mCertificateId == 1){
							avatarId = mCertificate.getId();
							if(StringKit.isNotEmpty(mCertificate.getName())){
								qingganText1.setText(mCertificate.getName());
							}
							if(StringKit.isNotEmpty(mCertificate.getIntroduction())){
								qingganText2.setText(mCertificate.getIntroduction());
							}
							// The status is compared with the constant on the left, so a null
							// status safely falls to the last branch. For example, "unpassed" sets
							// the code to 3 and shows the label, while null sets it to 0 and hides
							// the label with GONE.
							if("unreviewed".equals(mCertificate.getStatus())){
								avatarStatus = 1;
								qingganStatusText.setVisibility(View.VISIBLE);
								qingganStatusText.setText("待审核");
							}else if("authenticated".equals(mCertificate.getStatus())){
								avatarStatus = 2;
								qingganStatusText.setVisibility(View.VISIBLE);
								qingganStatusText.setText("已认证");
							}else if("unpassed".equals(mCertificate.getStatus())){
								avatarStatus = 3;
								qingganStatusText.setVisibility(View.VISIBLE);
								qingganStatusText.setText("未通过");
							}else{
								avatarStatus = 0;
								qingganStatusText.setVisibility(View.GONE);
							}
						}else if(mCertificateId == 2){
							xinliId = mCertificate.getId();
							if(StringKit.isNotEmpty(mCertificate.getName())){
								xinliText1.setText(mCertificate.getName());
							}
							if(StringKit.isNotEmpty(mCertificate.getIntroduction())){
								xinliText2.setText(mCertificate.getIntroduction());
							}
							if("unreviewed".equals(mCertificate.getStatus())){
								xinliStatus = 1;
								xinliStatusText.setVisibility(View.VISIBLE);
								xinliStatusText.setText("待审核");
							}else if("authenticated".equals(mCertificate.getStatus())){
								xinliStatus = 2;
								xinliStatusText.setVisibility(View.VISIBLE);
								xinliStatusText.setText("已认证");
							}else if("unpassed".equals(mCertificate.getStatus())){
								xinliStatus = 3;
								xinliStatusText.setVisibility(View.VISIBLE);
								xinliStatusText.setText("未通过");
							}else{
								xinliStatus = 0;
								xinliStatusText.setVisibility(View.GONE);
							}
						}else if(mCertificateId == 3){
							zhiyeId = mCertificate.getId();
							if(StringKit.isNotEmpty(mCertificate.getName())){
								zhiyeText1.setText(mCertificate.getName());
							}
							if(StringKit.isNotEmpty(mCertificate.getIntroduction())){
								zhiyeText2.setText(mCertificate.getIntroduction());
							}
							if("unreviewed".equals(mCertificate.getStatus())){
								zhiyeStatus = 1;
								zhiyeStatusText.setVisibility(View.VISIBLE);
								zhiyeStatusText.setText("待审核");
							}else if("authenticated".equals(mCertificate.getStatus())){
								zhiyeStatus = 2;
								zhiyeStatusText.setVisibility(View.VISIBLE);
								zhiyeStatusText.setText("已认证");
							}else if("unpassed".equals(mCertificate.getStatus())){
								zhiyeStatus = 3;
								zhiyeStatusText.setVisibility(View.VISIBLE);
								zhiyeStatusText.setText("未通过");
							}else{
								zhiyeStatus = 0;
								zhiyeStatusText.setVisibility(View.GONE);
							}
						}else if(mCertificateId == 4){
							otherId = mCertificate.getId();
							if(StringKit.isNotEmpty(mCertificate.getName())){
								otherText1.setText(mCertificate.getName());
							}
							if(StringKit.isNotEmpty(mCertificate.getIntroduction())){
								otherText2.setText(mCertificate.getIntroduction());
							}
							if("unreviewed".equals(mCertificate.getStatus())){
								otherStatus = 1;
								otherStatusText.setVisibility(View.VISIBLE);
								otherStatusText.setText("待审核");
							}else if("authenticated".equals(mCertificate.getStatus())){
								otherStatus = 2;
								otherStatusText.setVisibility(View.VISIBLE);
								otherStatusText.setText("已认证");
							}else if("unpassed".equals(mCertificate.getStatus())){
								otherStatus = 3;
								otherStatusText.setVisibility(View.VISIBLE);
								otherStatusText.setText("未通过");
							}else{
								otherStatus = 0;
								otherStatusText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}
}
