/*
 * Robolectric tests that drive ChatActivity through image, voice and video messages in both
 * directions. Outgoing items are picked from a temp file or recorded with the hold-to-talk button,
 * then checked twice: at the peer's socket line (Device), and in the stub store by the media id
 * the message carries. Incoming items are uploaded by the peer and sent by media id, then checked
 * for a copy in the app's cache directories and for the row that shows or plays them. Sign-in,
 * opening a chat and reading rows reuse TextChatTest's static helpers, so signInAndConnect must
 * run before openChat. Every peer line is closed by try-with-resources.
 */
package cn.torvivel.venus.chat;

import static cn.torvivel.venus.chat.TextChatTest.last;
import static cn.torvivel.venus.chat.TextChatTest.openChat;
import static cn.torvivel.venus.chat.TextChatTest.providerWithFollower;
import static cn.torvivel.venus.chat.TextChatTest.rowViews;
import static cn.torvivel.venus.chat.TextChatTest.rows;
import static cn.torvivel.venus.chat.TextChatTest.signInAndConnect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.media.VideoPlayerActivity;
import com.polites.android.GestureImageView;
import com.weldefen.framework.Config;
import venus.stub.ChatApi;
import venus.stub.Store;

/** Voice, image and video: recorded or picked, uploaded, sent by media id; received ones downloaded and shown. */
@RunWith(RobolectricTestRunner.class)
public class MediaChatTest {

    @After
    public void logOut() {
        // TextChatTest keeps the connected user in a static field, so a fresh instance's logOut
        // disconnects whoever signInAndConnect recorded, or does nothing if no one was connected.
        new TextChatTest().logOut();
    }

    /**
     * Encodes a blank RGB image of the given size as real JPEG bytes in memory. A zero or negative
     * size makes the BufferedImage constructor throw.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Answers the picker the chat screen opened with this file. */
    static void pick(ChatActivity chat, int button, File file) {
        // The click makes the screen start its picker activity. This helper must run right after
        // that click, because getNextStartedActivity takes the head of the started-activities
        // queue.
        chat.findViewById(button).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The view with this id in the last message row that has one, or null. */
    static View lastRowView(ChatActivity chat, int id) {
        // Each matching row overwrites found, so the last matching row wins. Only children the
        // ListView has laid out are searched, which means off-screen rows are never found.
        View found = null;
        for (View row : rowViews(chat)) {
            if (row.findViewById(id) != null) {
                found = row.findViewById(id);
            }
        }
        return found;
    }

    /**
     * The null check lets this be polled before the row exists. The id must name an ImageView, or
     * the cast throws. The method is true only once the view holds a BitmapDrawable.
     */
    static boolean showsBitmap(View view) {
        return view != null && ((ImageView) view).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void imagesGoOutAndComeBackAndOpenFullSize() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("林老师", true);
        Store.User me = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(owner, me);
        signInAndConnect(me);
        // The owner is a plain socket client that stays online for the whole test and is closed
        // when the try block ends.
        try (Device ownerLine = Device.login(owner)) {
            // A player chatting with someone's avatar: the target is the avatar id, and 0 leaves
            // out the own-avatar extra.
            ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ACTOR, avatar.id, 0);
            File photo = File.createTempFile("photo", ".jpg");
            Files.write(photo.toPath(), jpeg(640, 480));
            pick(chat, R.id.chat_frag_more_pic, photo);

            // Blocks until a message with chat_type "image" reaches the owner. Its media_id is the
            // key used to look up the upload in the store.
            JSONObject got = ownerLine.await("my image at the owner", m -> "image".equals(m.optString("chat_type")));
            String mine = got.getJSONObject("image").getString("media_id");
            assertEquals("image/jpeg", ChatApi.media(store, mine).contentType);
            assertTrue(ChatApi.media(store, mine).data.length > 0);
            // Polls until the newest right-hand image row has a bitmap drawable set.
            Stand.until("my image on the screen", () -> showsBitmap(lastRowView(chat, R.id.chat_right_image)));

            // The owner uploads a 300x400 JPEG, gets a media id back, then refers to that id in a
            // to_player chat.
            String theirs = ownerLine.upload("image", jpeg(300, 400));
            ownerLine.chat("to_player", avatar.id, me.id, "image", theirs);
            Stand.until("their image on the screen", () -> showsBitmap(lastRowView(chat, R.id.chat_left_image)));
            // Received images are expected in the image cache directory as <media id>.jpg, byte
            // for byte equal to what the store holds.
            File downloaded = new File(Config.getCacheImagePath(), theirs + ".jpg");
            assertArrayEquals(ChatApi.media(store, theirs).data, Files.readAllBytes(downloaded.toPath()));

            // Tapping the received image must start ShowPictureActivity with the cached file's
            // path in the ".picture_path" extra.
            lastRowView(chat, R.id.chat_left_image).performClick();
            Intent show = shadowOf(chat).getNextStartedActivity();
            assertEquals(ShowPictureActivity.class.getName(), show.getComponent().getClassName());
            assertEquals(downloaded.getPath(), show.getStringExtra(".picture_path"));
            // The viewer is built and set up from the very intent the chat started, so it gets
            // exactly the path that was checked.
            ShowPictureActivity picture = Robolectric.buildActivity(ShowPictureActivity.class, show).setup().get();
            Stand.until("the picture in the viewer", () -> {
                GestureImageView image = (GestureImageView) picture.findViewById(R.id.show_image);
                return image != null && image.getDrawable() instanceof BitmapDrawable;
            });
        }
    }

