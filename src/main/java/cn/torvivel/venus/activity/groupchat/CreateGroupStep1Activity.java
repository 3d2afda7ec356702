/*
 * Collects the first page of a lecture form: a head image, a name, and a free or paid choice with
 * a price. It passes these in a GroupCreateInfoLocal to CreateGroupStep2Activity. The head image
 * comes from the camera or the gallery and is then handed to the system crop activity, which
 * writes to a fixed file. The current path lives in mPhotoPath and is mirrored into the
 * "preference_head_img_path" preference, so initViews can show it again; onDestroy clears that
 * preference. When step 2 returns RESULT_OK, this screen also returns RESULT_OK and finishes, so
 * the flow closes as a chain.
 */
package cn.torvivel.venus.activity.groupchat;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.GroupCreateInfoLocal;
import cn.torvivel.venus.domain.GroupLecture;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.io.IOException;

/**
 * 第一步：创建讲座
 * 
 */
public class CreateGroupStep1Activity extends BackActivity 
{
	private final String TAG = getClass().getSimpleName();

	private EditText mEtGroupName;
	private TextView mGroupFreeText;
	private TextView mGroupNotFreeText;
	private EditText mGroupNotFreePrice;
	private ImageView mIvGroupHead;
	private Button mNextBtn;
	/**
	 * Holds the form values; it is created fresh in onCreate and filled only when next passes
	 * validation.
	 */
	private GroupCreateInfoLocal mGroupCreateInfoLocal;
	
	private AlertDialog mRemindDialog;
	/**
	 * 免费还是收费  0：免费  1：收费
	 */
	private int freeType = 0;
	/**
	 * Intent extra choosing create or update mode; when it is absent, onCreate treats the launch
	 * as ACTION_CREATE.
	 */
	public static final String EXTRA_ACTION = "extra_action";
	public static final int ACTION_CREATE = 1;
	public static final int ACTION_UPDATE = 2;
	
	private int action;
	
	/**
	 * 启动相册
	 */
	private int REQUEST_CODE_LOCAL = 100;
	
	/**
	 * 启动相机
	 */
	private int REQUEST_CODE_CAMERA = 101;

	/**
	 * 启动图片裁剪
	 */
	private int REQUEST_CROP = 103;

	/**
	 * Request code for ACTION_OPEN_DOCUMENT picks on API 19 and later, whose result is a document
	 * URI rather than a plain media URI.
	 */
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	/**
	 * Request code for step 2; a RESULT_OK from it ends this screen as well.
	 */
	private int REQUEST_CODE_CREATE = 105;

	/**
	 * 头像图片的宽
	 */
	private int HEAD_WIDTH = 350;
	
	/**
	 * 头像图片的高
	 */
	private int HEAD_HEIGHT = 350;
	
	/**
	 * 图片路径
	 */
	private String mPhotoPath = null;
	
	/**
	 * 保存图片
	 */
	private Bitmap bitmap = null;
	
	/**
	 * 头像ID
	 */
	private String myAvatarId;
	
