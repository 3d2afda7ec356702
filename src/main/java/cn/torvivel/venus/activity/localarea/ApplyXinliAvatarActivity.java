/*
 * Collects an applicant's contact details and two ID card photos, uploads any newly chosen photos,
 * saves the details, and then opens a second application step. onCreate restores the photo state,
 * binds the views, and loads previously saved info in the background to prefill the form. Tapping
 * a photo slot sets current_pic and offers camera or gallery, and onActivityResult decodes the
 * returned image into that slot. The Next button validates the fields and chains TijiaoBasePicTask
 * into TijiaoBaseTask, which starts step two. When step two returns OK, this screen finishes with
 * OK too.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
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
import java.util.UUID;

public class ApplyXinliAvatarActivity extends BackActivity {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Request codes for startActivityForResult. onActivityResult branches on these to tell camera,
	 * gallery (below and from API 19) and step-two results apart.
	 */
	private int REQUEST_CODE_LOCAL = 100; // 本地相册
	private int REQUEST_CODE_CAMERA = 101; // 本地拍照
	private int REQUEST_CODE_LOCAL_KITKAT = 104; // 4.4以上本地相册
	private int REQUEST_CODE_NEXT = 105; // 下一步

	/**
	 * Outcomes returned by TijiaoBasePicTask.doInBackground. Only CODE_UPLOAD_SUCCESS continues to
	 * the details upload; the other two both end in the same failure toast.
	 */
	private final int CODE_UPLOAD_SUCCESS = 200;
	private final int CODE_UPLOAD_FAILURE = 300;
	private final int CODE_UPLOAD_IMAGE_FAILURE = 400;

	private EditText mEtPhone;

	/**
	 * 姓名
	 */
	private EditText mEtName;

	/**
	 * 所在国家
	 */
	private EditText mEtCountry;

	/**
	 * 所在城市
	 */
	private EditText mEtCity;

	/**
	 * 身份证号
	 */
	private EditText mEtIdCard;

	private LinearLayout mIdCardPhoto1Layout;
	private LinearLayout mIdCardPhoto2Layout;

	/**
	 * 下一步
	 */
	private Button mNextBtn;

	// 身份证 正面照 反面照
	private ImageView mIdCardPhoto1;
	private ImageView mIdCardPhoto2;

	/**
	 * path1/path2 are the files actually uploaded, and an empty value skips that upload.
	 * photoPath1/photoPath2 are the camera target files, copied into path1/path2 only after the
	 * camera returns OK.
	 */
	private String path1 = "";
	private String photoPath1 = "";
	private String path2 = "";
	private String photoPath2 = "";
	private String filename1 = "";
	private String filename2 = "";
	/**
	 * Server ids of the uploaded photos. They stay null when no photo was chosen, and that null is
	 * then written into zhengshuBaseInfo.
	 */
	private String imageId1;
	private String imageId2;
	// 是否已上传 0未上传 1已上传
	private int imageState1 = 0;
	private int imageState2 = 0;
	/**
	 * Which slot (0 front, 1 back) the pending picture result belongs to. It is saved with the
	 * instance state because the screen may be recreated while the camera or picker is in front.
	 */
	private int current_pic = 0;
	/**
	 * Application id received from the caller and passed on unchanged to step two.
	 */
	private String xinliId = "";

	/**
	 * Filled from the server on load, or created empty on first submit. Validated fields are
	 * written into it one at a time, so an early return leaves the earlier fields already set.
	 */
	private ZhengshuBaseInfo zhengshuBaseInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_apply_xinli_activity);
		setTitle("心理咨询师");
		// Restores the camera target paths and slot, so a camera result delivered after recreation
		// still finds its file.
		if (savedInstanceState != null) {
			current_pic = savedInstanceState.getInt("current_pic");
			photoPath1 = savedInstanceState.getString("photoPath1");
			photoPath2 = savedInstanceState.getString("photoPath2");
		}
		initViews();
		xinliId = getIntent().getStringExtra(".zhengshu_id");
    	// Prefills the form in the background, with a progress indicator shown meanwhile.
    	new GetZhengshuBaseInfoTask().execute();
	}

	private void initViews() {
		mEtPhone = (EditText) findViewById(R.id.zhengshu_phone_text);
		mEtName = (EditText) findViewById(R.id.zhengshu_name_text);
		mEtCountry = (EditText) findViewById(R.id.zhengshu_country_text);
		mEtCity = (EditText) findViewById(R.id.zhengshu_city_text);

		mEtIdCard = (EditText) findViewById(R.id.zhengshu_idcard_num_edit);

		mIdCardPhoto1Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo1_layout);
		mIdCardPhoto1 = (ImageView) findViewById(R.id.zhengshu_idcard_photo1_pic);
		mIdCardPhoto2Layout = (LinearLayout) findViewById(R.id.zhengshu_idcard_photo2_layout);
		mIdCardPhoto2 = (ImageView) findViewById(R.id.zhengshu_idcard_photo2_pic);

		mNextBtn = (Button) findViewById(R.id.apply_next_btn);

		mNextBtn.setOnClickListener(onClick);
		mIdCardPhoto1Layout.setOnClickListener(onClick);
		mIdCardPhoto2Layout.setOnClickListener(onClick);
	}

	/**
	 * One listener for both photo slots and the Next button, dispatched by view id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.zhengshu_idcard_photo1_layout: // 上传正面照
				current_pic = 0;
				showPhotoDialog();
				break;
			case R.id.zhengshu_idcard_photo2_layout: // 上传反面照
				current_pic = 1;
				showPhotoDialog();
				break;
			case R.id.apply_next_btn:
				// Phone, name, country and city are required, and the phone must also pass
				// Utils.checkPhone. The ID number may be empty but is checked when present. The
				// first failing field gets an error and focus, and nothing is submitted.
				if (zhengshuBaseInfo == null) {
					zhengshuBaseInfo = new ZhengshuBaseInfo();
				}
				String phone = mEtPhone.getText().toString().trim();
				if (StringKit.isEmpty(phone)) {
					mEtPhone.setError(getString(R.string.F000001E,
							getString(R.string.apply_phone_num)));
					mEtPhone.requestFocus();
					return;
				}
				if (!Utils.checkPhone(phone)) {
					mEtPhone
							.setError(getString(R.string.apply_phone_error_prompt));
					mEtPhone.requestFocus();
					return;
				}
				zhengshuBaseInfo.setPhoneNo(phone);

				String name = mEtName.getText().toString().trim();
				if (StringKit.isEmpty(name)) {
					mEtName.setError(getString(R.string.F000001E,
							getString(R.string.apply_true_name)));
					mEtName.requestFocus();
					return;
				}
				zhengshuBaseInfo.setRealName(name);

				String country = mEtCountry.getText().toString().trim();
				if (StringKit.isEmpty(country)) {
					mEtCountry.setError(getString(R.string.F000001E,
							getString(R.string.apply_country)));
					mEtCountry.requestFocus();
					return;
				}
				zhengshuBaseInfo.setCountry(country);

				String city = mEtCity.getText().toString().trim();
				if (StringKit.isEmpty(city)) {
					mEtCity.setError(getString(R.string.F000001E,
							getString(R.string.apply_city)));
					mEtCity.requestFocus();
					return;
				}
				zhengshuBaseInfo.setCity(city);

				String idCardNum = mEtIdCard.getText().toString().trim();
				if (StringKit.isNotEmpty(idCardNum)
						&& !Utils.checkIdCardNum(idCardNum)) {
					mEtIdCard
							.setError(getString(R.string.apply_idcard_num_error_prompt));
					mEtIdCard.requestFocus();
					return;
				}
				zhengshuBaseInfo.setIdCard(idCardNum);

				// 提交
				new TijiaoBasePicTask().execute();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Item 0 of the dialog array opens the camera and item 1 the local picker. Any other index and
	 * Cancel do nothing.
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
						}).setNegativeButton("取消", null).show();
	}

	public String changedate(String date) {
		if (date != null) {
			if (date.length() == 1) {
				return "0" + date;
			}
		}
		return date;
	}

	/**
	 * 从相机获取图片
	 */
	private void selectPictureFromCamera() {
		// The photo is written to a fresh random .jpg under the app's external files image folder.
		// Its path is kept in photoPath1 or photoPath2 for onActivityResult and is also stored in
		// preferences under img_apply1 or img_apply2.
		String folderPath = getExternalFilesDir(null)
				+ "/image/";
		try {
			Intent i_carema = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			File tempfile = null;
			if (current_pic == 0) {
				filename1 = UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(folderPath + filename1);
				photoPath1 = tempfile.getPath();
				PreferenceKit.putString(this, "img_apply1", folderPath
						+ filename1);
			} else {
				filename2 = UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(folderPath + filename2);
				photoPath2 = tempfile.getPath();
				PreferenceKit.putString(this, "img_apply2", folderPath
						+ filename2);
			}

			i_carema.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
			startActivityForResult(i_carema, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 从本地获取图
	 */
	private void selectPictureFromLocal() {
		// Below API 19 the picker uses ACTION_GET_CONTENT, and onActivityResult resolves its URI
		// with managedQuery. From API 19 ACTION_OPEN_DOCUMENT returns document URIs that need a
		// different lookup.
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the slot and camera paths across recreation, and onCreate reads them back.
		outState.putInt("current_pic", current_pic);
		outState.putString("photoPath1", photoPath1);
		outState.putString("photoPath2", photoPath2);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, requestCode + "--------------onActivityResult--------------" + resultCode);
		// Cancelled results are ignored entirely, so the slot keeps its previous picture and
		// upload state.
		if (resultCode == RESULT_OK) {
			// A new picture marks its slot as not uploaded, so the next submit sends it. The other
			// slot keeps its state, so an already uploaded photo is not sent again.
			if (requestCode != REQUEST_CODE_NEXT) {
				if (current_pic == 0) {
					imageState1 = 0;
				} else {
					imageState2 = 0;
				}
			}

			if (requestCode == REQUEST_CODE_CAMERA) { // 相机返回
				Bitmap bm = null;
				// 拍照结果保存在预先指定的文件路径中
				if (current_pic == 0) {
					try {
						bm = Bimp.revitionImageSize(photoPath1);
						bm = ImageTools.rotateBitmap(bm, photoPath1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					path1 = photoPath1;
					mIdCardPhoto1.setImageBitmap(bm);
				} else if (current_pic == 1) {
					try {
						bm = Bimp.revitionImageSize(photoPath2);
						bm = ImageTools.rotateBitmap(bm, photoPath2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					path2 = photoPath2;
					mIdCardPhoto2.setImageBitmap(bm);
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) { // 旧版本取图片
				// Resolves the content URI to a file path through the MediaStore DATA column, and
				// the first row is used. Any failure is logged and leaves the slot unchanged.
				Uri uri = data.getData();
				if (uri != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = managedQuery(uri, proj,
								null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor
								.getString(actual_image_column_index);
						Bitmap bm = null;
						if (current_pic == 0) {
							path1 = img_path;
							bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);
							mIdCardPhoto1.setImageBitmap(bm);
						} else if (current_pic == 1) {
							path2 = img_path;
							bm = Bimp.revitionImageSize(path2);
							bm = ImageTools.rotateBitmap(bm, path2);
							mIdCardPhoto2.setImageBitmap(bm);
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) { // 新版本取图片
				Uri uri = data.getData();
				if (uri != null) {
					try {
						String img_path = "";
						// For the media documents provider the document id looks like "image:42",
						// so the text after ':' ("42") is matched against _ID in external images.
						// Other authorities are queried directly for DATA.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[] { id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						// With no row, img_path stays empty, so the slot's path becomes empty and
						// its upload is skipped.
						if (cursor.moveToFirst()) {
							img_path = cursor.getString(columnIndex);
						}
						cursor.close();
						Bitmap bm = null;
						if (current_pic == 0) {
							path1 = img_path;
							bm = Bimp.revitionImageSize(path1);
							bm = ImageTools.rotateBitmap(bm, path1);
							mIdCardPhoto1.setImageBitmap(bm);
						} else if (current_pic == 1) {
							path2 = img_path;
							bm = Bimp.revitionImageSize(path2);
							bm = ImageTools.rotateBitmap(bm, path2);
							mIdCardPhoto2.setImageBitmap(bm);
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_NEXT) { // 下一步返回
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Loads the saved application info. A null result (exception) shows a network toast. A result
	 * that is not successful leaves the form blank.
	 */
	class GetZhengshuBaseInfoTask extends AsyncTask<Void, Void, ZhengshuBaseInfo> {

		@Override
		protected ZhengshuBaseInfo doInBackground(Void... params) {
			ZhengshuBaseInfo result = null;
			try {
				result = ServiceManagerLocalArea.getZhengshuBaseInfo(ApplyXinliAvatarActivity.this);
				return result;
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				return null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(ZhengshuBaseInfo result) {
			hideProgress();
			if(result == null){
				MyToast.show(R.string.msg_network_fail);
				return;
			}
			if(result.isSuccess()){
				if(result != null){
					// The loaded object becomes the one later filled and submitted. Photos show
					// the stored URLs, but path1/path2 stay empty, so they are not uploaded again.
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
				} else {
					MyToast.show(R.string.msg_network_fail);
				}
			}
		}
	}


	/**
	 * Uploads the front, then the back photo, each only when it has a path and is not yet
	 * uploaded. With both empty it succeeds with null ids.
	 */
	class TijiaoBasePicTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// 上传正面照
				if (StringKit.isNotEmpty(path1) && imageState1 == 0) {
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyXinliAvatarActivity.this, "idcardFront", path1);
					if (StringKit.isNotEmpty(result)) {
						imageState1 = 1;
						imageId1 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}

				// 上传反面照
				if (StringKit.isNotEmpty(path2) && imageState2 == 0) {
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyXinliAvatarActivity.this, "idcardBack", path2);
					if (StringKit.isNotEmpty(result)) {
						imageState2 = 1;
						imageId2 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
			} catch (Exception e) {
				// Any exception maps to CODE_UPLOAD_FAILURE. An upload already done keeps its
				// state 1 and id.
				Logger.e(TAG, e.toString());
				return CODE_UPLOAD_FAILURE;
			}
			return CODE_UPLOAD_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result == CODE_UPLOAD_SUCCESS) {
				// Ids are copied only after both uploads pass, then the details are saved.
				zhengshuBaseInfo.setIdCardPicFrontId(imageId1);
				zhengshuBaseInfo.setIdCardPicBackId(imageId2);
				new TijiaoBaseTask().execute();
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}
	}

	/**
	 * Saves zhengshuBaseInfo, photo ids included. A null callback (exception) or a callback that
	 * is not successful shows a save-failed toast.
	 */
	class TijiaoBaseTask extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				return ServiceManagerLocalArea.updateZhengshuBaseInfo(ApplyXinliAvatarActivity.this, zhengshuBaseInfo);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				// OK is set before step two opens, so the caller sees OK even if the user backs
				// out of step two and then leaves this screen.
				setResult(RESULT_OK);
				Intent intent = new Intent(ApplyXinliAvatarActivity.this, ApplyXinliAvatarActivityStep2.class);
				intent.putExtra(".zhengshu_id", xinliId);
				startActivityForResult(intent, REQUEST_CODE_NEXT);
			} else {
				MyToast.show("保存失败");
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
