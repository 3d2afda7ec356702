/*
 * Drives an application form: it loads the user's current base info, lets the user edit it and
 * pick front and back ID-card photos, and then submits. On start, GetZhengshuBaseInfoTask fills
 * the fields and keeps the loaded record as the baseline. Confirm validates the fields and copies
 * every changed value into zhengshuBaseInfoUpdate. If anything changed or a photo was picked, the
 * chain runs TijiaoBasePicTask, then TijiaoBaseTask, then TijiaoApplyTask; otherwise only
 * TijiaoApplyTask runs. current_pic must be set before a picker is launched, because
 * onActivityResult uses it to choose which photo slot receives the result.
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
import android.text.SpannableString;
import android.text.Spanned;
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
import java.io.IOException;
import java.util.UUID;

/**
 * The progress helpers called by the tasks below are not defined in this class, so they come from
 * the BackActivity superclass chain.
 */
public class ApplyOtherActivity extends BackActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Picker request codes that onActivityResult uses to tell results apart: 100 is the legacy
     * gallery picker, 101 the camera and 104 the document picker used from KitKat on.
     */
    private int REQUEST_CODE_LOCAL = 100;
    private int REQUEST_CODE_CAMERA = 101;
    private int REQUEST_CODE_LOCAL_KITKAT = 104;
    
    /**
     * Results of TijiaoBasePicTask. Only 200 continues the submit chain. 300 means an exception
     * and 400 means an upload returned an empty id, and both show the same toast.
     */
    private final int CODE_UPLOAD_SUCCESS = 200;
    private final int CODE_UPLOAD_FAILURE = 300;
    private final int CODE_UPLOAD_IMAGE_FAILURE = 400;

    private EditText mEtPhone;
    private EditText mEtName;
    private EditText mEtCountry;
    private EditText mEtCity;
    private EditText mEtIdCard;
    private LinearLayout mIdCardPhoto1Layout;
    private ImageView mIdCardPhoto1;
    private LinearLayout mIdCardPhoto2Layout;
    private ImageView mIdCardPhoto2;
    private Button mConfirmBtn;
    private CheckBox mCbDisclaimer;
    // 免责文本view
    private TextView mTvDisclaimer;
    
    /**
     * path1/path2 hold the image chosen for each slot and are what gets uploaded.
     * photoPath1/photoPath2 hold the camera output file reserved before the camera opens, and are
     * copied into the path only after the camera returns RESULT_OK.
     */
    private String path1 = "", photoPath1 = "";
    private String path2 = "", photoPath2 = "";
    /**
     * Random UUID-based names; the camera branch uses them to build the file it asks the camera to
     * write.
     */
    private String filename1 = "", filename2 = "";
    /**
     * imageId holds the server id returned by an upload. imageState is 0 when a picture is chosen
     * but not yet uploaded and 1 once uploaded. For example, if the front uploads but the back
     * fails, a retry skips the front and uploads only the back.
     */
    private String imageId1, imageId2;
    /**
     * Neither state is saved in onSaveInstanceState, so after recreation both return to 0 and any
     * restored path is uploaded again.
     */
    private int imageState1 = 0, imageState2 = 0;

    /**
     * Slot selector: 0 is the ID-card front, 1 is the back.
     */
    private int current_pic = 0;// 当前操作的哪一个图片，如果是0，操作的是身份证正面，如果是1，操作的是身份证反面

    /**
     * The loaded record, used only as a baseline for change detection; it stays null if loading
     * failed.
     */
    private ZhengshuBaseInfo zhengshuBaseInfo;
    /**
     * Collects only the fields that differ from the baseline, plus the uploaded picture ids. It is
     * created lazily on the first confirm and kept across later confirms.
     */
    private ZhengshuBaseInfo zhengshuBaseInfoUpdate;

    /**
     * Id taken from the launching intent's ".zhengshu_id" extra and sent with the final
     * application.
     */
    private String otherId = "";
    
    /**
     * One listener shared by the two photo areas and the confirm button, dispatched by view id.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
            case R.id.zhengshu_idcard_photo1_layout:

                // Recorded before the dialog opens so that the picker result later lands in the
                // front slot.
                current_pic = 0;
                showPhotoDialog();

                break;
            case R.id.zhengshu_idcard_photo2_layout:

                current_pic = 1;
                showPhotoDialog();

                break;

            case R.id.confirm_to_apply:

                // Both objects are created here if the load task has not delivered a record.
                // Against an empty baseline every getter is compared with the typed text;
                // String.equalsIgnoreCase(null) is false, so each filled field counts as changed.
                if (zhengshuBaseInfoUpdate == null) {
                    zhengshuBaseInfoUpdate = new ZhengshuBaseInfo();
                }
                if (zhengshuBaseInfo == null) {
                    zhengshuBaseInfo = new ZhengshuBaseInfo();
                }

                // Decides whether the upload-and-save steps run before the application is sent.
                boolean hasChange = false;

                String phone = mEtPhone.getText().toString().trim();

                // Fields are checked in order: phone, name, country, city, ID card. The first
                // failure sets an error, takes focus, and break leaves the switch, so nothing is
                // submitted and only that field is flagged.
                if (StringKit.isEmpty(phone)) {
                    mEtPhone.setError(getString(R.string.F000001E, getString(R.string.apply_phone_num)));
                    mEtPhone.requestFocus();
                    break;
                }

                if (!Utils.checkPhone(phone)) {
                    mEtPhone.setError(getString(R.string.apply_phone_error_prompt));
                    mEtPhone.requestFocus();
                    break;
                }

                // Case-insensitive comparison with the loaded value; only a differing phone is
                // written into the update object.
                if (!phone.equalsIgnoreCase(zhengshuBaseInfo.getPhoneNo())) {
                    hasChange = true;
                    zhengshuBaseInfoUpdate.setPhoneNo(phone);
                }

                String name = mEtName.getText().toString().trim();

                if (StringKit.isEmpty(name)) {
                    mEtName.setError(getString(R.string.F000001E, getString(R.string.apply_true_name)));
                    mEtName.requestFocus();
                    break;
                }

                if (!name.equalsIgnoreCase(zhengshuBaseInfo.getRealName())) {
                    hasChange = true;
                    zhengshuBaseInfoUpdate.setRealName(name);
                }

                String country = mEtCountry.getText().toString().trim();

                if (StringKit.isEmpty(country)) {
                    mEtCountry.setError(getString(R.string.F000001E, getString(R.string.apply_country)));
                    mEtCountry.requestFocus();
                    break;
                }

                if (!country.equalsIgnoreCase(zhengshuBaseInfo.getCountry())) {
                    hasChange = true;
                    zhengshuBaseInfoUpdate.setCountry(country);
                }

                String city = mEtCity.getText().toString().trim();

                if (StringKit.isEmpty(city)) {
                    mEtCity.setError(getString(R.string.F000001E, getString(R.string.apply_city)));
                    mEtCity.requestFocus();
                    break;
                }

                if (!city.equalsIgnoreCase(zhengshuBaseInfo.getCity())) {
                    hasChange = true;
                    zhengshuBaseInfoUpdate.setCity(city);
                }

                String idCardNum = mEtIdCard.getText().toString().trim();

                // 身份证号可以为空，不为空时才校验
                if (StringKit.isNotEmpty(idCardNum)
                        && !Utils.checkIdCardNum(idCardNum)) {
                    mEtIdCard.setError(getString(R.string.apply_idcard_num_error_prompt));
                    mEtIdCard.requestFocus();
                    break;
                }

                // An empty ID number is allowed. If the baseline value is null, the empty string
                // still counts as a change and is written as an empty ID card.
                if (!idCardNum.equalsIgnoreCase(zhengshuBaseInfo.getIdCard())) {
                    hasChange = true;
                    zhengshuBaseInfoUpdate.setIdCard(idCardNum);
                }

                // Any chosen picture forces the upload path, even when no text changed.
                // path1/path2 stay set after uploading, so a later confirm runs TijiaoBasePicTask
                // again, but pictures with imageState 1 are skipped.
                if (StringKit.isNotEmpty(path1)
                        || StringKit.isNotEmpty(path2)) {
                    hasChange = true;
                }

                // The changed path goes through photo upload, then the base-info save, then the
                // application; the unchanged path sends the application directly.
                if (hasChange) {
                    new TijiaoBasePicTask().execute();
                } else {
                    new TijiaoApplyTask().execute();
                }

                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_apply_qinggan_activity);
        setTitle("其他类型");
        // Views must be bound before the restore and the load task touch them.
        initViews();
        // The camera app can cause this activity to be recreated. Without photoPath1/photoPath2
        // being restored, the camera result could not be found, and without current_pic it would
        // go to the wrong slot.
        if (savedInstanceState != null) {
            current_pic = savedInstanceState.getInt("current_pic");
            photoPath1 = savedInstanceState.getString("photoPath1");
            photoPath2 = savedInstanceState.getString("photoPath2");
            path1 = savedInstanceState.getString("path1");
            path2 = savedInstanceState.getString("path2");
        }
        
        otherId = getIntent().getStringExtra(".zhengshu_id");
        
        // Loads the baseline in the background; the fields fill in when it returns.
        new GetZhengshuBaseInfoTask().execute();
    }
    
    /**
     * Binds the form views, wires the click handlers and builds the disclaimer link.
     */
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
        mConfirmBtn = (Button) findViewById(R.id.confirm_to_apply);

        mIdCardPhoto1Layout.setOnClickListener(onClick);
        mIdCardPhoto2Layout.setOnClickListener(onClick);
        mConfirmBtn.setOnClickListener(onClick);
        
        mCbDisclaimer = (CheckBox) findViewById(R.id.apply_disclaimer_checkbox);
        mTvDisclaimer = (TextView) findViewById(R.id.apply_disclaimer_text);
        
        // Keeps the confirm button enabled only while the disclaimer box is checked.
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
        
        // Link target for the disclaimer: the configured web host plus a fixed path.
        String urlService = PropUtils.getWebHost(this) + "/discovery/providerTerm";
        
        URLSpanCustom span = new URLSpanCustom(urlService, getString(R.string.title_fuwufang_disclaimer), 3);
        
        SpannableString ss = new SpannableString(getString(R.string.title_fuwufang_disclaimer));
        
        // Both the link span and the colour span cover the whole text, and the result is appended
        // after whatever the TextView already shows.
        ss.setSpan(span, 0, ss.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.venus_blue)), 0, ss.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTvDisclaimer.append(ss);

        // Without LinkMovementMethod, taps on the span would not open the link.
        mTvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Item 0 of the array resource opens the camera and item 1 the gallery. Other indexes and the
     * cancel button do nothing.
     */
    private void showPhotoDialog() {
        new AlertDialog.Builder(this).setTitle("上传图片")
                .setItems(R.array.dialog_upload_pic_items, new DialogInterface.OnClickListener() {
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
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Reserves a uniquely named .jpg under the app's external files "image" folder, creating the
     * folder if needed. It records the path in photoPath1/photoPath2 and in preferences under
     * img_apply1/img_apply2. It passes the file Uri as EXTRA_OUTPUT, so the camera writes the full
     * image there and onActivityResult reads it back by path.
     */
    private void selectPictureFromCamera() {
        final String folderPath = getExternalFilesDir(null)
                + "/image/";// 设置图片存放路径
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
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
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            // On any exception the picker is not started and the slot keeps its previous picture.
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Before KitKat it uses ACTION_GET_CONTENT with code 100; from KitKat on it uses
     * ACTION_OPEN_DOCUMENT for openable images with code 104. The two codes need different path
     * resolution in onActivityResult.
     */
    private void selectPictureFromLocal() {
        // request photos from local
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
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
        // Keeps the slot selector and both path pairs so that a camera result can still be handled
        // after the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putInt("current_pic", current_pic);
        outState.putString("photoPath1", photoPath1);
        outState.putString("photoPath2", photoPath2);
        outState.putString("path1", path1);
        outState.putString("path2", path2);
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, requestCode + "--------------onActivityResult--------------" + resultCode);
        // A cancelled or failed picker leaves the current slot's path and preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The camera returns no data; the image is read from the file reserved in
            // selectPictureFromCamera. It is loaded at reduced size by Bimp and then passed with
            // its path to ImageTools.rotateBitmap. The slot's state is reset to 0 so that the new
            // file is uploaded.
            if (requestCode == REQUEST_CODE_CAMERA) {// 调用相机拍摄
                if (current_pic == 0) {
                    Bitmap bm = null;
                    try {
                        bm = Bimp.revitionImageSize(photoPath1);
                        bm = ImageTools.rotateBitmap(bm, photoPath1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The path is taken even if decoding threw, in which case the preview gets a
                    // null bitmap.
                    path1 = photoPath1;
                    imageState1 = 0;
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
                    imageState2 = 0;
                    mIdCardPhoto2.setImageBitmap(bm);
                }

            } else if (requestCode == REQUEST_CODE_LOCAL) {
                // Legacy gallery: queries the returned Uri for its MediaStore DATA column and
                // takes the first row as the file path.
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
                        int actual_image_column_index = actualimagecursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        actualimagecursor.moveToFirst();
                        String img_path = actualimagecursor
                                .getString(actual_image_column_index);
                        if (current_pic == 0) {
                            path1 = img_path;
                            imageState1 = 0;
                            Bitmap bm = null;
                            bm = Bimp.revitionImageSize(path1);
                            bm = ImageTools.rotateBitmap(bm, path1);
                            mIdCardPhoto1.setImageBitmap(bm);
                        } else if (current_pic == 1) {
                            path2 = img_path;
                            imageState2 = 0;
                            Bitmap bm = null;
                            bm = Bimp.revitionImageSize(path2);
                            bm = ImageTools.rotateBitmap(bm, path2);
                            mIdCardPhoto2.setImageBitmap(bm);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }

                }
            } else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
                // Document picker: for the media documents authority, the document id has the form
                // "type:id". For "image:42", indexOf(':') is 5, so the substring is "42", which is
                // then looked up by _ID in external images. Other authorities are queried directly
                // for the DATA column.
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        String img_path = "";
                        boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
                        String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";

                        // Split at colon, use second item in the array
                        String id = wholeID.substring(wholeID.indexOf(':') + 1);

                        String[] column = { MediaStore.Images.Media.DATA };

                        // where id is equal to 
                        String sel = MediaStore.Images.Media._ID + "=?";

                        Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().
                                          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                          column, sel, new String[]{ id }, null);
                       int columnIndex = cursor.getColumnIndex(column[0]);
                       // If no row matches, img_path stays "". The slot then gets an empty path,
                       // which TijiaoBasePicTask skips.
                       if (cursor.moveToFirst()) {
                            img_path = cursor.getString(columnIndex);
                       }
                       cursor.close();
                        
                        if (current_pic == 0) {
                            path1 = img_path;
                            imageState1 = 0;
                            Bitmap bm = null;
                            bm = Bimp.revitionImageSize(path1);
                            bm = ImageTools.rotateBitmap(bm, path1);
                            mIdCardPhoto1.setImageBitmap(bm);
                        } else if (current_pic == 1) {
                            path2 = img_path;
                            imageState2 = 0;
                            Bitmap bm = null;
                            bm = Bimp.revitionImageSize(path2);
                            bm = ImageTools.rotateBitmap(bm, path2);
                            mIdCardPhoto2.setImageBitmap(bm);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Final step: sends the application for otherId with an empty id list. On success it reports
     * RESULT_OK and closes the screen. A null result from an exception counts as failure, and the
     * user stays on the form.
     */
    class TijiaoApplyTask extends AsyncTask<Void, Void, ServiceCallback> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
        
        @Override
        protected ServiceCallback doInBackground(Void... params) {
            try {
                String allIds = "";
                
                ServiceCallback callback = ServiceManagerLocalArea.localAreaNewRenzheng(ApplyOtherActivity.this, otherId, allIds);
                
                return callback;
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            
            hideProgressDialog();
            
            if (result == null || !result.isSuccess()) {
                MyToast.show("提交失败");
            } else {
                MyToast.show("提交成功，请耐心等待审核");
                ApplyOtherActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
    

    
    /**
     * 先调用基本信息修改
     *
     */
    class TijiaoBaseTask extends AsyncTask<Void, Void, ServiceCallback> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
        
        /**
         * Saves only the changed fields and picture ids gathered in zhengshuBaseInfoUpdate; an
         * exception yields null, which is treated as failure.
         */
        @Override
        protected ServiceCallback doInBackground(Void... params) {
            try {
                ServiceCallback callback = ServiceManagerLocalArea.updateZhengshuBaseInfo(ApplyOtherActivity.this, zhengshuBaseInfoUpdate);
                return callback;
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            
            hideProgressDialog();
            
            // A failed save ends the chain, so the application is not sent.
            if (result == null || !result.isSuccess()) {
                MyToast.show("保存失败");
            } else {
                new TijiaoApplyTask().execute();
            }
        }
    }
    
    /**
     * 提交图片
     *
     */
    class TijiaoBasePicTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
        
        /**
         * Uploads the front with type "idcardFront" and then the back with "idcardBack", each only
         * if it has a path and is still in state 0. An empty returned id ends the task with 400
         * before the back is tried. States and ids are set here, so a later retry skips slots that
         * already succeeded.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                
                if (StringKit.isNotEmpty(path1) && imageState1 == 0) {
                    String result = ServiceManagerLocalArea.uploadRenzhengImageFile(
                            ApplyOtherActivity.this, "idcardFront", path1);
                    if (!StringKit.isNotEmpty(result)) {
                        return CODE_UPLOAD_IMAGE_FAILURE;
                    }
                    imageState1 = 1;
                    imageId1 = result;
                }
                if (StringKit.isNotEmpty(path2) && imageState2 == 0) {
                    String result = ServiceManagerLocalArea.uploadRenzhengImageFile(
                            ApplyOtherActivity.this, "idcardBack", path2);
                    if (!StringKit.isNotEmpty(result)) {
                        return CODE_UPLOAD_IMAGE_FAILURE;
                    }
                    imageState2 = 1;
                    imageId2 = result;
                }
                
                return CODE_UPLOAD_SUCCESS;
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return CODE_UPLOAD_FAILURE;
            
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            hideProgressDialog();
            
            // Both ids are copied into the update object. A slot with no upload in this or an
            // earlier run passes whatever imageId still holds, which starts as null.
            if (result == CODE_UPLOAD_SUCCESS) {
               
                zhengshuBaseInfoUpdate.setIdCardPicFrontId(imageId1);
                zhengshuBaseInfoUpdate.setIdCardPicBackId(imageId2);
                
                new TijiaoBaseTask().execute();
                
            } else {
                
                MyToast.show(R.string.msg_pic_upload_fail);
            }
        }
    }
    
    
    /**
     * 获取证书基本信息
     *
     */
    class GetZhengshuBaseInfoTask extends AsyncTask<Void, Void, ZhengshuBaseInfo> {

        /**
         * Fetches the current base info. An exception yields null, which onPostExecute reports as
         * a network failure.
         */
        @Override
        protected ZhengshuBaseInfo doInBackground(Void... params) {
            try {
                ZhengshuBaseInfo zhengshuBaseInfo = ServiceManagerLocalArea.getZhengshuBaseInfo(ApplyOtherActivity.this);
                return zhengshuBaseInfo;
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
            // The baseline and field values are set only for a non-null result that reports
            // success; an unsuccessful result leaves the form empty and the baseline null.
            if (result != null) {
                if (result.isSuccess()) {
                    if (result != null) {
                        zhengshuBaseInfo = result;
                        mEtPhone.setText(result.getPhoneNo());
                        mEtName.setText(result.getRealName());
                        mEtCountry.setText(result.getCountry());
                        mEtCity.setText(result.getCity());
                        mEtIdCard.setText(result.getIdCard());
                        // Server photos are only displayed in the previews; path1/path2 stay
                        // empty, so they are not uploaded again unless the user picks a new
                        // picture.
                        if (StringKit.isNotEmpty(result.getIdCardPicFrontUrl())) {
                            ImageLoader.getInstance()
                                    .displayImage(result.getIdCardPicFrontUrl(), mIdCardPhoto1);
                        }
                        if (StringKit.isNotEmpty(result.getIdCardPicBackUrl())) {
                            ImageLoader.getInstance()
                                    .displayImage(result.getIdCardPicBackUrl(), mIdCardPhoto2);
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
}
