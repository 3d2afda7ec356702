/*
 * Lets the user fill in two entries, each with a name, a number and an image, preloaded from the
 * server, then uploads the images and saves the entries before opening the next step. On create,
 * GetZhengshuZizhiList fetches the existing list and fills the form and zhengshuZizhi. Tapping an
 * image tile sets current_pic and opens a camera-or-picker dialog, and onActivityResult stores the
 * chosen file path for that slot. The next button checks the first entry, copies the fields into
 * zhengshuZizhiUpdate and runs TijiaoZizhiPicTask, which uploads images not yet sent; on success
 * UpdateZizhiTask sends the fetched and edited objects and, if the server reports success, opens
 * ApplyXinliAvatarActivityStep3 for a result. When that step returns RESULT_OK, this activity also
 * returns RESULT_OK and finishes.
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
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuZizhiList;
import cn.torvivel.venus.domain.ZhengshuZizhiList.ZhengshuZizhi;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.image.ImageTools;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * 申请专家：填写资质
 *
 */
public class ApplyXinliAvatarActivityStep2 extends BackActivity {

	private final String TAG = this.getClass().getSimpleName();

	private Button mNextBtn;
	private EditText mCertName1;
	private EditText mCertNum1;
	private Button mCertBtn1;
	private ImageView mCertText1;
	private TextView mAddOtherCert;
	private LinearLayout mCertLayout2;
	private EditText mCertName2;
	private EditText mCertNum2;
	private Button mCertBtn2;
	private ImageView mCertText2;

	/**
	 * Request codes tell onActivityResult which chooser returned; REQUEST_CODE_NEXT marks the
	 * return from the step 3 activity.
	 */
	private int REQUEST_CODE_LOCAL = 100;
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	private int REQUEST_CODE_NEXT = 105;
	/**
	 * Results of TijiaoZizhiPicTask; only CODE_UPLOAD_SUCCESS goes on to save, and both failure
	 * codes show the same toast.
	 */
	private final int CODE_UPLOAD_SUCCESS = 200;
	private final int CODE_UPLOAD_FAILURE = 300;
	private final int CODE_UPLOAD_IMAGE_FAILURE = 400;

	/**
	 * Picks the slot a returned image belongs to; it stays 0 until a tile is tapped.
	 */
	private int current_pic = 0;// 2为证书1，3为证书2
	/**
	 * certPath holds the local file to upload (empty means nothing to upload), and certPhotoPath
	 * is the file the camera was told to write, copied into certPath only when the capture returns
	 * OK.
	 */
	private String certPath1 = "";
	private String certPhotoPath1 = "";
	private String certFilename1 = "";
	/**
	 * 0 means certPath still has to be uploaded; 1 means it was uploaded and certImageId holds the
	 * string the server returned.
	 */
	private int certImageState1 = 0;
	private String certImageId1;
	private String certPath2 = "";
	private String certPhotoPath2 = "";
	private String certFilename2 = "";
	private int certImageState2 = 0;
	private String certImageId2;

