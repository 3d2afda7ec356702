/*
 * Third step of the career-planner application ("职业规划师"): it collects one required training course
 * and one optional one, each with a name, an institution, a start date, an end date and a
 * certificate scan. onCreate binds the views and loads any saved training records in the
 * background to prefill the form. Clicks open date pickers that write date strings into fields, or
 * open a camera/gallery chooser whose result is stored in the slot picked by current_pic. Next
 * validates the form and fills zhengshuPeixunUpdate. It then runs TijiaoPeixunPicTask to upload
 * pending scans, which chains into TijiaoPeixunTask to save the records; on success step 4 is
 * started for a result, and an OK result from it finishes this screen with OK.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuPeixunList;
import cn.torvivel.venus.domain.ZhengshuPeixunList.ZhengshuPeixun;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.image.ImageTools;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 
 * 发布本地达人-职业规划师(3)
 * 
 **/
public class ApplyZhiyeAvatarActivityStep3 extends BackActivity {

	/**
	 * Const
	 */
	private final String TAG = getClass().getSimpleName();
	// Request Code
	private int REQUEST_CODE_LOCAL = 100, REQUEST_CODE_CAMERA = 101;
	/**
	 * Request code for the picker used on SDK 19 and above (ACTION_OPEN_DOCUMENT), whose Uri needs
	 * a different path lookup in onActivityResult than REQUEST_CODE_LOCAL.
	 */
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	/**
	 * Request code used when starting step 4; a RESULT_OK for it is passed back to the caller and
	 * this screen finishes.
	 */
	private int REQUEST_CODE_APPLY = 105;

	/**
	 * view of component
	 */
	private TextView mPeixunStartTime1, mPeixunEndTime1, mTvDisclaimer,
			mPeixunStartTime2, mPeixunEndTime2, mAddOtherPeixun;
	/**
	 * Image views show a chosen or loaded scan and replace the matching upload button once a
	 * picture exists.
	 */
	private ImageView peixunText1, peixunText2;
	private CheckBox mCbDisclaimer;
	private EditText mPeixunName1, mPeixunJigou1, mPeixunName2, mPeixunJigou2;
	private Button mNextBtn, peixunBtn1, peixunBtn2;
	/**
	 * Holds the second course's inputs; it stays hidden until "add more" is tapped or a second
	 * saved record is loaded.
	 */
	private LinearLayout peixunLinearLayout2;
	// ---------------------------------

	/**
	 * 上传结果Code
	 */
	private final int CODE_UPLOAD_SUCCESS = 200, CODE_UPLOAD_FAILURE = 300,
			CODE_UPLOAD_IMAGE_FAILURE = 400;

	/**
	 * zhengshuPeixun is the record loaded from the server, with the second record's fields merged
	 * into its *2 setters; zhengshuPeixunUpdate gathers the values entered at submit time. Both go
	 * to the update call and are created empty on submit if still null.
	 */
	private ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixun,
			zhengshuPeixunUpdate;

	/**
	 * Target slot for the next picture: 4 is the first course and 5 the second. It is set before
	 * showPhotoDialog and read both when the camera file is named and when the result comes back.
	 */
	private int current_pic = 0;
	/**
	 * peixunPathN is the local file to upload for slot N; peixunPhotoPathN is where the camera was
	 * told to write. The camera path is copied into peixunPathN only on RESULT_OK, so a cancelled
	 * capture keeps the previous choice.
	 */
	private String peixunPath1 = "";
	private String peixunPhotoPath1 = "";
	private String peixunPath2 = "";
	private String peixunPhotoPath2 = "";

	// 图片上传状态
	private int peixunImageState1 = 0, peixunImageState2 = 0;
	/**
	 * peixunFilenameN only names the camera file; peixunImageIdN keeps the string returned by the
	 * upload and is later set as the scan picture. peixunImageStateN is 0 while a scan is pending
	 * and 1 once it is uploaded, so a retry skips scans already sent.
	 */
	private String peixunFilename1, peixunImageId1, peixunFilename2,
			peixunImageId2;
	/**
	 * All four dialogs are built once in initViews and start on the current date.
	 */
	private DatePickerDialog peixunDateDialogStart1 = null,
			peixunDateDialogEnd1 = null, peixunDateDialogStart2 = null,
			peixunDateDialogEnd2 = null;

