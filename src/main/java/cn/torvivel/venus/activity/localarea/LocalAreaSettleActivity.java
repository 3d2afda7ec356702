/*
 * Lets the user join a local area either by entering a settle code or by submitting up to three
 * picked images for review. The settle type passed in the launching intent decides which of these
 * the screen offers. One click listener switches between the two panels, opens the image picker,
 * or starts one of two AsyncTasks. onActivityResult turns the picked URI into a file path and
 * stores it in path1, path2 or path3, using the slot that current_pic recorded before the picker
 * opened. SettleAttachTask uploads every path not yet sent, collects the returned ids and submits
 * them as one array; both tasks close the screen with RESULT_OK on success.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalAreaSettleActivity extends BackActivity {

    public static final String TAG = "LocalAreaSettleActivity";

    /**
     * Area being joined, read from the intent; both tasks send its id to the server.
     */
    private LocalArea mLocalArea;
    /**
     * Methods the launcher allows; any value other than 0, 1 or 2 sets no title or panel
     * visibility here and leaves currentType at 0.
     */
    private int settleType; // 0,入驻码入驻 1，审核入驻 2，两者选一

    // ===========================================================
    // Fields
    // ===========================================================

    private LinearLayout settleCodeLayout;
    private LinearLayout settleAttachLayout;


    /**
     * Panel shown when settleType is 2; the header buttons compare against it so a second tap on
     * the active button changes nothing.
     */
    private int currentType; //0,入驻码入驻 1，审核入驻

    private EditText ruzhuEdit;
    private Button ruzhuBtnCode;
    private Button ruzhuBtnAttach;
    private LinearLayout attachLinearLayout1;
    private Button attachBtn1;
    private TextView attachText1;
    private LinearLayout attachLinearLayout2;
    private Button attachBtn2;
    private TextView attachText2;
    private LinearLayout attachLinearLayout3;
    private Button attachBtn3;
    private TextView attachText3;


    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_area_settle_activity);

        // Both extras are read by literal keys that the launching code must use; a missing type
        // defaults to 0, the code-entry panel alone.
        this.mLocalArea = (LocalArea) getIntent().getSerializableExtra(".local_area_info");
        this.settleType = getIntent().getIntExtra(".local_area_settle_type", 0);

        settleCodeLayout = (LinearLayout) findViewById(R.id.settle_code_layout);
        settleAttachLayout = (LinearLayout) findViewById(R.id.settle_attach_layout);

        if (settleType == 0) {
            setTitle("入驻码入驻");
            // The two-button header is hidden when only one method is allowed, and the unused
            // panel is hidden directly.
            this.myGroupTop.setVisibility(View.GONE);
            settleCodeLayout.setVisibility(View.VISIBLE);
            settleAttachLayout.setVisibility(View.GONE);
            currentType = 0;
        } else if (settleType == 1) {
            setTitle("审核入驻");
            this.myGroupTop.setVisibility(View.GONE);
            settleCodeLayout.setVisibility(View.GONE);
            settleAttachLayout.setVisibility(View.VISIBLE);
            currentType = 1;
        } else if (settleType == 2) {
            // With both methods allowed, the header buttons replace the title text and start on
            // the code panel; the panels' visibility here is whatever the layout declares until a
            // header button is tapped.
            this.myGroupTop.setVisibility(View.VISIBLE);
            mTvText.setVisibility(View.GONE);
            myGroupTopButton1.setText("入驻码入驻");
            myGroupTopButton2.setText("审核入驻");

            myGroupTopButton1.setOnClickListener(onClick);
            myGroupTopButton2.setOnClickListener(onClick);

            currentType = 0;
        }

        ruzhuEdit = (EditText) findViewById(R.id.settle_code_edit);
        ruzhuBtnCode = (Button) findViewById(R.id.settle_code_btn);
        ruzhuBtnAttach = (Button) findViewById(R.id.settle_attach_btn);

        attachLinearLayout1=(LinearLayout) findViewById(R.id.settle_attachment_layout1);
        attachBtn1=(Button) findViewById(R.id.settle_attachment_1);
        attachText1=(TextView) findViewById(R.id.settle_attachment_1_text);

        attachLinearLayout2=(LinearLayout) findViewById(R.id.settle_attachment_layout2);
        attachBtn2=(Button) findViewById(R.id.settle_attachment_2);
        attachText2=(TextView) findViewById(R.id.settle_attachment_2_text);

        attachLinearLayout3=(LinearLayout) findViewById(R.id.settle_attachment_layout3);
        attachBtn3=(Button) findViewById(R.id.settle_attachment_3);
        attachText3=(TextView) findViewById(R.id.settle_attachment_3_text);
        
        // All five buttons share one listener, which dispatches on the view id.
        this.attachBtn1.setOnClickListener(onClick);
        attachBtn2.setOnClickListener(onClick);
        attachBtn3.setOnClickListener(onClick);

        ruzhuBtnCode.setOnClickListener(onClick);
        ruzhuBtnAttach.setOnClickListener(onClick);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void selectPictureFromLocal() {
        // Before KitKat the GET_CONTENT picker is used; from KitKat on the document picker is used
        // under its own request code, because its URIs need the document-id lookup in
        // onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Filter to only show results that can be opened
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Filter to show only images, using the image MIME data type.
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays empty when the lookup finds no row, so the slot then receives an empty path.
        String img_path = "";
        Logger.d(TAG, requestCode + "--------------onActivityResult--------------" + resultCode);

        // A cancelled pick falls through and leaves every path and label as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (current_pic == 0) {

                }
            } else if (requestCode == REQUEST_CODE_LOCAL) {
                Uri uri = data.getData();
                if (null != uri) {
                    try {
                        String[] proj = {MediaStore.MediaColumns.DATA};
                        // Older picker URIs are queried directly for the DATA column, which holds
                        // the file path; managedQuery leaves the cursor to the activity to manage.
                        Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        actualimagecursor.moveToFirst();

                        img_path = actualimagecursor.getString(actual_image_column_index);

                        // current_pic was set by the tap that opened the picker; filling slot 0 or
                        // 1 hides its button, shows the file name and reveals the next slot, so
                        // slots fill in order, and slot 2 reveals nothing further.
                        if (current_pic == 0) {
                            path1 = img_path;

                            File file = new File(path1);
                            if (file != null) {
                            	attachText1.setText(file.getName());
                            }
                            attachBtn1.setVisibility(View.GONE);
                            attachText1.setVisibility(View.VISIBLE);
                            attachLinearLayout2.setVisibility(View.VISIBLE);
                        } else if (current_pic == 1) {
                            path2 = img_path;
                            File file = new File(path2);
                            if (file != null) {
                            	attachText2.setText(file.getName());
                            }
                            attachBtn2.setVisibility(View.GONE);
                            attachText2.setVisibility(View.VISIBLE);
                            attachLinearLayout3.setVisibility(View.VISIBLE);
                        } else {
                            path3 = img_path;
                            File file = new File(path3);
                            if (file != null) {
                            	attachText3.setText(file.getName());
                            }
                            attachBtn3.setVisibility(View.GONE);
                            attachText3.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        // A failed lookup is only logged; the user gets no message.
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            } else if (requestCode == REQUEST_CODE_LOCAL_KITKAT) {
                Uri uri = data.getData();
                if (null != uri) {
                    try {
                        // Media-document URIs carry an id of the form type:number instead of a
                        // path, so the part after the colon is looked up in the external images
                        // table; other URIs are queried directly.
                        boolean isMediaDocument = "com.android.providers.media.documents".equals(uri.getAuthority());
                        // For other URIs wholeID is empty; indexOf then returns -1, so
                        // substring(0) gives an empty id, which that branch never uses.
                        String wholeID = isMediaDocument ? DocumentsContract.getDocumentId(uri) : "";

                        // Split at colon, use second item in the array
                        String id = wholeID.substring(wholeID.indexOf(':') + 1);
                        String[] column = {MediaStore.Images.Media.DATA};
                        // where id is equal to
                        String sel = MediaStore.Images.Media._ID + "=?";

                        Cursor cursor = !isMediaDocument ? getContentResolver().query(uri, column, null, null, null) : getContentResolver().
                                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                        int columnIndex = cursor.getColumnIndex(column[0]);
                        // With no matching row img_path stays empty, and the slot below is filled
                        // with an empty path.
                        if (cursor.moveToFirst()) {
                            img_path = cursor.getString(columnIndex);
                        }
                        // This cursor is not managed by the activity, so it is closed here.
                        cursor.close();

                        // Same slot handling as the older branch: each filled slot hides its
                        // button, shows the file name, and reveals the next slot except after the
                        // third.
                        if (current_pic == 0) {
                            path1 = img_path;

                            File file = new File(path1);
                            if (file != null) {
                            	attachText1.setText(file.getName());
                            }
                            attachBtn1.setVisibility(View.GONE);
                            attachText1.setVisibility(View.VISIBLE);
                            attachLinearLayout2.setVisibility(View.VISIBLE);
                        } else if (current_pic == 1) {
                            path2 = img_path;
                            File file = new File(path2);
                            if (file != null) {
                            	attachText2.setText(file.getName());
                            }
                            attachBtn2.setVisibility(View.GONE);
                            attachText2.setVisibility(View.VISIBLE);
                            attachLinearLayout3.setVisibility(View.VISIBLE);
                        } else {
                            path3 = img_path;
                            File file = new File(path3);
                            if (file != null) {
                            	attachText3.setText(file.getName());
                            }
                            attachBtn3.setVisibility(View.GONE);
                            attachText3.setVisibility(View.VISIBLE);
                        }


                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

    }

    // ===========================================================
    // onClick
    // ===========================================================

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves the header buttons, the code submit button, the three attachment
            // buttons and the review submit button.
            switch (v.getId()) {
                case R.id.group_top_radio_1:
                    // Switching only when the other panel is showing makes a repeated tap on the
                    // active header button do nothing.
                    if (currentType == 1) {
                        currentType = 0;
                        settleCodeLayout.setVisibility(View.VISIBLE);
                        settleAttachLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.group_top_radio_2:
                    if (currentType == 0) {
                        currentType = 1;
                        settleCodeLayout.setVisibility(View.GONE);
                        settleAttachLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.settle_code_btn:

                    String code = ruzhuEdit.getText().toString();
                    // An empty code shows an inline error and returns before any request; the text
                    // is not trimmed, so spaces alone count as a code.
                    if (code.length() == 0) {
                        ruzhuEdit.requestFocus();
                        ruzhuEdit.setError("请输入入驻码");
                        return;
                    }

                    // A new task is made for each tap, since an AsyncTask instance can be executed
                    // only once.
                    new SettleCodeTask(code).execute();

                    break;

                case R.id.settle_attachment_1:
                    // The slot must be recorded before the picker opens, because onActivityResult
                    // reads it to decide where the path goes.
                    current_pic= 0;
                    selectPictureFromLocal();
                    break;
                case R.id.settle_attachment_2:
                    current_pic= 1;
                    selectPictureFromLocal();
                    break;
                case R.id.settle_attachment_3:
                    current_pic = 2;
                    selectPictureFromLocal();
                    break;
                case R.id.settle_attach_btn:
                    // The task uploads whatever slots hold paths; no check is made here that any
                    // image was chosen.
                    new SettleAttachTask().execute();
                    break;

            }
        }
    };

    /**
     * These request codes must stay distinct so onActivityResult can tell which picker returned.
     */
    private int REQUEST_CODE_LOCAL = 100; //选择图片
    private int REQUEST_CODE_CAMERA = 101; //从相机获取图片
    private int REQUEST_CODE_LOCAL_KITKAT = 104;

    /**
     * Result codes of SettleAttachTask; onPostExecute treats only 200 as success and shows one
     * failure message for the other two.
     */
    private final int CODE_UPLOAD_SUCCESS = 200; //提交成功
    private final int CODE_UPLOAD_FAILURE = 300; //提交失败
    private final int CODE_UPLOAD_IMAGE_FAILURE = 400; //上传图片失败

    /**
     * File paths of the three attachment slots; empty means the slot has not been filled.
     */
    private String path1="";
    private String path2="";
    private String path3="";

    /**
     * Server ids of uploaded images, kept across task runs together with the imageState flags, so
     * a retry after a partial failure uploads only the remaining images and still submits every
     * id.
     */
    private List<String> imageIdList = new ArrayList<String>();
    /**
     * Changes from 0 to 1 once that slot's image has been uploaded, so it is not sent twice.
     */
    private int imageState1 = 0;
    private int imageState2 = 0;
    private int imageState3 = 0;

    /**
     * Slot index, 0 to 2, that the next picker result fills; any value other than 0 or 1 fills the
     * third slot.
     */
    private int current_pic = 0; //当前选择的附件序号

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    class SettleCodeTask extends AsyncTask<Void, Void, ServiceCallback> {
        /**
         * Code typed by the user, captured on the UI thread before the background work starts.
         */
        private String code;

        public SettleCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            // Any exception leaves info null, which onPostExecute reports with a generic failure
            // message.
            ServiceCallback info = null;
            try {
                info = ServiceManagerLocalArea.localAreaSettleCode(LocalAreaSettleActivity.this, mLocalArea.getId(), code);
            } catch (Exception e) {
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // Success closes the screen with RESULT_OK; a failing reply shows the server's own
            // message.
            if (result != null && result.isSuccess()) {
                MyToast.show("入驻成功，您可以创建该专区相关的化身了");
                setResult(RESULT_OK);
                finish();
            } else if (result != null) {
                MyToast.show(result.getMessage());
            } else {
                MyToast.show("提交失败");
            }
        }
    }


    /**
     * Uploads the chosen images one by one, then submits their ids for review of the current area.
     */
    class SettleAttachTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Slots are uploaded in order 1 to 3; the first upload that returns no id ends the
                // task with CODE_UPLOAD_IMAGE_FAILURE, keeping the earlier ids and flags for a
                // retry.
                if (StringKit.isNotEmpty(path1) && imageState1 == 0) {
                    String resultId = ServiceManagerLocalArea.uploadSettleAttachFile(LocalAreaSettleActivity.this, path1);
                    if (StringKit.isNotEmpty(resultId)) {
                        imageState1 = 1;
                        imageIdList.add(resultId);
                    } else {
                        return CODE_UPLOAD_IMAGE_FAILURE;
                    }
                }
                if (StringKit.isNotEmpty(path2) && imageState2 == 0) {
                    String resultId = ServiceManagerLocalArea.uploadSettleAttachFile(LocalAreaSettleActivity.this, path2);
                    if (StringKit.isNotEmpty(resultId)) {
                        imageState2 = 1;
                        imageIdList.add(resultId);
                    } else {
                        return CODE_UPLOAD_IMAGE_FAILURE;
                    }
                }
                if (StringKit.isNotEmpty(path3) && imageState3 == 0) {
                    String resultId = ServiceManagerLocalArea.uploadSettleAttachFile(LocalAreaSettleActivity.this, path3);
                    if (StringKit.isNotEmpty(resultId)) {
                        imageState3 = 1;
                        imageIdList.add(resultId);
                    } else {
                        return CODE_UPLOAD_IMAGE_FAILURE;
                    }
                }

                // With no ids collected, nothing is submitted and the task falls through to
                // CODE_UPLOAD_FAILURE.
                if (imageIdList.size() != 0) {
                    String allIds = "";
                    for (int i = 0; i < imageIdList.size(); i++) {
                        // Builds a quoted, comma-separated list; for ids a and b this gives
                        // "a","b", and the next line trims the trailing comma and wraps it as
                        // ["a","b"].
                        allIds += "\"" + imageIdList.get(i) + "\",";
                    }

                    // The list is non-empty here, so there is always a trailing comma to remove.
                    allIds = "[" + allIds.substring(0, allIds.length() - 1) + "]";

                    ServiceCallback result = ServiceManagerLocalArea.localAreaSettleAttach(LocalAreaSettleActivity.this, mLocalArea.getId(), allIds);

                    // The ids stay in imageIdList whatever the server answers, so a retry after a
                    // rejected submit sends them again without uploading.
                    return result.isSuccess() ? CODE_UPLOAD_SUCCESS : CODE_UPLOAD_FAILURE;
                }
            } catch (Exception e) {
                // Exceptions from the uploads or the submit are logged and reported as
                // CODE_UPLOAD_FAILURE.
                Logger.e(TAG, e.toString());
            }

            return CODE_UPLOAD_FAILURE;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // Only a full submit closes the screen; every other code leaves the picked images in
            // place for another try.
            if (result == CODE_UPLOAD_SUCCESS) {
                MyToast.show("提交审核成功");
                setResult(RESULT_OK);
                finish();
            } else {
                MyToast.show("提交失败");
            }
        }
    }

}
