/*
 * Screen for attaching up to two images to an application, accepting a disclaimer and submitting
 * the application. Tapping an attachment button stores which slot is active in current_pic and
 * opens a camera-or-gallery dialog. onActivityResult then records the chosen file path for that
 * slot and updates the views. The confirm button runs TijiaoFujianPicTask, which uploads each
 * pending image and keeps the returned ids. On success it starts TijiaoApplyTask, which sends
 * those ids with zhiyeId. The path, state and id fields are shared across the UI callbacks and
 * both tasks. GetFujianList fills the attachment views from a server list fetched for zhiyeId.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuFujianList;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.view.URLSpanCustom;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Activity with a back action; every upload and submit call runs off the UI thread in the inner
 * AsyncTask classes.
 */
public class ApplyZhiyeAvatarActivityStep4 extends BackActivity {
	private final String TAG = getClass().getSimpleName();

    /**
     * Result codes of TijiaoFujianPicTask: 200 starts the apply task, while 300 (an exception was
     * thrown) and 400 (the server returned an empty image id) both show the upload failure toast.
     */
    private final int CODE_UPLOAD_SUCCESS = 200;
    private final int CODE_UPLOAD_FAILURE = 300;
    private final int CODE_UPLOAD_IMAGE_FAILURE = 400;

    /**
     * Holds the first entry of the list loaded by GetFujianList.
     */
    private ZhengshuFujianList.ZhengshuFujian zhengshuujian;
    private ZhengshuFujianList.ZhengshuFujian zhengshuujianUpdate;

	private Button attachBtn1;
	private TextView attachText1;
    private LinearLayout attachLinearLayout2;
	private Button attachBtn2;
	private TextView attachText2;
	private Button mConfirmBtn;

    // disclaimer
    private CheckBox mCbDisclaimer;
    private TextView mTvDisclaimer;

	/**
	 * Separate request codes let onActivityResult tell apart a camera capture, a pre-KitKat
	 * gallery pick and a KitKat-or-later document pick, since each returns its image differently.
	 */
	private int REQUEST_CODE_LOCAL = 100;
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CODE_LOCAL_KITKAT = 104;
	/**
	 * Active attachment slot: 4 means the first image and 5 the second. It is set before the
	 * picker dialog opens and read again when the result arrives.
	 */
	private int current_pic=0;

	/**
	 * For each slot, peixunPhotoPath is the camera target chosen before the capture starts.
	 * peixunPath is the confirmed path that gets uploaded, and is only replaced when a pick
	 * returns RESULT_OK.
	 */
	private String peixunFilename1;
	private String peixunImageId1;
    private String peixunPath1 ="";
    private String peixunPhotoPath1 = "";
    private String peixunFilename2;
    private String peixunImageId2;
    private String peixunPath2 = "";
    private String peixunPhotoPath2 = "";

    /**
     * After a successful upload this flag becomes 1, so a retried submit skips that image; a new
     * pick for the slot resets it to 0 so the replacement gets uploaded.
     */
    private int peixunImageState1 = 0;// 0：未上传 1：已上传
    private int peixunImageState2 = 0;// 0：未上传 1：已上传

