/*
 * Shows a group's icon, name and remarks and lets the user change them. On create,
 * GetGroupInfoTask loads the group detail in the background, and setData fills the views from it.
 * The name and remarks are edited in separate screens started with REQUEST_EDIT, and the detail is
 * reloaded when they return OK. A new icon comes from the camera or the gallery and passes through
 * an external crop step that writes to a fixed file. SetHeadIcon then uploads that file.
 * mPhotoPath is shared across all of these steps: it holds the source image before cropping, the
 * crop output after it, and becomes empty after a successful upload.
 */
package cn.torvivel.venus.activity.groupchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.domain.GroupLectureDetail;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.image.ImageTools;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 编辑群聊天信息
 */
public class EditGroupInfoActivity extends BackActivity {
	public final static String TAG = "EditGroupInfoActivity";

	/**
	 * Request code for the name and remark editors. An OK result marks this screen's own result OK
	 * and reloads the group.
	 */
	private static final int REQUEST_EDIT = 100;

	private String mGroupId;

	private LinearLayout mHeadPicLayout;
	private LinearLayout mTopicLayout;
	private LinearLayout mRemarkLayout;
	private LinearLayout mPriceLayout;
	private LinearLayout mCategoryLayout;
	private LinearLayout mLimitLayout;
	private LinearLayout mStarttimeLayout;
	private LinearLayout mMinsLayout;

	private CircleImageView mHeadPic;
	private TextView mGroupTopic;
	private TextView mRemark;
	private TextView mPrice;
	private TextView mCategory;
	private TextView mLimit;
	private TextView mStarttime;
	private TextView mMins;

	/**
	 * Separate request codes for the picker, the camera and the crop step, so onActivityResult can
	 * tell which source a result came from.
	 */
	private int REQUEST_CODE_LOCAL = 102;
	private int REQUEST_CODE_CAMERA = 103;
	private int REQUEST_CROP = 104;
	private int REQUEST_CODE_LOCAL_KITKAT = 105;

	/**
	 * Crop output size in pixels, sent as outputX and outputY together with a 1:1 aspect ratio.
	 */
	private int HEAD_WIDTH = 350;
	private int HEAD_HEIGHT = 350;

	/**
	 * Path of the image currently in the pipeline. It is the camera target or gallery file before
	 * cropping, then the cropped file, and it stays null until a picture is chosen.
	 */
	private String mPhotoPath = null;

	private Bitmap bitmap = null;
	/**
	 * Upload executor, created lazily. onStop shuts it down and onActivityResult creates a new one
	 * when needed.
	 */
	private ExecutorService mExec;

