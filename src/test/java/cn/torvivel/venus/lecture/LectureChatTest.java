/*
 * Drives the lecture group chat screen against socket clients: the app side is signed in and
 * connected, while Device.login opens connections for other users whose received messages the test
 * reads in order with next. The helpers work the chat's widgets as a user would: send types and
 * taps send, pick answers the file chooser with a file, talk holds the voice button, and media and
 * event read the matching messages off a member's connection. The first test takes the host's
 * side, the second a listener's; LectureApi.moveClock advances the lecture's schedule to bring on
 * its start-soon, start and end.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.rows;
import static cn.torvivel.venus.lecture.Lectures.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldefen.framework.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.activity.groupchat.GroupInfoDetailActivity;
import venus.stub.ChatApi;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureChatTest {

    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.group_chat_edit)).setText(text);
        chat.findViewById(R.id.group_chat_send_btn).performClick();
    }

    /** Picks a file in the chooser the button opens (image or video). */
    static void pick(Activity chat, int button, File file) {
        // The more button must be clicked first, to show the image and video buttons.
        chat.findViewById(R.id.group_chat_more_btn).performClick();
        chat.findViewById(button).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        // The chooser is answered with RESULT_OK and the file's URI, as a gallery app would.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Holds the talk button for a second, "recording" a few bytes. */
    static void talk(Activity chat) throws Exception {
        chat.findViewById(R.id.group_chat_voice_switch).performClick();
        View button = chat.findViewById(R.id.group_chat_voice_btn);
        // File names in the voice cache before the press, so the recording can be told apart from
        // older files.
        List<String> before = Arrays.asList(new File(Config.getCacheVoicePath()).list());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (File f : new File(Config.getCacheVoicePath()).listFiles()) {
            if (!before.contains(f.getName())) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    // The new file gets bytes beginning with the AMR header, so it reads as an AMR
                    // recording.
                    out.write("#!AMR\n voice".getBytes());
                }
            }
        }
        // The hold lasts over a second before the release.
        Thread.sleep(1100);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Switching back restores the text input the other helpers use.
        chat.findViewById(R.id.group_chat_voice_switch).performClick();
    }

    /** The media id of the next lecture_chat of the kind the member gets (it must be an upload of the stand-in). */
    static String media(Device member, String kind) throws Exception {
        JSONObject msg = member.next("lecture_chat");
        assertEquals(kind, msg.getString("chat_type"));
        // The kind names both the chat_type and the nested object that holds the media id.
        String id = msg.getJSONObject(kind).getString("media_id");
        assertNotNull(ChatApi.media(store(), id));
        return id;
    }

    /** The next lecture_event of the kind the member gets (the messages before it are passed over). */
    static JSONObject event(Device member, String eventId) {
        // optString gives an empty string when the id is absent, so such messages never match.
        return member.next("lecture_event", m -> eventId.equals(m.optString("lecture_event_id")));
    }

    /**
     * The host of a lecture chats with its members: text, image, video and voice go out to every member,
     * a member's text comes in; the lecture's events and the speaking control change the screen.
     */
    @Test
    public void hostChatsWithMembersThroughTheLecture() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        // The lecture starts 60 minutes on: after a 55-minute move, 60 - 55 = 5 minutes are left,
        // and after 5 more it starts with 60 minutes to run.
        LectureApi.Lecture lecture = Lectures.ready(avatar, "情绪与压力", 60, 60);
        Store.User qing = Stand.newUser("阿青", false);
        Store.User ming = Stand.newUser("小明", false);
        LectureApi.addMember(store(), lecture.id, qing.id);
        LectureApi.addMember(store(), lecture.id, ming.id);
        Stand.signIn(host);
        Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Device.connectApp(host);
        // The host row's arrival shows the login's sync has run before the chat opens.
        Stand.until("the lectures I host, after the login",
                () -> Lectures.db().getLectureHostDao().queryForId(lecture.id) != null);

        try (Device a = Device.login(qing); Device b = Device.login(ming)) {
            GroupChatActivity chat = Lectures.chat(lecture.id);
            TextView control = chat.findViewById(R.id.group_chat_control);
            // Before any mute, the control offers to mute everyone.
            Stand.until("the speaking control", () -> "全员禁言".equals(control.getText().toString()));
            TextView title = chat.findViewById(R.id.group_chat_title);
            // The title is the topic followed by the member count, two here.
            Stand.until("the title with the members", () -> "情绪与压力(2人)".equals(title.getText().toString()));

            send(chat, "大家好");
            for (Device m : new Device[] {a, b}) {
                JSONObject msg = m.next("lecture_chat");
                assertEquals("host", msg.getString("sender_type"));
                assertEquals("guest", msg.getString("receiver_type"));
                // Each member gets the host's text, sent from host to guest.
                assertEquals("大家好", msg.getJSONObject("text").getString("text_content"));
            }
            a.say(lecture.id, "text", "老师好");
            // In the screen's rows, < marks a message received and > one sent.
            Stand.until("the member's text", () -> rows(chat).contains("<text 老师好"));
            // A member's text is also relayed to the other member, with the sender's user id.
            JSONObject relayed = b.next("lecture_chat");
            assertEquals("guest", relayed.getString("sender_type"));
            assertEquals(qing.id, relayed.getLong("user_id"));

            File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
            Lectures.picture(picture, Color.RED);
            pick(chat, R.id.group_chat_pick_image, picture);
            String image = media(a, "image");
            // Both members receive the same uploaded image.
            assertEquals(image, media(b, "image"));
            File video = new File(Environment.getExternalStorageDirectory(), "DCIM/v.3gp");
            Lectures.picture(video, Color.BLACK);
            pick(chat, R.id.group_chat_pick_video, video);
            String clip = media(a, "video");
            talk(chat);
            String voice = media(a, "voice");
            Stand.until("my messages", () -> rows(chat).containsAll(Arrays.asList(">text 大家好", ">image " + image,
                    ">video " + clip, ">voice " + voice)));

            LectureApi.moveClock(store(), lecture.id, 55);
            Stand.until("starting soon", () -> rows(chat).contains("<system 本讲座即将开始"));
            assertEquals(5, event(b, "lecture_start_soon").getInt("left"));
            LectureApi.moveClock(store(), lecture.id, 5);
            Stand.until("started", () -> rows(chat).contains("<system 讲座已经开始，剩余时间60分钟"));
            // The lecture is running on the server once the start has passed.
            assertEquals(LectureApi.RUNNING, lecture.process);

            control.performClick();
            Stand.until("the listeners muted", () -> "解除禁言".equals(control.getText().toString()));
            // The mute reaches members as a speak-control event with controlled true.
            assertTrue(event(a, "lecture_speak_controll").getBoolean("controlled"));
            a.say(lecture.id, "text", "我还能说话吗");
            assertEquals("主讲人已开启全员禁言", a.next("error").getString("errmsg"));
            // The muted member's text is refused with an error and never reaches the other member.
            assertFalse(b.gets("lecture_chat", 500));

            LectureApi.moveClock(store(), lecture.id, 60);
            Stand.until("finished", () -> rows(chat).contains("<system 讲座已结束"));
            // When the lecture ends, the input is hidden and the hint says the lecture has ended.
            assertEquals(View.GONE, chat.findViewById(R.id.group_chat_input_layout).getVisibility());
            assertEquals("讲座已结束", ((TextView) chat.findViewById(R.id.group_chat_hint)).getText().toString());
        } finally {
            Device.disconnectApp(host);
        }
    }

    /** A listener's chat: the host's words come in, the listener's go out; the host's speaking control mutes it. */
    @Test
    public void listenerChatsUntilTheHostMutesTheListeners() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        LectureApi.Lecture lecture = Lectures.ready(Lectures.avatarOf(host, "知心李"), "情绪与压力", 60, 60);
        Store.User me = Stand.newUser("小王", false);
        Stand.signIn(me);
        // The listener joins through the lecture detail screen's bottom button.
        GroupInfoDetailActivity detail = LectureDetailTest.detail(lecture.id, "情绪与压力");
        detail.findViewById(R.id.group_bottom_btn).performClick();
        // After the join the same button reads "enter lecture", and the second click opens the
        // chat.
        Stand.until("the join", () -> lecture.members.contains(me.id)
                && "进入讲座".equals(Lectures.text(detail, R.id.group_bottom_btn)));
        Device.connectApp(me);
        try (Device teacher = Device.login(host)) {
            detail.findViewById(R.id.group_bottom_btn).performClick();
            GroupChatActivity chat = Stand.launch(GroupChatActivity.class, shadowOf(detail).getNextStartedActivity());
            teacher.say(lecture.id, "text", "欢迎大家");
            Stand.until("the host's words", () -> rows(chat).contains("<text 欢迎大家"));
            send(chat, "谢谢老师");
            JSONObject mine = teacher.next("lecture_chat");
            assertEquals("谢谢老师", mine.getJSONObject("text").getString("text_content"));
            // A listener's text is sent to the host.
            assertEquals("host", mine.getString("receiver_type"));
            assertEquals(me.id, mine.getLong("user_id"));
            assertTrue(rows(chat).contains(">text 谢谢老师"));

            // The host mutes through the HTTP API; the chat learns of it only through the socket.
            Lectures.call("PUT", "/v2/lecture/updateControlInfo/" + lecture.id + "?controlled=true", host);
            TextView hint = chat.findViewById(R.id.group_chat_hint);
            Stand.until("muted", () -> "主讲人已开启全员禁言".equals(hint.getText().toString())
                    && chat.findViewById(R.id.group_chat_input_layout).getVisibility() == View.GONE);
            Lectures.call("PUT", "/v2/lecture/updateControlInfo/" + lecture.id + "?controlled=false", host);
            // Lifting the mute brings the input back.
            Stand.until("free to speak", () -> chat.findViewById(R.id.group_chat_input_layout).getVisibility() == View.VISIBLE);
        } finally {
            Device.disconnectApp(me);
        }
    }
}