    /**
     * Application id passed by the caller under the ".zhengshu_id" extra; it becomes null if the
     * extra is absent.
     */
    private String zhiyeId = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_apply_zhiye_activity_step4);
        setTitle("职业规划师");
		initViews();

        zhiyeId = getIntent().getStringExtra(".zhengshu_id");
	}
	
	private void initViews() {
        attachBtn1 = (Button)findViewById(R.id.attachment_1);
        attachText1 = (TextView)findViewById(R.id.attachment_1_text);
        attachLinearLayout2 = (LinearLayout)findViewById(R.id.attachment_layout2);
        attachBtn2 = (Button)findViewById(R.id.attachment_2);
		attachText2 = (TextView)findViewById(R.id.attachment_2_text);
		mConfirmBtn = (Button)findViewById(R.id.confirm_to_apply);

        mConfirmBtn.setOnClickListener(onClick);
		attachBtn1.setOnClickListener(onClick);
		attachBtn2.setOnClickListener(onClick);

        mCbDisclaimer = (CheckBox)findViewById(R.id.apply_disclaimer_checkbox);
        mTvDisclaimer = (TextView)findViewById(R.id.apply_disclaimer_text);

        // The confirm button follows the disclaimer checkbox, so submitting is possible only while
        // it is ticked.
        mCbDisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mConfirmBtn.setEnabled(true);
                } else {
                    mConfirmBtn.setEnabled(false);
                }
            }
        });

        // The disclaimer link points at the provider-terms page under the configured web host.
        String urlService = PropUtils.getWebHost(this)+ "/discovery/providerTerm";
        URLSpanCustom span = new URLSpanCustom(urlService, getString(R.string.title_fuwufang_disclaimer), 3);
        // String span
        SpannableString ss = new SpannableString(getString(R.string.title_fuwufang_disclaimer));
        // Both the link span and the color span cover the whole string, so the entire disclaimer
        // title is clickable and blue.
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // span color
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.venus_blue)), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // append keeps any text the layout already gave the view, and LinkMovementMethod is what
        // makes the span react to taps.
        mTvDisclaimer.append(ss);
        mTvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
	}

	
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The attachment buttons pick the slot (4 or 5) that onActivityResult later writes
			// into; confirm starts the upload-then-apply chain.
			switch (view.getId()) {
                case R.id.confirm_to_apply:
                    // 确认申请
                    new TijiaoFujianPicTask().execute();
                    break;
                case R.id.zhengshu_peixun_img1:
                case R.id.attachment_1:
                    current_pic = 4;
                    showPhotoDialog();
                    break;
                case R.id.zhengshu_peixun_img2:
                case R.id.attachment_2:
                    current_pic = 5;
                    showPhotoDialog();
                    break;
                default:
                    break;
            }
		}
    };

	private void showPhotoDialog() {
		new AlertDialog.Builder(this).setTitle("上传图片")
				.setItems(R.array.dialog_upload_pic_items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item indexes follow the order of dialog_upload_pic_items: 0 opens the
						// camera, 1 opens local images.
						switch (which) {
						case 0:
							selectPictureFromCamera();
							break;
						case 1:
							selectPictureFromLocal();
							break;
						}
					}
				})
				.setNegativeButton("取消", null).show();
	}

	private void selectPictureFromCamera() {

        // Captures go into a hidden folder on external storage, which is created on first use.
        String folderPath = Environment.getExternalStorageDirectory()+"/.Venus/image/";
		File tempfile = null;
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(folderPath);
            if(!file.exists()){
                file.mkdirs();
            }
            // A fresh UUID file name is used for each capture so an earlier photo is not
            // overwritten. The target path is saved before launching, because onActivityResult
            // must find the file itself when the camera writes to EXTRA_OUTPUT.
            if(current_pic == 4){
                peixunFilename1 = UUID.randomUUID().toString()+".jpg";
                tempfile = new File(folderPath+peixunFilename1);
                peixunPhotoPath1 = tempfile.getPath();

            }else{
                peixunFilename2 = UUID.randomUUID().toString()+".jpg";
                tempfile = new File(folderPath+peixunFilename2);
                peixunPhotoPath2 = tempfile.getPath();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	@SuppressWarnings("deprecation")
	private void selectPictureFromLocal() {
		// Below KitKat, ACTION_GET_CONTENT returns a media URI resolved with managedQuery. From
		// KitKat on, ACTION_OPEN_DOCUMENT returns a document URI, which is handled under its own
		// request code.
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
                startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
            }
            catch(Exception ex)
            {
            }
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi") @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, requestCode + "--------------onActivityResult--------------"+resultCode);
		// A cancelled or failed pick returns here, leaving the slot's previous path, state flag
		// and views untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The slot is marked not uploaded again, so the newly picked image replaces any already
		// uploaded one on the next submit.
		if (current_pic == 4) {
			peixunImageState1 = 0;
		} else if (current_pic == 5) {
			peixunImageState2 = 0;
		}
		// For a camera result the file path is already known from selectPictureFromCamera. Filling
		// the first slot also reveals the second attachment row.
		if (requestCode == REQUEST_CODE_CAMERA) {
            if(current_pic == 4){
                peixunPath1 = peixunPhotoPath1;
                final File file = new File(peixunPath1);
                if(file != null){
                    attachText1.setText(file.getName());
                }
                attachBtn1.setVisibility(View.GONE);
                attachText1.setVisibility(View.VISIBLE);
                attachLinearLayout2.setVisibility(View.VISIBLE);
            }else if(current_pic == 5){
                peixunPath2 = peixunPhotoPath2;
                final File file = new File(peixunPath2);
                if(file != null){
                    attachText2.setText(file.getName());
                }
                attachBtn2.setVisibility(View.GONE);
                attachText2.setVisibility(View.VISIBLE);
            }
		} else if (requestCode == REQUEST_CODE_LOCAL) {
			// The path is resolved by reading the DATA column of the returned media URI. Only the
			// first row is used.
			Uri uri = data.getData();
			if (null != uri) {
				try {
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor.getString(actual_image_column_index);
					if(current_pic == 4){
						peixunPath1 = img_path;
                        final File file = new File(peixunPath1);
                        if(file != null){
                            attachText1.setText(file.getName());
                        }
                        attachBtn1.setVisibility(View.GONE);
                        attachText1.setVisibility(View.VISIBLE);
                        attachLinearLayout2.setVisibility(View.VISIBLE);
                    }else if(current_pic == 5){
                        peixunPath2 = img_path;
                        final File file = new File(peixunPath2);
                        if(file != null){
                            attachText2.setText(file.getName());
                        }
                        attachBtn2.setVisibility(View.GONE);
                        attachText2.setVisibility(View.VISIBLE);
                    }
				} catch (Exception ex) {
					Logger.e(TAG, ex.getMessage(), ex);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {

			Uri uri = data.getData();

			if (null != uri) {
				try {
					String img_path = "";
					// For the media documents provider the document id has the form "image:1234".
					// Splitting at ':' gives "1234", which is matched against _ID in the external
					// images table; any other provider's URI is queried directly.
					String wholeID = DocumentsContract.getDocumentId(uri);

					String[] column = { MediaStore.Images.Media.DATA };
					// where id=imageId
					String sel = MediaStore.Images.Media._ID + "=?";

					Cursor cursor;
					if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
						// 使用':'分割
						String id = wholeID.split(":")[1];
						cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[] { id }, null);
					} else {
						cursor = getContentResolver().query(uri, column, null, null, null);
					}
					// getColumnIndex yields -1 when the provider has no DATA column.
					int columnIndex = cursor.getColumnIndex(column[0]);

					// With no matching row img_path stays "". The slot's path then becomes empty,
					// and TijiaoFujianPicTask skips it because it checks isNotEmpty.
					if (cursor.moveToFirst()) {
						img_path = cursor.getString(columnIndex);
					}
					cursor.close();
					if(current_pic == 4){
						peixunPath1 = img_path;
                        final File file = new File(peixunPath1);
                        if(file != null){
                            attachText1.setText(file.getName());
                        }
                        attachBtn1.setVisibility(View.GONE);
                        attachText1.setVisibility(View.VISIBLE);
                        attachLinearLayout2.setVisibility(View.VISIBLE);
                    }else if(current_pic == 5){
                        peixunPath2 = img_path;
                        final File file = new File(peixunPath2);
                        if(file != null){
                            attachText2.setText(file.getName());
                        }
                        attachBtn2.setVisibility(View.GONE);
                        attachText2.setVisibility(View.VISIBLE);
                    }
				}
				catch (Exception ex) {
					Logger.e(TAG, ex.getMessage(), ex);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


    /**
     * Loads the attachment list for zhiyeId in the background. An exception is logged and yields
     * null, which leaves the views unchanged.
     */
    class GetFujianList extends AsyncTask<String, Integer, ZhengshuFujianList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ZhengshuFujianList doInBackground(String... params) {
            ZhengshuFujianList mList = null;
            try {
                mList = ServiceManagerLocalArea.getZhengshuFujianList(ApplyZhiyeAvatarActivityStep4.this, zhiyeId);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(ZhengshuFujianList result) {
            super.onPostExecute(result);

            // Each of the first two entries decides its slot's look: a non-empty filename shows
            // the name in place of the button, and an empty one shows the button again. The second
            // entry is read only when the list has more than one item.
            if (result != null && result.getFujianList() != null && result.getFujianList().size() != 0) {
                List<ZhengshuFujianList.ZhengshuFujian> resultList = result.getFujianList();

                ZhengshuFujianList.ZhengshuFujian fujian1 = resultList.get(0);
                ApplyZhiyeAvatarActivityStep4.this.zhengshuujian = fujian1;
                if (StringKit.isNotEmpty(fujian1.getFilename())) {
                    attachBtn1.setVisibility(View.GONE);
                    attachText1.setVisibility(View.VISIBLE);
                    attachText1.setText(fujian1.getFilename());
                } else {
                    attachBtn1.setVisibility(View.VISIBLE);
                    attachText1.setVisibility(View.GONE);
                }

                if (resultList.size() > 1) {
                    ZhengshuFujianList.ZhengshuFujian fujian2 = resultList.get(1);
                    if (StringKit.isNotEmpty(fujian2.getFilename())) {
                        attachBtn2.setVisibility(View.GONE);
                        attachText2.setVisibility(View.VISIBLE);
                        attachText2.setText(fujian2.getFilename());
                    } else {
                        attachBtn2.setVisibility(View.VISIBLE);
                        attachText2.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Uploads the two images in order, showing a progress dialog meanwhile, and passes its result
     * code to onPostExecute.
     */
    class TijiaoFujianPicTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer code_response = CODE_UPLOAD_FAILURE;

            try {
                //上传第一个
                if(StringKit.isNotEmpty(peixunPath1) && peixunImageState1 == 0){
                    String result = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyZhiyeAvatarActivityStep4.this, "other", peixunPath1);
                    if(StringKit.isNotEmpty(result)) {
                        peixunImageState1 = 1;
                        peixunImageId1 = result;
                    }else{
                        code_response = CODE_UPLOAD_IMAGE_FAILURE;
                        return code_response;
                    }
                }

                //上传第二个
                if(StringKit.isNotEmpty(peixunPath2) && peixunImageState2 == 0){
                    String result = ServiceManagerLocalArea.uploadRenzhengImageFile(ApplyZhiyeAvatarActivityStep4.this, "other", peixunPath2);
                    if(StringKit.isNotEmpty(result)) {
                        peixunImageState2 = 1;
                        peixunImageId2 = result;
                    }else{
                        code_response = CODE_UPLOAD_IMAGE_FAILURE;
                        return code_response;
                    }
                }
                // Also reached when neither slot has a path, so the apply step can run with no
                // image ids.
                code_response = CODE_UPLOAD_SUCCESS;
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return code_response;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // Only a full upload success chains into TijiaoApplyTask; its own progress dialog
            // replaces the one hidden here.
            if (result == CODE_UPLOAD_SUCCESS) {
                new TijiaoApplyTask().execute();
            }else {
                MyToast.show(R.string.msg_pic_upload_fail);
            }
        }
    }


    /**
     * Sends the application for zhiyeId together with the uploaded image ids, and closes the
     * screen on success.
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
                // The ids are formatted as a quoted, comma-separated list in brackets: ids a and b
                // give ["a","b"], and only a gives ["a"]. When the first id is empty, allIds stays
                // "" whatever the second id holds.
                String allIds = "";
                if (StringKit.isNotEmpty(peixunImageId1)) {
                    allIds = "\"" + peixunImageId1 + "\"";
                    if(StringKit.isNotEmpty(peixunImageId2)) {
                        allIds = allIds + ",\"" + peixunImageId2 + "\"";
                    }

                    allIds = "[" + allIds + "]";
                }
                callback = ServiceManagerLocalArea.localAreaNewRenzheng(ApplyZhiyeAvatarActivityStep4.this, zhiyeId, allIds);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return callback;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // On success the caller receives RESULT_OK and the screen closes. On failure the
            // screen stays open, so confirm can be pressed again, and images already uploaded are
            // not sent again.
            if (result != null && result.isSuccess()) {
                MyToast.show("提交成功，请耐心等待审核");
                setResult(RESULT_OK);
                finish();
            } else {
                MyToast.show("提交失败");
            }
        }
    }

}
