/*
 * Shows the signed-in user's profile and lets each field be changed. On create, the cached profile
 * for the current account is shown from local storage. A fresh copy is then fetched in the
 * background, saved under the same key and redrawn. Each row's click does one of three things: it
 * opens a separate edit screen whose OK result triggers a new fetch; it shows a choice dialog or
 * date picker whose pick is sent to the server as one code/value pair; or it starts the
 * head-picture flow. That flow goes camera or gallery, then crop, then compress, rotate, display
 * and upload, with mPhotoPath carrying the current file path from step to step.
 */
package cn.torvivel.venus.activity.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The progress helpers and mBtnImg1 used below are not declared here and come from the superclass
 * chain.
 */
public class EditUserInfoActivity extends BackActivity{
	public final static String TAG = "EditUserInfoActivity";
	
	/**
	 * The last profile shown; only a successful fetch replaces it, and setData reads it.
	 */
	private UserInfo mUserInfo;
	/**
	 * The nested detail part of the profile; when it is null, setData fills only the head picture
	 * and nickname.
	 */
	private UserInfo.BaseUserInfo mBaseUserInfo;
	
	private CircleImageView mHeadPic;
	private LinearLayout mHeadPicLayout;
	private LinearLayout mNicknameLayout;
	private LinearLayout mBloodTypeLayout;
	private LinearLayout mMarriageLayout;
	private LinearLayout mEduLayout;
	private LinearLayout mHangyeLayout;
	private LinearLayout mJobdetailLayout;
	private LinearLayout mGenderLayout;
	private LinearLayout mBirthDayLayout;
	private LinearLayout mXingzuoLayout;
	private LinearLayout mQianmingLayout;
	private TextView mNickname;
	private TextView mBloodType;
	private TextView mMarriage;
	private TextView mEducation;
	private TextView mHangye;
	private TextView mJobdetail;
	private TextView mGender;
	private TextView mBirthDay;
	private TextView mXingzuo;
	private TextView mQianming;

	ScrollView mScrollView;
	
	/**
	 * onActivityResult dispatches on these codes; REQUEST_CODE_LOCAL is for the picker used below
	 * API 19 and REQUEST_CODE_LOCAL_KITKAT for the document picker from API 19.
	 */
	private final static int REQUEST_EDIT = 100;
	private final static int REQUEST_REFRESH = 101;
	private int REQUEST_CODE_LOCAL = 102;
	private int REQUEST_CODE_CAMERA = 103;
	private int REQUEST_CROP = 104;
	private int REQUEST_CODE_LOCAL_KITKAT = 105;
	
	/**
	 * Crop output size in pixels, passed as outputX and outputY together with a 1:1 aspect.
	 */
	private int HEAD_WIDTH = 350;
	private int HEAD_HEIGHT = 350;
	
	private LinearLayout mCityLayout;
	private TextView mCity;

	/**
	 * Path of the file at the current picture step: the camera target, then the gallery file, then
	 * the crop output; a successful upload sets it to an empty string.
	 */
	private String mPhotoPath = null;
	private Bitmap bitmap = null;
	/**
	 * Single-thread executor for uploads, created lazily in onActivityResult, shut down in onStop
	 * and recreated when needed.
	 */
	private ExecutorService mExec;

	/**
	 * Last date picked in this session, in the year年MM月DD日 form, used to preset the picker; the
	 * loaded profile does not set it.
	 */
	private String birthday;
	private DatePickerDialog dateDialog = null;
	
	/**
	 * Parallel arrays: the label at index i is shown, and the id at the same index is sent to the
	 * server, so both arrays must keep the same length and order.
	 */
	private String[] genderText  = new String[]{"男", "女"};
	private String[] genderId    = new String[]{"6001", "6002"};
	
	private String[] marriageText  = new String[]{"已婚", "未婚"};
	private String[] marriageId    = new String[]{"4001", "4002"};
	
	private String[] bloodTypeText   = new String[]{"A型", "B型", "O型", "AB型"};
	private String[] bloodTypeId     = new String[]{"2001", "2002", "2003", "2004"};
	
	private String[] eduText   = new String[]{"小学", "初中", "高中", "大学/专科", "大学/本科", "硕士", "博士"};
	private String[] eduId     = new String[]{"3001", "3002", "3003", "3004", "3005", "3006", "3007"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_info_activity);
		setTitle(R.string.edit_title);

