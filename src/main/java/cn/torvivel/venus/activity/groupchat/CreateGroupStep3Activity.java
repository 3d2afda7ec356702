/*
 * Collects the final details of a lecture, which are its description, attendance limit, start date
 * and time, and total length. It validates them, writes them into the GroupCreateInfoLocal passed
 * in through the intent, and then creates a new lecture or updates an existing one in the
 * background. The date and time picker callbacks fill startDateStr and startTimeStr, which the
 * finish handler reads. Creation uploads the head image, creates the lecture and inserts a local
 * Lecture row; an update uploads the icon with RestTemplate, then sends a Volley PUT and updates
 * the local process column. On success each path sets RESULT_OK and closes the screen.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerGroup;
import cn.torvivel.venus.domain.GroupCreateInfoLocal;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * @Description:出品活动--创建课程--完善信息
 */

public class CreateGroupStep3Activity extends BackActivity {

  private final String TAG = this.getClass().getSimpleName();

  private TextView mGroupLimitText;
  private TextView mGroupNotLimitText;
  private EditText mGroupNotLimitPeople;
  private TextView mGroupStartDate;
  private TextView mGroupStartTime;
  private EditText mGroupLong;
  private EditText mGroupContent;
  private Button mFinishBtn;

  private DatePickerDialog dateDialogStart = null;
  private TimePickerDialog timeDialogStart = null;
  /**
   * Stays empty until the date picker fires, in "year-MM-dd" form; the finish handler refuses to
   * continue while it is empty.
   */
  private String startDateStr = "";
  /**
   * Stays empty until the time picker fires, in "HH:mm" form; the finish handler appends ":00"
   * when building the start time.
   */
  private String startTimeStr = "";
  /**
   * Toggled only by the two limit labels, stored with setLimitOrNot, and sent as
   * capacityLimit=true by the update path only when it equals 1.
   */
  private int limitType = 0;  //限制人数(1)还是不限制人数(0); 默认不限制人数

