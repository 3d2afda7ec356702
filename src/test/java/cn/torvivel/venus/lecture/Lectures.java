package cn.torvivel.venus.lecture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.activity.groupchat.XZGLectureListFragment;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.pojo.TextMsg;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import venus.stub.LectureApi;
import venus.stub.Store;

/** Set-up and look-ups shared by the lecture tests. */
final class Lectures {

    /**
     * Static helpers only; never instantiated.
     */
    private Lectures() {
    }

    /**
     * The store of the server that Stand runs for the current test; every helper here works on it.
     */
    static Store store() {
        return Stand.server().store();
    }

    /** A provider's new avatar (made from the first avatar character of the catalogue). */
    static Store.Avatar avatarOf(Store.User provider, String name) {
        // Takes the first catalogue prototype; an empty catalogue throws
        // IndexOutOfBoundsException.
        return store().createAvatar(provider.id, store().prototypes().get(0).id, name);
    }

    /** An approved lecture of the avatar starting in the minutes from now. */
    static LectureApi.Lecture ready(Store.Avatar avatar, String topic, int startsInMinutes, int length) {
        LectureApi.Lecture l = LectureApi.create(store(), avatar.ownerId, avatar.id, topic,
                LectureApi.format(System.currentTimeMillis() + startsInMinutes * 60000L), length);
        // Approved at once, so callers get a lecture that LectureRulesTest sees as READY.
        LectureApi.approve(store(), l.id);
        return l;
    }

    static DatabaseHelper db() {
        // The app's ORMLite helper for the test application, so tests read the same database the
        // screens write.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /** Opens the lecture's chat as the app does (extra target_id). */
    static GroupChatActivity chat(long lectureId) {
        return Stand.launch(GroupChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupChatActivity.class).putExtra("target_id", lectureId));
    }

    /** The views of the type under the view, depth first. */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // The root itself is included, so a matching root comes first in the list.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof check runs on each pass: a leaf view stops the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        // The list passed in, so callers can collect into one list across calls.
        return found;
    }

    /** The texts shown under the view. */
    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        for (TextView t : views(view, TextView.class, new ArrayList<>())) {
            // Only the TextView's own visibility is checked. A VISIBLE text inside a GONE parent
            // is still listed.
            if (t.getVisibility() == View.VISIBLE) {
                list.add(t.getText().toString());
            }
        }
        return list;
    }

    /** The chat list's rows, each rendered: "<" incoming or ">" outgoing, the kind, the text or media id. */
    static List<String> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.group_chat_list);
        List<String> rows = new ArrayList<>();
        // A screen without the chat list gives an empty list, not an exception.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Each row is rendered through getView, so a row whose binding throws fails here too;
            // the view itself is dropped.
            list.getAdapter().getView(i, null, list);
            TextMsg m = (TextMsg) list.getAdapter().getItem(i);
            boolean text = m.getType() == ChatMsg.Type.text || m.getType() == ChatMsg.Type.system;
            // Images carry their id in imageId and the other media in media_id.
            String media = m.getType() == ChatMsg.Type.image ? m.getImageId() : m.getMedia_id();
            // The type prints as its enum name: for example "<text 你好", or ">image " followed by
            // the image id.
            rows.add((m.isIncomming() ? "<" : ">") + m.getType() + " " + (text ? m.getContent() : media));
        }
        return rows;
    }

    /** The list of "my lectures" in the process (its page of MyGroupListFragmentActivity), or null. */
    static ListView myLectures(FragmentActivity screen, String process) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped. A fragment with a view but no arguments throws
            // a NullPointerException.
            if (f != null && f.getView() != null
                    && process.equals(f.getArguments().getString(XZGLectureListFragment.KEY_LECTURE_PROCESS))) {
                // The first fragment whose process matches wins.
                return f.getView().findViewById(R.id.my_group_list);
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // Buttons are TextViews too, so their labels read here. Any other view type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes a small JPEG picture of the colour to the file. */
    static byte[] picture(File file, int color) throws Exception {
        // The result of mkdirs is not checked; a directory that cannot be made fails on the write
        // below.
        file.getParentFile().mkdirs();
        // A 40×40 square of one colour, compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        // Returns the very bytes written to the file, so callers can compare them with what an
        // upload stored.
        return bytes.toByteArray();
    }

    /**
     * Takes a head picture as a person does: taps the view, picks the camera, "shoots" and "crops"; returns the bytes
     * of the cropped picture the screen keeps.
     */
    static byte[] takePicture(Activity screen, int view, int color) throws Exception {
        screen.findViewById(view).performClick();
        // Item 0 of the chooser dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // The picture goes where the camera intent's EXTRA_OUTPUT points, as a real camera would
        // write it.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        // The result has no data intent, so the screen has to read the picture from its output
        // file.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // The crop writes to its own output file; only these bytes are returned, not the camera
        // shot.
        byte[] cropped = picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        return cropped;
    }

    /** A PUT or POST to the stand-in with a new token of the user (as another device would make it); the answer. */
    static JSONObject call(String method, String path, Store.User user) throws Exception {
        // A fresh token per call means the user need not be signed in, and the app's own session
        // is not used.
        return Device.http(method, path, store().newToken(user.id));
    }

    /**
     * What the lecture pages' group(l) hands NativeApp_group: the API's answer with a host object of its hostId, and
     * its updateTime as "yyyy-MM-dd HH:mm:ss" in the device's time (as the page's Date shows it).
     */
    static String group(JSONObject lecture) throws Exception {
        // Changes the passed object in place. The host holds only an id: hostId 7 becomes
        // "host":{"id":7}.
        lecture.put("host", new JSONObject().put("id", lecture.getLong("hostId")));
        // Epoch millis become local time in the device's default zone, for example "2016-03-07
        // 14:05:00".
        lecture.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lecture.getLong("updateTime"))));
        return lecture.toString();
    }
}
