/*
 * Shows and edits a user's certification profile in four separately saved sections: personal
 * details with two ID-card photos, up to two qualification certificates with scans, up to two
 * work-history entries, and up to two training entries with scans. On start, a chain of background
 * tasks loads base info, then qualifications, then work, then training, each task starting the
 * next from its onPostExecute and filling its part of the form. The six picture slots (0–5) share
 * one flow: a click records the slot in current_pic, a dialog picks camera or gallery, and
 * onActivityResult stores that slot's file path and preview. Saving a section validates its
 * fields, uploads pictures not yet uploaded to get server ids, and then creates or updates the
 * records.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuBaseInfo;
import cn.torvivel.venus.domain.ZhengshuPeixunList;
import cn.torvivel.venus.domain.ZhengshuWorkList;
import cn.torvivel.venus.domain.ZhengshuZizhiList;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Each section keeps its own record fields, picture paths and upload states, so saving one section
 * never touches another's state. The progress helpers called by the tasks are inherited, since
 * none are defined here.
 */
public class CertificateInfoActivity extends BackActivity {

	private final String TAG = getClass().getSimpleName(); 
	
	private  TextView mAddOtherCert;
	private  EditText mCertName1;
	private  EditText mCertNum1;
	
	private  Button mCertBtn1;
	private  ImageView mCertText1;
	private  LinearLayout mCertLayout2;
	private  EditText mCertName2;
	private  EditText mCertNum2;
	private  Button mCertBtn2;
	private  ImageView mCertText2;
	
	private  TextView mAddOtherWork;
	private  EditText mWorkName1;
	private  EditText mWorkZhiwu1;
	private  TextView mStartTime1;
	private  TextView mEndTime1;
	private LinearLayout workLinearLayout2;
	private  EditText mWorkName2;
	private  EditText mWorkZhiwu2;
	private  TextView mStartTime2;
	private  TextView mEndTime2;
	
	private  TextView mAddOtherPeixun;
	private  EditText mPeixunName1;
	private  EditText mPeixunJigou1;
	private  TextView mPeixunStartTime1;
	private  TextView mPeixunEndTime1;
	private  Button peixunBtn1;
	private  ImageView peixunText1;
	private LinearLayout peixunLinearLayout2;
	private  Button peixunBtn2;
	private  ImageView peixunText2;
	private  EditText mPeixunName2;
	private  EditText mPeixunJigou2;
	private  TextView mPeixunStartTime2;
	private  TextView mPeixunEndTime2;
	
	
	private Button saveBaseBtn;
	private Button saveZizhiBtn;
	private Button saveWorkBtn;
	private Button savePeixunBtn;

	private EditText mEtPhone;
	private EditText mEtName;
	private EditText mEtCountry;
	private EditText mEtCity;
	private EditText mEtIdCard;
	private LinearLayout mIdCardPhoto1Layout;
	private ImageView mIdCardPhoto1;
	private LinearLayout mIdCardPhoto2Layout;
	private ImageView mIdCardPhoto2;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult picks its branch by them.
	 * The gallery uses REQUEST_CODE_LOCAL below API 19 and REQUEST_CODE_LOCAL_KITKAT from API 19
	 * on.
	 */
	private int REQUEST_CODE_LOCAL = 100;// 系统相册
	private int REQUEST_CODE_CAMERA = 101;// 手机拍照获取相片

	private int REQUEST_CODE_LOCAL_KITKAT = 104;// 系统相册

	// 成功
	private final int CODE_UPLOAD_SUCCESS = 200;
	// 失败
	private final int CODE_UPLOAD_FAILURE = 300;
	// 图片上传失败
	private final int CODE_UPLOAD_IMAGE_FAILURE = 400;

	/**
	 * Server ids returned by uploading the ID-card front and back pictures; the base-info upload
	 * task copies them into zhengshuBaseInfo before it saves.
	 */
	private String imageId1;
	private String imageId2;
	/**
	 * photoPath1 is where the camera is told to write; path1 is the file that will be uploaded.
	 * photoPath1 is copied into path1 only after the camera returns RESULT_OK, so a cancelled
	 * capture leaves the earlier choice in place.
	 */
	private String path1 = "";
	private String photoPath1 = "";

	private String path2 = "";
	private String photoPath2 = "";
	/**
	 * Random names generated for new pictures; for the ID slots the camera also builds its output
	 * file from them.
	 */
	private String filename1 = "";
	private String filename2 = "";
	// 图片上传状态
	private int imageState1 = 0;
	/**
	 * For every picture slot, 0 means the slot's path still has to be uploaded and 1 means its
	 * server id is current. onActivityResult sets the state back to 0 whenever a new picture
	 * arrives for the slot.
	 */
	private int imageState2 = 0;
	// 当前选择的图片位置
	private int current_pic = 0;
	
	/**
	 * Holds the loaded base info, or a new object created on the first save; the save handler
	 * writes the validated fields into it.
	 */
	private ZhengshuBaseInfo zhengshuBaseInfo;

	/**
	 * Same pattern as the ID-card fields, used by picture slots 2 and 3 for the two qualification
	 * scans.
	 */
	private String certImageId1;
	private String certImageId2;
	private String certPath1 = "";
	private String certPhotoPath1 = "";

	private String certPath2 = "";
	private String certPhotoPath2 = "";
	private String certFilename1 = "";
	private String certFilename2 = "";
	/**
	 * Record loaded from the server for the first qualification, with the second entry's id, name,
	 * number and scan merged into its *2 fields. When it is null or has no name, saving creates
	 * rather than updates.
	 */
	private ZhengshuZizhiList.ZhengshuZizhi zhengshuZizhi;
	// 图片上传状态
	private int certImageState1 = 0;
	private int certImageState2 = 0;
	/**
	 * Holds the values being saved. Update calls send it together with zhengshuZizhi so both the
	 * stored record and the new values reach the service.
	 */
	private ZhengshuZizhiList.ZhengshuZizhi zhengshuZizhiUpdate;
	
	/**
	 * Loaded work record, holding the second entry in its *2 fields; zhengshuWorkUpdate holds the
	 * values to save.
	 */
	private ZhengshuWorkList.ZhengshuWork zhengshuWork;
	private ZhengshuWorkList.ZhengshuWork zhengshuWorkUpdate;
	
	/**
	 * Loaded training record, holding the second entry in its *2 fields; zhengshuPeixunUpdate
	 * holds the values to save.
	 */
	private ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixun;
	private ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixunUpdate;
	
	/**
	 * Same pattern as the ID-card fields, used by picture slots 4 and 5 for the two training
	 * scans.
	 */
	private String peixunImageId1;
	private String peixunImageId2;
	private String peixunPath1 = "";
	private String peixunPhotoPath1 = "";
	private String peixunPath2 = "";
	private String peixunPhotoPath2 = "";
	private String peixunFilename1;
	private String peixunFilename2;
	// 图片上传状态
	private int peixunImageState1 = 0;
	private int peixunImageState2 = 0;
	
	/**
	 * One dialog per date field; each reports back through its own listener, which writes the
	 * matching date string and label.
	 */
	private DatePickerDialog dateDialogStart1 = null;
	private DatePickerDialog dateDialogEnd1 = null;
	private DatePickerDialog dateDialogStart2 = null;
	private DatePickerDialog dateDialogEnd2 = null;
	
	private DatePickerDialog peixunDateDialogStart1 = null;
	private DatePickerDialog peixunDateDialogEnd1 = null;
	private DatePickerDialog peixunDateDialogStart2 = null;
	private DatePickerDialog peixunDateDialogEnd2 = null;