	/**
	 * Each field stays empty until a date is picked. For course 1, empty means keep the loaded
	 * record's time; for course 2, it means leave the time unset.
	 */
	private String peixunStartDateStr1 = "", peixunEndDateStr1 = "",
			peixunStartDateStr2 = "", peixunEndDateStr2 = "";
	/**
	 * Read from the ".zhengshu_id" extra and forwarded unchanged to step 4.
	 */
	private String zhiyeId = "";

	/**
	 * On Create
	 **/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_apply_zhiye_activity_step3);
		setTitle("职业规划师");
		zhiyeId = getIntent().getStringExtra(".zhengshu_id");
		// Views must be bound before the load task runs, because its onPostExecute writes into
		// them.
		initViews();
		new GetZhengshuPeixunList().execute();
	}

	/**
	 * 初始化各个views
	 */
	private void initViews() {
		// 第一门培训课程信息
		mPeixunName1 = (EditText) findViewById(R.id.zhengshu_peixun_lesson_edit1);
		mPeixunJigou1 = (EditText) findViewById(R.id.zhengshu_peixun_jigou_edit1);
		mPeixunStartTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit1);
		mPeixunEndTime1 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit1);
		peixunBtn1 = (Button) findViewById(R.id.zhengshu_peixun_img1);
		peixunText1 = (ImageView) findViewById(R.id.zhengshu_peixun_img1_text);

		// 第二门培训课程
		peixunLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_peixun_layout2);
		peixunBtn2 = (Button) findViewById(R.id.zhengshu_peixun_img2);
		peixunText2 = (ImageView) findViewById(R.id.zhengshu_peixun_img2_text);
		mPeixunName2 = (EditText) findViewById(R.id.zhengshu_peixun_lesson_edit2);
		mPeixunJigou2 = (EditText) findViewById(R.id.zhengshu_peixun_jigou_edit2);
		mPeixunStartTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_start_edit2);
		mPeixunEndTime2 = (TextView) findViewById(R.id.zhengshu_peixun_time_end_edit2);
		mAddOtherPeixun = (TextView) findViewById(R.id.zhengshu_peixun_add_more);
		mNextBtn = (Button) findViewById(R.id.zhiye_next_btn3);

		// One Calendar instance supplies today's year, month and day to all four dialogs.
		Calendar c = Calendar.getInstance();
		peixunDateDialogStart1 = new DatePickerDialog(this,
				onDateSetStart1Peixun, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogEnd1 = new DatePickerDialog(this, onDateSetEnd1Peixun,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogStart2 = new DatePickerDialog(this,
				onDateSetStart2Peixun, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		peixunDateDialogEnd2 = new DatePickerDialog(this, onDateSetEnd2Peixun,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		// 设置onclick事件
		mNextBtn.setOnClickListener(onClick);
		// The image views and the buttons open the same chooser, so a picture can be replaced
		// after one is shown.
		peixunText1.setOnClickListener(onClick);
		peixunText2.setOnClickListener(onClick);
		mAddOtherPeixun.setOnClickListener(onClick);

		// 设置onclick事件
		{
			mPeixunStartTime1.setOnClickListener(onClick);
			mPeixunEndTime1.setOnClickListener(onClick);
			mPeixunStartTime2.setOnClickListener(onClick);
			mPeixunEndTime2.setOnClickListener(onClick);
			peixunBtn1.setOnClickListener(onClick);
			peixunBtn2.setOnClickListener(onClick);
		}
	}
	/**
	 * Item index 0 opens the camera and 1 the local picker, so their order must match
	 * R.array.dialog_upload_pic_items. Cancel does nothing and leaves current_pic as set.
	 */
	private void showPhotoDialog() {
		new AlertDialog.Builder(this)
				.setTitle("上传图片")
				.setItems(R.array.dialog_upload_pic_items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0: {
									selectPictureFromCamera();
									break;
								}
								case 1: {
									selectPictureFromLocal();
									break;
								}
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * A single listener serves every clickable view and dispatches on the view id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zhiye_next_btn3: {

				// Both objects are created lazily, so submitting still works when no saved record
				// was loaded.
				if (zhengshuPeixunUpdate == null) {
					zhengshuPeixunUpdate = new ZhengshuPeixunList.ZhengshuPeixun();
				}
				if (zhengshuPeixun == null) {
					zhengshuPeixun = new ZhengshuPeixunList.ZhengshuPeixun();
				}

			
				// A begin time is required: either one picked in this session or the loaded
				// record's. A picked date takes priority; with nothing picked, the loaded value is
				// copied as is.
				if (StringKit.isEmpty(peixunStartDateStr1)&&StringKit.isEmpty(zhengshuPeixun.getBeginTime())) {
					MyToast.show("请选择培训开始时间");
					return;
				}else{
					zhengshuPeixunUpdate.setBeginTime(StringKit.isEmpty(peixunStartDateStr1) ? zhengshuPeixun.getBeginTime() : peixunStartDateStr1);
				}
				if (StringKit.isEmpty(peixunEndDateStr1)&&StringKit.isEmpty(zhengshuPeixun.getEndTime())){
					MyToast.show("请选择培训结束时间");
					return;
				}else{
					zhengshuPeixunUpdate.setEndTime(StringKit.isEmpty(peixunEndDateStr1) ? zhengshuPeixun.getEndTime() : peixunEndDateStr1);
				}
				// Name and institution always come from the text fields, which the load prefills.
				// They are required and overwrite any earlier value.
				String tempName1 = mPeixunName1.getText().toString().trim();
				if (StringKit.isEmpty(tempName1)) {
					mPeixunName1.setError("请填写培训课程名称");
					mPeixunName1.requestFocus();
					return;
				}
				zhengshuPeixunUpdate.setCourseName(tempName1);
				String tempJigou1 = mPeixunJigou1.getText().toString().trim();
				if (StringKit.isEmpty(tempJigou1)) {
					mPeixunJigou1.setError("请填写培训机构名称");
					mPeixunJigou1.requestFocus();
					return;
				}
				zhengshuPeixunUpdate.setInstitution(tempJigou1);
				// 第二门课程输入参数（可选）
				String tempName2 = mPeixunName2.getText().toString().trim();
				String tempJigou2 = mPeixunJigou2.getText().toString().trim();
				// Course 2 fields are set only when non-empty. zhengshuPeixunUpdate is reused
				// across submits, so clearing a field keeps the value set by an earlier attempt.
				if (StringKit.isNotEmpty(tempName2)) {
					zhengshuPeixunUpdate.setCourseName2(tempName2);
				}
				if (StringKit.isNotEmpty(tempJigou2)) {
					zhengshuPeixunUpdate.setInstitution2(tempJigou2);
				}
				if (StringKit.isNotEmpty(peixunStartDateStr2)) {
					zhengshuPeixunUpdate.setBeginTime2(peixunStartDateStr2);
				}
				if (StringKit.isNotEmpty(peixunEndDateStr2)) {
					zhengshuPeixunUpdate.setEndTime2(peixunEndDateStr2);
				}
				// Scans are uploaded first; only a successful upload result starts
				// TijiaoPeixunTask.
				new TijiaoPeixunPicTask().execute();
				break;
			}
			
			case R.id.zhengshu_peixun_time_start_edit1: {// 证书培训开始时间1
				peixunDateDialogStart1.show();
				break;
			}
			case R.id.zhengshu_peixun_time_end_edit1: {// 证书培训结束时间1
				peixunDateDialogEnd1.show();
				break;
			}
			case R.id.zhengshu_peixun_img1_text: {// 选择证书培训扫描件1
				// The image view and the button for course 1 both set slot 4, so either one routes
				// the next picture to course 1.
				current_pic = 4;
				showPhotoDialog();
				break;
			}
			case R.id.zhengshu_peixun_time_start_edit2: {// 证书培训开始时间2
				peixunDateDialogStart2.show();
				break;
			}
			case R.id.zhengshu_peixun_time_end_edit2: {// 证书培训结束时间2
				peixunDateDialogEnd2.show();
				break;
			}
			case R.id.zhengshu_peixun_img2_text: {// 选择证书培训扫描件2
				current_pic = 5;
				showPhotoDialog();
				break;
			}

			case R.id.zhengshu_peixun_img1: {// 选择培训证书扫描件1
				current_pic = 4;
				showPhotoDialog();
				break;
			}

			case R.id.zhengshu_peixun_img2: {// 选择培训证书扫描件2
				current_pic = 5;
				showPhotoDialog();
				break;
			}
			case R.id.zhengshu_peixun_add_more: {// 点击添加其他证书培训
				// Reveals the second course form; nothing here shows the "add more" link again.
				mAddOtherPeixun.setVisibility(View.GONE);
				peixunLinearLayout2.setVisibility(View.VISIBLE);
				break;
			}

			}

		}
	};

	/**
	 * DatePicker 选择返回日期
	 * */
	DatePickerDialog.OnDateSetListener onDateSetStart1Peixun = new DatePickerDialog.OnDateSetListener() {

		// The picker month is zero-based, hence the +1. Example: year Y, month index 2, day 5
		// gives "Y-03-05". The field stores that string with " 00:00:00" appended, while the
		// TextView shows only the date part.
		public void onDateSet(DatePicker view, int yearSelected,
				int monthOfYearSelected, int dayOfMonthSelected) {
			try {

				String tempdate = Integer.toString(yearSelected) + "-"
						+ (changedate(Integer.toString(monthOfYearSelected + 1)))
						+ "-"
						+ (changedate(Integer.toString(dayOfMonthSelected)));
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
	 * Same formatting as the start picker; writes the first course's end time.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd1Peixun = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yearSelected,
				int monthOfYearSelected, int dayOfMonthSelected) {
			try {

				String tempdate = Integer.toString(yearSelected) + "-"
						+ (changedate(Integer.toString(monthOfYearSelected + 1)))
						+ "-"
						+ (changedate(Integer.toString(dayOfMonthSelected)));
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
	 * Same formatting; writes the second course's start time.
	 */
	DatePickerDialog.OnDateSetListener onDateSetStart2Peixun = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yearSelected,
				int monthOfYearSelected, int dayOfMonthSelected) {
			try {
				String tempdate = Integer.toString(yearSelected) + "-"
						+ (changedate(Integer.toString(monthOfYearSelected + 1)))
						+ "-"
						+ (changedate(Integer.toString(dayOfMonthSelected)));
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
	 * Same formatting; writes the second course's end time.
	 */
	DatePickerDialog.OnDateSetListener onDateSetEnd2Peixun = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yearSelected,
				int monthOfYearSelected, int dayOfMonthSelected) {
			try {
				String tempdate = Integer.toString(yearSelected) + "-"
						+ (changedate(Integer.toString(monthOfYearSelected + 1)))
						+ "-"
						+ (changedate(Integer.toString(dayOfMonthSelected)));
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
	 * 如果只有一位数字，前面加0
	 * */
	public String changedate(String date) {
		// Pads one-character strings with a leading zero: "7" becomes "07", while "12" is
		// unchanged. Null is returned as null.
		if (date != null) {
			if (date.length() == 1) {
				date = "0" + date;
			}
		}
		return date;
	}

	/**
	 * Builds the ".Venus/image/" folder under external storage, creating it if missing, and names
	 * the file with a random UUID plus ".jpg". The file Uri goes in EXTRA_OUTPUT so the camera
	 * writes the full image there. On an exception it only logs, and no activity is started.
	 */
	private void selectPictureFromCamera() {
		String foldPath = Environment.getExternalStorageDirectory()
				+ "/.Venus/image/";
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File out = null;
			File file = new File(foldPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Any current_pic other than 4 names and records the file for slot 2.
			if (current_pic == 4) {
				peixunFilename1 = UUID.randomUUID() + ".jpg";
				out = new File(foldPath + peixunFilename1);
				peixunPhotoPath1 = out.getPath();
			} else {
				peixunFilename2 = UUID.randomUUID() + ".jpg";
				out = new File(foldPath + peixunFilename2);
				peixunPhotoPath2 = out.getPath();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception ex) {
			Logger.e(TAG, ex.getMessage(), ex);
		}
	}

	private void selectPictureFromLocal() {
		// Below SDK 19 it uses ACTION_GET_CONTENT with REQUEST_CODE_LOCAL; otherwise it uses the
		// openable-document picker with REQUEST_CODE_LOCAL_KITKAT. An exception starting the newer
		// picker is ignored.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_LOCAL);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, requestCode + "--------------onActivityResult--------------" + resultCode);
		Bitmap bitmap;
		// Result code is RESULT_OK only if the user selects an Image
		if (resultCode == Activity.RESULT_OK) {
			// Any OK picker result, meaning anything except step 4, marks the selected slot as
			// pending (state 0), so the new picture is uploaded even if the old one already was.
			if (requestCode != REQUEST_CODE_APPLY) {
				if (current_pic == 4) {
					peixunImageState1 = 0;
				} else if (current_pic == 5) {
					peixunImageState2 = 0;
				}
			}
			// The camera wrote to peixunPhotoPathN, so that path becomes the upload path. The
			// picture is then loaded through Bimp and rotated by path before it replaces the
			// upload button.
			if (requestCode == REQUEST_CODE_CAMERA) {
				try {
					if (current_pic == 4) {
						peixunPath1 = peixunPhotoPath1;
						bitmap = Bimp.revitionImageSize(peixunPath1);
						bitmap = ImageTools.rotateBitmap(bitmap, peixunPath1);
						peixunText1.setImageBitmap(bitmap);
						peixunBtn1.setVisibility(View.GONE);
						peixunText1.setVisibility(View.VISIBLE);
					} else if (current_pic == 5) {
						peixunPath2 = peixunPhotoPath2;
						bitmap = Bimp.revitionImageSize(peixunPath2);
						bitmap = ImageTools.rotateBitmap(bitmap, peixunPath2);
						peixunText2.setImageBitmap(bitmap);
						peixunBtn2.setVisibility(View.GONE);
						peixunText2.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {
				// 获得图片的uri
				Uri uri = data.getData();
				// 将uri转换成实际的路径，cursor是一个指向一条数据的地址的指针
				if (uri != null) {
					try {
						// Queries the returned Uri for the DATA column and takes the first row's
						// value as the file path for the current slot.
						String[] proj = { MediaColumns.DATA };
						Cursor actualimagecursor = managedQuery(uri, proj,
								null, null, null);

						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaColumns.DATA);
						actualimagecursor.moveToFirst();

						String img_path = actualimagecursor
								.getString(actual_image_column_index);
						if (current_pic == 4) {
							peixunPath1 = img_path;
							bitmap = Bimp.revitionImageSize(peixunPath1);
							bitmap = ImageTools.rotateBitmap(bitmap,
									peixunPath1);
							peixunText1.setImageBitmap(bitmap);
							peixunBtn1.setVisibility(View.GONE);
							peixunText1.setVisibility(View.VISIBLE);
						} else if (current_pic == 5) {
							peixunPath2 = img_path;
							bitmap = Bimp.revitionImageSize(peixunPath2);
							bitmap = ImageTools.rotateBitmap(bitmap,
									peixunPath2);
							peixunText2.setImageBitmap(bitmap);
							peixunBtn2.setVisibility(View.GONE);
							peixunText2.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
				Uri uri = data.getData();
				String img_path = "";

				if (uri != null) {
					try {
						// For media-provider documents the id looks like "type:number", and the
						// text after the first ':' is matched against _ID in the external images
						// table. Example: "image:42" gives "42". For other authorities wholeID
						// stays empty and the Uri itself is queried for DATA.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String[] column = { MediaColumns.DATA };
						String sel = MediaColumns._ID + "=?";
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver()
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										column, sel, new String[] { id }, null);

						// If no row is found, img_path stays "". The slot's path is then empty,
						// and TijiaoPeixunPicTask skips that upload because the isNotEmpty check
						// fails.
						int columnIndex = cursor.getColumnIndex(column[0]);

						if (cursor.moveToFirst()) {
							img_path = cursor.getString(columnIndex);
						}
						cursor.close();
						if (current_pic == 4) {
							peixunPath1 = img_path;
							bitmap = Bimp.revitionImageSize(peixunPath1);
							bitmap = ImageTools.rotateBitmap(bitmap, peixunPath1);
							peixunText1.setImageBitmap(bitmap);
							peixunBtn1.setVisibility(View.GONE);
							peixunText1.setVisibility(View.VISIBLE);
						} else if (current_pic == 5) {
							peixunPath2 = img_path;
							bitmap = Bimp.revitionImageSize(peixunPath2);
							bitmap = ImageTools.rotateBitmap(bitmap, peixunPath2);
							peixunText2.setImageBitmap(bitmap);
							peixunBtn2.setVisibility(View.GONE);
							peixunText2.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
						Logger.e(TAG, ex.getMessage(), ex);
					}
				}
			} else if (requestCode == REQUEST_CODE_APPLY) {
				// Step 4 finished with OK, so the OK result is propagated to this screen's caller.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 提交培训证书
	 * */
	class TijiaoPeixunTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog stays up during the save and is hidden in onPostExecute.
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				// Sends the loaded record and the edited one together. Any exception leaves result
				// null, which onPostExecute treats as a failure.
				result = ServiceManagerLocalArea.updateZhengshuPeixunList(
						ApplyZhiyeAvatarActivityStep3.this, zhengshuPeixun, zhengshuPeixunUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// On success, image ids, states and paths are cleared so a later submit neither
			// re-uploads nor re-sends old scans. The list is then reloaded, and step 4 starts for
			// a result.
			if (result != null && result.isSuccess()) {
				peixunImageId1 = "";
				peixunImageId2 = "";
				peixunImageState1 = 0;
				peixunImageState2 = 0;
				peixunPath1 = "";
				peixunPath2 = "";
				new GetZhengshuPeixunList().execute();
				Intent intent = new Intent(ApplyZhiyeAvatarActivityStep3.this, ApplyZhiyeAvatarActivityStep4.class);
				intent.putExtra(".zhengshu_id", zhiyeId);
				startActivityForResult(intent, REQUEST_CODE_APPLY);
			} else {
				MyToast.show("保存失败");
			}
		}
	}

	/**
	 * 提交培训证书扫描件
	 * */
	class TijiaoPeixunPicTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog is hidden in onPostExecute before TijiaoPeixunTask shows its own.
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				// Slot 1 is uploaded only if it has a path and is still pending. An empty reply
				// returns CODE_UPLOAD_IMAGE_FAILURE at once, so slot 2 is not tried.
				if (StringKit.isNotEmpty(peixunPath1) && peixunImageState1 == 0) {
					String resultTemp = ServiceManagerLocalArea.uploadRenzhengImageFile(
							ApplyZhiyeAvatarActivityStep3.this, "trainHistory", peixunPath1);
					if (StringKit.isNotEmpty(resultTemp)) {
						peixunImageState1 = 1;
						peixunImageId1 = resultTemp;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				// Slot 2 follows the same rule. If neither slot needs an upload, control falls
				// through to success without a network call.
				if (StringKit.isNotEmpty(peixunPath2) && peixunImageState2 == 0) {
					String resultTemp = ServiceManagerLocalArea.uploadRenzhengImageFile(
							ApplyZhiyeAvatarActivityStep3.this, "trainHistory", peixunPath2);
					if (StringKit.isNotEmpty(resultTemp)) {
						peixunImageState2 = 1;
						peixunImageId2 = resultTemp;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}

				result = CODE_UPLOAD_SUCCESS;

			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				result = CODE_UPLOAD_FAILURE;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();

			// If no picture was uploaded in this run, the ids still hold what earlier runs left:
			// null before any upload, or "" after a successful save. Any code other than success
			// shows the failure toast.
			if (result == CODE_UPLOAD_SUCCESS) {
				zhengshuPeixunUpdate.setScanPic(peixunImageId1);
				zhengshuPeixunUpdate.setScanPic2(peixunImageId2);
				new TijiaoPeixunTask().execute();

			} else {

				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}
	}

	/**
	 * 获取培训证书列表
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
				// On an exception mList stays null, and onPostExecute leaves the form untouched.
				mList = ServiceManagerLocalArea.getZhengshuPeixunList(ApplyZhiyeAvatarActivityStep3.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}

			return mList;
		}

		@Override
		protected void onPostExecute(ZhengshuPeixunList result) {
			super.onPostExecute(result);
			// A null or empty list leaves the form blank, and zhengshuPeixun remains null until
			// submit creates it.
			if (result == null || result.getPeixunList() == null
					|| result.getPeixunList().size() == 0) {
				return;
			} else {
				List<ZhengshuPeixun> resultList = result.getPeixunList();
				// The first record becomes zhengshuPeixun, the base record sent with every later
				// save.
				ZhengshuPeixun peixun1 = resultList.get(0);
				zhengshuPeixun = peixun1;
				mPeixunStartTime1.setText(peixun1.getBeginTime());
				mPeixunEndTime1.setText(peixun1.getEndTime());
				mPeixunName1.setText(peixun1.getCourseName());
				mPeixunJigou1.setText(peixun1.getInstitution());
				// A non-empty filename shows the image view and hides the button; the scan is
				// loaded by URL only when scanPic is also non-empty.
				if (StringKit.isNotEmpty(peixun1.getFilename())) {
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

				// A second record opens the second form, and its id and fields are copied into
				// zhengshuPeixun's *2 fields, so one object carries both records to the update
				// call.
				if (resultList.size() > 1) {
					ZhengshuPeixun peixun2 = resultList.get(1);

					mAddOtherPeixun.setVisibility(View.GONE);
					peixunLinearLayout2.setVisibility(View.VISIBLE);
					mPeixunStartTime2.setText(peixun2.getBeginTime());
					mPeixunEndTime2.setText(peixun2.getEndTime());
					mPeixunName2.setText(peixun2.getCourseName());
					mPeixunJigou2.setText(peixun2.getInstitution());
					if (StringKit.isNotEmpty(peixun2.getFilename())) {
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

}
