/*
 * Checks the host's lecture info screen: the name and the introduction are each changed in their
 * own editor screen, then the icon. The edit helper clicks a row, launches the editor from the
 * recorded intent, types, saves, waits for the editor to finish, and hands its result code back to
 * the info screen. Each change is checked both on the store's lecture object and on the info
 * screen.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static cn.torvivel.venus.lecture.Lectures.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.EditGroupInfoActivity;
import cn.torvivel.venus.activity.groupchat.EditGroupNameActivity;
import cn.torvivel.venus.activity.groupchat.EditGroupRemarkActivity;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureEditTest {

    /** Opens an editor from the row, types, saves; hands its result back to the lecture's screen. */
    static <T extends Activity> void edit(EditGroupInfoActivity info, int row, Class<T> editor, int field, int save,
            String text) {
        info.findViewById(row).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The editor is launched from the intent the row click recorded, so it receives whatever
        // extras the info screen put in.
        T screen = Stand.launch(editor, intent);
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(save).performClick();
        Stand.until("the saving", screen::isFinishing);
        // The result goes back with the original intent and no data intent; the caller then waits
        // for the info screen to show the new text.
        shadowOf(info).receiveResult(intent, shadowOf(screen).getResultCode(), null);
    }

    /** The host edits the lecture's name, introduction and icon, each in its own screen. */
    @Test
    public void hostEditsNameRemarkAndIcon() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = Lectures.ready(avatar, "亲子沟通课", 24 * 60, 60);
        lecture.remarks = "和孩子好好说话";
        Stand.signIn(host);

        EditGroupInfoActivity info = Stand.launch(EditGroupInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditGroupInfoActivity.class)
                        .putExtra(".group_lecture_id", String.valueOf(lecture.id)));
        // Waiting for the topic to appear ensures the lecture has loaded before the introduction
        // is read.
        Stand.until("the lecture", () -> "亲子沟通课".equals(text(info, R.id.edit_group_topic)));
        assertEquals("和孩子好好说话", text(info, R.id.edit_group_remark));

        edit(info, R.id.group_topic_layout, EditGroupNameActivity.class, R.id.nickname_edittext,
                R.id.save_nickname_btn, "亲子沟通第一课");
        // The store's object already holds the new name when edit returns, because edit waits for
        // the editor to finish.
        assertEquals("亲子沟通第一课", lecture.topic);
        Stand.until("the new name", () -> "亲子沟通第一课".equals(text(info, R.id.edit_group_topic)));

        edit(info, R.id.group_remark_layout, EditGroupRemarkActivity.class, R.id.qianming_edittext,
                R.id.save_qianming_btn, "三个练习");
        assertEquals("三个练习", lecture.remarks);
        Stand.until("the new introduction", () -> "三个练习".equals(text(info, R.id.edit_group_remark)));

        // Returns the bytes of the picture it supplied; the success toast is awaited before they
        // are compared with the stored icon.
        byte[] icon = Lectures.takePicture(info, R.id.group_head_pic_layout, Color.YELLOW);
        Stand.until("the new icon", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(icon, LectureApi.iconData(store(), lecture.icon));
        // The info screen reports RESULT_OK after the edits.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }
}