	/**
	 * Dates picked in this screen, stored as "yyyy-MM-dd 00:00:00"; an empty string means nothing
	 * was picked, so the save handlers fall back to the loaded record's time.
	 */
	private String startDateStr1 = "";
	private String endDateStr1 = "";
	private String startDateStr2 = "";
	private String endDateStr2 = "";
	private String peixunStartDateStr1 = "";
	private String peixunEndDateStr1 = "";
	private String peixunStartDateStr2 = "";
	private String peixunEndDateStr2 = "";
	
	/**
	 * Views and listeners must exist before the load chain starts, because every task in that
	 * chain writes into them from onPostExecute.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_info_activity);
		setTitle("认证资料");
		initViews();
		//获取基本信息
		new GetZhengshuBaseInfoTask().execute();
	}
	

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// Binds every form field by id; the click listener and the tasks use these fields, so any
		// layout id that is missing fails here.
		mEtPhone = (EditText) findViewById(R.id.zhengshu_phone_text);
		mEtName = (EditText) findViewById(R.id.zhengshu_name_text);
		mEtCountry = (EditText) findViewById(R.id.zhengshu_country_text);
		mEtCity = (EditText) findViewById(R.id.zhengshu_city_text);
		mEtIdCard = (EditText) findViewById(R.id.zhengshu_idcard_num_edit);
		mIdCardPhoto1Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo1_layout);
		mIdCardPhoto1 = (ImageView) findViewById(R.id.zhengshu_idcard_photo1_pic);
		mIdCardPhoto2Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo2_layout);
		mIdCardPhoto2 = (ImageView) findViewById(R.id.zhengshu_idcard_photo2_pic);
		saveBaseBtn = (Button) findViewById(R.id.zhengshu_save_base);
		
		mCertName1 = (EditText) findViewById(R.id.apply_zhengshu_name_edit1);
		mCertNum1 = (EditText) findViewById(R.id.apply_zhengshu_bianhao_edit1);
		mCertBtn1 = (Button) findViewById(R.id.apply_zhengshu_img1);
		mCertText1 = (ImageView) findViewById(R.id.apply_zhengshu_img1_text);
		mAddOtherCert = (TextView) findViewById(R.id.apply_zhengshu_add_more);
		mCertLayout2 = (LinearLayout) findViewById(R.id.zhengshu_layout2);
		mCertName2 = (EditText) findViewById(R.id.apply_zhengshu_name_edit2);
		mCertNum2 = (EditText) findViewById(R.id.apply_zhengshu_bianhao_edit2);
		mCertBtn2 = (Button) findViewById(R.id.apply_zhengshu_img2);
		mCertText2 = (ImageView) findViewById(R.id.apply_zhengshu_img2_text);
		
		mWorkName1 = (EditText) findViewById(R.id.zhengshu_work_name_edit1);
		mWorkZhiwu1 = (EditText) findViewById(R.id.zhengshu_work_zhiwu_edit1);
		mStartTime1 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit1);
		mEndTime1 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit1);
		workLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_info_work_layout2);
		mWorkName2 = (EditText) findViewById(R.id.zhengshu_work_name_edit2);
		mWorkZhiwu2 = (EditText) findViewById(R.id.zhengshu_work_zhiwu_edit2);
		mStartTime2 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit2);
		mEndTime2 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit2);
		mAddOtherWork = (TextView) findViewById(R.id.zhengshu_work_add_more);
		
		mPeixunName1 = (EditText) findViewById(R.id.zhengshu_peixun_lesson_edit1);
		mPeixunJigou1 = (EditText) findViewById(R.id.zhengshu_peixun_jigou_edit1);
		mPeixunStartTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit1);
		mPeixunEndTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit1);
		peixunBtn1 = (Button) findViewById(R.id.zhengshu_peixun_img1);
		peixunText1 = (ImageView) findViewById(R.id.zhengshu_peixun_img1_text);
		peixunLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_peixun_layout2);
		peixunBtn2 = (Button) findViewById(R.id.zhengshu_peixun_img2);
		peixunText2 = (ImageView) findViewById(R.id.zhengshu_peixun_img2_text);
		mPeixunName2 = (EditText) findViewById(R.id.zhengshu_peixun_lesson_edit2);
		mPeixunJigou2 = (EditText) findViewById(R.id.zhengshu_peixun_jigou_edit2);
		mPeixunStartTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit2);
		mPeixunEndTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit2);
		mAddOtherPeixun = (TextView) findViewById(R.id.zhengshu_peixun_add_more);
		
		saveBaseBtn = (Button) findViewById(R.id.zhengshu_save_base);
		saveZizhiBtn = (Button) findViewById(R.id.zhengshu_save_zizhi);
		saveWorkBtn = (Button) findViewById(R.id.zhengshu_save_work);
		savePeixunBtn = (Button) findViewById(R.id.zhengshu_save_peixun);
		
		// All eight date dialogs open on the date at the moment the views were set up, not on a
		// previously chosen or loaded date.
		Calendar now = Calendar.getInstance();
		dateDialogStart1 = new DatePickerDialog(this, onDateSetStart1,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		dateDialogEnd1 = new DatePickerDialog(this, onDateSetEnd1,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		dateDialogStart2 = new DatePickerDialog(this, onDateSetStart2,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		dateDialogEnd2 = new DatePickerDialog(this, onDateSetEnd2,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		
		peixunDateDialogStart1 = new DatePickerDialog(this, onDateSetStart1Peixun,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogEnd1 = new DatePickerDialog(this, onDateSetEnd1Peixun,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogStart2 = new DatePickerDialog(this, onDateSetStart2Peixun,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogEnd2 = new DatePickerDialog(this, onDateSetEnd2Peixun,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		
		// Every clickable view shares one listener, which tells them apart by view id.
		mIdCardPhoto1Layout.setOnClickListener(onClick);
		mIdCardPhoto2Layout.setOnClickListener(onClick);
		peixunText1.setOnClickListener(onClick);
		peixunText2.setOnClickListener(onClick);
		mCertText1.setOnClickListener(onClick);
		mCertText2.setOnClickListener(onClick);
		saveBaseBtn.setOnClickListener(onClick);
		saveZizhiBtn.setOnClickListener(onClick);
		saveWorkBtn.setOnClickListener(onClick);
		savePeixunBtn.setOnClickListener(onClick);
		
		mAddOtherCert.setOnClickListener(onClick);
		mCertBtn1.setOnClickListener(onClick);
		mCertBtn2.setOnClickListener(onClick);
		mAddOtherWork.setOnClickListener(onClick);
		mStartTime1.setOnClickListener(onClick);
		mStartTime2.setOnClickListener(onClick);
		mEndTime1.setOnClickListener(onClick);
		mEndTime2.setOnClickListener(onClick);
		mAddOtherPeixun.setOnClickListener(onClick);
		mPeixunStartTime1.setOnClickListener(onClick);
		mPeixunEndTime1.setOnClickListener(onClick);
		mPeixunStartTime2.setOnClickListener(onClick);
		mPeixunEndTime2.setOnClickListener(onClick);
		peixunBtn1.setOnClickListener(onClick);
		peixunBtn2.setOnClickListener(onClick);
		
	}

	/**
	 * Dispatches clicks by view id. Picture clicks set current_pic and open the source dialog,
	 * "add more" clicks reveal the second entry, date fields open their dialog, and save buttons
	 * validate their section and start its task chain.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zhengshu_idcard_photo1_layout:
				// Slot numbers: 0 ID front, 1 ID back, 2 and 3 qualification scans, 4 and 5
				// training scans. The camera, gallery and result code all branch on these values.
				current_pic = 0;
				showPhotoDialog();
				break;
			case R.id.zhengshu_idcard_photo2_layout:
				current_pic = 1;
				showPhotoDialog();
				break;
			case R.id.zhengshu_save_base:
				// Validation runs in field order and returns at the first failure, marking that
				// field with an error and focusing it; fields that already passed have been
				// written into zhengshuBaseInfo.
				if(zhengshuBaseInfo==null){
					zhengshuBaseInfo = new ZhengshuBaseInfo();
				}
				
				String phone = mEtPhone.getText().toString().trim();
				if (StringKit.isEmpty(phone)) {
					mEtPhone.setError(getString(R.string.F000001E, getString(R.string.apply_phone_num)));
					mEtPhone.requestFocus();
					return;
				}
				// An empty phone is caught first so that the format check only ever sees a
				// non-empty value.
				if (!Utils.checkPhone(phone)) {
					mEtPhone.setError(getString(R.string.apply_phone_error_prompt));
					mEtPhone.requestFocus();
					return;
				}
				zhengshuBaseInfo.setPhoneNo(phone);
				
				String name = mEtName.getText().toString().trim();
				if (StringKit.isEmpty(name)) {
					mEtName.setError(getString(R.string.F000001E, getString(R.string.apply_true_name)));
					mEtName.requestFocus();
					return;
				}
				zhengshuBaseInfo.setRealName(name);
				
				String country = mEtCountry.getText().toString().trim();
				if (StringKit.isEmpty(country)) {
					mEtCountry.setError(getString(R.string.F000001E, getString(R.string.apply_country)));
					mEtCountry.requestFocus();
					return;
				}
				zhengshuBaseInfo.setCountry(country);
				
				String city = mEtCity.getText().toString().trim();
				if (StringKit.isEmpty(city)) {
					mEtCity.setError(getString(R.string.F000001E, getString(R.string.apply_city)));
					mEtCity.requestFocus();
					return;
				}
				zhengshuBaseInfo.setCity(city);
				
				String idCardNum = mEtIdCard.getText().toString().trim();
				// The ID number is optional: it is only format-checked when present, and is
				// written even when empty, which clears a stored value.
				if(StringKit.isNotEmpty(idCardNum)){
					if (!Utils.checkIdCardNum(idCardNum)) {
						mEtIdCard.setError(getString(R.string.apply_idcard_num_error_prompt));
						mEtIdCard.requestFocus();
						return;
					}
				}
				zhengshuBaseInfo.setIdCard(idCardNum);
				
				// Pictures upload first; the text fields are sent only after TijiaoBasePicTask
				// reports success.
				new TijiaoBasePicTask().execute();
				break;
			//------------证书--------------------------
			case R.id.apply_zhengshu_img1:
				current_pic = 2;
				showPhotoDialog();
				break;
			case R.id.apply_zhengshu_img2:
				current_pic = 3;
				showPhotoDialog();
				break;
			// The preview image and the button both pick the same slot, so the user can replace a
			// picture after one is shown.
			case R.id.apply_zhengshu_img1_text:
				current_pic = 2;
				showPhotoDialog();
				break;

			case R.id.apply_zhengshu_img2_text:
				current_pic = 3;
				showPhotoDialog();
				break;
			case R.id.apply_zhengshu_add_more:
				// Reveals the second entry and hides the link, so the second entry can only be
				// opened once.
				mAddOtherCert.setVisibility(View.GONE);
				mCertLayout2.setVisibility(View.VISIBLE);
				break;
			case R.id.zhengshu_save_zizhi:
				// Creates when nothing was loaded or the loaded record has no name; otherwise it
				// updates the loaded record.
				boolean isCreate = false;
				if(zhengshuZizhi==null||StringKit.isEmpty(zhengshuZizhi.getName())){
					isCreate = true;
				}
				// The update object is reused across saves, so values set by an earlier save stay
				// unless they are overwritten below.
				if(zhengshuZizhiUpdate==null){
					zhengshuZizhiUpdate = new ZhengshuZizhiList.ZhengshuZizhi();
				}
				String zhizhiName = mCertName1.getText().toString().trim();
				if (StringKit.isEmpty(zhizhiName)) {
					mCertName1.setError("请填写资质名称");
					mCertName1.requestFocus();
					return;
				}
				zhengshuZizhiUpdate.setName(zhizhiName);
				
				String zhizhiNum = mCertNum1.getText().toString().trim();
				if (StringKit.isEmpty(zhizhiNum)) {
					mCertNum1.setError("请填写证书编号");
					mCertNum1.requestFocus();
					return;
				}
				zhengshuZizhiUpdate.setNumber(zhizhiNum);
				
				// The second entry is sent only when it has a name; its number goes with it even
				// when empty.
				String zhizhiName2 = mCertName2.getText().toString().trim();
				String zhizhiNum2 = mCertNum2.getText().toString().trim();
				if(StringKit.isNotEmpty(zhizhiName2)){
					zhengshuZizhiUpdate.setName2(zhizhiName2);
					zhengshuZizhiUpdate.setNumber2(zhizhiNum2);
				}
				// Uploads any new scans, then runs TijiaoZizhiTask or UpdateZizhiTask depending on
				// isCreate.
				new TijiaoZizhiPicTask(isCreate).execute();
				break;
			//------------工作经历--------------------------
			case R.id.zhengshu_work_add_more:
				mAddOtherWork.setVisibility(View.GONE);
				workLinearLayout2.setVisibility(View.VISIBLE);
				break;
			case R.id.zhengshu_work_time_start_edit1:
				dateDialogStart1.show();
				break;
			case R.id.zhengshu_work_time_end_edit1:
				dateDialogEnd1.show();
				break;
			case R.id.zhengshu_work_time_start_edit2:
				dateDialogStart2.show();
				break;
			case R.id.zhengshu_work_time_end_edit2:
				dateDialogEnd2.show();
				break;
			case R.id.zhengshu_save_work:
				boolean isCreateWork = false;
				// With no loaded record, or one without a start time, a new record replaces
				// zhengshuWork and the save becomes a create.
				if(zhengshuWork==null||StringKit.isEmpty(zhengshuWork.getBeginTime())){
					isCreateWork = true;
					zhengshuWork = new ZhengshuWorkList.ZhengshuWork();
				}
				if(zhengshuWorkUpdate==null)
					zhengshuWorkUpdate = new ZhengshuWorkList.ZhengshuWork();
				// A date is missing only when none was picked in this screen and the loaded record
				// has none either; otherwise the picked date wins over the loaded one.
				if (StringKit.isEmpty(startDateStr1)&&StringKit.isEmpty(zhengshuWork.getBeginTime())) {
					MyToast.show("请选择工作开始时间");
					return;
				}
				zhengshuWorkUpdate.setBeginTime(StringKit.isEmpty(startDateStr1) ? zhengshuWork.getBeginTime() : startDateStr1);
				if (StringKit.isEmpty(endDateStr1)&&StringKit.isEmpty(zhengshuWork.getEndTime())) {
					MyToast.show("请选择工作结束时间");
					return;
				}
				zhengshuWorkUpdate.setEndTime(StringKit.isEmpty(endDateStr1) ? zhengshuWork.getEndTime() : endDateStr1);
				String workName = mWorkName1.getText().toString().trim();
				if (StringKit.isEmpty(workName)) {
					mWorkName1.setError("请填写单位名称");
					mWorkName1.requestFocus();
					return;
				}
				zhengshuWorkUpdate.setOrganization(workName);
				
				String workZhiwu = mWorkZhiwu1.getText().toString().trim();
				if (StringKit.isEmpty(workZhiwu)) {
					mWorkZhiwu1.setError("请填写职务名称");
					mWorkZhiwu1.requestFocus();
					return;
				}
				zhengshuWorkUpdate.setJob(workZhiwu);
				
				// As with qualifications, the second organization and job are sent only when the
				// organization is filled in.
				String workName2 = mWorkName2.getText().toString().trim();
				String workZhiwu2 = mWorkZhiwu2.getText().toString().trim();
				if(StringKit.isNotEmpty(workName2)){
					zhengshuWorkUpdate.setOrganization2(workName2);
					zhengshuWorkUpdate.setJob2(workZhiwu2);
				}
				// Second-entry dates are set only when picked in this screen; otherwise the update
				// object keeps any earlier value.
				if(StringKit.isNotEmpty(startDateStr2)){
					zhengshuWorkUpdate.setBeginTime2(startDateStr2);
				}
				if(StringKit.isNotEmpty(endDateStr2))
					zhengshuWorkUpdate.setEndTime2(endDateStr2);
				// Work entries have no pictures, so create or update starts directly without an
				// upload step.
				if(isCreateWork){
					new TijiaoWorkTask().execute();
				}
				else
					new UpdateWorkTask().execute();
				break;
			//------------培训经历--------------------------
			case R.id.zhengshu_peixun_time_start_edit1:
				peixunDateDialogStart1.show();
				break;
			case R.id.zhengshu_peixun_time_end_edit1:
				peixunDateDialogEnd1.show();
				break;
			case R.id.zhengshu_peixun_img1:
				current_pic = 4;
				showPhotoDialog();
				break;
			case R.id.zhengshu_peixun_img2:
				current_pic = 5;
				showPhotoDialog();
				break;
			case R.id.zhengshu_peixun_time_start_edit2:
				peixunDateDialogStart2.show();
				break;
			case R.id.zhengshu_peixun_time_end_edit2:
				peixunDateDialogEnd2.show();
				break;
			case R.id.zhengshu_peixun_add_more:
				mAddOtherPeixun.setVisibility(View.GONE);
				peixunLinearLayout2.setVisibility(View.VISIBLE);
				break;
			case R.id.zhengshu_peixun_img1_text:
				current_pic = 4;
				showPhotoDialog();
				break;
			case R.id.zhengshu_peixun_img2_text:
				current_pic = 5;
				showPhotoDialog();
				break;
			case R.id.zhengshu_save_peixun:
				boolean isCreatePeixun = false;
				// Same create-or-update rule as work history, keyed on the loaded record's start
				// time.
				if(zhengshuPeixun==null||StringKit.isEmpty(zhengshuPeixun.getBeginTime())){
					isCreatePeixun = true;
					zhengshuPeixun = new ZhengshuPeixunList.ZhengshuPeixun();
				}
				if(zhengshuPeixunUpdate==null)
					zhengshuPeixunUpdate = new ZhengshuPeixunList.ZhengshuPeixun();
				// Picked dates take priority, and loaded dates fill in when nothing was picked; a
				// save with neither stops with a toast.
				if (StringKit.isEmpty(peixunStartDateStr1)&&StringKit.isEmpty(zhengshuPeixun.getBeginTime())) {
					MyToast.show("请选择培训开始时间");
					return;
				}
				zhengshuPeixunUpdate.setBeginTime(StringKit.isEmpty(peixunStartDateStr1) ? zhengshuPeixun.getBeginTime() : peixunStartDateStr1);
				if (StringKit.isEmpty(peixunEndDateStr1)&&StringKit.isEmpty(zhengshuPeixun.getEndTime())) {
					MyToast.show("请选择培训结束时间");
					return;
				}
				zhengshuPeixunUpdate.setEndTime(StringKit.isEmpty(peixunEndDateStr1) ? zhengshuPeixun.getEndTime() : peixunEndDateStr1);
				String peixunName = mPeixunName1.getText().toString().trim();
				if (StringKit.isEmpty(peixunName)) {
					mPeixunName1.setError("请填写培训课程名称");
					mPeixunName1.requestFocus();
					return;
				}
				zhengshuPeixunUpdate.setCourseName(peixunName);
				
				String peixunJigou = mPeixunJigou1.getText().toString().trim();
				if (StringKit.isEmpty(peixunJigou)) {
					mPeixunJigou1.setError("请填写培训机构名称");
					mPeixunJigou1.requestFocus();
					return;
				}
				zhengshuPeixunUpdate.setInstitution(peixunJigou);
				
				String peixunName2 = mPeixunName2.getText().toString().trim();
				String peixunJigou2 = mPeixunJigou2.getText().toString().trim();
				if(StringKit.isNotEmpty(peixunName2)){
					zhengshuPeixunUpdate.setCourseName2(peixunName2);
					zhengshuPeixunUpdate.setInstitution2(peixunJigou2);
				}
				
				if(StringKit.isNotEmpty(peixunStartDateStr2)){
					zhengshuPeixunUpdate.setBeginTime2(peixunStartDateStr2);
				}
				if(StringKit.isNotEmpty(peixunEndDateStr2))
					zhengshuPeixunUpdate.setEndTime2(peixunEndDateStr2);
				
				// Training entries carry scans, so the upload task runs first and then starts the
				// create or update.
				new TijiaoPeixunPicTask(isCreatePeixun).execute();
				
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Item 0 of the picture dialog opens the camera and item 1 the gallery. Both read current_pic
	 * later, so the slot must be set before the dialog is shown.
	 */
	DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				selectPictureFromCamera();
				break;
			case 1:
				selectPictureFromLocal();
				break;
			}
		}
	};

	/**
	 * 日期控件
	 */
	DatePickerDialog.OnDateSetListener onDateSetStart1 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				// Builds a zero-padded date. For example, monthOfYear 2 (the month is zero-based)
				// becomes "3" and then "03", and day 5 becomes "05", giving "<year>-03-05".
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					// The stored value gets a midnight time part for the service, while the label
					// shows only the date.
					startDateStr1 = tempdate + " 00:00:00";
				}
				mStartTime1.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Same formatting as the first start date; writes endDateStr1 and the first work end-date
	 * label.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd1 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					endDateStr1 = tempdate + " 00:00:00";
				}
				mEndTime1.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Writes startDateStr2 and the second work start label; the save handler sends it only when it
	 * is non-empty.
	 */
	DatePickerDialog.OnDateSetListener onDateSetStart2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					startDateStr2 = tempdate + " 00:00:00";
				}
				mStartTime2.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Writes endDateStr2 and the second work end label.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					endDateStr2 = tempdate + " 00:00:00";
				}
				mEndTime2.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Training counterpart of the first work start date; writes peixunStartDateStr1.
	 */
	DatePickerDialog.OnDateSetListener onDateSetStart1Peixun = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					peixunStartDateStr1 = tempdate + " 00:00:00";
				}
				mPeixunStartTime1.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Writes peixunEndDateStr1 and the first training end label.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd1Peixun = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					peixunEndDateStr1 = tempdate + " 00:00:00";
				}
				mPeixunEndTime1.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Writes peixunStartDateStr2 and the second training start label.
	 */
	DatePickerDialog.OnDateSetListener onDateSetStart2Peixun = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					peixunStartDateStr2 = tempdate + " 00:00:00";
				}
				mPeixunStartTime2.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};
	
	/**
	 * Writes peixunEndDateStr2 and the second training end label.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd2Peixun = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				String tempdate = Integer.toString(year)
						+ "-"
						+ changedate(Integer.toString(monthOfYear + 1))
						+ "-"
						+ changedate(Integer.toString(dayOfMonth));
				if (tempdate != null) {
					peixunEndDateStr2 = tempdate + " 00:00:00";
				}
				mPeixunEndTime2.setText(tempdate);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

	};

	/**
	 * Left-pads a one-character number with "0", so "7" becomes "07" while "12" is returned as is;
	 * null and other lengths pass through unchanged.
	 */
	public String changedate(String date) {
		if (date != null && date.length() == 1)
			return "0" + date;
		return date;
	}
	
	/**
	 * The item order in dialog_upload_pic_items must match the 0 (camera) and 1 (gallery) cases in
	 * onItemClick; Cancel only closes the dialog.
	 */
	private void showPhotoDialog() {
		new AlertDialog.Builder(CertificateInfoActivity.this)
				.setTitle("上传图片")
				.setItems(R.array.dialog_upload_pic_items, onItemClick)
				.setNegativeButton("取消", null).show();
	}

	/**
	 * 拍照获取图片
	 */
	private void selectPictureFromCamera() {

		// Pictures are written under the app's external files directory, in an "image" folder
		// created on first use.
		String folderPath = getExternalFilesDir(null)
				+ "/image/";
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File tempfile = null;
			// Each slot gets a fresh random file name, so a retake never overwrites the previous
			// file. The final else serves slot 5 and any other value.
			if(current_pic==0){
				filename1 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + filename1);
				photoPath1=tempfile.getPath();
				// For the two ID slots the full path is also saved in preferences under a per-slot
				// key.
				PreferenceKit.putString(CertificateInfoActivity.this,"img_apply1", folderPath+filename1);
			}
			else if(current_pic==1){
				filename2 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + filename2);
				photoPath2=tempfile.getPath();
				PreferenceKit.putString(CertificateInfoActivity.this,"img_apply2", folderPath+filename2);
			}
			else if(current_pic==2){
				certFilename1 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + certFilename1);
				certPhotoPath1=tempfile.getPath();
			}
			else if(current_pic==3){
				certFilename2 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + certFilename2);
				certPhotoPath2=tempfile.getPath();
			}
			else if(current_pic==4){
				peixunFilename1 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + peixunFilename1);
				peixunPhotoPath1=tempfile.getPath();
			}
			else{
				peixunFilename2 = UUID.randomUUID().toString()+ ".jpg";
				tempfile = new File(folderPath + peixunFilename2);
				peixunPhotoPath2=tempfile.getPath();
			}
			// The camera writes the full-size picture to this file; onActivityResult later reads
			// it back from the slot's photo path.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempfile));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 从本地相册获取图片
	 */
	private void selectPictureFromLocal() {

		// Both branches generate a new file name only for the ID slots, and the request code tells
		// onActivityResult which way to resolve the returned uri.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setType("image/*");
			if (current_pic == 0) {
				filename1 = UUID.randomUUID().toString() + ".jpg";
			} else if (current_pic == 1) {
				filename2 = UUID.randomUUID().toString() + ".jpg";
			}
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_LOCAL);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				if (current_pic == 0) {
					filename1 = UUID.randomUUID().toString() + ".jpg";
				} else if (current_pic == 1) {
					filename2 = UUID.randomUUID().toString() + ".jpg";
				}
				startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Turns a returned picture into a file path for the slot in current_pic, shows a downscaled
	 * and rotated preview, and for slots 2–5 swaps the button for the image view. Exceptions are
	 * logged, so a failure leaves the slot partly updated.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, requestCode + "--------------onActivityResult--------------"
				+ resultCode);
		
		try {
			// A cancelled pick returns before the upload state is reset, keeping any earlier
			// picture and its upload status.
			if (resultCode != RESULT_OK)
				return;
			// Resetting the slot's state to 0 makes the next save upload this new picture even if
			// an older one was already uploaded.
			if (current_pic == 0) {
				imageState1 = 0;
			} else if (current_pic == 1) {
				imageState2 = 0;
			} else if (current_pic == 2) {
				certImageState1 = 0;
			} else if (current_pic == 3) {
				certImageState2 = 0;
			} else if (current_pic == 4) {
				peixunImageState1 = 0;
			} else if (current_pic == 5) {
				peixunImageState2 = 0;
			}
			// The camera result carries no path, so the path chosen before launch is used.
			if (requestCode == REQUEST_CODE_CAMERA) {
				// 相机
				if (current_pic == 0) {
					// For the ID slots a decode failure is caught here, so the path is still
					// recorded; the other slots let it reach the outer catch after the path is
					// already set.
					Bitmap bm = null;
					try {
						bm = Bimp.revitionImageSize(photoPath1);
						bm = ImageTools.rotateBitmap(bm, photoPath1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Copied only after a successful capture; the save task uploads whatever path1
					// holds.
					path1 = photoPath1;
					mIdCardPhoto1.setImageBitmap(bm);
				} else if (current_pic == 1) {
					Bitmap bm = null;
					try {
						bm = Bimp.revitionImageSize(photoPath2);
						bm = ImageTools.rotateBitmap(bm, photoPath2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					path2 = photoPath2;
					mIdCardPhoto2.setImageBitmap(bm);
				} else if (current_pic == 2) {
					// Assigned before decoding, so the upload path is set even if the preview
					// fails.
					certPath1 = certPhotoPath1;
					Bitmap bm = Bimp.revitionImageSize(certPath1);
					bm = ImageTools.rotateBitmap(bm, certPath1);
					mCertText1.setImageBitmap(bm);
					mCertBtn1.setVisibility(View.GONE);
					mCertText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 3) {
					certPath2 = certPhotoPath2;
					Bitmap bm = Bimp.revitionImageSize(certPath2);
					bm = ImageTools.rotateBitmap(bm, certPath2);
					mCertText2.setImageBitmap(bm);
					mCertBtn2.setVisibility(View.GONE);
					mCertText2.setVisibility(View.VISIBLE);
				} else if (current_pic == 4) {
					peixunPath1 = peixunPhotoPath1;
					Bitmap bm = Bimp.revitionImageSize(peixunPath1);
					bm = ImageTools.rotateBitmap(bm, peixunPath1);
					peixunText1.setImageBitmap(bm);
					peixunBtn1.setVisibility(View.GONE);
					peixunText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 5) {
					peixunPath2 = peixunPhotoPath2;
					Bitmap bm = Bimp.revitionImageSize(peixunPath2);
					bm = ImageTools.rotateBitmap(bm, peixunPath2);
					peixunText2.setImageBitmap(bm);
					peixunBtn2.setVisibility(View.GONE);
					peixunText2.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {
				// 本地系统相册
				Uri uri = data.getData();
				// The gallery result carries a content uri; without one the slot keeps its old
				// picture, although its upload state was already reset.
				if (uri == null) {
					return;
				}
				// Reads the DATA column of the first row to get a file path that Bimp and the
				// upload service can open.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = managedQuery(uri, proj, null, null,
						null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor
						.getString(actual_image_column_index);
				if (current_pic == 0) {
					path1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(path1);
					bm = ImageTools.rotateBitmap(bm, path1);
					mIdCardPhoto1.setImageBitmap(bm);
				} else if (current_pic == 1) {
					path2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(path2);
					bm = ImageTools.rotateBitmap(bm, path2);
					mIdCardPhoto2.setImageBitmap(bm);
				} else if (current_pic == 2) {
					certPath1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(certPath1);
					bm = ImageTools.rotateBitmap(bm, certPath1);
					mCertText1.setImageBitmap(bm);
					mCertBtn1.setVisibility(View.GONE);
					mCertText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 3) {
					certPath2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(certPath2);
					bm = ImageTools.rotateBitmap(bm, certPath2);
					mCertText2.setImageBitmap(bm);
					mCertBtn2.setVisibility(View.GONE);
					mCertText2.setVisibility(View.VISIBLE);
				} else if (current_pic == 4) {
					peixunPath1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(peixunPath1);
					bm = ImageTools.rotateBitmap(bm, peixunPath1);
					peixunText1.setImageBitmap(bm);
					peixunBtn1.setVisibility(View.GONE);
					peixunText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 5) {
					peixunPath2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(peixunPath2);
					bm = ImageTools.rotateBitmap(bm, peixunPath2);
					peixunText2.setImageBitmap(bm);
					peixunBtn2.setVisibility(View.GONE);
					peixunText2.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
				// 本地相册KITKAT
				Uri uri = data.getData();
				if (uri == null) {
					return;
				}
				String img_path = "";
				// Document ids of the form "prefix:42" give "42", which is looked up as a
				// MediaStore _ID; an id without a colon is queried through the returned uri
				// itself.
				String wholeID = DocumentsContract.getDocumentId(uri);
				String id = wholeID.contains(":") ? wholeID.split(":")[1] : null;
				String[] column = { MediaStore.Images.Media.DATA };
				String sel = MediaStore.Images.Media._ID + "=?";
				Cursor cursor = id != null ? getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
						sel, new String[] { id }, null)
						: getContentResolver().query(uri, column, null, null, null);
				int columnIndex = cursor.getColumnIndex(column[0]);
				// When no row comes back, img_path stays empty and the upload tasks skip the slot,
				// because they need a non-empty path.
				if (cursor.moveToFirst()) {
					img_path = cursor.getString(columnIndex);
				}
				cursor.close();
				// Same per-slot handling as the older gallery branch, using the path found through
				// the document provider.
				if (current_pic == 0) {
					path1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(path1);
					bm = ImageTools.rotateBitmap(bm, path1);
					mIdCardPhoto1.setImageBitmap(bm);
				} else if (current_pic == 1) {
					path2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(path2);
					bm = ImageTools.rotateBitmap(bm, path2);
					mIdCardPhoto2.setImageBitmap(bm);
				} else if (current_pic == 2) {
					certPath1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(certPath1);
					bm = ImageTools.rotateBitmap(bm, certPath1);
					mCertText1.setImageBitmap(bm);
					mCertBtn1.setVisibility(View.GONE);
					mCertText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 3) {
					certPath2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(certPath2);
					bm = ImageTools.rotateBitmap(bm, certPath2);
					mCertText2.setImageBitmap(bm);
					mCertBtn2.setVisibility(View.GONE);
					mCertText2.setVisibility(View.VISIBLE);
				} else if (current_pic == 4) {
					peixunPath1 = img_path;
					Bitmap bm = Bimp.revitionImageSize(peixunPath1);
					bm = ImageTools.rotateBitmap(bm, peixunPath1);
					peixunText1.setImageBitmap(bm);
					peixunBtn1.setVisibility(View.GONE);
					peixunText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 5) {
					peixunPath2 = img_path;
					Bitmap bm = Bimp.revitionImageSize(peixunPath2);
					bm = ImageTools.rotateBitmap(bm, peixunPath2);
					peixunText2.setImageBitmap(bm);
					peixunBtn2.setVisibility(View.GONE);
					peixunText2.setVisibility(View.VISIBLE);
				}
			} 
			
		} catch (Exception e) {
			// Any failure while reading the result is only logged, with no message shown to the
			// user.
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends zhengshuBaseInfo once its picture ids are set. A null callback, from an exception or
	 * from the service, counts as failure.
	 */
	class TijiaoBaseTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.updateZhengshuBaseInfo(CertificateInfoActivity.this, zhengshuBaseInfo);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// Clearing the paths and states means the next save uploads no pictures unless new
			// ones are chosen. imageId1 and imageId2 are kept, so the next save sends the same ids
			// again.
			if (null != result && result.isSuccess()) {
				imageState1 = 0;
				imageState2 = 0;
				path1 = "";
				path2 = "";
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Sends the loaded training record with the edited one; on success the ids, states and paths
	 * are cleared, and the form is not reloaded.
	 */
	class UpdatePeixunTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				// zhengshuPeixun carries both entries' ids, merged in by GetZhengshuPeixunList, so
				// the service can match the entries to update.
				callback = ServiceManagerLocalArea.updateZhengshuPeixunList(CertificateInfoActivity.this, zhengshuPeixun,zhengshuPeixunUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				peixunImageId1 = "";
				peixunImageId2 = "";
				peixunImageState1 = 0;
				peixunImageState2 = 0;
				peixunPath1 = "";
				peixunPath2 = "";
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Creates the training entries from zhengshuPeixunUpdate only.
	 */
	class TijiaoPeixunTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.createZhengshuPeixunList(CertificateInfoActivity.this, zhengshuPeixunUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				// Reloading sets zhengshuPeixun from the server, so the next save on this screen
				// updates instead of creating again.
				new GetZhengshuPeixunList().execute();
				peixunImageId1 = "";
				peixunImageId2 = "";
				peixunImageState1 = 0;
				peixunImageState2 = 0;
				peixunPath1 = "";
				peixunPath2 = "";
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Uploads the training scans that are pending, then starts the create or update task; isCreate
	 * is fixed when the save is clicked.
	 */
	class TijiaoPeixunPicTask extends AsyncTask<Void, Void, Integer> {
		
		private boolean isCreate;
		
		public TijiaoPeixunPicTask(boolean isCreate){
			this.isCreate = isCreate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer;
			try {
				//上传图片
				if (StringKit.isNotEmpty(peixunPath1)&& peixunImageState1 == 0) {
					// Uploads only when the slot has a path and is still marked 0. A non-empty
					// result is the server id; an empty result stops here with the image-failure
					// code.
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "trainHistory",peixunPath1);
					if (StringKit.isNotEmpty(result)) {
						peixunImageState1 = 1;
						peixunImageId1 = result;
					} else {
						// Returning early leaves slot 4's state at 1 if it already succeeded. For
						// example, when slot 4 uploads and slot 5 fails, a retry uploads only slot
						// 5.
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				if (StringKit.isNotEmpty(peixunPath2)&& peixunImageState2 == 0) {
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "trainHistory",peixunPath2);
					if (StringKit.isNotEmpty(result)) {
						peixunImageState2 = 1;
						peixunImageId2 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				// Also reached when neither slot had anything to upload, so a save without new
				// pictures goes straight to the data task.
				integer = CODE_UPLOAD_SUCCESS;
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				// An exception gives CODE_UPLOAD_FAILURE rather than the image code; onPostExecute
				// shows the same picture-failure toast for both.
				integer = CODE_UPLOAD_FAILURE;
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// On success, the ids (or empty strings, or null when no picture was ever uploaded)
			// become the scan fields, and only then is the data task started.
			if (result.intValue() == CODE_UPLOAD_SUCCESS) {
				//图片全部上传成功，发送文本内容以及所有图片的ID信息
				zhengshuPeixunUpdate.setScanPic(peixunImageId1);
				zhengshuPeixunUpdate.setScanPic2(peixunImageId2);
				if(isCreate){
					new TijiaoPeixunTask().execute();
				}
				else
					new UpdatePeixunTask().execute();
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}

	}
	
	/**
	 * Fills the training section from the server; it is the last task in the load chain and starts
	 * no other.
	 */
	class GetZhengshuPeixunList extends
			AsyncTask<String, Integer, ZhengshuPeixunList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ZhengshuPeixunList doInBackground(String... params) {
			ZhengshuPeixunList mList = null;
			try {
				mList = ServiceManagerLocalArea
						.getZhengshuPeixunList(CertificateInfoActivity.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(ZhengshuPeixunList result) {
			super.onPostExecute(result);
			if (result != null && result.getPeixunList() != null
					&& result.getPeixunList().size() != 0) {
				List<ZhengshuPeixunList.ZhengshuPeixun> resultList = result.getPeixunList();
				ZhengshuPeixunList.ZhengshuPeixun peixun1 = resultList.get(0);
				// The first entry becomes the loaded record that decides create or update and is
				// sent along with updates.
				zhengshuPeixun = peixun1;
				mPeixunStartTime1.setText(peixun1.getBeginTime());
				mPeixunEndTime1.setText(peixun1.getEndTime());
				mPeixunName1.setText(peixun1.getCourseName());
				mPeixunJigou1.setText(peixun1.getInstitution());
				if (StringKit.isNotEmpty(peixun1.getScanPic())) {
					peixunText1.setVisibility(View.VISIBLE);
					peixunBtn1.setVisibility(View.GONE);
					if (StringKit.isNotEmpty(peixun1.getScanPic())) {
						ImageLoader.getInstance().displayImage(
								peixun1.getScanPic(), peixunText1);
					}
				} else {
					peixunBtn1.setVisibility(View.VISIBLE);
					peixunText1.setVisibility(View.GONE);
				}
				if (resultList.size() > 1) {

					ZhengshuPeixunList.ZhengshuPeixun peixun2 = resultList
							.get(1);
					mAddOtherPeixun.setVisibility(View.GONE);
					peixunLinearLayout2.setVisibility(View.VISIBLE);
					mPeixunStartTime2.setText(peixun2.getBeginTime());
					mPeixunEndTime2.setText(peixun2.getEndTime());
					mPeixunName2.setText(peixun2.getCourseName());
					mPeixunJigou2.setText(peixun2.getInstitution());
					if (StringKit.isNotEmpty(peixun2.getScanPic())) {
						peixunText2.setVisibility(View.VISIBLE);
						peixunBtn2.setVisibility(View.GONE);
						if (StringKit.isNotEmpty(peixun2.getScanPic())) {
							ImageLoader.getInstance().displayImage(
									peixun2.getScanPic(), peixunText2);
						}
					} else {
						peixunBtn2.setVisibility(View.VISIBLE);
						peixunText2.setVisibility(View.GONE);
					}
					// The second entry is folded into the first record's *2 fields, so update
					// calls send both entries in one object.
					zhengshuPeixun.setId2(peixun2.getId());
					zhengshuPeixun.setBeginTime2(peixun2.getBeginTime());
					zhengshuPeixun.setEndTime2(peixun2.getEndTime());
					zhengshuPeixun.setCourseName2(peixun2.getCourseName());
					zhengshuPeixun.setInstitution2(peixun2.getInstitution());
					zhengshuPeixun.setScanPic2(peixun2.getScanPic());
				}
			}
			
		}
	}
	
	/**
	 * Sends the loaded and edited work records. Unlike the other sections, it does not reload and
	 * has no picture state to clear.
	 */
	class UpdateWorkTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.updateZhengshuWorkList(CertificateInfoActivity.this, zhengshuWork,zhengshuWorkUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Creates the work entries from zhengshuWorkUpdate only.
	 */
	class TijiaoWorkTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.createZhengshuWorkList(CertificateInfoActivity.this, zhengshuWorkUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				// Reloading replaces zhengshuWork with the server's record; it also starts the
				// training reload, because GetZhengshuWorkList always chains into it.
				new GetZhengshuWorkList().execute();
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Fills the work section and then, whatever the result, starts the training load.
	 */
	class GetZhengshuWorkList extends
			AsyncTask<String, Integer, ZhengshuWorkList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ZhengshuWorkList doInBackground(String... params) {
			ZhengshuWorkList mList = null;
			try {
				mList = ServiceManagerLocalArea
						.getZhengshuWorkList(CertificateInfoActivity.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(ZhengshuWorkList result) {
			super.onPostExecute(result);
			if (result != null && result.getWorkList() != null
					&& result.getWorkList().size() != 0) {
				List<ZhengshuWorkList.ZhengshuWork> resultList = result.getWorkList();
				ZhengshuWorkList.ZhengshuWork work1 = resultList.get(0);
				zhengshuWork = work1;
				mStartTime1.setText(work1.getBeginTime());
				mEndTime1.setText(work1.getEndTime());
				mWorkName1.setText(work1.getOrganization());
				mWorkZhiwu1.setText(work1.getJob());
				if (resultList.size() > 1) {
					
					ZhengshuWorkList.ZhengshuWork work2 = resultList.get(1);
					mAddOtherWork.setVisibility(View.GONE);
					workLinearLayout2.setVisibility(View.VISIBLE);
					mStartTime2.setText(work2.getBeginTime());
					mEndTime2.setText(work2.getEndTime());
					mWorkName2.setText(work2.getOrganization());
					mWorkZhiwu2.setText(work2.getJob());
					// Folds the second entry into the first record, as the training loader does.
					zhengshuWork.setId2(work2.getId());
					zhengshuWork.setBeginTime2(work2.getBeginTime());
					zhengshuWork.setEndTime2(work2.getEndTime());
					zhengshuWork.setOrganization2(work2.getOrganization());
					zhengshuWork.setJob2(work2.getJob());
				}
			}
			// Runs even when the load failed or was empty, so the training section always gets its
			// turn.
			new GetZhengshuPeixunList().execute();
		}
	}
	
	/**
	 * Sends the loaded and edited qualification records; on success the scan ids, paths and states
	 * are cleared so old pictures are not resent.
	 */
	class UpdateZizhiTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.updateZhengshuZizhiList(CertificateInfoActivity.this, zhengshuZizhi,zhengshuZizhiUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				certImageId1 = "";
				certImageId2 = "";
				certPath1 = "";
				certPath2 = "";
				certImageState1 = 0;
				certImageState2 = 0;
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Creates the qualification entries from zhengshuZizhiUpdate only.
	 */
	class TijiaoZizhiTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManagerLocalArea.createZhengshuZizhiList(CertificateInfoActivity.this, zhengshuZizhiUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (null != result && result.isSuccess()) {
				// Reloading sets zhengshuZizhi for later updates, and through the chain it also
				// reloads the work and training sections.
				new GetZhengshuZizhiList().execute();
				certImageId1 = "";
				certImageId2 = "";
				certPath1 = "";
				certPath2 = "";
				certImageState1 = 0;
				certImageState2 = 0;
				MyToast.show("保存成功");
				CertificateInfoActivity.this.setResult(RESULT_OK);
			} else {
				MyToast.show("保存失败");
			}
		}

	}
	
	/**
	 * Same upload steps as the training scans, for slots 2 and 3, followed by TijiaoZizhiTask or
	 * UpdateZizhiTask.
	 */
	class TijiaoZizhiPicTask extends AsyncTask<Void, Void, Integer> {
		
		private boolean isCreate;
		
		public TijiaoZizhiPicTask(boolean isCreate){
			this.isCreate = isCreate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer;
			try {
				//上传图片
				if (StringKit.isNotEmpty(certPath1)&& certImageState1 == 0) {
					// A non-empty result is the scan's server id and marks slot 2 as uploaded; an
					// empty one ends the task with the image-failure code.
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "proQualication",certPath1);
					if (StringKit.isNotEmpty(result)) {
						certImageState1 = 1;
						certImageId1 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				if (StringKit.isNotEmpty(certPath2)&& certImageState2 == 0) {
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "proQualication",certPath2);
					if (StringKit.isNotEmpty(result)) {
						certImageState2 = 1;
						certImageId2 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				integer = CODE_UPLOAD_SUCCESS;
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				integer = CODE_UPLOAD_FAILURE;
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// Scan fields are set only after every pending upload has succeeded; otherwise nothing
			// is sent and a toast is shown.
			if (result.intValue() == CODE_UPLOAD_SUCCESS) {
				//图片全部上传成功，发送文本内容以及所有图片的ID信息
				zhengshuZizhiUpdate.setScanPic(certImageId1);
				zhengshuZizhiUpdate.setScanPic2(certImageId2);
				if(isCreate){
					new TijiaoZizhiTask().execute();
				}
				else
					new UpdateZizhiTask().execute();
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}

	}
	
	/**
	 * Fills the qualification section and hands off to the work load.
	 */
	class GetZhengshuZizhiList extends
			AsyncTask<String, Integer, ZhengshuZizhiList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ZhengshuZizhiList doInBackground(String... params) {
			ZhengshuZizhiList mList = null;
			try {
				mList = ServiceManagerLocalArea
						.getZhengshuZizhiList(CertificateInfoActivity.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(ZhengshuZizhiList result) {
			super.onPostExecute(result);
			// The work load is started before this result is checked, so a failed or empty
			// qualification load does not stop the chain.
			new GetZhengshuWorkList().execute();
			if (result != null && result.getZizhiList() != null
					&& result.getZizhiList().size() != 0) {
				List<ZhengshuZizhiList.ZhengshuZizhi> resultList = result.getZizhiList();
				ZhengshuZizhiList.ZhengshuZizhi zizhi1 = resultList.get(0);
				zhengshuZizhi = zizhi1;
				mCertName1.setText(zizhi1.getName());
				mCertNum1.setText(zizhi1.getNumber());
				if (StringKit.isNotEmpty(zizhi1.getScanPic())) {
					mCertText1.setVisibility(View.VISIBLE);
					mCertBtn1.setVisibility(View.GONE);
					if (StringKit.isNotEmpty(zizhi1.getScanPic())) {
						ImageLoader.getInstance().displayImage(
								zizhi1.getScanPic(), mCertText1);
					}
				} else {
					mCertBtn1.setVisibility(View.VISIBLE);
					mCertText1.setVisibility(View.GONE);
				}
				if (resultList.size() > 1) {

					ZhengshuZizhiList.ZhengshuZizhi zizhi2 = resultList
							.get(1);
					mAddOtherCert.setVisibility(View.GONE);
					mCertLayout2.setVisibility(View.VISIBLE);
					mCertName2.setText(zizhi2.getName());
					mCertNum2.setText(zizhi2.getNumber());
					if (StringKit.isNotEmpty(zizhi2.getScanPic())) {
						mCertText2.setVisibility(View.VISIBLE);
						mCertBtn2.setVisibility(View.GONE);
						if (StringKit.isNotEmpty(zizhi2.getScanPic())) {
							ImageLoader.getInstance().displayImage(
									zizhi2.getScanPic(), mCertText2);
						}
					} else {
						mCertBtn2.setVisibility(View.VISIBLE);
						mCertText2.setVisibility(View.GONE);
					}
					// Merges the second entry's id, name, number and scan into the first record
					// for later update calls.
					zhengshuZizhi.setName2(zizhi2.getName());
					zhengshuZizhi.setId2(zizhi2.getId());
					zhengshuZizhi.setNumber2(zizhi2.getNumber());
					zhengshuZizhi.setScanPic2(zizhi2.getScanPic());
				}
			}
			
		}
	}
	
	/**
	 * Uploads the ID-card front and back when they are pending, then hands the ids to
	 * TijiaoBaseTask.
	 */
	class TijiaoBasePicTask extends AsyncTask<Void, Void, Integer> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer;
			try {
				//上传图片
				if (StringKit.isNotEmpty(path1)&& imageState1 == 0) {
					// The two slots pass different category strings to the upload service; a
					// non-empty result is the stored picture's id.
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "idcardFront",path1);
					if (StringKit.isNotEmpty(result)) {
						imageState1 = 1;
						imageId1 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				if (StringKit.isNotEmpty(path2)&& imageState2 == 0) {
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(CertificateInfoActivity.this, "idcardBack",path2);
					if (StringKit.isNotEmpty(result)) {
						imageState2 = 1;
						imageId2 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				integer = CODE_UPLOAD_SUCCESS;
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				integer = CODE_UPLOAD_FAILURE;
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result.intValue() == CODE_UPLOAD_SUCCESS) {
				//图片全部上传成功，发送文本内容以及所有图片的ID信息
				zhengshuBaseInfo.setIdCardPicFrontId(imageId1);
				// Assigned even when no new picture was uploaded, in which case the ids from an
				// earlier upload, or null, are sent.
				zhengshuBaseInfo.setIdCardPicBackId(imageId2);
				new TijiaoBaseTask().execute();
				
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}

	}
	
	/**
	 * First task in the load chain. It uses showProgress/hideProgress rather than the progress
	 * dialog used by the save tasks.
	 */
	class GetZhengshuBaseInfoTask extends AsyncTask<Void, Void, ZhengshuBaseInfo> {

		@Override
		protected ZhengshuBaseInfo doInBackground(Void... params) {
			ZhengshuBaseInfo info;
			try {
				info = ServiceManagerLocalArea.getZhengshuBaseInfo(CertificateInfoActivity.this);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				info = null;
			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			// Unlike the other tasks, this does not call super.onPreExecute().
			showProgress();
		}

		@Override
		protected void onPostExecute(ZhengshuBaseInfo result) {
			hideProgress();
			// The qualification load starts before this result is checked, so the rest of the
			// chain runs even when base info fails.
			new GetZhengshuZizhiList().execute();
			if(null != result){
				// A response that is not null but reports no success is ignored silently; only a
				// null result shows the network-failure toast.
				if (result.isSuccess()) {
					if(null != result){
						zhengshuBaseInfo = result;
						mEtPhone.setText(result.getPhoneNo());
						mEtName.setText(result.getRealName());
						mEtCountry.setText(result.getCountry());
						mEtCity.setText(result.getCity());
						mEtIdCard.setText(result.getIdCard());
						// 判断是否有身份证正面图片
						if (StringKit.isNotEmpty(result.getIdCardPicFrontUrl()))
						{
							ImageLoader.getInstance().displayImage(result.getIdCardPicFrontUrl(), mIdCardPhoto1);
						}
						// 判断是否有身份证背面图片
						if (StringKit.isNotEmpty(result.getIdCardPicBackUrl()))
						{
							ImageLoader.getInstance().displayImage(result.getIdCardPicBackUrl(), mIdCardPhoto2);
						}
					}
					else{
						MyToast.show(R.string.msg_network_fail);
					}
				}
			}
			else{
				MyToast.show(R.string.msg_network_fail);
			}	

		}

	}
	
}
