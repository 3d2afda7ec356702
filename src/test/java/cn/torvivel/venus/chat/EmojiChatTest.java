/*
 * Drives the emoji panel in a chat with robot 3. Faces are picked from the first page of the
 * panel's pager and appear in the input as text codes, each drawn with an ImageSpan. They are then
 * sent, and the rows for both the sent text and the robot's reply are checked for their spans.
 * tapFace finds a face by its code, and spansOfRow finds a row by its text through
 * TextChatTest.rowViews. The monkey tab's big faces are written in braces.
 */
package cn.torvivel.venus.chat;

import static cn.torvivel.venus.chat.TextChatTest.last;
import static cn.torvivel.venus.chat.TextChatTest.loadRobots;
import static cn.torvivel.venus.chat.TextChatTest.openChat;
import static cn.torvivel.venus.chat.TextChatTest.rowViews;
import static cn.torvivel.venus.chat.TextChatTest.rows;
import static cn.torvivel.venus.chat.TextChatTest.signInAndConnect;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.gif.AnimatedImageSpan;
import cn.torvivel.venus.util.Utils;
import venus.stub.Store;

/** Emoji and the animated faces: picked into the input, sent, drawn in the messages. */
@RunWith(RobolectricTestRunner.class)
public class EmojiChatTest {

    @After
    public void logOut() {
        new TextChatTest().logOut();
    }

    /** Taps the face with this code on the emoji panel's first page. */
    static void tapFace(ChatActivity chat, String code) {
        ViewPager pager = (ViewPager) chat.findViewById(R.id.chat_frag_emoji_pager);
        Stand.until("the faces on the panel", () -> pager.getChildCount() > 0);
        GridView grid = (GridView) pager.getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (code.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no face " + code);
    }

    /** The spans of a kind on the text of the last row that holds this text. */
    static <T> T[] spansOfRow(ChatActivity chat, String text, Class<T> kind) {
        // The loop keeps overwriting found, so when several rows have the same text the last one
        // wins.
        CharSequence found = null;
        for (View row : rowViews(chat)) {
            TextView content = (TextView) row.findViewById(R.id.chat_content);
            if (content != null && text.equals(content.getText().toString())) {
                found = content.getText();
            }
        }
        return ((Spanned) found).getSpans(0, found.length(), kind);
    }

    @Test
    public void facesGoIntoTheInputAndTheMessages() {
        Store.User me = Stand.newUser("小米", false);
        // The robot is followed on the server before sign-in, and the robot list is loaded before
        // the chat with robot 3 opens.
        Stand.server().store().followRobot(me.id, 3);
        signInAndConnect(me);
        loadRobots(3);
        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ROBOT, 3, 0);
        EditText edit = (EditText) chat.findViewById(R.id.chat_frag_edit);

        chat.findViewById(R.id.chat_frag_emoji_btn).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_frag_emoji_panel).getVisibility());
        tapFace(chat, "[微笑]");
        tapFace(chat, "[大笑]");
        assertEquals("[微笑][大笑]", edit.getText().toString());
        assertEquals("each face drawn in the input", 2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        tapFace(chat, "[删除]");
        assertEquals("the delete key takes a whole face", "[微笑]", edit.getText().toString());

        chat.findViewById(R.id.chat_frag_send).performClick();
        // The robot answers with 我也回你 followed by the text it got, so sending [微笑] brings back
        // 我也回你[微笑].
        Stand.until("the robot's faces back", () -> "我也回你[微笑]".equals(last(rows(chat))));
        assertEquals("my face animated", 1, spansOfRow(chat, "[微笑]", AnimatedImageSpan.class).length);
        assertEquals("its face animated", 1, spansOfRow(chat, "我也回你[微笑]", AnimatedImageSpan.class).length);

        // The monkey tab switches to the big faces, written in braces. Tapping one sends it at
        // once, with no press of the send button.
        chat.findViewById(R.id.chat_frag_emoji_tab_monkey).performClick();
        tapFace(chat, "{发呆}");
        Stand.until("the big face sent and answered", () -> "我也回你{发呆}".equals(last(rows(chat))));
        ImageSpan[] big = spansOfRow(chat, "{发呆}", ImageSpan.class);
        assertEquals("the big face drawn", 1, big.length);
        // The big face's drawable is 90dp wide, converted to pixels for this screen by
        // Utils.dip2px.
        assertEquals("big: 90dp", Utils.dip2px(chat, 90), big[0].getDrawable().getBounds().width());
    }
}
