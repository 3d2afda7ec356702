/*
 * Lets the user view and edit the profile of the Lover passed in the launching intent: onCreate
 * fetches that profile on a background task, and setData copies it into the rows of the screen.
 * Tapping a row either opens another editing screen under REQUEST_EDIT, or, for education, saves
 * the picked value at once through EditMyAvatarInfo. An OK result from an editing screen marks
 * this screen's result OK and fetches the profile again. A head picture goes from the camera or
 * gallery to the system crop screen and back to onActivityResult, which shows the cropped bitmap
 * and uploads it with SetHeadIcon. The fields picType, mPhotoPath and mFigurePath carry state
 * between a launch and its result, and uploads run on the lazily built executor mExec.
 */
package cn.torvivel.venus.activity.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChooseAvatarOrgActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.pojo.Lover;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditAvatarInfoActivity extends BackActivity {
	public static final String TAG = "EditAvatarInfoActivity";

	/**
	 * The profile being edited, read from the ".visited_lover" extra. The fetch and save tasks
	 * skip their service call while it is null, and the nickname, city, industry, job-detail,
	 * organization and qianming rows open an editor only when it is set.
	 */
	private Lover mLover;
	ScrollView mScrollView;

	private LinearLayout mHeadPicLayout;
	private CircleImageView mHeadPic;

	private LinearLayout mFigurePicLayout;
	private ImageView mFigurePic;

	private LinearLayout mNicknameLayout;
	private TextView mNickname;

	private LinearLayout mCityLayout;
	private TextView mCity;

	private LinearLayout mEduLayout;
	private TextView mEducation;

	private LinearLayout mHangyeLayout;
	private TextView mHangye;

	private LinearLayout mJobdetailLayout;
	private TextView mJobdetail;

	private LinearLayout mQianmingLayout;
	private TextView mQianming;

	private LinearLayout mPriceLayout;
	private TextView mPrice;

	/**
	 * mUserInfo holds the last successful fetch. mBaseUserInfo is its nested base info and is
	 * assigned only inside setData after mUserInfo is known to be non-null, so a non-null
	 * mBaseUserInfo implies a non-null mUserInfo.
	 */
	private UserInfo mUserInfo;
	private UserInfo.BaseUserInfo mBaseUserInfo;

	private LinearLayout mZhuzhiLayout;
	private TextView mZhuzhiText;

	/**
	 * Every launched editing screen shares REQUEST_EDIT, and onActivityResult handles all of them
	 * the same way, by fetching the profile again.
	 */
	private static final int REQUEST_EDIT = 100;
	private static final int REQUEST_REFRESH = 101;

	/**
	 * Request codes for the picture flow. The two gallery codes differ because the returned URI is
	 * turned into a file path one way before KitKat and another way from KitKat on.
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
	 * First holds the picked or captured original. dispatchCropImage then swaps it for the crop
	 * output file, and a successful head upload sets it to an empty string.
	 */
	private String mPhotoPath = null;
	private Bitmap bitmap = null;

	/**
	 * Path of the figure picture. The camera flow fills it before launch with a new random-named
	 * file, and the gallery flows fill it from the content query.
	 */
	private String mFigurePath = null;
	private Bitmap figureBitmap = null;

	/**
	 * A value of 0 sends a picked or captured image into the head crop flow, and any other value
	 * sends it to the figure flow. The head row sets it to 0 before showing the source dialog.
	 */
	private int picType;

	/**
	 * eduText and eduId are parallel arrays: the dialog shows eduText and saves the id at the same
	 * index, so both must keep the same length and order. Picking index 4, for example, shows
	 * eduText[4] and sends "3005".
	 */
	private String[] eduText = { "小学", "初中", "高中", "大学/专科", "大学/本科", "硕士", "博士" };
	/**
	 * 3001－小学，3002－初中，3003－高中，3004－大学/专科，3005－大学/本科 ，3006-硕士，3007－博士
	 */
	private String[] eduId = { "3001", "3002", "3003", "3004", "3005", "3006", "3007" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_avatar_info_activity);
		setTitle(R.string.edit_avatar_title);
		// initViews runs first so that setData has views to fill. The Lover is read before the
		// task starts because doInBackground reads it.
		initViews();
		mLover = (Lover) getIntent().getSerializableExtra(".visited_lover");
		new GetUserInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// Hides a view inherited from BackActivity.
		mBtnImg1.setVisibility(View.GONE);
		mScrollView = (ScrollView) findViewById(R.id.edit_userinfo_scroll);

		mHeadPicLayout = (LinearLayout) findViewById(R.id.head_pic_layout);
		mHeadPic = (CircleImageView) findViewById(R.id.edit_head_pic);

		mFigurePicLayout = (LinearLayout) findViewById(R.id.figure_pic_layout);
		mFigurePic = (ImageView) findViewById(R.id.edit_figure_pic);

		mNicknameLayout = (LinearLayout) findViewById(R.id.nickname_layout);
		mNickname = (TextView) findViewById(R.id.edit_nickname);

		mCityLayout = (LinearLayout) findViewById(R.id.city_layout);
		mCity = (TextView) findViewById(R.id.edit_city);

		mZhuzhiLayout = (LinearLayout) findViewById(R.id.avatar_org_layout);
		mZhuzhiText = (TextView) findViewById(R.id.edit_avatar_org);

		mEduLayout = (LinearLayout) findViewById(R.id.education_layout);
		mEducation = (TextView) findViewById(R.id.education);

		mHangyeLayout = (LinearLayout) findViewById(R.id.hangye_layout);
		mHangye = (TextView) findViewById(R.id.edit_hangye);

		mJobdetailLayout = (LinearLayout) findViewById(R.id.jobdetail_layout);
		mJobdetail = (TextView) findViewById(R.id.edit_jobdetail);

		mQianmingLayout = (LinearLayout) findViewById(R.id.qianming_layout);
		mQianming = (TextView) findViewById(R.id.edit_qianming);

		mPriceLayout = (LinearLayout) findViewById(R.id.price_layout);
		mPrice = (TextView) findViewById(R.id.edit_price);

		// All rows share one listener, which dispatches on the view id.
		mHeadPicLayout.setOnClickListener(onClickListener);
		mFigurePicLayout.setOnClickListener(onClickListener);
		mNicknameLayout.setOnClickListener(onClickListener);
		mCityLayout.setOnClickListener(onClickListener);
		mEduLayout.setOnClickListener(onClickListener);
		mHangyeLayout.setOnClickListener(onClickListener);
		mJobdetailLayout.setOnClickListener(onClickListener);
		mQianmingLayout.setOnClickListener(onClickListener);
		mZhuzhiLayout.setOnClickListener(onClickListener);
		mPriceLayout.setOnClickListener(onClickListener);
	}

	/**
	 * 填充数据
	 */
	private void setData() {
		if (mUserInfo != null) {
			// Volley's ImageLoader shows the given drawable while the remote image loads and again
			// on error; both are the same default here.
			ImageLoader mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
			mImageLoader.get(mUserInfo.getHeadIcon(), ImageLoader.getImageListener(mHeadPic,
					R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
			mImageLoader.get(mUserInfo.getFigure(), ImageLoader.getImageListener(mFigurePic,
					R.drawable.default_no_figure, R.drawable.default_no_figure));
			mNickname.setText(mUserInfo.getName());
			mZhuzhiText.setText(mUserInfo.getOrganization());
			mPrice.setText(mUserInfo.getPrice() + " TA币/30分钟");
			mBaseUserInfo = mUserInfo.getBaseUserInfo();
			mQianming.setText(mUserInfo.getSelfDesc());
			// Each of the four fields below shows the top-level "out" value when it is non-empty
			// and falls back to the base info otherwise. For example, an empty getOutCity() shows
			// getCity() from the base info. The city, industry and job-detail editors are opened
			// with the same choice.
			if (mBaseUserInfo != null) {
				if (StringKit.isNotEmpty(mUserInfo.getOutEducation())) {
					mEducation.setText(mUserInfo.getOutEducation());
				} else {
					mEducation.setText(mBaseUserInfo.getEducation());
				}
				if (StringKit.isNotEmpty(mUserInfo.getOutJobSpecialty())) {
					mHangye.setText(mUserInfo.getOutJobSpecialty());
				} else {
					mHangye.setText(mBaseUserInfo.getJobspecialty());
				}
				if (StringKit.isNotEmpty(mUserInfo.getOutJobDetail())) {
					mJobdetail.setText(mUserInfo.getOutJobDetail());
				} else {
					mJobdetail.setText(mBaseUserInfo.getJobdetail());
				}
				if (StringKit.isNotEmpty(mUserInfo.getOutCity())) {
					mCity.setText(mUserInfo.getOutCity());
				} else {
					mCity.setText(mBaseUserInfo.getCity());
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops upload tasks queued or running on mExec. The next upload builds a fresh executor,
		// because the check before each submit tests isShutdown and isTerminated.
		if (mExec != null) {
			mExec.shutdownNow();
		}
	}

	/**
	 * 获取个人信息
	 */
	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			// Returns null when no Lover was passed or the service call throws; onPostExecute
			// reports both cases as a network failure.
			UserInfo info = null;
			try {
				if (mLover != null) {
					info = ServiceManager.getOtherUserInfo(EditAvatarInfoActivity.this, mLover);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				info = null;
			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			hideProgress();
			// There are three outcomes. A null result shows the network-failure toast. A result
			// not marked successful shows its own message, and only if that message is non-empty.
			// A success replaces mUserInfo and refills the views.
			if (result != null) {
				if (result.isSuccess()) {
					mUserInfo = result;
					if (mUserInfo != null) {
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

	/* 返回结果 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, including a cancelled camera or crop, reaches the else branch, which
		// deletes the fixed camera file head_photo.jpg.
		if (resultCode == RESULT_OK) {
			// Only a returned crop sets this to true, so the head picture is uploaded only after
			// cropping; the gallery and camera branches just launch the crop.
			boolean isCrop = false;
			if (requestCode == REQUEST_EDIT) {
				// An editor saved something, so this screen's result is marked OK for its caller
				// and the profile is fetched again so the rows show the saved values.
				setResult(RESULT_OK);
				new GetUserInfoTask().execute();
			} else if (requestCode == REQUEST_CODE_LOCAL) {
				Uri uri = data.getData();
				if (uri != null) {
					String img_path;
					try {
						// For the pre-KitKat gallery URI, the MediaStore DATA column is read
						// through the URI itself to get a file path.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
						final int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						img_path = actualimagecursor.getString(actual_image_column_index);
						Logger.d(TAG, "File Path:" + img_path);
						File f = new File(img_path);
						// For the head picture, the original path is stored and the crop is
						// launched; the result comes back as REQUEST_CROP.
						if (picType == 0) {
							mPhotoPath = f.getAbsolutePath();
							isCrop = false;
							dispatchCropImage();
						} else {
							mFigurePath = f.getAbsolutePath();
							if (mFigurePath != null) {
								bitmap = ImageKit.compressBitmap(mFigurePath);
								bitmap = ImageTools.rotateBitmap(bitmap, mFigurePath);
								if (bitmap != null) {
									mFigurePic.setImageBitmap(bitmap);
									// From API 11 on, uploads go through the single-thread mExec,
									// so consecutive uploads run one after another; mExec is
									// rebuilt when missing or after onStop shut it down. Older
									// versions fall back to AsyncTask.execute().
									if (android.os.Build.VERSION.SDK_INT >= 11) {
										if (mExec == null || mExec.isShutdown() || mExec.isTerminated()) {
											mExec = Executors.newSingleThreadExecutor();
										}
										new SetFigureIcon(mFigurePath).executeOnExecutor(mExec);
									} else {
										new SetFigureIcon(mFigurePath).execute();
									}
								}
							}
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						// A document from the media provider has an id of the form type:number,
						// and the part after the colon is its _ID in MediaStore, so "image:42"
						// selects _ID = "42". Any other authority is queried directly; then
						// wholeID is empty, indexOf returns -1, and id becomes the empty string,
						// which that query does not use.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[] { id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						// The path is taken only if the cursor has a row. With no row, mPhotoPath
						// keeps its previous value, and dispatchCropImage returns at once if that
						// value is null.
						if (picType == 0) {
							if (cursor.moveToFirst()) {
								mPhotoPath = cursor.getString(columnIndex);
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
									if (android.os.Build.VERSION.SDK_INT >= 11) {
										if (mExec == null || mExec.isShutdown() || mExec.isTerminated()) {
											mExec = Executors.newSingleThreadExecutor();
										}
										new SetFigureIcon(mFigurePath).executeOnExecutor(mExec);
									} else {
										new SetFigureIcon(mFigurePath).execute();
									}
								}
							}
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_CAMERA) {
				// The camera has already written to the path chosen in selectPictureFromCamera, so
				// the head case clears the stored crop path and crops that file.
				if (picType == 0) {
					if (StringKit.isNotEmpty(mPhotoPath)) {
						PreferenceKit.putString(EditAvatarInfoActivity.this,
								"preference_head_img_path", null);
						isCrop = false;
						dispatchCropImage();
					}
				} else {
					if (mFigurePath != null) {
						bitmap = ImageKit.compressBitmap(mFigurePath);
						bitmap = ImageTools.rotateBitmap(bitmap, mFigurePath);
						if (bitmap != null) {
							mFigurePic.setImageBitmap(bitmap);
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								if (mExec == null || mExec.isShutdown() || mExec.isTerminated()) {
									mExec = Executors.newSingleThreadExecutor();
								}
								new SetFigureIcon(mFigurePath).executeOnExecutor(mExec);
							} else {
								new SetFigureIcon(mFigurePath).execute();
							}
						}
					}
				}
			} else if (requestCode == REQUEST_CROP) {
				// The crop screen wrote to the file that dispatchCropImage put in mPhotoPath. The
				// stored crop path is cleared because the crop has finished.
				PreferenceKit.putString(EditAvatarInfoActivity.this, "preference_head_img_path", null);
				isCrop = true;
			}
			// Deletes the original head_photo.jpg, not the cropped head_upload.jpg held in
			// mPhotoPath, then shows and uploads the cropped image.
			if (mPhotoPath != null && isCrop) {
				deletePhoto();
				bitmap = ImageKit.compressBitmap(mPhotoPath);
				bitmap = ImageTools.rotateBitmap(bitmap, mPhotoPath);
				if (bitmap != null) {
					mHeadPic.setImageBitmap(bitmap);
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
		} else {
			deletePhoto();
		}
	}

	/**
	 * 从本地相册选取图片作为头像
	 */
	private void selectPictureFromLocal() {
		// The image folder is created up front; it also receives the crop output written later.
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Before KitKat, GET_CONTENT is used. From KitKat on, OPEN_DOCUMENT is used under its own
		// request code, so the result reaches the document-URI branch.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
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

	/** 拍照上传 */
	private void selectPictureFromCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File f = null;
			// The figure gets a new random-named file for each capture, while the head always
			// reuses head_photo.jpg. The path is saved in a field before launch because the camera
			// result does not carry it.
			if (picType == 1) {
				f = getFigurePhotoFile();
				mFigurePath = f.getAbsolutePath();
			} else {
				f = getPhotoFile();
				mPhotoPath = f.getAbsolutePath();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Fixed file for the head camera capture; deletePhoto removes this file.
	 */
	private static File getPhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		return new File(folderPath, "head_photo.jpg");
	}

	private static File getFigurePhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		return new File(folderPath, UUID.randomUUID().toString() + ".jpg");
	}

	/**
	 * Extras read by the crop activity: a square selection, scaled to HEAD_WIDTH by HEAD_HEIGHT
	 * and saved as JPEG.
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

	/**
	 * Launches the crop screen on mPhotoPath and redirects mPhotoPath to head_upload.jpg, the crop
	 * output. That path is stored in preferences until the result arrives. If no activity handles
	 * the crop action, a toast is shown and no upload follows.
	 */
	private void dispatchCropImage() {
		// A null path means no image was picked, so no crop is launched.
		if (mPhotoPath == null) {
			return;
		}
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(new File(mPhotoPath)), "image/*");
			putCropIntentExtras(intent);
			File f = getCroppedHeadFile();
			mPhotoPath = f.getAbsolutePath();
			PreferenceKit.putString(EditAvatarInfoActivity.this, "preference_head_img_path", mPhotoPath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, REQUEST_CROP);
		} catch (ActivityNotFoundException e) {
			Logger.e(TAG, e.getMessage(), e);
			MyToast.show(getString(R.string.error_crop_photo));
		}
	}

	private void deletePhoto() {
		deleteFile(getPhotoFile());
	}

	/**
	 * Returns true only when an existing regular file was deleted. A missing file, a directory, or
	 * an exception during deletion gives false.
	 */
	public static boolean deleteFile(final File file) {
		boolean status = false;
		try {
			if (file.exists() && file.isFile()) {
				status = file.delete();
			}
		} catch (Exception e) {
		}
		return status;
	}

	private static File getCroppedHeadFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		return new File(folderPath, "head_upload.jpg");
	}

	/**
	 * Each row is recentred in getView. Choosing a row updates the label at once and saves the
	 * matching eduId under the education field.
	 */
	private void showEduDialog() {
		new AlertDialog.Builder(this).setAdapter(new ArrayAdapter<String>(this,
				R.layout.select_dialog_item_cus, R.id.text1, eduText) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(R.id.text1);
				tv.setText(eduText[position]);
				tv.setGravity(Gravity.CENTER);
				return view;
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEducation.setText(eduText[which]);
				new EditMyAvatarInfo("education", eduId[which]).execute();
			}
		}).show();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog items are loaded on every tap but used only by the head row, where
			// position 0 opens the camera and position 1 the gallery.
			int id = v.getId();
			CharSequence[] items = getResources().getStringArray(R.array.dialog_upload_pic_items);
			switch (id) {
				case R.id.head_pic_layout:
					picType = 0;
					new AlertDialog.Builder(EditAvatarInfoActivity.this).setTitle(R.string.title_photo)
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:
											selectPictureFromCamera();
											break;
										case 1:
											selectPictureFromLocal();
											break;
										default:
									}
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
					break;
				// The figure row hands off to a separate upload screen, keyed by user id. Its OK
				// result triggers a fetch, as with the other editors.
				case R.id.figure_pic_layout:
					if (mUserInfo != null) {
						Intent intent = new Intent(EditAvatarInfoActivity.this, AvatarUploadPictureActivity.class);
						intent.putExtra(".avatar_id", mUserInfo.getUserId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
					break;
				case R.id.nickname_layout:
					if (mUserInfo != null && mLover != null) {
						Intent intent = new Intent(EditAvatarInfoActivity.this, EditNicknameActivity.class);
						intent.putExtra(".edit_user_type", 1);
						intent.putExtra(".edit_text_content", mUserInfo.getName());
						intent.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
					break;
				case R.id.city_layout:
					// The check on mBaseUserInfo also guarantees mUserInfo is non-null, since
					// setData sets the former only after the latter, so getOutCity can be called
					// here.
					if (mBaseUserInfo != null && mLover != null) {
						Intent intent2 = new Intent(EditAvatarInfoActivity.this, EditCityActivity.class);
						intent2.putExtra(".edit_user_type", 1);
						if (StringKit.isNotEmpty(mUserInfo.getOutCity())) {
							intent2.putExtra(".edit_text_content", mUserInfo.getOutCity());
						} else {
							intent2.putExtra(".edit_text_content", mBaseUserInfo.getCity());
						}
						intent2.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent2, REQUEST_EDIT);
					}
					break;
				case R.id.education_layout:
					showEduDialog();
					break;
				case R.id.hangye_layout:
					if (mBaseUserInfo != null && mLover != null) {
						Intent intent = new Intent(EditAvatarInfoActivity.this, EditJobSpecialtyActivity.class);
						intent.putExtra(".edit_user_type", 1);
						if (StringKit.isNotEmpty(mUserInfo.getOutJobSpecialty())) {
							intent.putExtra(".edit_text_content", mUserInfo.getOutJobSpecialty());
						} else {
							intent.putExtra(".edit_text_content", mBaseUserInfo.getJobspecialty());
						}
						intent.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
					break;
				case R.id.jobdetail_layout:
					if (mBaseUserInfo != null && mLover != null) {
						Intent intent = new Intent(EditAvatarInfoActivity.this, EditSignatureActivity.class);
						// The job-detail and qianming rows share EditSignatureActivity and are
						// told apart by .edit_text_type: 4 here and 3 for qianming.
						intent.putExtra(".edit_text_type", 4);
						if (StringKit.isNotEmpty(mUserInfo.getOutJobDetail())) {
							intent.putExtra(".edit_text_content", mUserInfo.getOutJobDetail());
						} else {
							intent.putExtra(".edit_text_content", mBaseUserInfo.getJobdetail());
						}
						intent.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
					break;
				case R.id.avatar_org_layout: {
					if (mUserInfo != null && mLover != null) {
						Intent intent = new Intent(EditAvatarInfoActivity.this, ChooseAvatarOrgActivity.class);
						intent.putExtra(".edit_text_type", 1);
						intent.putExtra(".avatar_org_id", mUserInfo.getOrganization());
						intent.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
					break;
				}
				case R.id.qianming_layout: {
					if (mUserInfo != null && mLover != null) {

						Intent intent = new Intent(EditAvatarInfoActivity.this, EditSignatureActivity.class);
						intent.putExtra(".edit_text_type", 3);
						intent.putExtra(".edit_text_content", mUserInfo.getSelfDesc());
						intent.putExtra(".edit_avatar_id", mLover.getId());
						startActivityForResult(intent, REQUEST_EDIT);
					}
				}
					break;
				case R.id.price_layout: {
					// The stored price may have a fractional part, which the int cast drops, so
					// "25.9" becomes 25. With no price, 0 is sent.
					int price = 0;
					if (mUserInfo != null && StringKit.isNotEmpty(mUserInfo.getPrice())) {
						float priceFloat = Float.parseFloat(mUserInfo.getPrice());
						price = (int) priceFloat;
					}

					Intent intent = new Intent(EditAvatarInfoActivity.this, EditAvatarPriceActivity.class);
					intent.putExtra(".edit_avatar_price", price);
					intent.putExtra(".edit_avatar_id", mLover.getId());
					startActivityForResult(intent, REQUEST_EDIT);
				}
					break;
				default:
					break;
			}
		}

	};

	/**
	 * Left-pads a one-character string with a zero, so "7" becomes "07". Longer strings and null
	 * come back unchanged.
	 */
	public String changedate(String date) {
		if (date != null && date.length() == 1 && date != null) {
			date = "0" + date;
		}
		return date;

	}

	/**
	 * Single-thread executor shared by the three upload sites; it is created lazily and shut down
	 * in onStop.
	 */
	private ExecutorService mExec;

	/**
	 * Uploads the image file, then stores the returned image id as the headIcon field of the
	 * Lover. A null callback means the id was empty, the Lover was null, or an exception occurred,
	 * and it is reported as a failure.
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
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				mPhotoPath.substring(mPhotoPath.lastIndexOf("."));
				String imgId = ServiceManager.uploadImageFile(EditAvatarInfoActivity.this, filepath);
				if (StringKit.isNotEmpty(imgId)) {
					if (mLover != null) {
						callback = ServiceManager.editMyAvatarUserNew(EditAvatarInfoActivity.this, mLover.getId(),
								"headIcon", imgId);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// On success, mPhotoPath is emptied and this screen's result is set to OK. On failure,
			// the path is kept and only the failure toast is shown.
			if (result != null && result.isSuccess()) {
				mPhotoPath = "";
				MyToast.show("设置成功");
				setResult(RESULT_OK);
			} else {
				MyToast.show("设置失败");
			}
		}

	}

	/**
	 * Works like SetHeadIcon, but uploads through the figure upload call and stores the returned
	 * id under the figure field.
	 */
	class SetFigureIcon extends AsyncTask<Void, Void, ServiceCallback> {

		private String filepath;

		public SetFigureIcon(String filepath) {
			this.filepath = filepath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				String imgId = ServiceManager.uploadFigureImageFile(EditAvatarInfoActivity.this, filepath);
				if (StringKit.isNotEmpty(imgId)) {
					if (mLover != null) {
						callback = ServiceManager.editMyAvatarUserNew(EditAvatarInfoActivity.this, mLover.getId(),
								"figure", imgId);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				mFigurePath = "";
				MyToast.show("设置成功");
				setResult(RESULT_OK);
			} else {
				MyToast.show("设置失败");
			}
		}

	}

	/**
	 * Saves one field, named by code, with the given value on the Lover; the education dialog uses
	 * it with "education". A null result, from a missing Lover or an exception, shows the failure
	 * toast.
	 */
	class EditMyAvatarInfo extends AsyncTask<Void, Void, ServiceCallback> {

		private String code;
		private String value;

		public EditMyAvatarInfo(String code, String value) {
			this.code = code;
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				if (mLover != null) {
					return ServiceManager.editMyAvatarUserNew(EditAvatarInfoActivity.this, mLover.getId(), code, value);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("设置成功");
				setResult(RESULT_OK);
			} else {
				MyToast.show("设置失败");
			}
		}

	}

}