    @Test
    public void voiceAndVideoGoOutAndComeBackAndPlay() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("林老师", true);
        Store.User player = Stand.newUser("小米", false);
        Store.Avatar avatar = providerWithFollower(me, player);
        signInAndConnect(me);
        try (Device playerLine = Device.login(player)) {
            // Provider-side chat: the target is the player's id, and the provider's own avatar
            // goes in as the third argument.
            ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_PLAYER, player.id, avatar.id);
            // The message list only appears after the screen has finished setting up, so the test
            // waits for it before touching any views.
            Stand.until("the chat screen", () -> chat.findViewById(R.id.chat_frag_list) != null);

            // hold to talk: the microphone fills the file the screen records into
            chat.findViewById(R.id.chat_frag_voice_switch).performClick();
            // Switching to voice mode first is what makes the record button available.
            View record = chat.findViewById(R.id.chat_frag_record);
            long down = SystemClock.uptimeMillis();
            // ACTION_DOWN starts a recording. The newest file in the voice cache is then taken as
            // the file being recorded into, and its contents are replaced with known bytes.
            record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            File recording = newest(Config.getCacheVoicePath());
            byte[] voice = "#!AMR\n spoken words".getBytes("UTF-8");
            Files.write(recording.toPath(), voice);
            // The press lasts 1.1 s by both the wall clock and the event timestamps, so whichever
            // clock the screen measures, it sees a hold longer than one second.
            Thread.sleep(1100);
            record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
            JSONObject got = playerLine.await("my voice at the player", m -> "voice".equals(m.optString("chat_type")));
            // The upload must equal the bytes written into the recording file, which shows the app
            // sends that file's contents as they are.
            assertArrayEquals(voice, ChatApi.media(store, got.getJSONObject("voice").getString("media_id")).data);
            Stand.until("my voice on the screen", () -> lastRowView(chat, R.id.chat_voice_my) != null);
            lastRowView(chat, R.id.chat_voice_my).performClick();
            // Player text containing the bracketed face tag "[微笑]" is used to check what
            // text-to-speech receives.
            playerLine.chat("to_actor", avatar.id, 0, "text", "听到了[微笑]");
            Stand.until("their text", () -> "听到了[微笑]".equals(last(rows(chat))));
            ((View) lastRowView(chat, R.id.chat_content)).performClick(); // read aloud while my voice plays
            // Takes the most recently created TextToSpeech instance and fires its init callback by
            // hand, since nothing else would report the engine as ready.
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
            // Worked case: "听到了[微笑]" is spoken as "听到了", so the bracketed tag is dropped before
            // speaking.
            assertEquals("their text read aloud, without the face", "听到了", tts.getLastSpokenText());