	/**
	 * Fixed target the camera writes into, so each new capture overwrites the last one.
	 */
	private static File getPhotoFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		return new File(folderPath, "head_photo_group.jpg");
	}
	
	/**
	 * 删除指定文件
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file) {
		// Returns true only when the file existed as a regular file and delete succeeded; any
		// exception is swallowed and yields false.
		boolean status = false;
		try {
			if (file.exists() && file.isFile()) {
				status = file.delete();
			}
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Fixed crop destination; after a crop, mPhotoPath points here and this file is what gets
	 * shown and sent on.
	 */
	private static File getCroppedHeadFile() {
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		return new File(folderPath, "head_upload_group.jpg");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//设置layout文件
		this.setContentView(R.layout.create_group_step1_activity);
		
		mGroupCreateInfoLocal = new GroupCreateInfoLocal();
		
		// Any value other than ACTION_CREATE, not only ACTION_UPDATE, takes the update branch,
		// which expects a GroupLecture in ".group_lecture_model".
		action = getIntent().getIntExtra(EXTRA_ACTION, ACTION_CREATE);
		
		if (action == ACTION_CREATE) {
			setTitle("创建讲座");
			
			myAvatarId = getIntent().getStringExtra(".avatar_id");
		}
		else {
			GroupLecture old = (GroupLecture)getIntent().getSerializableExtra(".group_lecture_model");
			mGroupCreateInfoLocal.setOld(old);
			
			setTitle("更新讲座");
			
			// In update mode, the existing lecture's id fills the avatar-id slot instead of an
			// extra.
			myAvatarId = old.getId();
		}
		
		mGroupCreateInfoLocal.setMyAvatarId(myAvatarId);
		
		//初始化各个对象
		initViews();
		
		// The reminder is shown each time onCreate runs, including after recreation, and its only
		// button dismisses it.
		mRemindDialog = new AlertDialog.Builder(this)
			.setTitle("编辑讲座")
			.setMessage(Html.fromHtml(getString(R.string.create_group_remind)))
			.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							mRemindDialog.dismiss();
						}
			}).show();
	}

	private void initViews() 
	{
		mEtGroupName = (EditText)findViewById(R.id.create_group_name);
		mGroupFreeText = (TextView)findViewById(R.id.create_group_free_text);
		mGroupNotFreeText = (TextView)findViewById(R.id.create_group_not_free_text);
		mGroupNotFreePrice = (EditText)findViewById(R.id.create_group_not_free_edit);
		mIvGroupHead = (ImageView)findViewById(R.id.create_group_head_img);
		mNextBtn = (Button)findViewById(R.id.create_group_step1_next);
		
		mIvGroupHead.setOnClickListener(onClick);
		mGroupNotFreeText.setOnClickListener(onClick);
		mGroupFreeText.setOnClickListener(onClick);
		mGroupNotFreePrice.setOnClickListener(onClick);
		mNextBtn.setOnClickListener(onClick);
		
		// Restores a head path saved by dispatchCropImage, for example after the activity was
		// recreated; if decoding throws, the image view is given null.
		String imgPathSaved = PreferenceKit.getString(this, "preference_head_img_path");
		if (StringKit.isNotEmpty(imgPathSaved))
		{
			mPhotoPath = imgPathSaved;
			Bitmap bm = null;
			try {
				bm = Utils.revitionImageSize(imgPathSaved);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mIvGroupHead.setImageBitmap(bm);
		}
	}
    
    @Override  
    protected void onDestroy() 
    {  
    	// Clearing the saved path here makes the next visit start without a head image.
    	PreferenceKit.putString(this, "preference_head_img_path", null);
    	super.onDestroy();  
    }
    
	@Override
	public void onBackClick(View v) 
	{
		// Both the toolbar back and the hardware back ask for confirmation instead of leaving at
		// once.
		showAlert();
	}
	
	@Override
	public void onBackPressed()
	{
		showAlert();
	}
	
	private void showAlert()
	{
		new AlertDialog.Builder(this) 
		.setTitle(R.string.dialog_prompt)
		.setMessage("讲座尚未编辑完毕，是否终止？")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Finishes without setting a result, so the caller does not see RESULT_OK; Cancel
				// only closes the dialog.
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		}).show();
	}
	
	/**
	 * 将Drawable转化为Bitmap
	 * @param drawable
	 * @return
	 */
	private Bitmap drawableToBitmap(Drawable drawable) 
	{
		// The cast works only for a BitmapDrawable and throws ClassCastException for any other
		// drawable.
		BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
		Bitmap bitmap = bmpDrawable.getBitmap();
		return bitmap;
	}

	
	/**
	 * One listener serves every registered view. The price edit is registered too, but it has no
	 * case here, so its clicks fall through and do nothing.
	 */
	View.OnClickListener onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			final CharSequence[] items = CreateGroupStep1Activity.this.getResources().
					getStringArray(R.array.dialog_upload_pic_items);
			
			switch (v.getId()) 
			{
			case R.id.create_group_head_img:
				new AlertDialog.Builder(CreateGroupStep1Activity.this)
						.setTitle(R.string.title_photo)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which) 
								{
								// Item index 0 starts the camera and index 1 the gallery, so the
								// order in R.array.dialog_upload_pic_items must match.
								case 0:
									/**
									 * 选择相机拍照
									 */
									selectPictureFromCamera();
									break;
	
								case 1:
									/**
									 * 选择相册图片
									 */
									selectPictureFromLocal();
									break;
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				break;
				
			case R.id.create_group_not_free_text:
				// Acts only when switching from free; tapping the already selected paid label
				// changes nothing.
				if (freeType == 0) 
				{
					mGroupNotFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
					mGroupFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
					mGroupNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
					mGroupFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
					freeType = 1;
				}
				break;
				
			case R.id.create_group_free_text:
				// Mirror of the paid case: it runs only when switching back from paid to free.
				if (freeType == 1) 
				{
					mGroupFreeText.setTextColor(getResources().getColor(R.color.venus_main_color));
					mGroupNotFreeText.setTextColor(getResources().getColor(R.color.text_gray_time));
					mGroupFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check, 0, 0, 0);
					mGroupNotFreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_no_check, 0, 0, 0);
					freeType = 0;
				}
				break;
				
			case R.id.create_group_step1_next:
				
				// Checks run in the order image, name, price and stop at the first failure; the
				// price is not parsed or range-checked here.
				if (StringKit.isEmpty(mPhotoPath)) 
				{
					MyToast.show("请添加讲座头像");
					return;
				}
				String name = mEtGroupName.getText().toString();
				if (name.length() == 0) 
				{
					mEtGroupName.requestFocus();
					mEtGroupName.setError("请填写讲座名称");
					return;
				}
				String price = mGroupNotFreePrice.getText().toString();
				if (freeType == 1 && price.length() == 0) 
				{
					mGroupNotFreePrice.requestFocus();
					mGroupNotFreePrice.setError("请输入讲座价格");
					return;
				}
				
				mGroupCreateInfoLocal.setName(name);
				mGroupCreateInfoLocal.setHeadImgPath(mPhotoPath);
				mGroupCreateInfoLocal.setFreeOrNot(freeType);
				// The price text is stored even when freeType is 0, so it may hold text typed
				// before switching back to free.
				mGroupCreateInfoLocal.setNotFreePrice(price);
				
				Intent intent = new Intent(CreateGroupStep1Activity.this, CreateGroupStep2Activity.class);
				intent.putExtra(".create_group_local", mGroupCreateInfoLocal);
				
				// Started for a result so that success further down the chain can close this
				// screen.
				startActivityForResult(intent, REQUEST_CODE_CREATE);
				
				break;
			}
		}
	};
	
	/**
	 * 从相册获取图片
	 */
	private void selectPictureFromLocal() 
	{
		// Makes sure the app image folder exists before a picker is launched.
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		File imgFolder = new File(folderPath);
		if (!imgFolder.exists())
		{
			imgFolder.mkdirs();
		}
		
		// Below API 19, GET_CONTENT returns a media URI resolved with managedQuery; from 19 on,
		// OPEN_DOCUMENT returns a document URI handled under REQUEST_CODE_LOCAL_KITKAT, and a
		// failure to launch it is silently ignored.
		if (Build.VERSION.SDK_INT < 19)
		{
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
		}
		else
		{
			try
			{
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
            }
			catch (Exception e)
			{
            }
		}
	}

	/**
	 * 从相机获取照片
	 */
	private void selectPictureFromCamera() 
	{
		try {
			// The camera saves the full image to getPhotoFile through EXTRA_OUTPUT, so
			// onActivityResult reads that file rather than the returned intent; errors are only
			// logged.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
			File imgFolder = new File(folderPath);
			if (!imgFolder.exists())
			{
				imgFolder.mkdirs();
			}
			
			File f = getPhotoFile();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			/**
			 * 启动相机activity 返回拍照的图像
			 */
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	private void putCropIntentExtras(Intent intent) 
	{
		// Requests a square 1:1 crop scaled to HEAD_WIDTH by HEAD_HEIGHT, 350 by 350, saved as
		// JPEG; a null intent is ignored.
		if (intent != null) 
		{
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", HEAD_WIDTH);
			intent.putExtra("outputY", HEAD_HEIGHT);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		}
	}

	/**
	 * 打开系统自带裁剪功能
	 */
	private void dispatchCropImage() 
	{
		// The source URI is built from the old mPhotoPath before mPhotoPath and the preference are
		// repointed at the crop file. If no crop activity exists, they already name that file when
		// the error is logged and toasted.
		if (mPhotoPath != null) 
		{
			try {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(mPhotoPath)), "image/*");
				putCropIntentExtras(intent);

				File f = getCroppedHeadFile();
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
		// The boolean from deleteFile is dropped, so a failed delete goes unnoticed here.
		deleteFile(getPhotoFile());
	}
	
    @SuppressLint("NewApi")
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
    	// Camera and gallery results set mPhotoPath to the source and start the crop. Only
    	// REQUEST_CROP sets isCrop, so the image view updates only after a crop returns.
    	super.onActivityResult(requestCode, resultCode, data);
    	boolean isCrop = false;
		Uri uri;
		if (resultCode == RESULT_OK)
		{
			if (requestCode == REQUEST_CODE_CAMERA) //保存手机拍照
			{
				// The path comes from the known capture file, not from data.
				mPhotoPath = getPhotoFile().getAbsolutePath();
				if (StringKit.isNotEmpty(mPhotoPath)) 
				{
					// Cleared first; dispatchCropImage then sets it again to the crop file.
					PreferenceKit.putString(this, "preference_head_img_path", null);
					
					isCrop = false;
					dispatchCropImage();
				}
			} 
			else if (requestCode == REQUEST_CODE_LOCAL) //保存本地照片
			{
				uri = data.getData();
				if (uri != null) 
				{
					try 
					{
						// Resolves the media URI to a file path through the DATA column; a missing
						// column or row throws, and the error is only logged, so no crop starts.
						String[] proj = { MediaStore.Images.Media.DATA };
						@SuppressWarnings("deprecation")
						Cursor actualimagecursor = managedQuery(uri, proj, null,
								null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor
								.getString(actual_image_column_index);
						Logger.d(TAG, "File Path:" + img_path);
						File f = new File(img_path);
						mPhotoPath = f.getAbsolutePath();
						
						isCrop = false;
						dispatchCropImage();
					} 
					catch (Exception e) 
					{
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} 
			else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) //保存本地照片
			{
				uri = data.getData();
				if (uri != null)
				{
					try 
					{
						String wholeID = DocumentsContract.getDocumentId(uri);
						// The part after the first colon is used as the media _ID, for example
						// "image:42" gives "42"; with no colon, indexOf returns -1 and the whole
						// id is used.
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = getContentResolver().
												query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
														column, sel, new String[]{ id }, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						String pickedPath = null;
						if (cursor.moveToFirst()) 
						{
							pickedPath = cursor.getString(columnIndex);
						}
						cursor.close();
						if (pickedPath != null)
						{
							mPhotoPath = pickedPath;
							isCrop = false;
							dispatchCropImage();
						}
						else
						{
							MyToast.show("无法读取所选图片");
						}
					} 
					catch (Exception e) 
					{
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} 
			else if (requestCode == REQUEST_CROP)
			{
				// Crop succeeded; the preference is cleared while mPhotoPath keeps the cropped
				// path.
				PreferenceKit.putString(this, "preference_head_img_path", null);
				isCrop = true;
			}
			else if (requestCode == REQUEST_CODE_CREATE)
			{
				// Passes step 2's success up to this screen's caller and closes the form.
				setResult(RESULT_OK);
				finish();				
			}
		}

		
		// Runs whatever the result code was, so a cancelled crop that left no file resets
		// mPhotoPath to null, and next will ask for an image again.
		if (requestCode == REQUEST_CROP && mPhotoPath != null && !new File(mPhotoPath).exists())
		{
			PreferenceKit.putString(this, "preference_head_img_path", null);
			mPhotoPath = null;
		}
		
		if (mPhotoPath != null && isCrop) 
		{
			// Decodes the cropped file with ImageKit.compressBitmap and passes it through
			// ImageTools.rotateBitmap with the same path; a null result leaves the previous image
			// showing.
			bitmap = ImageKit.compressBitmap(mPhotoPath);
			bitmap = ImageTools.rotateBitmap(bitmap, mPhotoPath);
			if (bitmap != null) 
			{
				mIvGroupHead.setImageBitmap(bitmap);
			}
		}
    }
}