  private GroupCreateInfoLocal mGroupCreateInfoLocal;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_group_step3_activity);

    // The finish handler fills this object and checks its getOld() value to choose between
    // creating and updating.
    mGroupCreateInfoLocal = (GroupCreateInfoLocal) getIntent().getSerializableExtra(".create_group_local");
    setTitle("完善讲座信息");
    initViews();
  }

  private void initViews() {

    mGroupContent = (EditText) findViewById(R.id.create_group_content);

    mGroupLimitText = (TextView) findViewById(R.id.create_group_limit_text);
    mGroupNotLimitText = (TextView) findViewById(R.id.create_group_not_limit_text);
    mGroupNotLimitPeople = (EditText) findViewById(R.id.create_group_limit_edit);
    mGroupStartDate = (TextView) findViewById(R.id.create_group_date_text);
    mGroupStartTime = (TextView) findViewById(R.id.create_group_time_text);
    mGroupLong = (EditText) findViewById(R.id.create_group_long_edit);

    // The date picker below opens on today's date, and the time picker opens at 00:00 in 24-hour
    // mode.
    mFinishBtn = (Button) findViewById(R.id.create_group_step3_finish);

    //日期控件
    Calendar d = Calendar.getInstance();
    //日期初始化
    dateDialogStart = new DatePickerDialog(this, onDateSet, d.get(Calendar.YEAR),
        d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));

    //时间控件
    timeDialogStart = new TimePickerDialog(this, onTimeSet, 0, 0, true);

    mGroupNotLimitText.setOnClickListener(onClick);
    mGroupLimitText.setOnClickListener(onClick);
    mGroupStartDate.setOnClickListener(onClick);
    mGroupStartTime.setOnClickListener(onClick);
    mFinishBtn.setOnClickListener(onClick);
  }


  View.OnClickListener onClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      getResources().getStringArray(R.array.dialog_upload_pic_items);
      switch (v.getId()) {
        case R.id.create_group_not_limit_text:  //选择 不限制人数

          // Only switching from "limited" changes the colours, check icons and flag, so repeated
          // taps on the already selected option do nothing.
          if (limitType == 1) {
            mGroupNotLimitText.setTextColor(getResources().getColor(R.color.venus_main_color));
            mGroupLimitText.setTextColor(getResources().getColor(R.color.text_gray_time));
            mGroupNotLimitText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.chatnow_free_check, 0, 0, 0);
            mGroupLimitText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.chatnow_free_no_check, 0, 0, 0);
            limitType = 0;
          }

          break;

        case R.id.create_group_limit_text:  //选择 限制人数

          // Mirror of the case above: it acts only when the current state is "not limited".
          if (limitType == 0) {
            mGroupLimitText.setTextColor(getResources().getColor(R.color.venus_main_color));
            mGroupNotLimitText.setTextColor(getResources().getColor(R.color.text_gray_time));
            mGroupLimitText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatnow_free_check,
                0, 0, 0);
            mGroupNotLimitText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.chatnow_free_no_check, 0, 0, 0);

            limitType = 1;

          }

          break;
        case R.id.create_group_date_text: //选择日期

          dateDialogStart.show();

          break;
        case R.id.create_group_time_text: //选择时间

          timeDialogStart.show();

          break;
        // Checks run in order (description, head count when limited, date, time, length), and the
        // first failure focuses that field and stops without saving anything.
        case R.id.create_group_step3_finish: //完成

          //课程介绍
          String courseContent = mGroupContent.getText().toString();
          // Only an empty string is rejected, so a description made only of spaces passes.
          if (courseContent.length() == 0) {
            mGroupContent.requestFocus();
            mGroupContent.setError("请填写讲座介绍");
            return;
          }

          // The count is read whatever limitType is, so with "not limited" any text still in the
          // box is stored unchecked.
          String limitPeople = mGroupNotLimitPeople.getText().toString();
          if (limitType == 1) {
            if (limitPeople.length() == 0) {
              mGroupNotLimitPeople.requestFocus();
              mGroupNotLimitPeople.setError("请输入讲座人数");
              return;
            }
          }

          if (StringKit.isEmpty(startDateStr)) {
            mGroupStartDate.requestFocus();
            mGroupStartDate.setError("请输入开始日期");
            return;
          }
          if (StringKit.isEmpty(startTimeStr)) {
            mGroupStartTime.requestFocus();
            mGroupStartTime.setError("请输入开始时间");
            return;
          }

          String groupLong = mGroupLong.getText().toString();
          if (groupLong.length() == 0) {
            mGroupLong.requestFocus();
            mGroupLong.setError("请填写讲座的总时长");
            return;
          }

          // 保存并继续
          mGroupCreateInfoLocal.setGroupContent(courseContent);
          mGroupCreateInfoLocal.setLimitPeople(limitPeople);
          mGroupCreateInfoLocal.setLimitOrNot(limitType);
          // Joins the stored pieces into "year-MM-dd HH:mm:ss"; for example a time of hour 9,
          // minute 5 gives "09:05", and the result ends in " 09:05:00".
          mGroupCreateInfoLocal.setStartTime(startDateStr + " " + startTimeStr + ":00");
          mGroupCreateInfoLocal.setGrouplong(groupLong);

          // A null getOld() means there is no existing lecture, so a new one is created; otherwise
          // the existing lecture is updated.
          if (mGroupCreateInfoLocal.getOld() == null) {
            new CreateNewGroup().execute();
          } else {
            new UpdateGroupTask(CreateGroupStep3Activity.this).execute();

          }
          break;
        default:
          break;
      }
    }
  };


  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackClick(View v) {
    showAlert();
  }

  @Override
  public void onBackPressed() {
    showAlert();
  }

  /**
   * Shared by the toolbar back button and the system back key: OK closes the screen and discards
   * the entered data, while Cancel only dismisses the dialog.
   */
  private void showAlert() {
    new AlertDialog.Builder(this).setTitle(R.string.dialog_prompt)
        .setMessage("讲座尚未编辑完毕，是否终止？").setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
  }

  // 日期select监听事件
  DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
    // monthOfYear is zero-based, hence the +1; month index 2 and day 7 become "03" and "07", so
    // the stored form uses dashes and the shown form uses slashes.
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      try {
        String tempdate =
            Integer.toString(year) + "-" + changedate(Integer.toString(monthOfYear + 1)) + "-"
                + changedate(Integer.toString(dayOfMonth));
        String tempdateSrt =
            Integer.toString(year) + "/" + changedate(Integer.toString(monthOfYear + 1)) + "/"
                + changedate(Integer.toString(dayOfMonth));
        if (tempdate != null) {
          startDateStr = tempdate;
        }
        mGroupStartDate.setText(tempdateSrt);
      } catch (Exception e) {
        Logger.e(TAG, e.getMessage(), e);
      }
    }
  };

  TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      try {
        // The stored form uses an ASCII colon and the displayed form a full-width colon; hour 9
        // and minute 5 are stored as "09:05".
        String tempTime =
            changedate(Integer.toString(hourOfDay)) + ":" + changedate(Integer.toString(minute));
        String tempTimeSrt = changedate(Integer.toString(hourOfDay)) + "："
            + changedate(Integer.toString(minute));
        if (tempTimeSrt != null) {
          startTimeStr = tempTime;
        }
        mGroupStartTime.setText(tempTimeSrt);
      } catch (Exception e) {
        Logger.e(TAG, e.getMessage(), e);
      }
    }
  };

  /**
   * Left-pads a one-character number string with a zero: "7" becomes "07", "12" is returned
   * unchanged and null is returned as null.
   */
  public String changedate(String date) {
    String s_date = date;
    if (date != null && date.length() == 1) {
      s_date = "0" + date;
    }
    return s_date;
  }



  /**
   * Uploads the head image first and creates the lecture only with the returned image id; result
   * stays null on any failure, and onPostExecute turns that into a failure toast.
   */
  private class CreateNewGroup extends AsyncTask<Void, Void, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgressDialog();
    }

    @Override
    protected String doInBackground(Void... params) {
      String result = null;
      try {
        String headPicPath = mGroupCreateInfoLocal.getHeadImgPath();
        String headPicId = ServiceManagerGroup.uploadGroupImageFile(CreateGroupStep3Activity.this,
            headPicPath);
        // An empty or null image id skips creation, leaving result null.
        if (StringKit.isNotEmpty(headPicId)) {
          result = ServiceManagerGroup.createNewGroup(CreateGroupStep3Activity.this,
              mGroupCreateInfoLocal, headPicId);
        }
      } catch (Exception e) {
        Logger.e(TAG, e.toString());
      }
      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      Log.d(TAG, String.valueOf(result));
      super.onPostExecute(result);
      hideProgressDialog();

      // 上传或创建失败时没有返回结果
      if (result == null) {
        MyToast.show("创建讲座失败");
        return;
      }

      try {
        JSONObject data = new JSONObject(result);
        // The server marks failure with an "errcode" key carrying "errmsg"; any other object is
        // read as the created lecture.
        if (data.has("errcode")) {  //创建失败
          Log.e(TAG, data.getString("errmsg"));
          MyToast.show("创建讲座失败");
        } else {  //创建成功

          Long lectureId = data.getLong("id");
          Long userId = SessionContext.getInstance(getApplicationContext()).getAccountNO();
          String topic = data.getString("topic");
          String process = data.getString("process");
          // The new local row always gets status 1 and is not taken from the response.
          int status = 1;
          String icon = data.getString("icon");
          Long updateTime = data.getLong("updateTime");
          Lecture lecture =
              new Lecture(lectureId, userId, topic, process, status, icon, updateTime);

          // The local row is inserted before RESULT_OK is set and the screen is closed.
          getDatabaseHelper().getLectureDao().create(lecture);

          setResult(RESULT_OK);

          finish();

        }

      } catch (JSONException e) {
        // A malformed response is only printed; no toast is shown and the screen stays open with
        // the progress dialog already hidden.
        e.printStackTrace();
      }

    }
  }

  /**
   *
   * update Group
   */
  class UpdateGroupTask extends AsyncTask<Void, Void, Void> {



    /**
     * Used for the API host, the session token and the Volley queue.
     */
    private Context context;

    public UpdateGroupTask(Context context) {
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgressDialog();
    }

    @Override
    protected Void doInBackground(Void... arg0) {

      // 调上传icon接口把头像上传,再把其他字段一起更新
      String iconid = uploadIcon();
      // The field update is attempted only after a new icon upload returns an id; a failed upload
      // ends the task with no request sent.
      if (iconid != null) {
        try {
          updateOtherFields(iconid);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }



      // The Volley PUT is only queued here, so the task ends before the server answers; closing
      // the screen happens later in the response callback.
      return null;
    }

    /**
     * 用 RestTemplate 上传新的头像
     *
     * @return 上传后的 iconId, 失败时为 null
     */
    private String uploadIcon() {
      String iconId = null;

      // 调接口上传新的icon
      String path = mGroupCreateInfoLocal.getHeadImgPath();
      File fileUpload = new File(path);
      RestTemplate restTemplate = new RestTemplate();
      // The form converter writes the multipart body with the file part, and the string converter
      // reads the response as raw text.
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
      restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
      // "{token}" is a URI template variable that postForObject fills from its trailing argument.
      String url = PropUtils.getApiHost(context) + "/v2/lecture/uploadIcon?token={token}";
      MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
      parts.add("fileUpload", new FileSystemResource(fileUpload));

      String source;
      try {
        source =
            restTemplate.postForObject(url, parts, String.class,
                SessionContext.getInstance(context).getToken());
      } catch (RestClientException e) {
        Log.e(TAG, "上传头像失败", e);
        return null;
      }
      JSONObject json;

      try {
        json = new JSONObject(source);
        // An "errcode" key signals failure: its errmsg is shown and null is returned so no update
        // follows.
        if (json.has("errcode")) {
          MyToast.show(json.getString("errmsg"));
          return null;
        } else {
          // 成功
          iconId = json.getString("iconId");

        }
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
      return iconId;
    }


    /**
     * Sends a JSON PUT to the update endpoint for the existing lecture id (token in the query
     * string) with all edited fields and the new icon id. On success it updates the local process
     * column and closes the screen.
     */
    private void updateOtherFields(String iconId) throws JSONException {
      // 调接口上传讲座信息及已经上传的iconid id为原有讲座的id lectureId
      String url =
          PropUtils.getApiHost(context) + "/v2/lecture/update/"
              + mGroupCreateInfoLocal.getOld().getId() + "?token="
              + SessionContext.getInstance(context).getToken();

      JSONObject params = new JSONObject();
      // 是否限制人数
      params.put("capacityLimit", mGroupCreateInfoLocal.getLimitOrNot() == 1 ? true : false);
      // 是否收费
      params.put("payNeed", mGroupCreateInfoLocal.getFreeOrNot() == 1 ? true : false);
      // 设置人数
      params.put("capacity", mGroupCreateInfoLocal.getLimitPeople());
      // 设置票价
      params.put("ticketPrice", mGroupCreateInfoLocal.getNotFreePrice());
      // 设置icon
      params.put("icon", iconId);
      // 设置内容
      params.put("remarks", mGroupCreateInfoLocal.getGroupContent());
      // 设置标题
      params.put("topic", mGroupCreateInfoLocal.getName());
      // 设置开始时间
      params.put("startTime", mGroupCreateInfoLocal.getStartTime());
      // 设置讲座时长
      params.put("length", mGroupCreateInfoLocal.getGrouplong());
      // 设置类别
      params.put("category", String.valueOf(mGroupCreateInfoLocal.getGroupType()));

      VolleySingleton volley = VolleySingleton.getInstance(context);
      JsonObjectRequest req =
          new JsonObjectRequest(Request.Method.PUT, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
              try {
                Log.d(TAG, response.toString());
                // As with the upload, an "errcode" key marks failure, and the screen stays open
                // after its errmsg is shown.
                boolean result = response.has("errcode");
                if (result) {// 错误返回
                  try {
                    MyToast.show(response.getString("errmsg"));

                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                } else {// 成功返回
                  Long lectureId = response.getLong("id");
                  String process = response.getString("process");
                  UpdateBuilder<Lecture, Long> updateBuilder =
                      getDatabaseHelper().getLectureDao().updateBuilder();
                  Long userId = SessionContext.getInstance(getApplicationContext()).getAccountNO();
                  // Only the process column changes, and only for rows matching both the returned
                  // lecture id and the current account, so other users' copies of the lecture stay
                  // untouched.
                  updateBuilder
                      .updateColumnValue("process", process)
                      .where()
                      .eq("lecture_id", lectureId)
                      .and()
                      .eq("user_id", userId);
                  updateBuilder.update();
                  setResult(RESULT_OK);
                  finish();

                }



              } catch (JSONException e) {
                e.printStackTrace();
              } catch (SQLException e) {
                e.printStackTrace();
              }



            }
          }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
              // Network or HTTP errors are only logged: no message is shown and the screen stays
              // open.
              Log.e(TAG, "请求更新讲座失败", error);

            }


          });
      volley.addToRequestQueue(req);

    }


    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Runs once the upload and queueing finish, so the progress dialog closes while the PUT may
      // still be pending.
      hideProgressDialog();
    }



  }
}
