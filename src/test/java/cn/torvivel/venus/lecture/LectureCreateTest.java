/*
 * Drives the lecture creation wizard end to end: a signed-in host picks an avatar, fills step 1
 * (picture, name, price), then steps 2 and 3 (category, content, capacity, start, length), and the
 * test checks what the store and the local database then hold. Each helper launches the next
 * screen from the intent the previous screen started, so step1 must run before steps2and3. The
 * same pair also drives the edit flow when step1 is given the detail screen's edit intent. The
 * picture taken in step 1 comes back through a one-slot array, so the test can compare it with the
 * stored icon. Later the lecture is rejected through LectureApi, edited from its detail screen,
 * and expected to wait for approval again.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static cn.torvivel.venus.lecture.Lectures.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.CreateGroupChooseAvatarActivity;
import cn.torvivel.venus.activity.groupchat.CreateGroupStep1Activity;
import cn.torvivel.venus.activity.groupchat.CreateGroupStep2Activity;
import cn.torvivel.venus.activity.groupchat.CreateGroupStep3Activity;
import cn.torvivel.venus.activity.groupchat.GroupInfoDetailActivity;
import cn.torvivel.venus.activity.groupchat.MyGroupListFragmentActivity;
import cn.torvivel.venus.domain.orm.Lecture;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureCreateTest {

    /**
     * Casts the found view to EditText, so the id must name an EditText on that screen; an id not
     * on the screen gives null and a NullPointerException.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Step 1: head picture, name, paid or free; returns the Step 2 screen and the picture. */
    static CreateGroupStep2Activity step1(Intent intent, String name, String price, byte[][] icon) throws Exception {
        CreateGroupStep1Activity step1 = Stand.launch(CreateGroupStep1Activity.class, intent);
        // The picture bytes are written into slot 0 of the caller's array, which acts as a second
        // return value next to the Step 2 screen.
        icon[0] = Lectures.takePicture(step1, R.id.create_group_head_img, Color.GREEN);
        type(step1, R.id.create_group_name, name);
        // A null price leaves the paid choice unclicked; the edit run passes null and then expects
        // "free 0" in the summary.
        if (price != null) {
            step1.findViewById(R.id.create_group_not_free_text).performClick();
            type(step1, R.id.create_group_not_free_edit, price);
        }
        step1.findViewById(R.id.create_group_step1_next).performClick();
        // The intent recorded by the Next click is launched here as the real Step 2 screen.
        return Stand.launch(CreateGroupStep2Activity.class, shadowOf(step1).getNextStartedActivity());
    }

    /** Steps 2 and 3: category, content, capacity, start (tomorrow at the hour), length; then "finish". */
    static CreateGroupStep3Activity steps2and3(CreateGroupStep2Activity step2, int category, String content,
            String capacity, int hour, String minutes) {
        // Slot 0 holds a filler, so category 1 to 6 maps straight to type1 to type6; for example,
        // category 4 picks create_group_type4, and 7 or more throws
        // ArrayIndexOutOfBoundsException.
        step2.findViewById(new int[] {0, R.id.create_group_type1, R.id.create_group_type2, R.id.create_group_type3,
                R.id.create_group_type4, R.id.create_group_type5, R.id.create_group_type6}[category]).performClick();
        step2.findViewById(R.id.create_group_step2_next).performClick();
        CreateGroupStep3Activity step3 = Stand.launch(CreateGroupStep3Activity.class,
                shadowOf(step2).getNextStartedActivity());
        type(step3, R.id.create_group_content, content);
        if (capacity != null) {
            step3.findViewById(R.id.create_group_limit_text).performClick();
            type(step3, R.id.create_group_limit_edit, capacity);
        }
        // The start day is tomorrow, the same shift tomorrowAt applies when building the expected
        // start time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        step3.findViewById(R.id.create_group_date_text).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the positive click queued on the main looper before the time picker is
        // opened and read with getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        step3.findViewById(R.id.create_group_time_text).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute is 0 to match tomorrowAt, which zeroes minutes and seconds.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(step3, R.id.create_group_long_edit, minutes);
        step3.findViewById(R.id.create_group_step3_finish).performClick();
        // The screen finishing is taken as the sign that the save went through; the screen is
        // returned so the caller can read its result code.
        Stand.until("the lecture saved", step3::isFinishing);
        return step3;
    }

    /**
     * Builds the expected start text: tomorrow at the given hour with minutes and seconds zeroed,
     * formatted by LectureApi.format in the same way the store's startTime is compared.
     */
    static String tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return LectureApi.format(c.getTimeInMillis());
    }

    /**
     * Joins the fields in a fixed order so one assertEquals checks them all, for example "... 4
     * paid 20 for 30 <start> 90"; capacityLimit is not part of it.
     */
    static String summary(LectureApi.Lecture l) {
        return l.hostId + " " + l.avatarId + " " + l.topic + " " + l.remarks + " " + l.process + " " + l.category
                + (l.payNeed ? " paid " : " free ") + l.ticketPrice + " for " + l.capacity + " " + l.startTime + " "
                + l.length;
    }

    /**
     * A provider creates a lecture with one of their avatars through the three steps (it is then among their
     * lectures under review); the staff send it back; from the detail (which shows their note) the provider edits it,
     * and it waits for approval again.
     */
    @Test
    public void providerCreatesALectureAndUpdatesItAfterTheStaffSendItBack() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        // The host must be signed in before the avatar screen loads, because the list waited on
        // below shows only this host's avatar.
        Stand.signIn(host);

        CreateGroupChooseAvatarActivity choose = Stand.launch(CreateGroupChooseAvatarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateGroupChooseAvatarActivity.class));
        ListView avatars = choose.findViewById(R.id.avatar_friends_list);
        // Exactly one row is expected, the avatar made above; clicking position 0 then selects it.
        Stand.until("my avatars", () -> avatars.getAdapter().getCount() == 1);
        shadowOf(avatars).performItemClick(0);
        Intent toStep1 = shadowOf(choose).getNextStartedActivity();
        // The chosen avatar reaches step 1 as a string extra, not as a long.
        assertEquals(String.valueOf(avatar.id), toStep1.getStringExtra(".avatar_id"));

        byte[][] icon = new byte[1][];
        CreateGroupStep2Activity step2 = step1(toStep1, "亲子沟通课", "20", icon);
        // Category 4, capacity 30, start tomorrow at 20:00 and 90 minutes, all of which reappear
        // in the expected summary below.
        CreateGroupStep3Activity step3 = steps2and3(step2, 4, "和孩子好好说话", "30", 20, "90");

        List<LectureApi.Lecture> all = LectureApi.lectures(store());
        // The new lecture is taken as the last one in the store's list.
        LectureApi.Lecture lecture = all.get(all.size() - 1);
        assertEquals(host.id + " " + avatar.id + " 亲子沟通课 和孩子好好说话 waiting 4 paid 20 for 30 " + tomorrowAt(20) + " 90",
                summary(lecture));
        assertArrayEquals(icon[0], LectureApi.iconData(store(), lecture.icon));
        // The matching row in the local database is looked up by lecture_id to check its type and
        // its process state.
        Lecture row = Lectures.db().getLectureDao().queryForEq("lecture_id", lecture.id).get(0);
        assertEquals(1, row.getType());
        assertEquals(LectureApi.WAITING, row.getProcess());
        assertEquals(Activity.RESULT_OK, shadowOf(step3).getResultCode());

        MyGroupListFragmentActivity mine = Stand.launch(MyGroupListFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyGroupListFragmentActivity.class));
        // Switches to the second top tab, then waits until the waiting sub-tab is checked and its
        // list shows the topic.
        mine.findViewById(R.id.group_top_radio_2).performClick();
        Stand.until("my lecture under review, as its lecturer", () -> {
            RadioButton tab = mine.findViewById(R.id.group_process_wait);
            ListView waiting = Lectures.myLectures(mine, LectureApi.WAITING);
            return tab.isChecked() && waiting != null && Lectures.texts(waiting).contains("亲子沟通课");
        });

        // The staff's rejection is made directly through LectureApi with a note that the detail
        // screen must then show.
        LectureApi.reject(store(), lecture.id, "简介请写得具体一些");
        GroupInfoDetailActivity detail = LectureDetailTest.detail(lecture.id, "亲子沟通课");
        Stand.until("the staff's note", () -> "简介请写得具体一些".equals(text(detail, R.id.unpass_reason_view)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.group_top).getVisibility());
        assertEquals("编辑讲座", text(detail, R.id.group_bottom_btn));
        detail.findViewById(R.id.group_bottom_btn).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // The edit intent carries extra_action 2 and is passed to step1 in place of the avatar
        // screen's intent.
        assertEquals(2, edit.getIntExtra("extra_action", 0));

        // Null price and null capacity leave both unset, so the expected summary reads "free 0 for
        // 0".
        step2 = step1(edit, "亲子沟通课（修订）", null, icon);
        steps2and3(step2, 3, "三个练习，和孩子好好说话", null, 19, "60");
        // Summarises the same lecture object again without a new lookup, so the edit is expected
        // to change that stored lecture in place rather than add another.
        assertEquals(host.id + " " + avatar.id + " 亲子沟通课（修订） 三个练习，和孩子好好说话 waiting 3 free 0 for 0 "
                + tomorrowAt(19) + " 60", summary(lecture));
        assertArrayEquals(icon[0], LectureApi.iconData(store(), lecture.icon));
        assertEquals(LectureApi.WAITING, Lectures.db().getLectureDao().queryForEq("lecture_id", lecture.id).get(0).getProcess());
    }
}