            File clip = File.createTempFile("clip", ".3gp");
            Files.write(clip.toPath(), "3gp video frames".getBytes("UTF-8"));
            // The same picker flow as for images, through the video button, with a temp .3gp file.
            pick(chat, R.id.chat_frag_more_video, clip);
            got = playerLine.await("my video at the player", m -> "video".equals(m.optString("chat_type")));
            String mine = got.getJSONObject("video").getString("media_id");
            assertArrayEquals(Files.readAllBytes(clip.toPath()), ChatApi.media(store, mine).data);
            Stand.until("my video on the screen", () -> lastRowView(chat, R.id.chat_right_video) != null);
            lastRowView(chat, R.id.chat_right_video).performClick();
            // The app's own sent video must play from the video cache as <media id>.3gp.
            assertPlays(shadowOf(chat).getNextStartedActivity(), new File(Config.getCacheVideoPath(), mine + ".3gp"));

            String theirs = playerLine.upload("video", "their video".getBytes("UTF-8"));
            String path = new File(Config.getCacheVideoPath(), theirs + ".3gp").getPath();
            // The metadata and a 96x64 frame at time 1000 are registered for the path the
            // downloaded clip will have. This must happen before the chat message arrives, or the
            // thumbnail lookup would find nothing.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
            ShadowMediaMetadataRetriever.addFrame(path, 1000, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
            playerLine.chat("to_actor", avatar.id, 0, "video", theirs);
            // The received video row counts as shown only once its thumbnail bitmap is in the left
            // video view.
            Stand.until("their video with its thumbnail", () -> showsBitmap(lastRowView(chat, R.id.chat_left_video)));
            // The tap goes to chat_video_your rather than chat_left_video. That tap must start the
            // player on the cached copy of the received clip.
            lastRowView(chat, R.id.chat_video_your).performClick();
            assertPlays(shadowOf(chat).getNextStartedActivity(), new File(Config.getCacheVideoPath(), theirs + ".3gp"));

            String said = playerLine.upload("voice", "#!AMR\n hello".getBytes("UTF-8"));
            playerLine.chat("to_actor", avatar.id, 0, "voice", said);
            Stand.until("their voice on the screen", () -> lastRowView(chat, R.id.chat_voice_your) != null);
            // Received voice is expected in the voice cache as <media id>.amr with exactly the
            // uploaded bytes.
            assertArrayEquals("#!AMR\n hello".getBytes("UTF-8"),
                    Files.readAllBytes(new File(Config.getCacheVoicePath(), said + ".amr").toPath()));
        }
    }

    /**
     * Returns the file with the latest lastModified in dir, or null if the directory is empty.
     * Because the test uses >=, a tie goes to whichever file listFiles lists later. A missing
     * directory makes listFiles return null, and the loop then throws.
     */
    static File newest(String dir) {
        File newest = null;
        for (File f : new File(dir).listFiles()) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    static void assertPlays(Intent intent, File video) {
        // The intent must target VideoPlayerActivity and carry a File extra under MEDIA_FILE.
        // File.equals compares paths, so the extra must name the same path.
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video, intent.getSerializableExtra("MEDIA_FILE"));
        // The player is built from that intent and must not have finished itself during setup. Its
        // VideoView must also have been given the file's absolute path.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertTrue("plays the file", !player.isFinishing());
        assertEquals(video.getAbsolutePath(),
                shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getVideoPath());
        assertNotNull(video);
    }
}
