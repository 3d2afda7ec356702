/*
 * Lets the user enter up to two work-history entries, preloaded from the server, then saves them
 * and moves on to the step 3 screen. onCreate reads the ".zhengshu_id" extra, binds the views and
 * starts GetZhengshuWorkList. That task fills the form and keeps the first loaded entry in
 * zhengshuWork, with the second entry folded into its "2" fields. The date pickers write into the
 * date-string fields. Next validates the form into zhengshuWorkUpdate and runs TijiaoWorkTask with
 * both objects; a successful save opens step 3, and an OK from it closes this screen with OK too.
 */
package cn.torvivel.venus.activity.localarea;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.ZhengshuWorkList;
import cn.torvivel.venus.domain.ZhengshuWorkList.ZhengshuWork;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.Calendar;
import java.util.List;

/**
 * 填写信息
 *
 */
public class ApplyZhiyeAvatarActivityStep2 extends BackActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Request code for the step 3 screen; onActivityResult closes this screen only when a result
     * comes back under this code.
     */
    private int REQUEST_CODE_APPLY = 105;
    // 工作经历
    private EditText mWorkName1;
    private EditText mWorkZhiwu1;
    private TextView mStartTime1;
    private TextView mEndTime1;
    private DatePickerDialog dateDialogStart1 = null;
    private DatePickerDialog dateDialogEnd1 = null;
    /**
     * Date strings for the first entry, empty until a picker sets them as "yyyy-MM-dd 00:00:00".
     * Empty means nothing was picked, so the Next check falls back to the loaded entry's time.
     */
    private String startDateStr1 = "";
    private String endDateStr1 = "";

    private LinearLayout workLinearLayout2;
    private EditText mWorkName2;
    private EditText mWorkZhiwu2;
    private TextView mStartTime2;
    private TextView mEndTime2;
    private DatePickerDialog dateDialogStart2 = null;
    private DatePickerDialog dateDialogEnd2 = null;
    /**
     * Same format for the optional second entry, but these are sent only when picked, with no
     * fallback to loaded values.
     */
    private String startDateStr2 = "";
    private String endDateStr2 = "";
    /**
     * Hidden once tapped or once a second entry is loaded; workLinearLayout2 is shown in its
     * place.
     */
    private TextView mAddOtherWork;
    // 下一步按钮
    private Button mNextBtn;

    /**
     * Carried unchanged from the incoming intent to the step 3 intent.
     */
    private String zhiyeId = "";
    /**
     * Entry as loaded from the server, with the second entry in its "2" fields. It stays null if
     * nothing was loaded, until Next creates an empty one.
     */
    private ZhengshuWork zhengshuWork;
    /**
     * Built on Next and sent together with zhengshuWork. The same object is reused on later
     * clicks, so a value set earlier stays unless it is overwritten.
     */
    private ZhengshuWork zhengshuWorkUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_apply_zhiye_activity_step2);
        setTitle("职业规划师");
        zhiyeId = getIntent().getStringExtra(".zhengshu_id");
        initViews();
        // Loads existing entries without a progress dialog. The form stays usable meanwhile, and a
        // result arriving later overwrites whatever is in the views.
        new GetZhengshuWorkList().execute();
    }

    private void initViews() {
        // 工作经历
        mWorkName1 = (EditText) findViewById(R.id.zhengshu_work_name_edit1);
        mWorkZhiwu1 = (EditText) findViewById(R.id.zhengshu_work_zhiwu_edit1);
        mStartTime1 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit1);
        mEndTime1 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit1);

        workLinearLayout2 = (LinearLayout) findViewById(R.id.zhengshu_info_work_layout2);
        mWorkName2 = (EditText) findViewById(R.id.zhengshu_work_name_edit2);
        mWorkZhiwu2 = (EditText) findViewById(R.id.zhengshu_work_zhiwu_edit2);
        mStartTime2 = (TextView) findViewById(R.id.zhengshu_work_time_start_edit2);
        mEndTime2 = (TextView) findViewById(R.id.zhengshu_work_time_end_edit2);

        mAddOtherWork = (TextView) findViewById(R.id.zhengshu_work_add_more);

        mNextBtn = (Button) findViewById(R.id.zhiye_next_btn2);

        // 日期选择器
        final Calendar now = Calendar.getInstance();
        dateDialogStart1 = new DatePickerDialog(this, onDateSetStart1,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        dateDialogEnd1 = new DatePickerDialog(this, onDateSetEnd1, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dateDialogStart2 = new DatePickerDialog(this, onDateSetStart2,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        dateDialogEnd2 = new DatePickerDialog(this, onDateSetEnd2, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        mNextBtn.setOnClickListener(onClick);
        mAddOtherWork.setOnClickListener(onClick);
        mStartTime1.setOnClickListener(onClick);
        mStartTime2.setOnClickListener(onClick);
        mEndTime1.setOnClickListener(onClick);
        mEndTime2.setOnClickListener(onClick);
    }

    OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dispatches by view id; all six clickable views share this one listener.
            switch (v.getId()) {
                // 工作经历
                case R.id.zhengshu_work_time_start_edit1:
                    dateDialogStart1.show();
                    break;
                case R.id.zhengshu_work_time_end_edit1:
                    dateDialogEnd1.show();
                    break;
                case R.id.zhengshu_work_time_start_edit2:
                    dateDialogStart2.show();
                    break;
                case R.id.zhengshu_work_time_end_edit2:
                    dateDialogEnd2.show();
                    break;
                case R.id.zhengshu_work_add_more:
                    // Reveals the second entry block; nothing on this screen hides it again.
                    mAddOtherWork.setVisibility(View.GONE);
                    workLinearLayout2.setVisibility(View.VISIBLE);
                    break;
                case R.id.zhiye_next_btn2:
                    // Both objects may still be null here if the load returned nothing or has not
                    // finished yet.
                    if (zhengshuWork == null) {
                        zhengshuWork = new ZhengshuWork();
                    }
                    if (zhengshuWorkUpdate == null) {
                        zhengshuWorkUpdate = new ZhengshuWork();
                    }

                    // Start time is valid if it was picked now or is already on the loaded entry,
                    // and a picked date wins. Checks run in order and stop at the first failure,
                    // so only one message appears per tap.
                    if (!StringKit.isEmpty(startDateStr1) || !StringKit.isEmpty(zhengshuWork.getBeginTime())) {
                        zhengshuWorkUpdate.setBeginTime(StringKit.isEmpty(startDateStr1) ? zhengshuWork.getBeginTime() : startDateStr1);
                    } else {
                        MyToast.show("请选择工作开始时间");
                        return;
                    }
                    // End time follows the same pick-or-loaded rule as the start time.
                    if (!StringKit.isEmpty(endDateStr1) || !StringKit.isEmpty(zhengshuWork.getEndTime())) {
                        zhengshuWorkUpdate.setEndTime(StringKit.isEmpty(endDateStr1) ? zhengshuWork.getEndTime() : endDateStr1);
                    } else {
                        MyToast.show("请选择工作结束时间");
                        return;
                    }
                    // Name and job of the first entry are required and trimmed. An empty value
                    // marks the box with an error and moves focus there.
                    String zhengshu_work_name1 = mWorkName1.getText().toString().trim();
                    if (!StringKit.isEmpty(zhengshu_work_name1)) {
                        zhengshuWorkUpdate.setOrganization(zhengshu_work_name1);
                    } else {
                        mWorkName1.setError("请填写单位名称");
                        mWorkName1.requestFocus();
                        return;
                    }
                    String zhengshu_work_zhiwu1 = mWorkZhiwu1.getText().toString().trim();
                    if (!StringKit.isEmpty(zhengshu_work_zhiwu1)) {
                        zhengshuWorkUpdate.setJob(zhengshu_work_zhiwu1);
                    } else {
                        mWorkZhiwu1.setError("请填写职务名称");
                        mWorkZhiwu1.requestFocus();
                        return;
                    }
                    // Second-entry values are optional and copied only when non-empty. Its dates
                    // come only from the pickers, not from the loaded second entry.
                    String zhengshu_work_name2 = mWorkName2.getText().toString().trim();
                    String zhengshu_work_zhiwu2 = mWorkZhiwu2.getText().toString().trim();
                    if (StringKit.isNotEmpty(zhengshu_work_name2)) {
                        zhengshuWorkUpdate.setOrganization2(zhengshu_work_name2);
                    }
                    if (StringKit.isNotEmpty(zhengshu_work_zhiwu2)) {
                        zhengshuWorkUpdate.setJob2(zhengshu_work_zhiwu2);
                    }
                    if (StringKit.isNotEmpty(startDateStr2)) {
                        zhengshuWorkUpdate.setBeginTime2(startDateStr2);
                    }
                    if (StringKit.isNotEmpty(endDateStr2)) {
                        zhengshuWorkUpdate.setEndTime2(endDateStr2);
                    }
                    // Only reached when all four first-entry checks have passed.
                    new TijiaoWorkTask().execute();
                    break;
                default:
                    break;
            }
        }
    };

    DatePickerDialog.OnDateSetListener onDateSetStart1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // monthOfYear is zero-based, hence the +1. For example, year Y, monthOfYear 2 and
                // day 5 give "Y-03-05"; the field stores it with " 00:00:00", while the view shows
                // only the date part.
                String tempdate = Integer.toString(year) + "-"
                        + changedate(Integer.toString(monthOfYear + 1)) + "-"
                        + changedate(Integer.toString(dayOfMonth));
                if (tempdate != null) {
                    startDateStr1 = tempdate + " 00:00:00";
                }
                mStartTime1.setText(tempdate);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    };
    DatePickerDialog.OnDateSetListener onDateSetEnd1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // Same format as the start date; it feeds the end-time check on Next.
                String tempdate = Integer.toString(year) + "-"
                        + changedate(Integer.toString(monthOfYear + 1)) + "-"
                        + changedate(Integer.toString(dayOfMonth));
                if (tempdate != null) {
                    endDateStr1 = tempdate + " 00:00:00";
                }
                mEndTime1.setText(tempdate);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    };
    DatePickerDialog.OnDateSetListener onDateSetStart2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // Second-entry start date; it is sent only if this picker was used.
                String tempdate = Integer.toString(year) + "-"
                        + changedate(Integer.toString(monthOfYear + 1)) + "-"
                        + changedate(Integer.toString(dayOfMonth));
                if (tempdate != null) {
                    startDateStr2 = tempdate + " 00:00:00";
                }
                mStartTime2.setText(tempdate);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    };
    DatePickerDialog.OnDateSetListener onDateSetEnd2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // Second-entry end date; it is sent only if this picker was used.
                String tempdate = Integer.toString(year) + "-"
                        + changedate(Integer.toString(monthOfYear + 1)) + "-"
                        + changedate(Integer.toString(dayOfMonth));
                if (tempdate != null) {
                    endDateStr2 = tempdate + " 00:00:00";
                }
                mEndTime2.setText(tempdate);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Left-pads a one-character number with '0', so "3" becomes "03" and "12" is unchanged. Null
     * is returned as is, and longer strings are never cut.
     */
    public String changedate(String date) {
        if (date != null) {
            if ((date.length() == 1)) {
                date = '0' + date;
            }
        }
        return date;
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
        // Only an OK from the step 3 screen passes through; a cancel leaves this screen open for
        // editing.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_APPLY) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the loaded and edited entries to the server while a progress dialog covers the screen;
     * the dialog is hidden again in onPostExecute.
     */
    class TijiaoWorkTask extends AsyncTask<Void, Void, ServiceCallback> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            ServiceCallback result = null;
            try {
                // Any exception is logged and leaves result null, which onPostExecute treats as a
                // failure.
                result = ServiceManagerLocalArea.updateZhengshuWorkList(ApplyZhiyeAvatarActivityStep2.this, zhengshuWork, zhengshuWorkUpdate);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // On success the list is reloaded, so the form shows saved data if the user comes
            // back, and step 3 opens with the same id.
            if (result != null && result.isSuccess()) {
                new GetZhengshuWorkList().execute();
                Intent intent = new Intent(ApplyZhiyeAvatarActivityStep2.this, ApplyZhiyeAvatarActivityStep3.class);
                intent.putExtra(".zhengshu_id", zhiyeId);
                startActivityForResult(intent, REQUEST_CODE_APPLY);
            } else {
                MyToast.show("保存失败");
            }
        }
    }

    /**
     * Fetches the saved entries; only the first two in the list are used and any further ones are
     * ignored.
     */
    class GetZhengshuWorkList extends AsyncTask<String, Integer, ZhengshuWorkList> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ZhengshuWorkList doInBackground(String... params) {
            ZhengshuWorkList mList = null;
            try {
                mList = ServiceManagerLocalArea.getZhengshuWorkList(ApplyZhiyeAvatarActivityStep2.this);
            } catch (Exception e) {
                // A failed fetch is only logged. A null or empty list leaves the form and
                // zhengshuWork untouched.
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(ZhengshuWorkList result) {
            super.onPostExecute(result);
            if (result != null && result.getWorkList() != null && result.getWorkList().size() != 0) {

                List<ZhengshuWork> resultList = result.getWorkList();
                ZhengshuWork resultUser1 = resultList.get(0);
                // zhengshuWork becomes the server's first entry object itself, so the id2 and "2"
                // fields below are written onto it.
                zhengshuWork = resultUser1;
                mStartTime1.setText(resultUser1.getBeginTime());
                mEndTime1.setText(resultUser1.getEndTime());
                mWorkName1.setText(resultUser1.getOrganization());
                mWorkZhiwu1.setText(resultUser1.getJob());

                // A second entry makes the second block visible. Its id and values are copied onto
                // zhengshuWork as the "2" fields.
                if (resultList.size() > 1) {
                    ZhengshuWork resultUser2 = resultList.get(1);

                    //工作经历
                    mAddOtherWork.setVisibility(View.GONE);
                    workLinearLayout2.setVisibility(View.VISIBLE);

                    mStartTime2.setText(resultUser2.getBeginTime());
                    mEndTime2.setText(resultUser2.getEndTime());
                    mWorkName2.setText(resultUser2.getOrganization());
                    mWorkZhiwu2.setText(resultUser2.getJob());

                    zhengshuWork.setId2(resultUser2.getId());
                    zhengshuWork.setBeginTime2(resultUser2.getBeginTime());
                    zhengshuWork.setEndTime2(resultUser2.getEndTime());
                    zhengshuWork.setOrganization2(resultUser2.getOrganization());
                    zhengshuWork.setJob2(resultUser2.getJob());
                }
            }
        }
    }
}
