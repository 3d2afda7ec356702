/*
 * Follows a listener through the detail screen of a paid, size-limited lecture: join with the
 * ticket charged, enter the chat as a player, list the members, then quit. The detail helper
 * launches the screen for a lecture id and returns only once the topic is shown; LectureCreateTest
 * and LectureRulesTest reuse it. Price and capacity are set on the store's lecture object after it
 * is made and before any screen loads it.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static cn.torvivel.venus.lecture.Lectures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.torvivel.venus.Device;
import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatPlayerFragment;
import cn.torvivel.venus.activity.groupchat.GroupInfoDetailActivity;
import cn.torvivel.venus.activity.groupchat.GroupMemberListActivity;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureDetailTest {

    /**
     * The id goes in as a string extra, and the shown topic serves as the sign that loading has
     * finished, so callers can then read the other views.
     */
    static GroupInfoDetailActivity detail(long lectureId, String topic) {
        Context context = RuntimeEnvironment.getApplication();
        GroupInfoDetailActivity detail = Stand.launch(GroupInfoDetailActivity.class,
                new Intent(context, GroupInfoDetailActivity.class).putExtra(".group_lecture_id", String.valueOf(lectureId)));
        Stand.until("the lecture's detail", () -> topic.equals(text(detail, R.id.group_name)));
        return detail;
    }

    /** A player sees a paid lecture, joins (the ticket is paid), enters its chat, sees the members, quits. */
    @Test
    public void listenerJoinsEntersSeesMembersAndQuits() {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = Lectures.ready(avatar, "婚姻里的沟通", 120, 60);
        lecture.payNeed = true;
        lecture.ticketPrice = 30;
        lecture.capacityLimit = true;
        lecture.capacity = 5;
        Store.User other = Stand.newUser("阿青", false);
        // With this one member the count reads (1/5), while the member list later shows three
        // names, including the lecturer's avatar.
        LectureApi.addMember(store(), lecture.id, other.id);
        Store.User me = Stand.newUser("小王", false);
        // Credit 50 against a ticket of 30 leaves a balance of 20, checked after the join.
        store().credit(me.id, 50);
        Stand.signIn(me);

        GroupInfoDetailActivity detail = detail(lecture.id, "婚姻里的沟通");
        assertEquals("费用:30TA币", text(detail, R.id.group_price));
        assertEquals("(1/5)", text(detail, R.id.group_member_count));
        assertEquals("知心李", text(detail, R.id.group_lecturer_name));
        Button bottom = detail.findViewById(R.id.group_bottom_btn);
        assertEquals("加入讲座", bottom.getText().toString());

        bottom.performClick();
        Stand.until("the join", () -> "进入讲座".equals(bottom.getText().toString()));
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(lecture.members.contains(me.id));
        assertEquals(20, store().balance(me.id));

        Device.bindApp();
        bottom.performClick();
        // The started intent is launched as the chat; it must stay open and hold the player
        // fragment for a listener.
        GroupChatActivity chat = Stand.launch(GroupChatActivity.class, shadowOf(detail).getNextStartedActivity());
        assertFalse(chat.isFinishing());
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupChatPlayerFragment);

        detail.findViewById(R.id.more_member_icon).performClick();
        GroupMemberListActivity members = Stand.launch(GroupMemberListActivity.class,
                shadowOf(detail).getNextStartedActivity());
        ListView list = members.findViewById(R.id.group_member_list_view);
        // Three rows are expected: the avatar 知心李, the member 阿青 added at setup, and the user who
        // just joined.
        Stand.until("the members", () -> list.getAdapter().getCount() == 3);
        assertTrue(Lectures.texts(list).containsAll(java.util.Arrays.asList("知心李", "阿青", "小王")));

        // A fresh detail screen is opened so that its quit button reflects the join.
        GroupInfoDetailActivity again = detail(lecture.id, "婚姻里的沟通");
        Button quit = again.findViewById(R.id.group_cancel_btn);
        assertEquals("退出讲座", quit.getText().toString());
        quit.performClick();
        Stand.until("the quit", () -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lecture.members.contains(me.id));
        assertEquals("加入讲座", ((Button) again.findViewById(R.id.group_bottom_btn)).getText().toString());
        // A third, fresh detail screen checks that the quit persists in the store and is not only
        // shown on the open screen.
        assertEquals("加入讲座", ((Button) detail(lecture.id, "婚姻里的沟通").findViewById(R.id.group_bottom_btn)).getText().toString());
    }
}
