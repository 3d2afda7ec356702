package cn.torvivel.venus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import venus.stub.ChatApi;
import venus.stub.Store;

/** T1 text chat: with a robot, with someone's avatar, and as a provider with a player. */
@RunWith(RobolectricTestRunner.class)
public class TextChatTest {

    private Store.User connected;

    @After
    public void logOut() {
        if (connected != null) {
            ChatLine.disconnectApp(connected);
        }
    }

    private void signInAndConnect(Store.User user) {
        Stand.signIn(user);
        ChatLine.connectApp(user);
        connected = user;
    }

    static ChatActivity openChat(int flag, long targetId, long myAvatarId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("target_id", targetId);
        if (myAvatarId != 0) {
            intent.putExtra(".avatar_friends_target_id", myAvatarId);
        }
        return Stand.launch(ChatActivity.class, intent);
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_frag_edit)).setText(text);
        chat.findViewById(R.id.chat_frag_send).performClick();
    }

    /** The texts of the visible message rows, top to bottom. */
    static List<String> rows(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_frag_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView content = (TextView) row.findViewById(R.id.chat_content);
            texts.add(content == null ? "" : content.getText().toString());
        }
        return texts;
    }

    @Test
    public void aRobotAnswersWhatITellIt() {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("小米", false);
        store.followRobot(me.id, 1);
        signInAndConnect(me);

        ChatActivity chat = openChat(ChatActivity.FLAG_SEND_TO_ROBOT, 1, 0);
        send(chat, "最近工作压力很大，睡不着");
        Stand.until("the robot's answer on the screen", () -> rows(chat).contains("你说到「最近工作压力很大」，小薇在听，能再多说说吗？"));
        assertEquals("最近工作压力很大，睡不着", rows(chat).get(rows(chat).size() - 2));
        List<ChatApi.Relayed> relayed = ChatApi.relayed(store);
        assertTrue(relayed.stream().anyMatch(r -> r.fromUserId == me.id && "to_robot".equals(r.channel())
                && "最近工作压力很大，睡不着".equals(r.content())));
    }
}
