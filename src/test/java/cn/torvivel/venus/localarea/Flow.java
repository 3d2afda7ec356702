package cn.torvivel.venus.localarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import cn.torvivel.venus.Stand;
import venus.stub.Store;

/**
 * Following the app from screen to screen (the intents it starts, the results it hands back), its dialogs, and the
 * phone's camera and gallery as the screens ask them for a picture.
 */
final class Flow {

    /**
     * Only screens started for a result are kept here, keyed by the launched screen, so back() can
     * return the result with the intent and request code that started it.
     */
    private static final Map<Activity, ShadowActivity.IntentForResult> STARTED = new HashMap<>();

    private Flow() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in on the Login screen; the screens the app started on the way are left behind. */
    static void signIn(Store.User user) {
        Stand.signIn(user);
        // Drops the intents queued while signing in, so the next open() can't pick one of them up
        // instead of the screen it waits for.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The screen `from` has just started (of this type, for a result or not), brought up with the app's intent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Peeking doesn't consume the intent; the wait only checks that one is queued.
        Stand.until(type.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Anything else queued is dropped, so the next open(), camera() or gallery() sees only
        // intents started after this point.
        shadowOf(from).clearNextStartedActivities();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Stand.launch(type, started.intent);
        // A plain start records a negative request code. Such screens are not remembered, and
        // back() on them finds no entry.
        if (started.requestCode >= 0) {
            STARTED.put(screen, started);
        }
        return screen;
    }

    /** Waits for the screen to finish, then hands its result to the screen that started it. */
    static void back(Activity to, Activity finished) {
        Stand.until(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        // Removing the entry keeps finished screens from piling up in the map. `finished` must
        // have come from open() as a for-result start, or `started` is null here.
        ShadowActivity.IntentForResult started = STARTED.remove(finished);
        shadowOf(to).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // The condition is always true, so the call is made only for what Stand.until does while
        // waiting.
        Stand.until("the result to be handled", () -> true);
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getError();
    }

    static void click(Activity screen, int id) {
        // The count is taken before the click so that toast() matches only a toast shown after it,
        // even if the same text was shown earlier.
        toastsBefore = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        Stand.until("the click to be handled", () -> true);
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tapRow(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    /** The texts of a list's rows (the view with this id in each row). */
    static List<String> rows(Activity screen, int listId, int textId) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no view to recycle, every row is built fresh, including rows that are off
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Shared by all screens: it always refers to the most recent click().
     */
    private static int toastsBefore;

    /** Waits for the toast the last click brought. */
    static void toast(String text) {
        // Both conditions must hold. If two toasts follow one click, only the later text can
        // match.
        Stand.until("the toast \"" + text + "\"", () -> ShadowToast.shownToastCount() > toastsBefore
                && text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sets the date of the date dialog the screen shows and presses OK. */
    static void date(Activity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Here the month is 1 to 12, but updateDate takes 0 to 11: passing 3 sets index 2.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("the date to be set", () -> true);
    }

    /** Taps the view that asks for a picture, takes "拍照" in the dialog and answers as the camera: a JPEG where asked. */
    static File camera(Activity screen, int id) throws Exception {
        click(screen, id);
        // Item 0 of the dialog's list must be the camera choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // This is read without waiting, so the click must start the capture intent before
        // returning.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(out.getPath());
        // ImageIO.write doesn't create missing directories.
        file.getParentFile().mkdirs();
        // An RGB image with no alpha, which the JPEG writer accepts. Its content is never checked.
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The picture was written to EXTRA_OUTPUT, so the result carries no data.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Stand.until("the picture to be taken", () -> true);
        return file;
    }

    /** Answers the document picker the screen opened with this picture of the phone's gallery. */
    static File gallery(Activity screen, String name) throws Exception {
        // Nothing is clicked here: the screen must already have opened the picker.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        File file = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // A picture's _ID is its index here plus one.
        PICTURES.add(file.getPath());
        // Registered under the media store's authority, so queries the app makes there reach
        // Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        // The document id is "image:N" with the colon encoded, where N is the new picture's _ID:
        // the second call gives image%3A2.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + PICTURES.size());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        Stand.until("the picture to be picked", () -> true);
        return file;
    }

    /**
     * Static, so it grows across every test in the same run, and _IDs keep counting.
     */
    private static final List<String> PICTURES = new ArrayList<>();

    /** The phone's media store: the gallery's pictures by their _ID (1, 2, ...). */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the DATA column is returned, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // The selection is ignored. args[0] must be a 1-based _ID: "2" reads PICTURES.get(1).
            cursor.addRow(new Object[] {PICTURES.get(Integer.parseInt(args[0]) - 1)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG, matching the files gallery() writes.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
