/*
 * Lets the user assemble a new avatar from a cropped head photo, a figure photo, a chosen role
 * prototype, a nickname and a description, then creates it on the server in the background.
 * Tapping the head image or the figure area sets picType and opens a camera-or-gallery dialog.
 * onActivityResult routes each returned image by request code and picType: head images go through
 * a square crop into head_upload.jpg, while figure images are compressed, rotated and shown
 * directly. The crop target path is parked in preferences while the crop runs, read back by
 * initViews, and cleared after the crop and in onDestroy. The confirm button checks every input
 * before starting CreateNewAvatar, which uploads both images, calls the create service and
 * finishes with RESULT_OK on success.
 */
package cn.torvivel.venus.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AvatarHeadNameActivity extends BackActivity {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Request codes let onActivityResult tell which launched activity answered; the KitKat code
	 * separates document-picker results, which need a different lookup, from legacy gallery
	 * results.
	 */
	private int REQUEST_CODE_LOCAL = 100;
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CROP = 103;
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	private int REQUEST_CHOOSE_AVATAR = 105;
	/**
	 * Sent to the crop activity as outputX/outputY, so with the 1:1 aspect the head comes back as
	 * a 350 by 350 square.
	 */
	private int HEAD_WIDTH = 350;
	private int HEAD_HEIGHT = 350;

	private CircleImageView mIvUserHead;
	private LinearLayout mUsernameLayout;
	private EditText mEtUsername;
	private ImageView mUsernameLine;
	private EditText mEtJianjie;
	private LinearLayout mFigurePicLayout;
	private ImageView mFigurePic;
	private LinearLayout mZhuzhiLayout;
	private TextView mZhuzhiText;

	private Button mConfirmBtn;

	/**
	 * Set after a successful crop, or restored from preferences in initViews; the confirm button
	 * refuses to proceed while it is empty.
	 */
	private String mPhotoPath = null;
	/**
	 * The file the camera writes into through EXTRA_OUTPUT; it is read back after the camera
	 * returns because the result intent is not consulted.
	 */
	private String mCameraPath = null;
	/**
	 * Image to feed to the crop activity; dispatchCropImage does nothing while it is null.
	 */
	private String mCropSourcePath = null;
	private Bitmap bitmap = null;
	/**
	 * Empty until ChooseCharactersActivity returns an id, and an empty value blocks saving.
	 */
	private String avatarId = "";
	private String avatarName = "";

	private String mFigurePath = null;
	/**
	 * Must be set before the picker dialog opens, because onActivityResult reads it later to
	 * decide whether a returned image is a head (cropped) or a figure (shown directly).
	 */
	private int picType = 0; // 0：头像，1：形象照
	private String orgId = "";
	private String orgName = "";
	private String localId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_head_name_activity);
		setTitle("新建化身");
		// These extras may be absent and then stay null; localId is forwarded to the prototype
		// chooser only when not empty, and orgId and localId both go to the create call.
		orgId = getIntent().getStringExtra(".avatar_org");
		orgName = getIntent().getStringExtra(".avatar_org_name");
		localId = getIntent().getStringExtra(".local_area_id");
		initViews();
	}

	private void initViews() {
		mIvUserHead = (CircleImageView) findViewById(R.id.head_img);
		mFigurePicLayout = (LinearLayout) findViewById(R.id.create_figure_layout);
		mFigurePic = (ImageView) findViewById(R.id.create_figure_pic);
		mEtUsername = (EditText) findViewById(R.id.nickname_text);
		mUsernameLayout = (LinearLayout) findViewById(R.id.nickname_layout);
		mUsernameLine = (ImageView) findViewById(R.id.nickname_line);
		mEtJianjie = (EditText) findViewById(R.id.jianjie_edittext);
		mZhuzhiLayout = (LinearLayout) findViewById(R.id.zhuzhi_layout);
		mZhuzhiText = (TextView) findViewById(R.id.zhuzhi_text);
		mConfirmBtn = (Button) findViewById(R.id.save_name_btn);
		mFigurePicLayout.setOnClickListener(onClick);
		mIvUserHead.setOnClickListener(onClick);
		mConfirmBtn.setOnClickListener(onClick);
		mZhuzhiLayout.setOnClickListener(onClick);

		// A path is stored here only while a crop is pending, so a recreated activity can restore
		// the head picture and mPhotoPath.
		String imgPathSaved = PreferenceKit.getString(this, "preference_head_img_path");
		if (StringKit.isNotEmpty(imgPathSaved)) {
			mPhotoPath = imgPathSaved;
			Bitmap bm = null;
			try {
				// If the image cannot be read, bm stays null and the head view gets a null bitmap.
				bm = Utils.revitionImageSize(imgPathSaved);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mIvUserHead.setImageBitmap(bm);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared so a later, fresh instance does not pick up this instance's head path.
		PreferenceKit.putString(this, "preference_head_img_path", null);
		super.onDestroy();
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The inner switches treat index 0 of this array as camera and index 1 as gallery.
			CharSequence[] items = getResources().getStringArray(R.array.dialog_upload_pic_items);
			switch (v.getId()) {
			case R.id.head_img:
				picType = 0;
				new AlertDialog.Builder(AvatarHeadNameActivity.this).setTitle(R.string.title_photo)
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: // camera
									selectPictureFromCamera();
									break;
								case 1: // local
									selectPictureFromLocal();
									break;
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.create_figure_layout:
				picType = 1;
				new AlertDialog.Builder(AvatarHeadNameActivity.this).setTitle(R.string.title_photo)
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: // camera
									selectPictureFromCamera();
									break;
								case 1: // local
									selectPictureFromLocal();
									break;
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.zhuzhi_layout:
				Intent intent = new Intent(AvatarHeadNameActivity.this, ChooseCharactersActivity.class);
				if (StringKit.isNotEmpty(localId)) {
					intent.putExtra(".local_area_id", localId);
				}
				startActivityForResult(intent, REQUEST_CHOOSE_AVATAR);
				break;
			case R.id.save_name_btn:
				// Checks run in order head, figure, prototype, nickname; the first missing one
				// shows its message and stops the save.
				String imgPath = mPhotoPath;
				if (StringKit.isEmpty(imgPath)) {
					MyToast.show("请先选择头像");
					return;
				}
				String figureImgPath = mFigurePath;
				if (StringKit.isEmpty(figureImgPath)) {
					MyToast.show("请先选择形象照");
					return;
				}
				if (StringKit.isEmpty(avatarId)) {
					MyToast.show("请先选择角色原型");
					return;
				}

				String UserName = mEtUsername.getText().toString();
				// Only an empty nickname is rejected; whitespace-only text passes.
				if (UserName.length() == 0) {
					mEtUsername.requestFocus();
					mEtUsername.setError(AvatarHeadNameActivity.this.getString(R.string.edit_nickname_hint));
					return;
				} else {
					String jianjie = mEtJianjie.getText().toString();
					new CreateNewAvatar(imgPath, figureImgPath, UserName, orgId, jianjie)
							.execute();
				}
				break;
			}
		}
	};

	private Bitmap drawableToBitmap(Drawable drawable) {
		// Throws ClassCastException unless the drawable is a BitmapDrawable.
		BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
		Bitmap bitmap = bmpDrawable.getBitmap();
		return bitmap;
	}

	private void selectPictureFromLocal() {
		// Creates the app image folder first so later writes into it have a directory to land in.
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// Below KitKat the GET_CONTENT result is resolved through the MediaStore DATA column; on
		// KitKat and above OPEN_DOCUMENT returns document URIs handled under their own request
		// code. An exception here is swallowed, so no picker appears.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_LOCAL);
		} else {
			try {        
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);  
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent,REQUEST_CODE_LOCAL_KITKAT);  
			} catch (Exception e) { 
			}
		}
	}

	private void selectPictureFromCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File f;
			// Figure shots get a UUID name, so each capture is a new file; head shots reuse
			// head_photo.jpg, which deletePhoto removes when any result is not OK.
			if (picType == 1) {
				f = getFigurePhotoFile();
			} else {
				f = getPhotoFile();
			}
			mCameraPath = f.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(this.TAG, e.getMessage(), e);
		}
	}

	private static File getPhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File photoFile = new File(folderPath, "head_photo.jpg");
		return photoFile;
	}

	private static File getFigurePhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File photoFile = new File(folderPath, UUID.randomUUID().toString() + ".jpg");
		return photoFile;
	}

	private void putCropIntentExtras(Intent intent) {
		if (intent != null) {
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", HEAD_WIDTH);
			intent.putExtra("outputY", HEAD_HEIGHT);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		}
	}

	private void dispatchCropImage() {
		if (mCropSourcePath != null) {
			try {
				// Uses the system crop action; when no activity handles it, the error toast is
				// shown and no crop result will arrive.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(mCropSourcePath)), "image/*");
				putCropIntentExtras(intent);
				File f = getCroppedHeadFile();
				// Saved before launching the crop so initViews can restore the result if the
				// activity is recreated while the crop screen is open.
				PreferenceKit.putString(this, "preference_head_img_path", f.getAbsolutePath());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				startActivityForResult(intent, REQUEST_CROP);
			} catch (ActivityNotFoundException e) {
				Logger.e(this.TAG, e.getMessage(), e);
				MyToast.show(getString(R.string.error_crop_photo));
			}
		}
	}

	private void deletePhoto() {
		deleteFile(getPhotoFile());
	}

	/**
	 * Returns true only when an existing regular file was deleted; a missing file, a directory or
	 * any exception gives false.
	 */
	public static boolean deleteFile(File file) {
		boolean status = false;
		try {
			if ((file.exists()) && (file.isFile())) {
				status = file.delete();
			}
		} catch (Exception e) {
		}
		return status;
	}

	private static File getCroppedHeadFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		// A fixed name, so each crop overwrites the previous head upload image.
		File photoFile = new File(folderPath, "head_upload.jpg");
		return photoFile;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Becomes true only in the crop branch, so the shared block at the end refreshes the
			// head view only after a crop finishes.
			boolean isCrop = false;
			if (requestCode == REQUEST_CODE_CAMERA) {
				if (picType == 0) {
					mCropSourcePath = mCameraPath;
					if (StringKit.isNotEmpty(mCropSourcePath)) {
						// Cleared here; dispatchCropImage stores the new crop target again just
						// before launching the crop.
						PreferenceKit.putString(this, "preference_head_img_path", null);
						isCrop = false;
						dispatchCropImage();
					}
				} else {
					mFigurePath = mCameraPath;
					if (mFigurePath != null) {
						bitmap = ImageKit.compressBitmap(mFigurePath);
						bitmap = ImageTools.rotateBitmap(bitmap, mFigurePath);
						if (bitmap != null) {
							mFigurePic.setImageBitmap(bitmap);
						}
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {// local
				Uri uri = data.getData();
				if (uri != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						// Looks up the file path of the picked image through the MediaStore DATA
						// column of the returned URI.
						Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor.getString(actual_image_column_index);
						Logger.d(TAG, "File Path:" + img_path);

						File f = new File(img_path);
						if (picType == 0) {
							mCropSourcePath = f.getAbsolutePath();
							isCrop = false;
							dispatchCropImage();
						} else {
							mFigurePath = f.getAbsolutePath();
							if (mFigurePath != null) {
								bitmap = ImageKit.compressBitmap(mFigurePath);
								bitmap = ImageTools.rotateBitmap(bitmap, mFigurePath);
								if (bitmap != null) {
									mFigurePic.setImageBitmap(bitmap);
								}
							}
						}
					} catch (Exception e) {
						Logger.e(this.TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {// 4.4版本相册
				Uri uri = data.getData();
				if (uri != null) {
					try {
						// Media document IDs carry a type prefix before a colon, so for example
						// "image:42" gives "42", which is matched against _ID in external images.
						// Other URIs are queried directly; their empty wholeID yields an empty id
						// that is then unused.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : this.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						if (picType == 0) {
							// If the cursor has no row, mCropSourcePath keeps its earlier value,
							// so the crop uses the previous image or nothing when it is still
							// null.
							if (cursor.moveToFirst()) {
								mCropSourcePath = cursor.getString(columnIndex);
							}
							cursor.close();
							isCrop = false;
							dispatchCropImage();
						} else {
							if (cursor.moveToFirst()) {
								mFigurePath = cursor.getString(columnIndex);
							}
							cursor.close();
							if (mFigurePath != null) {
								bitmap = ImageKit.compressBitmap(mFigurePath);
								bitmap = ImageTools.rotateBitmap(bitmap, mFigurePath);
								if (bitmap != null) {
									mFigurePic.setImageBitmap(bitmap);
								}
							}
						}
					} catch (Exception e) {
						Logger.e(this.TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CROP) {// crop pic
				// The crop result intent is ignored; the output is always the fixed
				// head_upload.jpg that dispatchCropImage named.
				mPhotoPath = getCroppedHeadFile().getAbsolutePath();
				PreferenceKit.putString(this, "preference_head_img_path", null);
				isCrop = true;
			} else if (requestCode == REQUEST_CHOOSE_AVATAR) {
				// Missing extras clear the selection, which blocks saving until a prototype is
				// chosen again.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					avatarId = bundle.getString(".avatar_id");
					String zuzhi = bundle.getString(".avatar_name");
					mZhuzhiText.setText(zuzhi);
				} else {
					avatarId = "";
					mZhuzhiText.setText("");
				}
			}
			// The head is decoded again from the cropped file, then compressed and rotated before
			// display.
			if (mPhotoPath != null && isCrop) {
				bitmap = ImageKit.compressBitmap(mPhotoPath);
				bitmap = ImageTools.rotateBitmap(bitmap, mPhotoPath);
				if (bitmap != null) {
					mIvUserHead.setImageBitmap(bitmap);
				}
			}
		} else {
			// Any cancelled or failed result, whatever its request code, deletes head_photo.jpg.
			deletePhoto();
		}
	}

	/**
	 * Runs the network work off the UI thread, with the progress dialog shown between onPreExecute
	 * and onPostExecute.
	 */
	class CreateNewAvatar extends AsyncTask<Void, Void, ServiceCallback> {

		private String filepath;
		private String figureFilepath;
		private String name;
		/**
		 * This copy shadows the activity's orgId; avatarId and localId are still read from the
		 * activity's fields when the task runs.
		 */
		private String orgId;
		private String des;

		public CreateNewAvatar(String filepath, String figureFilepath, String name, String orgId, String des) {
			this.filepath = filepath;
			this.figureFilepath = figureFilepath;
			this.name = name;
			this.orgId = orgId;
			this.des = des;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AvatarHeadNameActivity.this.showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				// 调用用户头像接口获取id
				String imgId = ServiceManager.uploadImageFile(AvatarHeadNameActivity.this, filepath);
				String figureImgId = ServiceManager.uploadFigureImageFile(AvatarHeadNameActivity.this, figureFilepath);

				if (StringKit.isNotEmpty(imgId)) {
					// 调用新建化身接口
					callback = ServiceManager.createNewAvatarUser(AvatarHeadNameActivity.this, avatarId, name, imgId,
							figureImgId, orgId, des, localId);
				}
			} catch (Exception e) {
				// An exception leaves callback null, which onPostExecute reports with the generic
				// failure toast.
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			AvatarHeadNameActivity.this.hideProgressDialog();
			// Success finishes the activity with RESULT_OK; otherwise the server's message is
			// shown when there is one, else the generic failure text.
			if (result != null && result.isSuccess()) {
				// Clears the chosen paths so they are not reused after this avatar has been
				// created.
				mPhotoPath = "";
				mFigurePath = "";
				MyToast.show("新建化身成功");
				setResult(RESULT_OK);
				AvatarHeadNameActivity.this.finish();
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				MyToast.show(result.getMessage());
			} else {
				MyToast.show("新建化身失败");
			}
		}
	}

}