	/**
	 * Null until GetGroupInfoTask succeeds, so until then the name and remark rows do nothing when
	 * tapped.
	 */
	private GroupLecture mGroupLecture;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.group_head_pic_layout:
				CharSequence[] items = null;
				// Dialog items are matched by position: index 0 opens the camera, index 1 the
				// gallery, and any other index does nothing.
				items = getResources().getStringArray(R.array.dialog_upload_pic_items);
				new AlertDialog.Builder(EditGroupInfoActivity.this)
						.setTitle(R.string.title_photo)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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
						}).setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.group_topic_layout:
				if (mGroupLecture == null) {
					break;
				}
				Intent group_topic_intent = new Intent(EditGroupInfoActivity.this, EditGroupNameActivity.class);
				group_topic_intent.putExtra(".group_lecture_id", mGroupId);
				// The group's avatar user id is passed along so the editor can send it with the
				// change.
				group_topic_intent.putExtra(".edit_avatar_id", mGroupLecture.getAvatarInfo().getUserId());
				group_topic_intent.putExtra(".edit_text_content", mGroupLecture.getGroupName());
				startActivityForResult(group_topic_intent, REQUEST_EDIT);
				break;
			case R.id.group_remark_layout:
				if (mGroupLecture == null) {
					break;
				}
				Intent group_remark_intent = new Intent(EditGroupInfoActivity.this, EditGroupRemarkActivity.class);
				group_remark_intent.putExtra(".group_lecture_id", mGroupId);
				group_remark_intent.putExtra(".edit_avatar_id", mGroupLecture.getAvatarInfo().getUserId());
				group_remark_intent.putExtra(".edit_text_content", mGroupLecture.getGroupRemarks());
				startActivityForResult(group_remark_intent, REQUEST_EDIT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One fixed camera target under external storage, so each capture overwrites the previous one.
	 */
	private static File getPhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath, "head_photo_group.jpg");
		return file;
	}

	/**
	 * Returns true only when an existing regular file was actually deleted. A missing file, a
	 * directory or a thrown exception all give false.
	 */
	public static boolean deleteFile(File file) {
		boolean mIsDelete = false;
		try {
			if (file.exists() && file.isFile()) {
				mIsDelete = file.delete();
			}
		} catch (Exception e) {
		}
		return mIsDelete;
	}

	/**
	 * Fixed crop output file. It is kept apart from the camera file, so deleting the raw capture
	 * leaves the cropped result in place.
	 */
	private static File getCroppedHeadFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath, "head_upload_group.jpg");
		return file;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_edit_info_activity);
		setTitle(R.string.edit_group_title);
		
		mGroupId = getIntent().getStringExtra(".group_lecture_id");

		initViews();
		// The first load runs on a new cached thread pool instead of AsyncTask's default serial
		// executor.
		new GetGroupInfoTask(mGroupId).executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void initViews() {
		mBtnImg1.setVisibility(View.GONE);
		mHeadPicLayout = (LinearLayout) findViewById(R.id.group_head_pic_layout);
		mHeadPic = (CircleImageView) findViewById(R.id.edit_group_head_pic);
		mTopicLayout = (LinearLayout) findViewById(R.id.group_topic_layout);
		mGroupTopic = (TextView) findViewById(R.id.edit_group_topic);
		mRemarkLayout = (LinearLayout) findViewById(R.id.group_remark_layout);
		mRemark = (TextView) findViewById(R.id.edit_group_remark);
		mPriceLayout = (LinearLayout) findViewById(R.id.group_price_layout);
		mPrice = (TextView) findViewById(R.id.edit_group_price);
		mCategoryLayout = (LinearLayout) findViewById(R.id.group_category_layout);
		mCategory = (TextView) findViewById(R.id.edit_group_category);
		mLimitLayout = (LinearLayout) findViewById(R.id.group_limit_layout);
		mLimit = (TextView) findViewById(R.id.edit_group_limit);
		mStarttimeLayout = (LinearLayout) findViewById(R.id.group_starttime_layout);
		mStarttime = (TextView) findViewById(R.id.edit_group_starttime);
		mMinsLayout = (LinearLayout) findViewById(R.id.group_mins_layout);
		mMins = (TextView) findViewById(R.id.edit_group_mins);

		mHeadPicLayout.setOnClickListener(onClickListener);
		mTopicLayout.setOnClickListener(onClickListener);
		mRemarkLayout.setOnClickListener(onClickListener);
		mPriceLayout.setOnClickListener(onClickListener);
		mCategoryLayout.setOnClickListener(onClickListener);
		mLimitLayout.setOnClickListener(onClickListener);
		mStarttimeLayout.setOnClickListener(onClickListener);
		mMinsLayout.setOnClickListener(onClickListener);
	}

	/**
	 * Loads the icon through Volley's ImageLoader, using the default avatar both as placeholder
	 * and on error, then shows the name and remarks. It does nothing while the group is not
	 * loaded.
	 */
	private void setData() {
		if (mGroupLecture != null) {
			ImageLoader mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
			// 向ImageView加载图片
			mImageLoader.get(mGroupLecture.getIcon(), ImageLoader.getImageListener(mHeadPic, R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
			
			mGroupTopic.setText(mGroupLecture.getGroupName());
			mRemark.setText(mGroupLecture.getGroupRemarks());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mExec != null) {
			// Shutting the executor down when the screen stops interrupts an upload that is still
			// running.
			mExec.shutdownNow();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only a finished crop sets this flag. The camera and gallery cases only start the
			// crop step.
			boolean isCrop = false;
			if (requestCode == REQUEST_EDIT) {// 修改基本信息 刷新数据
				setResult(RESULT_OK);
				new GetGroupInfoTask(mGroupId).execute();
			} else if (requestCode == REQUEST_CODE_CAMERA) {// 拍照
				if (StringKit.isNotEmpty(mPhotoPath)) {
					// Clears the stored crop path; dispatchCropImage stores the new one straight
					// away.
					PreferenceKit.putString(this, "preference_head_img_path", null);
					isCrop = false;
					dispatchCropImage();
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {// android<4.4本地相册
				Uri uri = data.getData();
				String[] proj = null;
				if (uri != null) {
					try {
						proj = new String[] { MediaStore.Images.Media.DATA };
						// Resolves the content uri from the pre-4.4 picker to a file path through
						// the DATA column, reading the first row.
						Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
						int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor.getString(actual_image_column_index);
						Logger.d(TAG, "File Path:" + img_path);
						File f = new File(img_path);
						mPhotoPath = f.getAbsolutePath();
						isCrop = false;
						dispatchCropImage();
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						// For media-provider documents, the part after the colon in the document
						// id is looked up by _ID in the external images table; for example
						// "image:42" gives "42". Any other uri is queried directly.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						// If the query returns no row, mPhotoPath keeps its previous value.
						if (cursor.moveToFirst()) {
							mPhotoPath = cursor.getString(columnIndex);
						}
						cursor.close();
						isCrop = false;
						dispatchCropImage();
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CROP) {// 裁剪
				// When the crop returns, mPhotoPath already points at the cropped file, because
				// dispatchCropImage set it before launching.
				PreferenceKit.putString(this, "preference_head_img_path", null);
				isCrop = true;
			}
			if (mPhotoPath == null) {
			} else {
				if (isCrop) {
					// Deletes the raw camera file first. The cropped file is then compressed and
					// passed through ImageTools.rotateBitmap with its path, and is only shown and
					// uploaded if a bitmap results.
					deletePhoto();
					bitmap = ImageKit.compressBitmap(mPhotoPath);
					bitmap = ImageTools.rotateBitmap(bitmap, mPhotoPath);
					if (bitmap != null) {
						mHeadPic.setImageBitmap(bitmap);
						// On API 11 and above the upload runs on mExec, which is recreated if it
						// is null or was shut down in onStop. Older versions use the default
						// execute.
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							if (mExec == null || mExec.isShutdown() || mExec.isTerminated()) {
								mExec = Executors.newSingleThreadExecutor();
							}
							new SetHeadIcon(mPhotoPath).executeOnExecutor(mExec);
						} else {
							new SetHeadIcon(mPhotoPath).execute();
						}
					}
				}
			}
		} else {
			// Any result other than OK, such as a cancelled camera or crop, lands here and removes
			// the raw camera file.
			deletePhoto();
		}
	}

	private void selectPictureFromLocal() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Below API 19 the picker uses ACTION_GET_CONTENT with REQUEST_CODE_LOCAL. From API 19 it
		// uses the document picker with REQUEST_CODE_LOCAL_KITKAT, whose uris are resolved
		// differently in onActivityResult.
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

	private void selectPictureFromCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File f = getPhotoFile();
			// Set before launching so that onActivityResult knows where the camera wrote the
			// image.
			mPhotoPath = f.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Asks for a square 1:1 crop scaled to HEAD_WIDTH by HEAD_HEIGHT (350 by 350) with JPEG
	 * output. A null intent is ignored.
	 */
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
		if (mPhotoPath != null) {
			try {
				// Implicit crop action. If no app handles it, ActivityNotFoundException is caught
				// and an error toast is shown.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(mPhotoPath)), "image/*");
				putCropIntentExtras(intent);
				File f = getCroppedHeadFile();
				// mPhotoPath switches from the source image to the crop output before launch, and
				// the path is also saved to preferences.
				mPhotoPath = f.getAbsolutePath();
				PreferenceKit.putString(this, "preference_head_img_path", mPhotoPath);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				startActivityForResult(intent, REQUEST_CROP);
			} catch (ActivityNotFoundException e) {
				Logger.e(TAG, e.getMessage(), e);
				MyToast.show(getString(R.string.error_crop_photo));
			}
		}
	}

	private void deletePhoto() {
		deleteFile(getPhotoFile());
	}

	/**
	 * Loads the group detail off the main thread. A null result, including one after an exception,
	 * shows the network-failure toast. An unsuccessful result shows the server message if it is
	 * not empty. A successful one stores the group and refreshes the views.
	 */
	class GetGroupInfoTask extends AsyncTask<Void, Void, GroupLectureDetail> {

		private String mGroupId;

		public GetGroupInfoTask(String groupId) {
			mGroupId = groupId;
		}

		@Override
		protected GroupLectureDetail doInBackground(Void... arg0) {
			GroupLectureDetail mGroupLectureDetail = null;
			try {
				mGroupLectureDetail = ServiceManagerGroup.getGroupLectureDetail(EditGroupInfoActivity.this, mGroupId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return mGroupLectureDetail;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(GroupLectureDetail result) {
			hideProgress();
			if (result != null) {
				if (result.isSuccess()) {
					mGroupLecture = result.getGroupLecture();
					if(mGroupLecture!=null){
						setData();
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

	/**
	 * Uploads the image file, then calls editMyGroup with field "icon" and the returned image id,
	 * but only if that id is not empty. If the group or its avatar info is not loaded, the task
	 * returns null and the failure toast is shown.
	 */
	class SetHeadIcon extends AsyncTask<Void, Void, ServiceCallback> {

		private String filepath;

		public SetHeadIcon(String filepath) {
			this.filepath = filepath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... arg0) {
			ServiceCallback info = null;
			String imgId = null;
			try {
				if (mGroupLecture != null && mGroupLecture.getAvatarInfo() != null) {
					String ext = mPhotoPath.substring(mPhotoPath.lastIndexOf("."));
					imgId = ServiceManagerGroup.uploadGroupImageFile(EditGroupInfoActivity.this, filepath);
					if (StringKit.isNotEmpty(imgId)) {
						info = ServiceManagerGroup.editMyGroup(EditGroupInfoActivity.this, mGroupLecture.getAvatarInfo().getUserId(), mGroupId, "icon", imgId);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return info;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				// On success the path is cleared, the result is set to OK and the
				// head_icon_updated preference flag is raised.
				mPhotoPath = "";
				MyToast.show("设置成功");
				setResult(RESULT_OK);
				PreferenceKit.putBoolean(EditGroupInfoActivity.this, "head_icon_updated", true);
			} else {
				MyToast.show("设置失败");
			}
		}

	}

}
