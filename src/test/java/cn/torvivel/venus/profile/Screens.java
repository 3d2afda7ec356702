package cn.torvivel.venus.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.WeakHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import cn.torvivel.venus.Stand;

/** Following the app from screen to screen: the activities it starts, their results, dialogs and picked photos. */
final class Screens {

    /**
     * Weak keys let screens from finished tests be collected. The maps hold what back() and
     * resume() need for each screen.
     */
    private static final Map<Activity, ShadowActivity.IntentForResult> STARTED = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen `from` has just started (it must be of this type), brought up with the app's own intent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // This takes the next started request off the queue. A second open() for one start finds
        // nothing and fails.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Launched with the very intent the app built, so the starter's extras reach the new
        // screen.
        T screen = launch(type, started.intent);
        // Kept so back() can answer this request.
        STARTED.put(screen, started);
        return screen;
    }

    /** Brings up a screen with the intent its starter uses. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume, so its views are ready on
        // return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen comes to the front again (after a screen it started with startActivity has closed). */
    static void resume(Activity screen) {
        // Only screens brought up by launch() are in the map. Any other screen gives null here.
        CONTROLLERS.get(screen).pause().resume();
        Stand.until("the screen to resume", () -> true);
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    static void back(Activity to, Activity finished) {
        // Removed so one finished screen is handed back only once. Only screens from open() have
        // an entry.
        ShadowActivity.IntentForResult started = STARTED.remove(finished);
        // The original intent lets Robolectric find the request code the starter used.
        shadowOf(to).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Stand.until("the result to be handled", () -> true);
    }

    /** Waits for the screen to finish (after the stand-in's answer). */
    static void finished(Activity screen) {
        Stand.until(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Taps a row of a list (or grid). */
    static void tapRow(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        // The row view is passed as null, so a handler reading its view argument gets null.
        list.performItemClick(null, position, position);
    }

    /** Picks an item of the dialog the screen shows (item dialogs and adapter dialogs alike). */
    static void pick(int item) {
        // clickOnItem serves both item dialogs and adapter dialogs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Stand.until("the pick to be handled", () -> true);
    }

    /** Presses OK on the confirmation dialog the screen shows. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("the dialog to be answered", () -> true);
    }

    static void toast(String text) {
        Stand.until("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Answers the system screen the app started for a picture (camera, or the cropper) as it would: a JPEG is
     * written where the app asked (EXTRA_OUTPUT) and RESULT_OK goes back.
     */
    static File photo(Activity screen, String action, int width, int height) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no picture screen was started", started);
        assertEquals(action, started.intent.getAction());
        // The app must have set EXTRA_OUTPUT, or out is null and the next line throws.
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(out.getPath());
        // The app's folder may not exist yet, and the write would fail without it.
        file.getParentFile().mkdirs();
        // A blank image of the asked size. RGB without alpha is what the JPEG writer takes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The picture is read from EXTRA_OUTPUT, so an empty result intent is enough.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Stand.until("the picture to be taken", () -> true);
        return file;
    }
}
