/*
 * Shows a read-only detail screen for one certification record, whose id comes from an intent
 * extra. onCreate binds every view, hides the scroll container and starts an AsyncTask. The task
 * fetches the whole record through ServiceManagerLocalArea on a worker thread. Back on the UI
 * thread it shows the container and copies into fixed slots the base info, the ID card data, and
 * up to two entries each of qualifications, work history, training and attachments. A null or
 * unsuccessful result shows a network-failure toast instead, and pictures are fetched by URL
 * through the shared ImageLoader instance.
 */
package cn.torvivel.venus.activity.localarea;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ZhengshuAllInfo;
import cn.torvivel.venus.domain.ZhengshuBaseInfo;
import cn.torvivel.venus.domain.ZhengshuFujianList;
import cn.torvivel.venus.domain.ZhengshuPeixunList;
import cn.torvivel.venus.domain.ZhengshuWorkList;
import cn.torvivel.venus.domain.ZhengshuZizhiList;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CertificateInfoDetailActivity extends BackActivity {
	
	/**
	 * Log tag built from the runtime class's simple name, used when the background fetch throws.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Replaced in onCreate by whatever getStringExtra returns, which is null when the launching
	 * intent lacks the extra.
	 */
	private String zhengshuId = "";
	/**
	 * Container shown once the details are loaded
	 */
	private ScrollView mScrollView;
	
	/**
	 * Applicant base info
	 */
	private TextView mEtPhone,mEtName,mEtCountry,mEtCity,mApllyTime,mShenheTime;
	/**
	 * Front (photo 1) and back (photo 2) ID card slots; the task loads images into the ImageView
	 * fields only.
	 */
	private LinearLayout mIdCardPhoto1Layout,mIdCardPhoto2Layout;
	private ImageView mIdCardPhoto1,mIdCardPhoto2; 
	
	/**
	 * ID card info
	 */
	private TextView mEtIdCard;
	
	/**
	 * Qualification certificates
	 */
	private LinearLayout mCertLayout2,mXinliLayout;
	/**
	 * Only two certificate slots exist, so a list of three or more qualifications shows just its
	 * first two entries.
	 */
	private TextView mCertName1,mCertNum1,mCertName2,mCertNum2;
	private ImageView mCertText1,mCertText2;
	
	/**
	 * Work experience
	 */
	private LinearLayout workLinearLayout2,mZhiyeLayout;
	/**
	 * Slot 1 shows workList entry 0 and slot 2 shows entry 1; later entries have no views.
	 */
	private TextView mStartTime1,mEndTime1,mWorkName1,mWorkZhiwu1,mStartTime2,mEndTime2,mWorkName2,mWorkZhiwu2;
	
	/**
	 * Training
	 */
	private LinearLayout peixunLinearLayout2,mFujianLayout;
	/**
	 * Training fields follow the same two-slot pattern as work experience, plus a scan image per
	 * slot.
	 */
	private TextView mPeixunStartTime1,mPeixunEndTime1,mPeixunName1,mPeixunJigou1,
	mPeixunStartTime2,mPeixunEndTime2,mPeixunName2,mPeixunJigou2;
	private ImageView peixunText1,peixunText2;
	
	/**
	 * Attachments show only their file names, at most two of them.
	 */
	private TextView attachText1,attachText2;
	private LinearLayout attachLinearLayout2;
	
	/**
	 * Set only after a successful fetch, to the same object whose data fills the views.
	 */
	private ZhengshuAllInfo zhengshuAllInfo;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initViews, because every findViewById there searches
		// this content view.
		setContentView(R.layout.certificate_detail_activity);
		setTitle("\u8ba4\u8bc1\u8be6\u60c5");
		// The key, leading dot included, must match the one the launching code puts in the intent.
		zhengshuId = getIntent().getStringExtra(".zhengshu_id");
		// Views must be bound before the task starts, since onPreExecute and onPostExecute use
		// these fields.
		initViews();
		// execute runs onPreExecute at once on the UI thread, then the fetch on a background
		// thread.
		new GetZhengshuAllInfoTask().execute();
	}
	
	private void initViews(){
		/**
		 * Applicant base info
		 */
		mScrollView = (ScrollView) findViewById(R.id.zhengshu_detail_scroll);
		// Kept hidden until data arrives, so empty placeholder fields are not shown during
		// loading.
		mScrollView.setVisibility(View.GONE);
		mEtPhone = (TextView) findViewById(R.id.zhengshu_phone_text);
		mEtName = (TextView) findViewById(R.id.zhengshu_name_text);
		mEtCountry = (TextView) findViewById(R.id.zhengshu_country_text);
		mEtCity = (TextView) findViewById(R.id.zhengshu_city_text);
		mApllyTime = (TextView) findViewById(R.id.zhengshu_apply_time_text);
		mShenheTime = (TextView) findViewById(R.id.zhengshu_shenhe_time_text);
		
		/**
		 * ID card info
		 */
		mEtIdCard = (TextView) findViewById(R.id.zhengshu_idcard_num_edit);
		mIdCardPhoto1Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo1_layout);
		mIdCardPhoto1 = (ImageView) findViewById(R.id.zhengshu_idcard_photo1_pic);
		mIdCardPhoto2Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo2_layout);
		mIdCardPhoto2 = (ImageView) findViewById(R.id.zhengshu_idcard_photo2_pic);
		
		/**
		 * Qualification certificates
		 */
		mXinliLayout = (LinearLayout) findViewById(R.id.detail_xinli_layout);
		mCertName1 = (TextView) findViewById(R.id.apply_zhengshu_name_edit1);
		mCertNum1 = (TextView) findViewById(R.id.apply_zhengshu_bianhao_edit1);
		mCertText1 = (ImageView) findViewById(R.id.apply_zhengshu_img1_text);
		// Second-entry containers like this one are only ever set to VISIBLE, and only when a list
		// has more than one entry.
		mCertLayout2 = (LinearLayout) findViewById(R.id.zhengshu_layout2);
		mCertName2 = (TextView) findViewById(R.id.apply_zhengshu_name_edit2);
		mCertNum2 = (TextView) findViewById(R.id.apply_zhengshu_bianhao_edit2);
		mCertText2 = (ImageView) findViewById(R.id.apply_zhengshu_img2_text);
		
		/**
		 * Work experience
		 */
		mZhiyeLayout = (LinearLayout) findViewById(R.id.detail_zhiye_layout);
		mWorkName1 = (TextView) findViewById(R.id.zhengshu_work_name_edit1);
		mWorkZhiwu1 = (TextView) findViewById(R.id.zhengshu_work_zhiwu_edit1);
		mStartTime1 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit1);
		mEndTime1 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit1);
		workLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_info_work_layout2);
		mWorkName2 = (TextView) findViewById(R.id.zhengshu_work_name_edit2);
		mWorkZhiwu2 = (TextView) findViewById(R.id.zhengshu_work_zhiwu_edit2);
		mStartTime2 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit2);
		mEndTime2 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit2);
		
		/**
		 * Training
		 */
		
		mPeixunName1 = (TextView) findViewById(R.id.zhengshu_peixun_lesson_edit1);
		mPeixunJigou1 = (TextView) findViewById(R.id.zhengshu_peixun_jigou_edit1);
		mPeixunStartTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit1);
		mPeixunEndTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit1);
		peixunText1 = (ImageView) findViewById(R.id.zhengshu_peixun_img1_text);
		// Second training row, revealed when the training list has at least two entries.
		peixunLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_peixun_layout2);
		peixunText2 = (ImageView) findViewById(R.id.zhengshu_peixun_img2_text);
		mPeixunName2 = (TextView) findViewById(R.id.zhengshu_peixun_lesson_edit2);
		mPeixunJigou2 = (TextView) findViewById(R.id.zhengshu_peixun_jigou_edit2);
		mPeixunStartTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit2);
		mPeixunEndTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit2);
	
		/**
		 * Attachments
		 */
		mFujianLayout = (LinearLayout) findViewById(R.id.detail_fujian_layout);
		attachText1 = (TextView) findViewById(R.id.attachment_1_text);
		attachLinearLayout2 = (LinearLayout) findViewById(R.id.attachment_layout2);
		attachText2 = (TextView) findViewById(R.id.attachment_2_text);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Loads all certification details and fills the views
	 */
	class GetZhengshuAllInfoTask extends AsyncTask<Void, Void, ZhengshuAllInfo> {
		
		@Override
		protected ZhengshuAllInfo doInBackground(Void... params) {
			// Stays null if the call throws, and onPostExecute treats null as a network failure.
			ZhengshuAllInfo zhengshuAllInfo = null;
			try {
				// Blocking service call, run here because doInBackground is off the UI thread; the
				// activity is passed as the Context.
				zhengshuAllInfo = ServiceManagerLocalArea.getZhengshuAllInfo(CertificateInfoDetailActivity.this, zhengshuId);
			} catch (Exception e) {
				// The exception is logged and swallowed, so the task still completes and reaches
				// onPostExecute.
				Logger.e(TAG, e.getMessage(), e);
			}
			return zhengshuAllInfo;
		}
		@Override
		protected void onPreExecute() {
			// The progress indicator opened here is closed in onPostExecute, whatever the result.
			showProgress();
			mScrollView.setVisibility(View.GONE);
		}
		@Override
		protected void onPostExecute(ZhengshuAllInfo result) {
			// The container is revealed before the null check, so it also becomes visible when
			// loading failed.
			mScrollView.setVisibility(View.VISIBLE);
			hideProgress();
			// Null means the fetch threw or the service returned nothing; the method stops here
			// after the toast.
			if (result == null) {
				MyToast.show(R.string.msg_network_fail);
				return;
			}
			if (result != null) {
				// A response that arrives but reports failure falls through to the same toast in
				// the else branch.
				if(result.isSuccess()){
					zhengshuAllInfo = result;
					ZhengshuBaseInfo baseInfo = result.getZhengshuBaseInfo();
					// Each section is null-checked on its own, so a missing section leaves its
					// views as they were and the rest still fill.
					if(baseInfo!=null){
						mEtPhone.setText(baseInfo.getPhoneNo());
						mEtName.setText(baseInfo.getRealName());
						mEtCountry.setText(baseInfo.getCountry());
						mEtCity.setText(baseInfo.getCity());
						mApllyTime.setText(baseInfo.getApplyTime());
						mShenheTime.setText(baseInfo.getApproveTime());
					}
					ZhengshuAllInfo.ZhengshuIdCard zhengshuIdCard = result.getZhengshuIdCard();
					if(zhengshuIdCard!=null){
						mEtIdCard.setText(zhengshuIdCard.getIdentity());
		                // Empty or null URLs are skipped, so the ImageView keeps its layout image
		                // instead of starting a failed load.
		                if(StringKit.isNotEmpty(zhengshuIdCard.getIdcardFront())){
		                	ImageLoader.getInstance().displayImage(zhengshuIdCard.getIdcardFront(), mIdCardPhoto1);
		                }
		                if(StringKit.isNotEmpty(zhengshuIdCard.getIdcardBack())){
		                	ImageLoader.getInstance().displayImage(zhengshuIdCard.getIdcardBack(), mIdCardPhoto2);
		                }
					}
					ZhengshuZizhiList zhengshuZizhiList = result.getZhengshuZizhiList();
					// The section shows only for a non-null wrapper with a non-null, non-empty
					// list; for example a two-entry list fills both slots, while an empty list
					// hides the section.
					if(zhengshuZizhiList!=null&&zhengshuZizhiList.getZizhiList()!=null&&zhengshuZizhiList.getZizhiList().size()!=0){
						mXinliLayout.setVisibility(View.VISIBLE);
						List<ZhengshuZizhiList.ZhengshuZizhi> zizhiList = zhengshuZizhiList.getZizhiList();
						ZhengshuZizhiList.ZhengshuZizhi zizhi = zizhiList.get(0);
						mCertName1.setText(zizhi.getName());
						mCertNum1.setText(zizhi.getNumber());
		                if(StringKit.isNotEmpty(zizhi.getScanPic())){
		                	ImageLoader.getInstance().displayImage(zizhi.getScanPic(), mCertText1);
		                }
		                // With a size of 1 the second slot is left untouched; with size 2 or more
		                // it shows entry 1.
		                if(zizhiList.size()>1){
		                	ZhengshuZizhiList.ZhengshuZizhi zizhi1 = zizhiList.get(1);
		                	mCertLayout2.setVisibility(View.VISIBLE);
							mCertName2.setText(zizhi1.getName());
							mCertNum2.setText(zizhi1.getNumber());
			                if(StringKit.isNotEmpty(zizhi1.getScanPic())){
			                	ImageLoader.getInstance().displayImage(zizhi1.getScanPic(), mCertText2);
			                }
		                }
					}else{
						mXinliLayout.setVisibility(View.GONE);
					}
					ZhengshuWorkList zhengshuWorkList = result.getZhengshuWorkList();
					// Work history uses the same three-step emptiness test and two-slot fill as
					// the qualifications above.
					if(zhengshuWorkList!=null&&zhengshuWorkList.getWorkList()!=null&&zhengshuWorkList.getWorkList().size()!=0){
						mZhiyeLayout.setVisibility(View.VISIBLE);
						List<ZhengshuWorkList.ZhengshuWork> workList = zhengshuWorkList.getWorkList();
						ZhengshuWorkList.ZhengshuWork work = workList.get(0);
						mStartTime1.setText(work.getBeginTime());
						mEndTime1.setText(work.getEndTime());
						mWorkName1.setText(work.getOrganization());
						mWorkZhiwu1.setText(work.getJob());
		                // The second work row appears only when at least two jobs are returned.
		                if(workList.size()>1){
		                	ZhengshuWorkList.ZhengshuWork work1 = workList.get(1);
							workLinearLayout2.setVisibility(View.VISIBLE);
							mStartTime2.setText(work1.getBeginTime());
							mEndTime2.setText(work1.getEndTime());
							mWorkName2.setText(work1.getOrganization());
							mWorkZhiwu2.setText(work1.getJob());
		                }
					}else{
						mZhiyeLayout.setVisibility(View.GONE);
					}
					ZhengshuPeixunList zhengshuPeixunList = result.getZhengshuPeixunList();
						// Unlike the other sections, no container visibility is changed here; an
						// empty or absent training list leaves the training views as they were.
						if(zhengshuPeixunList!=null&&zhengshuPeixunList.getPeixunList()!=null&&zhengshuPeixunList.getPeixunList().size()!=0){
							List<ZhengshuPeixunList.ZhengshuPeixun> peixnList = zhengshuPeixunList.getPeixunList();
							ZhengshuPeixunList.ZhengshuPeixun peixun = peixnList.get(0);
							mPeixunStartTime1.setText(peixun.getBeginTime());
							mPeixunEndTime1.setText(peixun.getEndTime());
							mPeixunName1.setText(peixun.getCourseName());
							mPeixunJigou1.setText(peixun.getInstitution());
							// The scan image loads only for a non-empty URL, as with the
							// certificates.
							if(StringKit.isNotEmpty(peixun.getScanPic())){
			                	ImageLoader.getInstance().displayImage(peixun.getScanPic(), peixunText1);
							}
			                // A second training entry reveals peixunLinearLayout2 before its
			                // fields are filled.
			                if(peixnList.size()>1){
			                	ZhengshuPeixunList.ZhengshuPeixun peixun2 = peixnList.get(1);
									peixunLinearLayout2.setVisibility(View.VISIBLE);
									mPeixunStartTime2.setText(peixun2.getBeginTime());
									mPeixunEndTime2.setText(peixun2.getEndTime());
									mPeixunName2.setText(peixun2.getCourseName());
									mPeixunJigou2.setText(peixun2.getInstitution());
									if(StringKit.isNotEmpty(peixun2.getScanPic())){
					                	ImageLoader.getInstance().displayImage(peixun2.getScanPic(), peixunText2);
									}
			                } 
						}
				// Attachments are still inside the success branch, so they are read only from a
				// successful response.
				ZhengshuFujianList zhengshuFujianList = result.getZhengshuFujianList();
				
				// Same emptiness test as the other lists; an empty attachment list hides the whole
				// attachment section.
				if(zhengshuFujianList!=null&&zhengshuFujianList.getFujianList()!=null&&zhengshuFujianList.getFujianList().size()!=0){
					mFujianLayout.setVisibility(View.VISIBLE);
					List<ZhengshuFujianList.ZhengshuFujian> attachList = zhengshuFujianList.getFujianList();
					ZhengshuFujianList.ZhengshuFujian fujian = attachList.get(0);
					// The first attachment's text view is made visible explicitly before its file
					// name is set.
					attachText1.setVisibility(View.VISIBLE);
					attachText1.setText(fujian.getFilename());
					// A second attachment, at index 1, reveals attachLinearLayout2; any further
					// attachments are not shown.
					if(attachList.size()>1){
						ZhengshuFujianList.ZhengshuFujian fujian1 = attachList.get(1);
						attachLinearLayout2.setVisibility(View.VISIBLE);
						attachText2.setText(fujian1.getFilename());
					}
				}else{
					mFujianLayout.setVisibility(View.GONE);
				}
				}else{
					// An unsuccessful result shows the same message as a null one, and the views
					// keep their layout defaults.
					MyToast.show(R.string.msg_network_fail);
				}
			}
		}
	}
}
