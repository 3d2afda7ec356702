/*
 * Collects a phone number, name, country, city, an optional ID number and two ID photos, then
 * submits them in two background steps before opening the next screen. On creation a task loads
 * saved info from ServiceManagerLocalArea and fills the fields and pictures. Tapping a photo area
 * sets current_pic and offers camera or gallery, and onActivityResult stores the picked file in
 * path1 or path2 and previews it. The next button checks the fields in order, TijiaoBasePicTask
 * uploads photos not yet sent, and on success TijiaoBaseTask sends the info object and opens
 * ApplyZhiyeAvatarActivityStep2.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuBaseInfo;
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

public class ApplyZhiyeAvatarActivity extends BackActivity {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Request codes given to startActivityForResult; onActivityResult branches on them, so each
	 * value must stay distinct from the others.
	 */
	private int REQUEST_CODE_LOCAL = 100; 
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	private int REQUEST_CODE_APPLY = 105;
	/**
	 * Result codes from TijiaoBasePicTask: only 200 lets the submit chain go on, 400 means the
	 * server returned an empty id for a photo, and 300 means an exception was thrown during
	 * upload.
	 */
	private final int CODE_UPLOAD_SUCCESS =200;
	private final int CODE_UPLOAD_FAILURE =300;
	private final int CODE_UPLOAD_IMAGE_FAILURE =400;

	private EditText mEtPhone;
	private EditText mEtName;
	private EditText mEtCountry;
	private EditText mEtCity;
	private EditText mEtIdCard;
	private LinearLayout mIdCardPhoto1Layout;
	private ImageView mIdCardPhoto1;
	private LinearLayout mIdCardPhoto2Layout;
	private ImageView mIdCardPhoto2;
	private Button mNextBtn;

	/**
	 * Form model filled by the load task or created on the first next click; both submit tasks
	 * read it, and the photo ids are set on it between them.
	 */
	private ZhengshuBaseInfo zhengshuBaseInfo;

	/**
	 * path1 and path2 are the files that will be uploaded for the front and back slot; an empty
	 * path makes the upload skip that slot. photoPath1 and photoPath2 are camera target files and
	 * go into the saved state, because the camera app can run while this activity is destroyed and
	 * rebuilt.
	 */
	private String path1 = "";
	private String photoPath1 = "";
	private String path2 = "";
	private String photoPath2 = "";
	private String filename1 = "";
	private String filename2 = "";
	/**
	 * 0 means the slot still needs uploading, 1 means it was uploaded and imageId holds the server
	 * id. A new picture resets its slot to 0, so after a failed submit an unchanged photo is not
	 * sent again.
	 */
	private int imageState1 = 0;
	private int imageState2 = 0;
	private String imageId1;
	private String imageId2;

	/**
	 * Slot chosen before opening the picker (0 front, 1 back) and read again when the result
	 * arrives, so it is saved and restored with the camera paths.
	 */
	private int current_pic=0;
	private String zhiyeId="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before the layout and views exist so a pending camera result can still find its
		// target path.
		if (savedInstanceState != null) {
			current_pic = savedInstanceState.getInt("current_pic", 0);
			photoPath1 = savedInstanceState.getString("photoPath1");
			photoPath2 = savedInstanceState.getString("photoPath2");
		}
		setContentView(R.layout.new_apply_zhiye_activity);
		setTitle("职业规划师");
		// The id is not used here except to be forwarded to the next screen.
		zhiyeId=getIntent().getStringExtra(".zhengshu_id");
		initViews();
		new GetZhengshuBaseInfoTask().execute();
	}

	private void initViews() {
		mEtPhone = (EditText)findViewById(R.id.zhengshu_phone_text);
		mEtName = (EditText)findViewById(R.id.zhengshu_name_text);
		mEtCountry = (EditText)findViewById(R.id.zhengshu_country_text);
		mEtCity = (EditText)findViewById(R.id.zhengshu_city_text);
		mEtIdCard = (EditText)findViewById(R.id.zhengshu_idcard_num_edit);
		mIdCardPhoto1Layout = (LinearLayout)findViewById(R.id.zhengshu_idcard_photo1_layout);
		mIdCardPhoto1 = (ImageView)findViewById(R.id.zhengshu_idcard_photo1_pic);
		mIdCardPhoto2Layout = (LinearLayout)findViewById(R.id.zhengshu_idcard_photo2_layout);
		mIdCardPhoto2 = (ImageView)findViewById(R.id.zhengshu_idcard_photo2_pic);
		mNextBtn = (Button)findViewById(R.id.zhiye_next_btn1);

		mIdCardPhoto1Layout.setOnClickListener(onClick);
		mIdCardPhoto2Layout.setOnClickListener(onClick);
		mNextBtn.setOnClickListener(onClick);
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.zhengshu_idcard_photo1_layout:
				current_pic = 0;
				showPhotoDialog();
				break;
			case R.id.zhengshu_idcard_photo2_layout:
				current_pic = 1;
				showPhotoDialog();
				break;
			case R.id.zhiye_next_btn1:
				// Still null if the load task failed, returned a non-success result or has not
				// finished yet.
				if (zhengshuBaseInfo == null) {
					zhengshuBaseInfo = new ZhengshuBaseInfo();
				}

				// Fields are checked top to bottom; the first failing one gets an error and focus
				// and the click returns without submitting. Values that already passed stay set on
				// the object.
				String phone = mEtPhone.getText().toString().trim();
				if (StringKit.isEmpty(phone)) {
					mEtPhone.setError(getString(R.string.F000001E, getString(R.string.apply_phone_num)));
					mEtPhone.requestFocus();
					return;
				}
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

				// The ID number is optional: an empty value skips the format check and is stored
				// as an empty string.
				String idCardNum = mEtIdCard.getText().toString().trim();
				if (StringKit.isNotEmpty(idCardNum)) {
					if (!Utils.checkIdCardNum(idCardNum)) {
						mEtIdCard.setError(getString(R.string.apply_idcard_num_error_prompt));
						mEtIdCard.requestFocus();
						return;
					}
				}
				zhengshuBaseInfo.setIdCard(idCardNum);

				// Photos are not required here; slots without a path are simply not uploaded.
				new TijiaoBasePicTask().execute();
				break;
			}
		}
	};

	private void showPhotoDialog() {
		new AlertDialog.Builder(this)
		.setTitle("上传图片")
		.setItems(R.array.dialog_upload_pic_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Item index follows the order in R.array.dialog_upload_pic_items: 0 starts the
				// camera, 1 the picker; other indexes do nothing.
				switch (arg1) {
				case 0:
					selectPictureFromCamera();
					break;


				case 1:
					selectPictureFromLocal();
					break;


				default:


					break;

				}
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}

	private void selectPictureFromCamera() {
		// Captures go to an image folder under the app's external files directory, created on
		// first use.
		String folderPath = getExternalFilesDir(null)
				+ "/image/";
		try {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			File tempfile = null;
			// Each capture gets a new random file name, so a retake never overwrites the earlier
			// file; the full path is also written to preferences under img_apply1 or img_apply2.
			if (current_pic == 0) {
				filename1 = java.util.UUID.randomUUID().toString()
						+ ".jpg";
				tempfile = new File(folderPath + filename1);
				photoPath1 = tempfile.getPath();
				PreferenceKit.putString(this, "img_apply1", folderPath + filename1);
			}
			else 
			{
				filename2 = java.util.UUID.randomUUID().toString()
						+ ".jpg";
				tempfile = new File(folderPath + filename2);
				photoPath2 = tempfile.getPath();
				PreferenceKit.putString(this, "img_apply2", folderPath + filename2);
			}
			// The camera writes the full image to this file and its result carries no data, so
			// onActivityResult reads photoPath1 or photoPath2 instead of the intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempfile));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);

		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}

	}

	private void selectPictureFromLocal() {
		// Below API 19 the picker uses ACTION_GET_CONTENT with REQUEST_CODE_LOCAL; from 19 on it
		// uses ACTION_OPEN_DOCUMENT with REQUEST_CODE_LOCAL_KITKAT, and each code resolves the
		// returned URI to a file path in its own way.
		if (Build.VERSION.SDK_INT < 19){//4.4以下的版本
			Intent intent = new Intent();
			intent.setType("image/*"); 
			if (current_pic == 0) 
			{
				filename1 = java.util.UUID.randomUUID().toString()
						+ ".jpg";

			} else if (current_pic == 1) 
			{
				filename2 = java.util.UUID.randomUUID().toString()
						+ ".jpg";
			}
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_LOCAL);
		}else{//4.4以上的版本
			try
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);  
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");  
				if (current_pic == 0) 
				{
					filename1 = java.util.UUID.randomUUID().toString()
							+ ".jpg";
				} else if (current_pic == 1) 
				{
					filename2 = java.util.UUID.randomUUID().toString()
							+ ".jpg";
				}
				startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);     

			}
			catch(Exception e)
			{}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_pic", current_pic);
		outState.putString("photoPath1", photoPath1);
		outState.putString("photoPath2", photoPath2);
	}


	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.d(TAG, requestCode + "--------------onActivityResult--------------" + resultCode);

		// Cancelled results are ignored, so the previous picture, path and upload state stay as
		// they were.
		if (resultCode == Activity.RESULT_OK) {
			// Any picture result marks the current slot as needing upload; the result from the
			// next screen leaves both states alone.
			if (requestCode != REQUEST_CODE_APPLY) {
				if (current_pic == 0) {
					imageState1 = 0;
				} else {
					imageState2 = 0;
				}
			}
			// The path is recorded even when decoding throws, in which case the preview gets a
			// null bitmap but the file is still uploaded on submit.
			if (requestCode == REQUEST_CODE_CAMERA) {
				if (current_pic == 0) {

					Bitmap bm = null;
					try {
						bm = Bimp.revitionImageSize(photoPath1);
						bm = ImageTools.rotateBitmap(bm, photoPath1);
					} catch (IOException e) {
						e.printStackTrace();
					}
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
				}
			}else if(requestCode == REQUEST_CODE_LOCAL)
			{
				// Resolves the content URI to a file path by reading the first row of its DATA
				// column.
				Uri uri = data.getData();
				if (uri != null) 
				{
					try{
						String[] proj = {MediaStore.Images.Media.DATA};
						Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);
						int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor.getString(actual_image_column_index);

						if (current_pic == 0) {
							path1 = img_path;
							Bitmap bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);

							mIdCardPhoto1.setImageBitmap(bm);
						}
						else if (current_pic == 1) {
							path2 = img_path;
							Bitmap bm = Bimp.revitionImageSize(path2);
							bm = ImageTools.rotateBitmap(bm, path2);

							mIdCardPhoto2.setImageBitmap(bm);
						}
					}
					catch(Exception e){
						Logger.e(TAG,e.getMessage(),e);
					}
				}

			}
			else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) //4.4以上
			{
				Uri uri = data.getData();
				if (uri != null) 
				{
					try{
						String img_path = "";
						// For media documents the id after the colon is looked up by _ID in
						// external images, e.g. a document id of "image:42" gives id "42"; other
						// URIs are queried directly. If no row matches, img_path stays empty and
						// that slot is skipped on upload.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";  
						String id = wholeID.substring(wholeID.indexOf(':') + 1);  
						  
						String[] column = { MediaStore.Images.Media.DATA };     
						String sel = MediaStore.Images.Media._ID + "=?";     

						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().  
						                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   
						                      column, sel, new String[]{ id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);  
						if (cursor.moveToFirst()) {     
						      img_path = cursor.getString(columnIndex);       
						}     

						cursor.close();  

						if (current_pic == 0) {
							path1 = img_path;
							Bitmap bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);
							mIdCardPhoto1.setImageBitmap(bm);
						}
						else if (current_pic == 1) {
							path2 = img_path;
							Bitmap bm = Bimp.revitionImageSize(path2);
							bm = ImageTools.rotateBitmap(bm, path2);
							mIdCardPhoto2.setImageBitmap(bm);
						}
					}
					catch(Exception e){
						Logger.e(TAG,e.getMessage(),e);
					}
				}
			}

			else if (requestCode == REQUEST_CODE_APPLY) {
				setResult(Activity.RESULT_OK);
				finish();
			}						
		}



	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class GetZhengshuBaseInfoTask extends AsyncTask<Void, Void, ZhengshuBaseInfo> {

		@Override
		protected ZhengshuBaseInfo doInBackground(Void... params) {
			ZhengshuBaseInfo res = null;
			try {
				res = ServiceManagerLocalArea.getZhengshuBaseInfo(ApplyZhiyeAvatarActivity.this);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(ZhengshuBaseInfo result) {
			hideProgress();
			// A null result, caused by an exception, shows the network failure toast; a
			// non-success result leaves the form empty without a message.
			if (result != null) {
				if (result.isSuccess()) {
					if (result != null) {
						zhengshuBaseInfo = result;
						mEtPhone.setText(zhengshuBaseInfo.getPhoneNo());
						mEtName.setText(zhengshuBaseInfo.getRealName());
						mEtCountry.setText(zhengshuBaseInfo.getCountry());
						mEtCity.setText(zhengshuBaseInfo.getCity());
						mEtIdCard.setText(zhengshuBaseInfo.getIdCard());
						
						if (StringKit.isNotEmpty(zhengshuBaseInfo.getIdCardPicFrontUrl())) {
							ImageLoader.getInstance().displayImage(zhengshuBaseInfo.getIdCardPicFrontUrl(), mIdCardPhoto1);
						}
						if (StringKit.isNotEmpty(zhengshuBaseInfo.getIdCardPicBackUrl())) {
							ImageLoader.getInstance().displayImage(zhengshuBaseInfo.getIdCardPicBackUrl(), mIdCardPhoto2);
						}
					} else {
						MyToast.show(R.string.msg_network_fail);
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}

	}

	/**
	 * 上传所有图片到服务器
	 */
	class TijiaoBasePicTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer res = CODE_UPLOAD_SUCCESS;
			try {
				// Each slot is uploaded only when it has a path and state 0, and the method
				// returns at the first empty id. Example: front succeeds and back fails, so a
				// retry sends only the back photo.
				if (StringKit.isNotEmpty(path1)) {
					if (imageState1 == 0) {
						String result = ServiceManagerLocalArea
								.uploadRenzhengImageFile(ApplyZhiyeAvatarActivity.this, "idcardFront", path1);
						if (StringKit.isNotEmpty(result)) {
							imageState1 = 1;
							imageId1 = result;
						} else {
							return CODE_UPLOAD_IMAGE_FAILURE;
						}
					}
				}
				if (StringKit.isNotEmpty(path2)) {
					if (imageState2 == 0) {
						String result = ServiceManagerLocalArea
								.uploadRenzhengImageFile(ApplyZhiyeAvatarActivity.this, "idcardBack", path2);
						if (StringKit.isNotEmpty(result)) {
							imageState2 = 1;
							imageId2 = result;
						} else {
							return CODE_UPLOAD_IMAGE_FAILURE;
						}
					}
				}
			} catch (Exception e) {
				// Any exception yields 300; the caller shows the same picture failure toast for
				// 300 and 400.
				Logger.e(TAG, e.toString());
				res = CODE_UPLOAD_FAILURE;
			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// Ids of slots that were never uploaded stay null, or keep the value from an earlier
			// upload, when copied to the info object.
			if (result == CODE_UPLOAD_SUCCESS) {
				zhengshuBaseInfo.setIdCardPicFrontId(imageId1);
				zhengshuBaseInfo.setIdCardPicBackId(imageId2);
				new TijiaoBaseTask().execute();
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}
	}

	/**
	 * 上传数据到服务器
	 */
	class TijiaoBaseTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
	
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			// Stays null on exception, which the post step treats as a failed save.
			ServiceCallback res = null;
			try {
				res = ServiceManagerLocalArea
						.updateZhengshuBaseInfo(ApplyZhiyeAvatarActivity.this, zhengshuBaseInfo);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}

			return res;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();

			if (result != null && result.isSuccess()) {
				// Started for result so that an OK from the next screen reaches the
				// REQUEST_CODE_APPLY branch and closes this screen too.
				Intent intent = new Intent(ApplyZhiyeAvatarActivity.this, ApplyZhiyeAvatarActivityStep2.class);
				intent.putExtra(".zhengshu_id", zhiyeId);
				startActivityForResult(intent, REQUEST_CODE_APPLY);
			} else {
				MyToast.show("保存失败");
			}
		}
	}
}