		initViews();
		
		// The key is a fixed prefix plus the account number, so each account has its own cached
		// profile; GetUserInfoTask saves under the same key.
		mUserInfo = (UserInfo) FileKit.getObject(this, "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
		if (mUserInfo != null) {
			setData();
		}

		// Runs on a newly created pool, so the fetch does not wait behind other tasks on the
		// default serial executor.
		new GetUserInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	private void initViews(){		
		// Hides the extra title-bar button supplied by the superclass.
		mBtnImg1.setVisibility(View.GONE);
		
		Calendar mCal  = Calendar.getInstance();
		// Months are 0-based, so the default is 1 January 1990; a date picked later is applied on
		// the next open.
		dateDialog = new DatePickerDialog(this, onDateSet, 1990, 0, 1);

		mScrollView = (ScrollView) findViewById(R.id.edit_userinfo_scroll);
		
		mHeadPicLayout = (LinearLayout) findViewById(R.id.head_pic_layout);
		mHeadPic = (CircleImageView) findViewById(R.id.edit_head_pic);
		mNicknameLayout = (LinearLayout) findViewById(R.id.nickname_layout);
		mNickname = (TextView) findViewById(R.id.edit_nickname);
		mBloodTypeLayout = (LinearLayout) findViewById(R.id.blood_type_layout);
		mBloodType = (TextView) findViewById(R.id.blood_type);
		mMarriageLayout = (LinearLayout) findViewById(R.id.marriage_layout);
		mMarriage = (TextView) findViewById(R.id.edit_marriage);
		mCityLayout = (LinearLayout) findViewById(R.id.city_layout);
		mCity = (TextView) findViewById(R.id.edit_city);
		mEduLayout = (LinearLayout) findViewById(R.id.education_layout);
		mEducation = (TextView) findViewById(R.id.education);
		mHangyeLayout = (LinearLayout) findViewById(R.id.hangye_layout);
		mHangye = (TextView) findViewById(R.id.edit_hangye);
		mJobdetailLayout = (LinearLayout) findViewById(R.id.jobdetail_layout);
		mJobdetail = (TextView) findViewById(R.id.edit_jobdetail);
		mGenderLayout = (LinearLayout) findViewById(R.id.gender_layout);
		mGender = (TextView) findViewById(R.id.edit_gender);
		mBirthDayLayout = (LinearLayout) findViewById(R.id.birth_day_layout);
		mBirthDay = (TextView) findViewById(R.id.edit_birth_day);
		mXingzuoLayout = (LinearLayout) findViewById(R.id.xingzuo_layout);
		mXingzuo = (TextView) findViewById(R.id.edit_xingzuo);
		mQianmingLayout = (LinearLayout) findViewById(R.id.qianming_layout);
		mQianming = (TextView) findViewById(R.id.edit_qianming);
		
		// Every row shares one listener, which switches on the clicked view's id.
		mHeadPicLayout.setOnClickListener(onClickListener);
		mBloodTypeLayout.setOnClickListener(onClickListener);
		mMarriageLayout.setOnClickListener(onClickListener);
		mNicknameLayout.setOnClickListener(onClickListener);
		mCityLayout.setOnClickListener(onClickListener);
		mEduLayout.setOnClickListener(onClickListener);
		mHangyeLayout.setOnClickListener(onClickListener);
		mJobdetailLayout.setOnClickListener(onClickListener);
		mGenderLayout.setOnClickListener(onClickListener);
		mBirthDayLayout.setOnClickListener(onClickListener);
		mXingzuoLayout.setOnClickListener(onClickListener);
		mQianmingLayout.setOnClickListener(onClickListener);
	}

	private void setData() {
		if (mUserInfo != null) {
			ImageLoader mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
			// Volley loads the picture asynchronously and uses the default avatar both as the
			// placeholder and on error.
			mImageLoader.get(mUserInfo.getHeadIcon(), ImageLoader.getImageListener(mHeadPic,
					R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
			
			mNickname.setText(mUserInfo.getName());
			
			mBaseUserInfo = mUserInfo.getBaseUserInfo();
			
			if(mBaseUserInfo != null){
				// Gender is read from the outer profile, but it is only set when the nested part
				// exists.
				mGender.setText(mUserInfo.getGender());
				mQianming.setText(mBaseUserInfo.getSelfdescription());
				mBloodType.setText(mBaseUserInfo.getBloodType());
				mXingzuo.setText(mBaseUserInfo.getZodiac());
				mMarriage.setText(mBaseUserInfo.getMarriage());
				mBirthDay.setText(mBaseUserInfo.getBirthday());
				mEducation.setText(mBaseUserInfo.getEducation());
				mHangye.setText(mBaseUserInfo.getJobspecialty());
				mJobdetail.setText(mBaseUserInfo.getJobdetail());
				mCity.setText(mBaseUserInfo.getCity());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// shutdownNow interrupts a running upload; the next finished crop creates a new executor.
		if (mExec != null) {
			mExec.shutdownNow();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Becomes true only for a successful crop result, and only then is the picture processed
		// and uploaded.
		boolean isCrop = false;
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_EDIT){
				// Passes OK on to this screen's caller, then fetches again so the value saved by
				// the child screen is shown.
				setResult(RESULT_OK);
				new GetUserInfoTask().execute(); //设置相应数据
			}else if (requestCode == REQUEST_REFRESH) {
				
			}else if(requestCode == REQUEST_CODE_CAMERA){
				if (StringKit.isNotEmpty(mPhotoPath)) {
					// Clears the stored crop path before the crop starts; dispatchCropImage stores
					// it again.
					PreferenceKit.putString(EditUserInfoActivity.this, "preference_head_img_path", null);
					isCrop = false;
					
	                dispatchCropImage(); //裁剪图片
				}
			}else if (requestCode == REQUEST_CODE_LOCAL) {
                Uri uri = data.getData();
                if (null != uri) {
                    try {  
                    	String[] proj = {MediaStore.Images.Media.DATA};  
                        // managedQuery ties the cursor to the activity lifecycle; the DATA column
                        // of the first row gives the file-system path.
                        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);  
                        int actual_image_column_index = actualimagecursor  
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                        actualimagecursor.moveToFirst();  
                        String img_path = actualimagecursor  
                                .getString(actual_image_column_index);  
                        Logger.d(TAG,"File Path:"+img_path);
                        File f = new File(img_path);
                        mPhotoPath = f.getAbsolutePath();
        				isCrop = false;
        				
                        dispatchCropImage(); //裁剪图片
                    } catch (Exception e) {
                    	Logger.e(TAG, e.getMessage(), e);
                    }  
                }  
            }else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
            	Uri uri = data.getData();
                if (null != uri) {
                    try {  
                    	// A media-provider document id has the form type:number, for example
                    	// "image:42", which gives id "42" for the _ID lookup; other URIs are
                    	// queried directly for their DATA column.
                    	boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
                    	String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
                    	// Use the part after the colon, or the whole id if there is none
                    	String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    	String[] column = { MediaStore.Images.Media.DATA };     
                    	// where id is equal to             
                    	String sel = MediaStore.Images.Media._ID + "=?";
                    	Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().
                    	                          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                    	                          column, sel, new String[]{ id }, null);
                    	                          
                    	// If the cursor has no row, mPhotoPath keeps its previous value and that
                    	// file is cropped.
                    	int columnIndex = cursor.getColumnIndex(column[0]);
                		if (cursor.moveToFirst()) 
                			mPhotoPath = cursor.getString(columnIndex);
                		
                		cursor.close();
    
                    	isCrop = false;
                        dispatchCropImage(); //裁剪图片
                    } catch (Exception e) {
                    	Logger.e(TAG, e.getMessage(), e);
                    }  
                }  
            } else if (requestCode == REQUEST_CROP) {
				// The crop has written to head_upload.jpg, which mPhotoPath already names since
				// dispatchCropImage repointed it.
				PreferenceKit.putString(this, "preference_head_img_path", null);
				isCrop = true;
			}
		} 

		else{
			// Any cancelled or failed result removes the camera capture file.
			deletePhoto();
		}

		if (mPhotoPath != null && isCrop) {
			// Deletes only the camera capture, not the crop output that mPhotoPath names.
			deletePhoto();

			// The picture is scaled down, then rotated according to the file, and shown at once,
			// before the upload finishes.
			bitmap = ImageKit.compressBitmap(mPhotoPath);

			bitmap = ImageTools.rotateBitmap(bitmap, mPhotoPath);

			if (bitmap != null) {
				mHeadPic.setImageBitmap(bitmap);
				// From API 11 uploads go through the single-thread executor, so they run one at a
				// time in order; older versions use plain execute.
				if (Build.VERSION.SDK_INT >= 11) {
					if (mExec == null || mExec.isShutdown() || mExec.isTerminated()) {
						mExec = Executors.newSingleThreadExecutor();
					}
					new SetHeadIcon(mPhotoPath).executeOnExecutor(mExec);
				} else
					new SetHeadIcon(mPhotoPath).execute();
			}
		}
	
	}
	
	/**
	 * Makes sure the image folder exists, then picks ACTION_GET_CONTENT below API 19 or
	 * ACTION_OPEN_DOCUMENT from 19; an exception while starting the picker is ignored.
	 */
	private void selectPictureFromLocal() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();  
        }  
        if(Build.VERSION.SDK_INT <19){
            Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        startActivityForResult(intent, REQUEST_CODE_LOCAL); 
        }else{
        	try {  
        	    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);  
        	    i.addCategory(Intent.CATEGORY_OPENABLE);  
        	    i.setType("image/*");                       
        	    startActivityForResult(i, REQUEST_CODE_LOCAL_KITKAT);  
          } catch (Exception e) {  

          }  
        }
        
	}
	
	/**
	 * The camera writes the full-size picture to the file given by EXTRA_OUTPUT; mPhotoPath is set
	 * before launch so onActivityResult can find it.
	 */
	private void selectPictureFromCamera() {
		try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
            File file = new File(folderPath);  
            if (!file.exists()) {  
                file.mkdirs();  
            }  
            File f = getPhotoFile(); //此处这句话的意思是，调用系统的拍照可以把图片保存在指定的文件夹内  
            mPhotoPath = f.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));  
            startActivityForResult(intent, REQUEST_CODE_CAMERA);		
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * A fixed file name, so each new capture overwrites the previous one.
	 */
	private static File getPhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath, "head_photo.jpg");
		return file;
	}
	
	/**
	 * Requests a square crop scaled to HEAD_WIDTH by HEAD_HEIGHT (350 by 350) and saved as JPEG.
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
	 * The input URI is built from mPhotoPath before mPhotoPath is repointed to the crop output, so
	 * this order matters. If no app handles the crop action, a toast is shown and mPhotoPath has
	 * already been repointed.
	 */
	private void dispatchCropImage() {
		if (mPhotoPath != null) {
            try {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(Uri.fromFile(new File(mPhotoPath)), "image/*");
                putCropIntentExtras(intent);
                
                File f = getCroppedHeadFile(); //裁剪结果保存到指定的文件内
                mPhotoPath = f.getAbsolutePath();
                PreferenceKit.putString(EditUserInfoActivity.this, "preference_head_img_path", mPhotoPath);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));  
                
                startActivityForResult(intent, REQUEST_CROP);
            } catch (ActivityNotFoundException e) {
            	Logger.e(TAG, e.getMessage(), e);
                MyToast.show(getString(R.string.error_crop_photo));
            }
        }
	}
	
	/**
	 * Removes only head_photo.jpg, the camera capture file.
	 */
	private void deletePhoto() {
		deleteFile(getPhotoFile());
	}

	/**
	 * Returns true only when an existing regular file was deleted; null, a missing file, a
	 * directory or an exception give false.
	 */
	public static boolean deleteFile(File file) {
		boolean status = false;
		try {
			if (file != null && file.exists() && file.isFile()) {
				status = file.delete();
			}
		} catch (Exception ex) {
		}

		return status;
	}
	
	/**
	 * Fixed crop output file, overwritten by each crop.
	 */
	private static File getCroppedHeadFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File file = new File(folderPath, "head_upload.jpg");
		return file;
	}
	
	/**
	 * Fetches the current profile; an exception is logged and turns into a null result.
	 */
	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo info = null;
			try {
				info = ServiceManager.getUserInfo(EditUserInfoActivity.this);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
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
			if (result != null) {
				if (result.isSuccess()) {
					mUserInfo = result;
					FileKit.save(EditUserInfoActivity.this, mUserInfo, "preference_local_userinfo" + SessionContext.getInstance(EditUserInfoActivity.this).getAccountNO());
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
	
	/**
	 * Uploads in two calls: the file upload returns an image id, then the headIcon field is set to
	 * that id. An empty id skips the second call and leaves the result null, which shows the
	 * failure toast.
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
				String fileExtend = mPhotoPath.substring(mPhotoPath.lastIndexOf("."));
				// Uploads the path captured at construction, not the live mPhotoPath.
				String imgId = ServiceManager.uploadImageFile(EditUserInfoActivity.this, filepath);
				if (StringKit.isNotEmpty(imgId)) {
					
					callback = ServiceManager.editMyUserInfo(EditUserInfoActivity.this, "headIcon", imgId);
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
				// Clears the path, marks OK for the caller and records in preferences that the
				// head icon changed.
				mPhotoPath = "";
				MyToast.show("设置成功");
				
				setResult(RESULT_OK);
				
				PreferenceKit.putBoolean(EditUserInfoActivity.this, "head_icon_updated", true);
			} else {
				MyToast.show("设置失败");
			}

		}
	}
	
	/**
	 * The adapter centres each row's label. A pick updates the label at once and sends the
	 * matching genderId in the background.
	 */
	private void showGenderDialog() {
		new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(this,
						R.layout.select_dialog_item_cus, R.id.text1,
						genderText) {
					public View getView(int position, View view,
							final ViewGroup parent) {
						View v = super.getView(position, view, parent);
						final TextView tv = (TextView) v
								.findViewById(R.id.text1);
						tv.setText(genderText[position]);
						tv.setGravity(Gravity.CENTER);
						return v;
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGender.setText(genderText[which]);
						new EditMyUserInfo("gender", genderId[which]).execute();
					}
				}).show();
	}
	/**
	 * Works like showGenderDialog, with the marriage labels and ids.
	 */
	private void showMarriageDialog() {
		new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(this,
						R.layout.select_dialog_item_cus, R.id.text1,
						marriageText) {
					public View getView(int position, View view,
							final ViewGroup parent) {
						View v = super.getView(position, view, parent);
						final TextView tv = (TextView) v
								.findViewById(R.id.text1);
						tv.setText(marriageText[position]);
						tv.setGravity(Gravity.CENTER);
						return v;
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mMarriage.setText(marriageText[which]);
						new EditMyUserInfo("marriage", marriageId[which]).execute();
					}
				}).show();
	}
	/**
	 * Works like showGenderDialog, with the blood-type labels and ids.
	 */
	private void showBloodTypeDialog() {
		new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(this,
						R.layout.select_dialog_item_cus, R.id.text1,
						bloodTypeText) {
					public View getView(int position, View view,
							final ViewGroup parent) {
						View v = super.getView(position, view, parent);
						final TextView tv = (TextView) v
								.findViewById(R.id.text1);
						tv.setText(bloodTypeText[position]);
						tv.setGravity(Gravity.CENTER);
						return v;
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mBloodType.setText(bloodTypeText[which]);
						new EditMyUserInfo("bloodType", bloodTypeId[which]).execute();
					}
				}).show();
	}
	/**
	 * Works like showGenderDialog, with the seven education labels and ids.
	 */
	private void showEduDialog() {
		new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(this,
						R.layout.select_dialog_item_cus, R.id.text1,
						eduText) {
					public View getView(int position, View view,
							final ViewGroup parent) {
						View v = super.getView(position, view, parent);
						final TextView tv = (TextView) v
								.findViewById(R.id.text1);
						tv.setText(eduText[position]);
						tv.setGravity(Gravity.CENTER);
						return v;
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mEducation.setText(eduText[which]);
						new EditMyUserInfo("education", eduId[which]).execute();
					}
				}).show();
	}
	/**
	 * Sends one field code and value to the server; success shows a toast and marks the result OK
	 * for the caller, while an exception or non-success shows the failure toast.
	 */
	class EditMyUserInfo extends AsyncTask<Void, Void, ServiceCallback> {
		private String code;
		private String value;

		public EditMyUserInfo(String code, String value) {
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
			ServiceCallback callback = null;
			try {
				callback = ServiceManager.editMyUserInfo(EditUserInfoActivity.this, code, value);
				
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
				MyToast.show("设置成功");
				
				setResult(RESULT_OK);
			} else {
				MyToast.show("设置失败");
			}
		}
	}

	
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			int type = 0;
			switch (v.getId()) {
			case R.id.nickname_layout:
				intent = new Intent(
						EditUserInfoActivity.this,
						EditNicknameActivity.class);
				// The nickname, city, job-specialty, signature, job-detail and constellation
				// screens all return with REQUEST_EDIT, so OK from any of them triggers a fresh
				// fetch.
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.head_pic_layout:
				CharSequence[] items = getResources().getStringArray(
						R.array.dialog_upload_pic_items);
				new AlertDialog.Builder(EditUserInfoActivity.this)
						.setTitle(R.string.title_photo)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// Item 0 of the array starts the camera and item 1 the
									// gallery; other indexes do nothing.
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
						.setNegativeButton(android.R.string.cancel,
								null).show();
				break;
			case R.id.city_layout:
				intent = new Intent(
						EditUserInfoActivity.this,
						EditCityActivity.class);
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.education_layout:
				showEduDialog();
				break;
			case R.id.hangye_layout:
				intent = new Intent(
						EditUserInfoActivity.this,
						EditJobSpecialtyActivity.class);
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.qianming_layout:
				// EditSignatureActivity serves two fields: type 1 edits the signature and type 2
				// edits the job detail.
				type = 1;
				intent = new Intent(
						EditUserInfoActivity.this,
						EditSignatureActivity.class);
				intent.putExtra(
						".edit_text_type",
						type);
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.jobdetail_layout:
				intent = new Intent(EditUserInfoActivity.this, EditSignatureActivity.class);
				intent.putExtra(".edit_text_type", 2);
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.gender_layout:
				showGenderDialog();
				break;
			case R.id.birth_day_layout:  
				dateDialog.show(); 
				// birthday has the form "1990年10月05日" (11 chars), so substring(0,4) gives 1990,
				// (5,7) gives month 10, minus 1 for the picker's 0-based month, and (8,10) gives
				// day 05.
				if(birthday != null && birthday.length() > 10){
					dateDialog.updateDate(Integer.parseInt(birthday.substring(0, 4)), Integer.parseInt(birthday.substring(5,7))-1, Integer.parseInt(birthday.substring(8,10)));
				}
				break;
			case R.id.marriage_layout:
				showMarriageDialog();
				break;
			case R.id.xingzuo_layout:
				intent = new Intent(
						EditUserInfoActivity.this,
						EditConstellationActivity.class);
				startActivityForResult(intent, REQUEST_EDIT);
				break;
			case R.id.blood_type_layout:
				showBloodTypeDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * monthOfYear is 0-based, so 1 is added. For example, 1990, 9, 5 sends and shows "1990-10-05"
	 * and stores "1990年10月05日" for presetting the picker.
	 */
	DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try{
				String tempdate = Integer.toString(year)
										+ changedate(Integer.toString(monthOfYear + 1))
										+ changedate(Integer.toString(dayOfMonth));
				String tempdateSrt = Integer.toString(year) + "年"  //格式：1990年10月10日
										+ changedate(Integer.toString(monthOfYear + 1)) + "月"
										+ changedate(Integer.toString(dayOfMonth)) + "日";
				String tempdateSrt1 = Integer.toString(year) + "-"  //格式：1990-10-10
										+ changedate(Integer.toString(monthOfYear + 1)) + "-"
										+ changedate(Integer.toString(dayOfMonth));
				if(tempdate != null){
					new EditMyUserInfo("birthday", tempdateSrt1).execute();
				}
				
				birthday = tempdateSrt;
				mBirthDay.setText(tempdateSrt1);
				
			}catch(Exception e){
				Logger.e(TAG, e.getMessage(), e);
			}
		}
		
    };
	
	
	/**
	 * Pads a one-character number with a leading zero: "5" becomes "05", while "12" and null are
	 * returned unchanged.
	 */
	public String changedate(String date){
		if(date != null && date.length()==1){
			date = "0"+date;
		}
		return date;
    }
	
	
}
