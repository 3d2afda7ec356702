/*
 * Loads the user's stored profile and fills a form with it, and lets the user attach a front and a
 * back ID card photo from the camera or a picker. On confirm, it validates the fields and copies
 * only the values that differ from the loaded profile into a separate update object. If anything
 * changed, three tasks run in a chain: upload photos, then save the profile, then submit the
 * application. If nothing changed, only the submission runs. The field current_pic picks which of
 * the two photo slots a picker result belongs to, and path1/path2 hold the files waiting to be
 * uploaded.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuBaseInfo;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.view.URLSpanCustom;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApplyQingganAvatarActivity extends BackActivity {
	
	/**
	 * Tag passed to every Logger call in this activity.
	 */
	private final String TAG = this.getClass().getSimpleName();	
	private EditText mEtPhone;
	private EditText mEtName;
	private EditText mEtCountry;
	private EditText mEtCity;
	private EditText mEtIdCard;
	
	private ImageView mIdCardPhoto1;
	private LinearLayout mIdCardPhoto1Layout;
	private ImageView mIdCardPhoto2;
	private LinearLayout mIdCardPhoto2Layout;
	
	private Button mConfirmBtn;
	
	private CheckBox mCbDisclaimer;
	private TextView mTvDisclaimer;
	
	/**
	 * Tells onActivityResult which source returned: camera capture, the legacy content picker used
	 * below API 19, or the document picker used on API 19 and later.
	 */
	private int REQUEST_CODE_LOCAL = 100;
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	
	/**
	 * Codes returned by TijiaoBasePicTask.doInBackground. Only CODE_UPLOAD_SUCCESS continues the
	 * chain; the other two both end in the same failure toast.
	 */
	private final int CODE_UPLOAD_SUCCESS = 200;
	private final int CODE_UPLOAD_FAILURE = 300;
	private final int CODE_UPLOAD_IMAGE_FAILURE = 400;
	
	/**
	 * path1/path2 are the local files chosen for the front and back slots, and they are what gets
	 * uploaded. An empty string means no new image was picked for that slot. photoPath1/2 are the
	 * files the camera writes to, and they are copied into path1/2 only after the camera returns
	 * RESULT_OK.
	 */
	private String path1 = "";
	private String photoPath1 = "";
	private String path2 = "";
	private String photoPath2 = "";
	
	/**
	 * Random UUID-based .jpg names that selectPictureFromCamera uses to build the capture target
	 * file for each slot.
	 */
	private String filename1 = "";
	private String filename2 = "";
	
	/**
	 * Server ids returned by the image upload, later set as the front and back picture ids on the
	 * update object.
	 */
	private String imageId1;
	private String imageId2;
	
	/**
	 * 0 means the slot's current path has not been uploaded yet, and 1 means it has.
	 * onActivityResult resets the state to 0 whenever a new image arrives. After a partial
	 * failure, a retry therefore re-uploads only the slots still at 0.
	 */
	private int imageState1 = 0;
	private int imageState2 = 0;
	
	/**
	 * 0 selects the front slot and 1 the back. It is set before the picker opens and read when the
	 * result comes back, so it has to survive activity recreation; onSaveInstanceState stores it
	 * for that reason.
	 */
	private int current_pic = 0;
	
	private String qingganId = "";
	
	/**
	 * zhengshuBaseInfo is the profile as loaded from the server and is used only for change
	 * detection. zhengshuBaseInfoUpdate collects just the fields the user changed, plus the photo
	 * ids.
	 */
	private ZhengshuBaseInfo zhengshuBaseInfo;
	private ZhengshuBaseInfo zhengshuBaseInfoUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity may be recreated while the camera app is in front. Without restoring the
		// capture paths and the slot, onActivityResult would decode an empty path or fill the
		// wrong slot.
		if (savedInstanceState != null) {
			photoPath1 = savedInstanceState.getString("photoPath1", "");
			photoPath2 = savedInstanceState.getString("photoPath2", "");
			current_pic = savedInstanceState.getInt("current_pic", 0);
		}
		setContentView(R.layout.new_apply_qinggan_activity);
		setTitle("情感陪聊");
		initViews();
		// The id read here is sent later by TijiaoApplyTask. The profile fetch runs asynchronously
		// and fills the form when it finishes.
		qingganId = this.getIntent().getStringExtra(".zhengshu_id");
		new GetZhengshuBaseInfoTask().execute();
	}
	
	private void initViews(){
		mEtPhone = (EditText) findViewById(R.id.zhengshu_phone_text);
		mEtName = (EditText) findViewById(R.id.zhengshu_name_text);
		mEtCountry = (EditText) findViewById(R.id.zhengshu_country_text);
		mEtCity = (EditText) findViewById(R.id.zhengshu_city_text);
		mEtIdCard = (EditText) findViewById(R.id.zhengshu_idcard_num_edit);
		mIdCardPhoto1Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo1_layout);
		mIdCardPhoto1 = (ImageView) findViewById(R.id.zhengshu_idcard_photo1_pic);
		mIdCardPhoto2Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo2_layout);
		mIdCardPhoto2 = (ImageView) findViewById(R.id.zhengshu_idcard_photo2_pic);
		mConfirmBtn = (Button) findViewById(R.id.confirm_to_apply);
		
		mIdCardPhoto1Layout.setOnClickListener(onClick);
		mIdCardPhoto2Layout.setOnClickListener(onClick);
		mConfirmBtn.setOnClickListener(onClick);
		
		mCbDisclaimer = (CheckBox) findViewById(R.id.apply_disclaimer_checkbox);
		mTvDisclaimer = (TextView) findViewById(R.id.apply_disclaimer_text);
		// The confirm button is usable only while the disclaimer box is ticked; unticking it
		// disables the button again.
		mCbDisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mConfirmBtn.setEnabled(true);
				}else{
					mConfirmBtn.setEnabled(false);
				}
			}
		});
		// The whole disclaimer title becomes one link span pointing at the provider-terms page on
		// the configured web host, with colour added. LinkMovementMethod is required, or taps
		// never reach the span.
		String urlService = PropUtils.getWebHost(this) + "/discovery/providerTerm";
		URLSpanCustom span = new URLSpanCustom(urlService, getString(R.string.title_fuwufang_disclaimer), 3);
		SpannableString ss = new SpannableString(getString(R.string.title_fuwufang_disclaimer));
		ss.setSpan(span, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.venus_blue)),0,ss.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mTvDisclaimer.append(ss);
		mTvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.confirm_to_apply:
				// Both objects are created lazily. If the profile fetch failed, zhengshuBaseInfo
				// is a fresh object, and equalsIgnoreCase against its values then reports every
				// non-empty field as changed.
				if(zhengshuBaseInfoUpdate == null){
					zhengshuBaseInfoUpdate = new ZhengshuBaseInfo();
				}
				if(zhengshuBaseInfo == null){
					zhengshuBaseInfo = new ZhengshuBaseInfo();
				}
				// Phone, name, country and city are required and checked in that order. The first
				// failure shows an error on that field, focuses it and abandons the whole submit.
				// Each value that passes is compared case-insensitively with the loaded profile.
				boolean hasChange = false;
				String phone = mEtPhone.getText().toString().trim();
				if(StringKit.isEmpty(phone)){
					mEtPhone.setError(getString(R.string.F000001E,getString(R.string.apply_phone_num)));
					mEtPhone.requestFocus();
					return;
				}else if(!Utils.checkPhone(phone)){
					mEtPhone.setError(getString(R.string.apply_phone_error_prompt));
					mEtPhone.requestFocus();
					return;
				}else if(!phone.equalsIgnoreCase(zhengshuBaseInfo.getPhoneNo())){
					hasChange = true;
					zhengshuBaseInfoUpdate.setPhoneNo(phone);
				}
				String name = mEtName.getText().toString().trim();
				if(StringKit.isEmpty(name)){
					mEtName.setError(getString(R.string.F000001E,getString(R.string.apply_true_name)));
					mEtName.requestFocus();
					return;
				}else if(!name.equalsIgnoreCase(zhengshuBaseInfo.getRealName())){
					hasChange = true;
					zhengshuBaseInfoUpdate.setRealName(name);
				}
				String country = mEtCountry.getText().toString().trim();
				if(StringKit.isEmpty(country)){
					mEtCountry.setError(getString(R.string.F000001E,getString(R.string.apply_country)));
					mEtCountry.requestFocus();
					return;
				}else if(!country.equalsIgnoreCase(zhengshuBaseInfo.getCountry())){
					hasChange = true;
					zhengshuBaseInfoUpdate.setCountry(country);
				}
				String city = mEtCity.getText().toString().trim();
				if(StringKit.isEmpty(city)){
					mEtCity.setError(getString(R.string.F000001E,getString(R.string.apply_city)));
					mEtCity.requestFocus();
					return;
				}else if(!city.equalsIgnoreCase(zhengshuBaseInfo.getCity())){
					hasChange = true;
					zhengshuBaseInfoUpdate.setCity(city);
				}
				// The ID card number is optional: an empty value skips format validation. It is
				// still compared with the stored value, so clearing a stored number records an
				// empty string as a change.
				String idCardNum = mEtIdCard.getText().toString().trim();
				if(StringKit.isNotEmpty(idCardNum) && !Utils.checkIdCardNum(idCardNum)){
					mEtIdCard.setError(getString(R.string.apply_idcard_num_error_prompt));
					mEtIdCard.requestFocus();
					return;
				}else if(!idCardNum.equalsIgnoreCase(zhengshuBaseInfo.getIdCard())){
					hasChange = true;
					zhengshuBaseInfoUpdate.setIdCard(idCardNum);
				}
				// A newly picked photo in either slot counts as a change even when no text field
				// differs.
				if(StringKit.isNotEmpty(path1) || StringKit.isNotEmpty(path2)){
					hasChange = true;
				}
				// When something changed, the chain runs upload photos, then TijiaoBaseTask, then
				// TijiaoApplyTask. Otherwise the application is submitted directly.
				if(hasChange){
					new TijiaoBasePicTask().execute();
				}else{
					new TijiaoApplyTask().execute();
				}
			
				break;
			case R.id.zhengshu_idcard_photo1_layout:
				// Record the slot before the dialog opens, because the picker result handler reads
				// it.
				current_pic = 0;
				showPhotoDialog();
				break;
			case R.id.zhengshu_idcard_photo2_layout:
				current_pic = 1;
				showPhotoDialog();
				break;
			default:
				break;
			
			}
		}
	};
	
	private void showPhotoDialog(){
		new AlertDialog.Builder(ApplyQingganAvatarActivity.this)
		.setTitle("上传图片")
		.setItems(R.array.dialog_upload_pic_items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens the camera and index 1 opens the local picker, matching the order
				// of the items array.
				switch (which) {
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
	
	private void selectPictureFromCamera(){
		// Captures go into an app-specific directory under external files, created on first use.
		String sdPath = getExternalFilesDir(null) + "/image/";
		try {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File dir = new File(sdPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File tempfile;
			// Each capture gets a new UUID file name. Its path is kept in photoPath1/2 and also
			// written to preferences under a per-slot key.
			if(current_pic == 0){
				filename1 = java.util.UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(sdPath + filename1);
				photoPath1 = tempfile.getPath();
				PreferenceKit.putString(ApplyQingganAvatarActivity.this, "img_apply1", sdPath + filename1);
			}else{
				filename2 = java.util.UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(sdPath + filename2);
				photoPath2 = tempfile.getPath();
				PreferenceKit.putString(ApplyQingganAvatarActivity.this, "img_apply2", sdPath + filename2);
			}
			// The camera writes the full-size image to this file Uri, so onActivityResult reads
			// photoPath1/2 rather than the result intent.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
			startActivityForResult(i, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}
	private void selectPictureFromLocal(){
		
		// Below API 19, ACTION_GET_CONTENT is used, and its result is resolved to a file path
		// through the MediaStore DATA column. From API 19 on, ACTION_OPEN_DOCUMENT is used with
		// its own request code.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setType("image/*");
			if(current_pic == 0){
				filename1 = java.util.UUID.randomUUID().toString() + ".jpg";
			}else{
				if(current_pic == 1){
					filename2 = java.util.UUID.randomUUID().toString() + ".jpg";
				}
			}
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_LOCAL);
		}else{
			try {
				Intent intent;
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				if(current_pic == 0){
					filename1 = java.util.UUID.randomUUID().toString() + ".jpg";
				}else{
					if(current_pic == 1){
						filename2 = java.util.UUID.randomUUID().toString() + ".jpg";
					}
				}
				startActivityForResult(intent,REQUEST_CODE_LOCAL_KITKAT);
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath1", photoPath1);
		outState.putString("photoPath2", photoPath2);
		outState.putInt("current_pic", current_pic);
	}
	/**
	 * Streams the content behind the Uri into a new UUID-named .jpg in the cache directory and
	 * returns that file's path. This gives the upload a real file when a document cannot be mapped
	 * to one. The loop ends when read returns 0 or -1, and both streams are closed in finally.
	 */
	private String copyToCache(Uri uri) throws IOException {
		File out = new File(getCacheDir(), java.util.UUID.randomUUID().toString() + ".jpg");
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} finally {
			in.close();
			os.close();
		}
		return out.getPath();
	}
	@SuppressLint("NewApi") @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, requestCode+"--------------onActivityResult--------------"+resultCode);
		String imgPath;
		
		Bitmap bm;
		// Cancelled or failed picks change nothing. A successful pick marks the current slot as
		// not uploaded so that the new image is sent.
		if (resultCode == Activity.RESULT_OK) {
			if (current_pic == 0) {
				imageState1 = 0;
			} else if (current_pic == 1) {
				imageState2 = 0;
			}
			if (requestCode == REQUEST_CODE_CAMERA) {
				if(current_pic == 0){
					
					// The bitmap is decoded downsampled by Bimp.revitionImageSize and then rotated
					// by ImageTools using the file path. If decoding throws, the preview is set to
					// null, but the path is still recorded for upload.
					bm = null;
					try {
						bm = Bimp.revitionImageSize(photoPath1);
						bm = ImageTools.rotateBitmap(bm, photoPath1);
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					path1 = photoPath1;
					mIdCardPhoto1.setImageBitmap(bm);
				}else{
					if(current_pic == 1){
						bm = null;
						try {
							bm = Bimp.revitionImageSize(photoPath2);
							bm = ImageTools.rotateBitmap(bm, photoPath2);
						} catch (IOException e) {
							e.printStackTrace();
						}
					
						path2 = photoPath2;
						mIdCardPhoto2.setImageBitmap(bm);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {
				// Legacy picker: query the returned Uri for the DATA column and take the file path
				// from the first row.
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					try {
						String[] proj = {MediaStore.Images.Media.DATA};  
			            Cursor actualimagecursor = managedQuery(selectedImage,proj,null,null,null);  
			            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
			            actualimagecursor.moveToFirst();             
			            String img_path = actualimagecursor.getString(actual_image_column_index);  
			            if(current_pic == 0){
							path1 = img_path;
							bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);
							
							mIdCardPhoto1.setImageBitmap(bm);
						}else{
							if(current_pic == 1){
								path2 = img_path;
								bm = Bimp.revitionImageSize(path2);
								bm = ImageTools.rotateBitmap(bm, path2);
							
								mIdCardPhoto2.setImageBitmap(bm);
							}
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			}else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
		        Uri uri = data.getData();
		        if (uri != null) {
		        	try {
		        		imgPath = "";
			        	// Media-provider document ids have the form type:id, for example image:42,
			        	// which splits into image and 42. The part after the colon is then looked
			        	// up as _ID in the external images table to get the file path.
			        	String wholeID = DocumentsContract.getDocumentId(uri);
		            	String[] parts = wholeID.split(":");
		            	if ("com.android.providers.media.documents".equals(uri.getAuthority()) && parts.length > 1) {
		            	String id = parts[1];
		            	String[] column = { MediaStore.Images.Media.DATA }; 
		            	String sel = MediaStore.Images.Media._ID + "=?";
		            	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
		            	int columnIndex = cursor.getColumnIndex(column[0]);
		            	if (cursor.moveToFirst()) {
		            		imgPath = cursor.getString(columnIndex);
		                }
		                cursor.close();
		            	}
		            	// The path stays empty when the authority is a different provider or no
		            	// row matched. In that case the content is copied into the cache and the
		            	// copy is used instead.
		            	if (StringKit.isEmpty(imgPath)) {
		            		imgPath = copyToCache(uri);
		            	}
		                
		                if(current_pic == 0){
							path1 = imgPath;
							bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);
							
							mIdCardPhoto1.setImageBitmap(bm);
						}else{
							if(current_pic == 1){
								path2 = imgPath;
								bm = Bimp.revitionImageSize(path2);
								bm = ImageTools.rotateBitmap(bm, path2);
							
								mIdCardPhoto2.setImageBitmap(bm);
							}
						}
		        	} catch (Exception e) {
		        		Logger.e(TAG, e.getMessage(), e);
					}
		        }
			}
		}
	}
	/**
	 * Final step of the chain. It submits the application for qingganId; on success it reports
	 * RESULT_OK to the caller and closes the screen. A null callback, caused by an exception, is
	 * treated as failure.
	 */
	class TijiaoApplyTask extends AsyncTask<Void, Void, ServiceCallback> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				String allIds = "";
				callback = ServiceManagerLocalArea.localAreaNewRenzheng(ApplyQingganAvatarActivity.this, qingganId, allIds);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if(result != null && result.isSuccess()){
				MyToast.show("提交成功，请耐心等待审核");
				setResult(Activity.RESULT_OK);
				finish();
			}else{
				MyToast.show("提交失败");
			}
		}
	}
	/**
	 * Saves the collected profile changes. Only a successful save moves on to the application
	 * submit; a failure shows a toast and stops the chain.
	 */
	class TijiaoBaseTask extends AsyncTask<Void, Void, ServiceCallback> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				callback = ServiceManagerLocalArea.updateZhengshuBaseInfo(ApplyQingganAvatarActivity.this,zhengshuBaseInfoUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if(result != null && result.isSuccess()){
				new TijiaoApplyTask().execute();
			}else{
				MyToast.show("保存失败");
			}
		}
	}
	/**
	 * Uploads the front photo first and then the back. Each slot is uploaded only when it has a
	 * path and its state is still 0. An empty id returned for the front stops at once with the
	 * image-failure code, so the back is not tried. Any exception yields CODE_UPLOAD_FAILURE.
	 */
	class TijiaoBasePicTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			String id = "";
			try {
				if(StringKit.isNotEmpty(path1) && imageState1 == 0){
					//先上传图片
					id = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyQingganAvatarActivity.this,"idcardFront", path1);
					if(StringKit.isNotEmpty(id)){
						imageState1 = 1;
						imageId1 = id;
					}else{
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				if(StringKit.isNotEmpty(path2) && imageState2 == 0){
					//先上传图片
					id = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyQingganAvatarActivity.this,"idcardBack", path2);
					if(StringKit.isNotEmpty(id)){
						imageState2 = 1;
						imageId2 = id;
					}else{
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				result = CODE_UPLOAD_SUCCESS;
			} catch (Exception e) {
				result = CODE_UPLOAD_FAILURE;
				Logger.e(TAG, e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if(result == CODE_UPLOAD_SUCCESS){
				// A slot with no newly uploaded photo in this session has a null id here, and that
				// null is set on the update object as it is.
				zhengshuBaseInfoUpdate.setIdCardPicFrontId(imageId1);
				zhengshuBaseInfoUpdate.setIdCardPicBackId(imageId2);
				new TijiaoBaseTask().execute();
			}else{
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Fetches the stored profile with a progress indicator. On success it keeps the result as the
	 * comparison snapshot and fills the form, including any existing photo URLs, which the shared
	 * ImageLoader displays. A null result shows a network-failure toast; a non-success result
	 * leaves the form empty.
	 */
	class GetZhengshuBaseInfoTask extends AsyncTask<Void, Void, ZhengshuBaseInfo> {

		@Override
		protected ZhengshuBaseInfo doInBackground(Void... params) {
			ZhengshuBaseInfo baseInfo = null;
			try {
				baseInfo = ServiceManagerLocalArea.getZhengshuBaseInfo(ApplyQingganAvatarActivity.this);
			}catch (Exception e){
				Logger.e(TAG, e.getMessage(), e);
			}
			return baseInfo;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(ZhengshuBaseInfo result) {
			hideProgress();
			if(result != null) {
				if (result.isSuccess()) {
					if(result != null){
						zhengshuBaseInfo = result;
						mEtPhone.setText(result.getPhoneNo());
						mEtName.setText(result.getRealName());
						mEtCountry.setText(result.getCountry());
						mEtCity.setText(result.getCity());
						mEtIdCard.setText(result.getIdCard());
						if(StringKit.isNotEmpty(result.getIdCardPicFrontUrl())){
							ImageLoader.getInstance().displayImage(result.getIdCardPicFrontUrl(), mIdCardPhoto1);
						}
						if(StringKit.isNotEmpty(result.getIdCardPicBackUrl())){
							ImageLoader.getInstance().displayImage(result.getIdCardPicBackUrl(), mIdCardPhoto2);
						}
					}else{
						MyToast.show(R.string.msg_network_fail);
					}
				}
			}else{
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