	/**
	 * Holds the server's first entry, with the second entry copied into its *2 fields; it is sent
	 * with the edited copy on save.
	 */
	private ZhengshuZizhi zhengshuZizhi;// 取回的证书资质
	private ZhengshuZizhi zhengshuZizhiUpdate;// 修改后的证书资质
	/**
	 * Read from the starting intent and passed unchanged to step 3 under the same extra key.
	 */
	private String xinliId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_apply_xinli_activity_step2);
		setTitle("心理咨询师");

		initViews();
		Intent intent = getIntent();
		xinliId = intent.getStringExtra(".zhengshu_id");

		// The fetch is asynchronous; if it fails or returns nothing, the form stays empty and
		// zhengshuZizhi stays null.
		new GetZhengshuZizhiList().execute(new String[] {});
	}

	private void initViews() {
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
		mNextBtn = (Button) findViewById(R.id.new_xinli_next2);

		mNextBtn.setOnClickListener(onClick);
		mAddOtherCert.setOnClickListener(onClick);
		mCertBtn1.setOnClickListener(onClick);
		mCertBtn2.setOnClickListener(onClick);
		mCertText1.setOnClickListener(onClick);
		mCertText2.setOnClickListener(onClick);

	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Reveals the second entry; nothing here hides it again.
			case R.id.apply_zhengshu_add_more:
				// 添加资质
				mAddOtherCert.setVisibility(View.GONE);
				mCertLayout2.setVisibility(View.VISIBLE);
				break;
			case R.id.new_xinli_next2:
				// 保存资质信息
				if (zhengshuZizhiUpdate == null) {
					// 如果不存在，新建
					zhengshuZizhiUpdate = new ZhengshuZizhi();
				}
				// When the fetch gave nothing, an empty object is sent as the earlier state.
				if (zhengshuZizhi == null) {
					zhengshuZizhi = new ZhengshuZizhi();
				}
				// The first entry's name and number are required; the first empty field gets an
				// error and focus, and nothing is submitted.
				String zhizhiName = mCertName1.getText().toString().trim();
				if (StringKit.isEmpty(zhizhiName)) {
					mCertName1.setError("请填写资质名称");
					mCertName1.requestFocus();
					return;
				} else {
					zhengshuZizhiUpdate.setName(zhizhiName);
				}
				String zhizhiNum = mCertNum1.getText().toString().trim();
				if (StringKit.isEmpty(zhizhiNum)) {
					mCertNum1.setError("请填写证书编号");
					mCertNum1.requestFocus();
					return;
				} else {
					zhengshuZizhiUpdate.setNumber(zhizhiNum);
				}
				// 如果存在资质2
				String zhizhiName2 = mCertName2.getText().toString().trim();
				String zhizhiNum2 = mCertNum2.getText().toString().trim();
				if (StringKit.isNotEmpty(zhizhiName2)) {
					zhengshuZizhiUpdate.setName2(zhizhiName2);
				}
				if (StringKit.isNotEmpty(zhizhiNum2)) {
					zhengshuZizhiUpdate.setNumber2(zhizhiNum2);
				}

				// 先上传图片，再保存资质
				new TijiaoZizhiPicTask().execute();
				break;
			// Both the button and the preview open the dialog for the same slot, so tapping a
			// preview replaces its image.
			case R.id.apply_zhengshu_img1_text:
			case R.id.apply_zhengshu_img1:
				current_pic = 2;
				showPhotoDialog();
				break;
			case R.id.apply_zhengshu_img2_text:
			case R.id.apply_zhengshu_img2:
				current_pic = 3;
				showPhotoDialog();
				break;
			}
		}
	};
	
	private void showPhotoDialog() {
		new AlertDialog.Builder(this).setTitle("上传图片")
				.setItems(R.array.dialog_upload_pic_items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 is the camera and item 1 the picker, so the order of the
								// items in the array resource must match.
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

	/**
	 * 时间格式化为标准时间
	 */
	public String changedate(String date) {
		// Pads a one-character string with a leading zero: "5" becomes "05"; "12" and null are
		// returned unchanged.
		if (date != null && date.length() == 1) {
			return "0" + date;
		}
		return date;
	}

	/**
	 * 拍照
	 */
	private void selectPictureFromCamera() {
		// The camera writes to a new UUID-named jpg in this folder, which is created if it is
		// missing.
		String folderPath = Environment.getExternalStorageDirectory() + "/.Venus/image/";
		try {
			// 利用系统自带的相机应用:实现拍照快捷功能
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File fileDir = new File(folderPath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File tempfile = null;
			// Any current_pic other than 2 uses the second slot's fields.
			if (current_pic == 2) {
				certFilename1 = UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(folderPath + certFilename1);
				certPhotoPath1 = tempfile.getPath();
			} else {
				certFilename2 = UUID.randomUUID().toString() + ".jpg";
				tempfile = new File(folderPath + certFilename2);
				certPhotoPath2 = tempfile.getPath();
			}
			// With EXTRA_OUTPUT the camera writes to this file, so onActivityResult reads the
			// saved path instead of the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			// On any exception it is only logged.
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 从本地上传
	 */
	private void selectPictureFromLocal() {
		// Below API 19 the content chooser is used; from 19 the document picker, whose URIs are
		// resolved differently, is used under its own request code.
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
				startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);// 打开相册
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
		try {
			// A cancelled result changes nothing; step 3 returning without OK leaves this activity
			// open.
			if (resultCode != RESULT_OK) {
				return;
			}
			Uri uri;
			Bitmap bm = null;
			String img_path = "";
			// Any new image result sets its slot back to "not uploaded" so the next submit sends
			// it.
			if (requestCode != REQUEST_CODE_NEXT) {
				if (current_pic == 2) {
					certImageState1 = 0;
				} else if (current_pic == 3) {
					certImageState2 = 0;
				}
			}
			if (requestCode == REQUEST_CODE_CAMERA) {
				// 判断是否获取图片
				if (current_pic == 2) {
					certPath1 = certPhotoPath1;
					// 加载图片
					bm = Bimp.revitionImageSize(certPath1);
					bm = ImageTools.rotateBitmap(bm, certPath1);
					mCertText1.setImageBitmap(bm);
					mCertBtn1.setVisibility(View.GONE);
					mCertText1.setVisibility(View.VISIBLE);
				} else if (current_pic == 3) {
					certPath2 = certPhotoPath2;
					// 加载图片
					bm = Bimp.revitionImageSize(certPath2);
					bm = ImageTools.rotateBitmap(bm, certPath2);
					mCertText2.setImageBitmap(bm);
					mCertBtn2.setVisibility(View.GONE);
					mCertText2.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_LOCAL) {
				// The pre-19 URI is turned into a file path from the DATA column of the first
				// cursor row.
				uri = data.getData();
				if (uri != null) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();

					img_path = actualimagecursor.getString(actual_image_column_index);
					if (current_pic == 2) {
						certPath1 = img_path;
						// 加载图片
						bm = Bimp.revitionImageSize(certPath1);
						bm = ImageTools.rotateBitmap(bm, certPath1);
						mCertText1.setImageBitmap(bm);
						mCertBtn1.setVisibility(View.GONE);
						mCertText1.setVisibility(View.VISIBLE);
					} else if (current_pic == 3) {
						certPath2 = img_path;
						// 加载图片
						bm = Bimp.revitionImageSize(certPath2);
						bm = ImageTools.rotateBitmap(bm, certPath2);
						mCertText2.setImageBitmap(bm);
						mCertBtn2.setVisibility(View.GONE);
						mCertText2.setVisibility(View.VISIBLE);
					}

				}
			} else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
				uri = data.getData();
				if (uri != null) {
					try {
						// 4.4以上版本
						String[] proj = { MediaStore.Images.Media.DATA };
						// Media document IDs have the form "type:number"; the part after ':' is
						// looked up as _ID in the external images table, so "image:42" queries _ID
						// 42. Other authorities are queried directly for DATA.
						boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
						String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";
						// 使用':'分割
						String id = wholeID.substring(wholeID.indexOf(':') + 1);
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, proj, null, null, null) : getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel,
								new String[] { id }, null);
						int columnIndex = cursor.getColumnIndex(proj[0]);
						// With no row, img_path stays empty, so the slot gets an empty path and
						// nothing is uploaded for it.
						if (cursor.moveToFirst()) {
							img_path = cursor.getString(columnIndex);
						}
						cursor.close();
						if (current_pic == 2) {
							certPath1 = img_path;
							// 加载图片
							bm = Bimp.revitionImageSize(certPath1);
							bm = ImageTools.rotateBitmap(bm, certPath1);
							mCertText1.setImageBitmap(bm);
							mCertBtn1.setVisibility(View.GONE);
							mCertText1.setVisibility(View.VISIBLE);
						} else if (current_pic == 3) {
							certPath2 = img_path;
							// 加载图片
							bm = Bimp.revitionImageSize(certPath2);
							bm = ImageTools.rotateBitmap(bm, certPath2);
							mCertText2.setImageBitmap(bm);
							mCertBtn2.setVisibility(View.GONE);
							mCertText2.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage(), e);
					}
				}
			} else if (requestCode == REQUEST_CODE_NEXT) {
				// Step 3 finished with OK, so that result is passed back to whoever started this
				// activity.
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Uploads slot 1, then slot 2; a failed slot 1 returns before slot 2 is tried, and a slot
	 * already at state 1 is skipped, so a retry only sends what is left.
	 */
	class TijiaoZizhiPicTask extends AsyncTask<Void, Void, Integer> {
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (StringKit.isNotEmpty(certPath1)
						&& certImageState1 == 0) {// 判断图片是否已经上传
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(
							ApplyXinliAvatarActivityStep2.this, "proQualication", certPath1);// 上传图片到服务器
					// A non-empty reply counts as success and is kept as the slot's image ID.
					if (StringKit.isNotEmpty(result)) {
						certImageState1 = 1;
						certImageId1 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				if (StringKit.isNotEmpty(certPath2)
						&& certImageState2 == 0) {// 判断图片是否已经上传
					String result = ServiceManagerLocalArea.uploadRenzhengImageFile(
							ApplyXinliAvatarActivityStep2.this, "proQualication", certPath2);// 上传图片到服务器
					if (StringKit.isNotEmpty(result)) {
						certImageState2 = 1;
						certImageId2 = result;
					} else {
						return CODE_UPLOAD_IMAGE_FAILURE;
					}
				}
				return CODE_UPLOAD_SUCCESS;
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				return CODE_UPLOAD_FAILURE;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result == CODE_UPLOAD_SUCCESS) {
				// （存储图片ID）
				zhengshuZizhiUpdate.setScanPic(certImageId1);
				zhengshuZizhiUpdate.setScanPic2(certImageId2);
				new UpdateZizhiTask().execute();
			} else {
				MyToast.show(R.string.msg_pic_upload_fail);
			}
		}
	}

	// 取回证书资质信息
	class GetZhengshuZizhiList extends AsyncTask<String, Integer, ZhengshuZizhiList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ZhengshuZizhiList doInBackground(String... params) {
			ZhengshuZizhiList mList = null;
			try {
				mList = ServiceManagerLocalArea.getZhengshuZizhiList(ApplyXinliAvatarActivityStep2.this);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(ZhengshuZizhiList result) {
			super.onPostExecute(result);
			// A null result, a null list or an empty list leaves the form and zhengshuZizhi
			// unchanged.
			if (result != null && result.getZizhiList() != null && result.getZizhiList().size() != 0) {
				List<ZhengshuZizhi> resultList = result.getZizhiList();
				// The first element fills slot 1 and becomes zhengshuZizhi; the second is copied
				// into that object's *2 fields, and further elements are ignored.
				ZhengshuZizhi zizhi1 = resultList.get(0);
				zhengshuZizhi = zizhi1;
				mCertName1.setText(zizhi1.getName());
				mCertNum1.setText(zizhi1.getNumber());

				// A stored image is shown from its URL by ImageLoader; certPath stays empty, so it
				// is not uploaded again unless a new image is picked.
				if (StringKit.isNotEmpty(zizhi1.getScanPic())) {
					mCertText1.setVisibility(View.VISIBLE);
					mCertBtn1.setVisibility(View.GONE);
					if (StringKit.isNotEmpty(zizhi1.getScanPic())) {
						ImageLoader.getInstance().displayImage(zizhi1.getScanPic(), mCertText1);
					}
				} else {
					mCertBtn1.setVisibility(View.VISIBLE);
					mCertText1.setVisibility(View.GONE);
				}

				if (resultList.size() > 1) {
					ZhengshuZizhi zizhi2 = resultList.get(1);
					mAddOtherCert.setVisibility(View.GONE);
					mCertLayout2.setVisibility(View.VISIBLE);
					mCertName2.setText(zizhi2.getName());
					mCertNum2.setText(zizhi2.getNumber());
					// 设置图片
					if (StringKit.isNotEmpty(zizhi2.getScanPic())) {
						mCertText2.setVisibility(View.VISIBLE);
						mCertBtn2.setVisibility(View.GONE);
						if (StringKit.isNotEmpty(zizhi2.getScanPic())) {
							ImageLoader.getInstance().displayImage(zizhi2.getScanPic(), mCertText2);
						}
					} else {
						mCertBtn2.setVisibility(View.VISIBLE);
						mCertText2.setVisibility(View.GONE);
					}
					// 存储资质信息
					zhengshuZizhi.setId2(zizhi2.getId());
					zhengshuZizhi.setName2(zizhi2.getName());
					zhengshuZizhi.setNumber2(zizhi2.getNumber());
					zhengshuZizhi.setScanPic2(zizhi2.getScanPic());
				}
			}
		}
	}

	// 修改资质
	class UpdateZizhiTask extends AsyncTask<Void, Void, ServiceCallback> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				// The fetched and edited objects are both passed; result stays null on an
				// exception, which shows as a failed save.
				result = ServiceManagerLocalArea.updateZhengshuZizhiList(
						ApplyXinliAvatarActivityStep2.this, zhengshuZizhi, zhengshuZizhiUpdate);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				// Clearing the upload state and paths keeps the same images from being uploaded
				// again; the form is then refetched while step 3 starts.
				certImageState1 = 0;
				certImageState2 = 0;
				certImageId1 = "";
				certImageId2 = "";
				certPath1 = "";
				certPath2 = "";
				new GetZhengshuZizhiList().execute(new String[] {});
				// 跳转到下一页
				Intent intent = new Intent(ApplyXinliAvatarActivityStep2.this,
						ApplyXinliAvatarActivityStep3.class);
				intent.putExtra(".zhengshu_id", xinliId);
				// Started for a result so that step 3 returning OK also finishes this activity in
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CODE_NEXT);
			} else {
				MyToast.show("保存失败");
			}
		}
	}
}
