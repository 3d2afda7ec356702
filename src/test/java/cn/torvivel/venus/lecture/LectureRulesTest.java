/*
 * Checks the rules behind joining and cancelling through both the detail screen and raw requests:
 * a full lecture or a ticket dearer than the balance refuses the join, a running lecture allows
 * neither join nor quit, only the host may cancel and only before the start, and the member list
 * loads in pages. call sends a request as the given user, and the tests read "errcode" from the
 * reply. moveClock is given the same 120 each lecture was made with, which brings it to the
 * running state that the ERR_STATE answers show.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.call;
import static cn.torvivel.venus.lecture.Lectures.store;
import static cn.torvivel.venus.lecture.Lectures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.GroupInfoDetailActivity;
import cn.torvivel.venus.activity.groupchat.GroupMemberListActivity;
import cn.torvivel.venus.domain.UserInfo;
import venus.stub.LectureApi;
import venus.stub.Store;

/** The rules the lecture jobs rest on: capacity, tickets, the states, who may cancel. */
@RunWith(RobolectricTestRunner.class)
public class LectureRulesTest {

    static int visibility(GroupInfoDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    /** A full lecture and a ticket dearer than the wallet refuse the join; a lecture that runs has no join at all. */
    @Test
    public void joinNeedsRoomATicketAndAReadyLecture() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture full = Lectures.ready(avatar, "小班课", 120, 60);
        full.capacityLimit = true;
        // A capacity of 1, filled by 阿青, makes the count read (1/1).
        full.capacity = 1;
        LectureApi.addMember(store(), full.id, Stand.newUser("阿青", false).id);
        LectureApi.Lecture paid = Lectures.ready(avatar, "收费课", 120, 60);
        paid.payNeed = true;
        paid.ticketPrice = 30;
        LectureApi.Lecture running = Lectures.ready(avatar, "进行中的课", 120, 60);
        LectureApi.moveClock(store(), running.id, 120);
        Store.User me = Stand.newUser("小王", false);
        // A balance of 10 against a ticket of 30 must be refused and left at 10.
        store().credit(me.id, 10);
        Stand.signIn(me);

        GroupInfoDetailActivity detail = LectureDetailTest.detail(full.id, "小班课");
        assertEquals("(1/1)", text(detail, R.id.group_member_count));
        detail.findViewById(R.id.group_bottom_btn).performClick();
        Stand.until("the refusal", () -> "讲座人数已满".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("加入讲座", text(detail, R.id.group_bottom_btn));
        assertEquals(1, full.members.size());

        detail = LectureDetailTest.detail(paid.id, "收费课");
        detail.findViewById(R.id.group_bottom_btn).performClick();
        Stand.until("the refusal", () -> "余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, store().balance(me.id));
        assertFalse(paid.members.contains(me.id));

        detail = LectureDetailTest.detail(running.id, "进行中的课");
        // A running lecture hides the join button, and the API refuses the join with ERR_STATE as
        // well.
        assertEquals(View.GONE, visibility(detail, R.id.group_bottom_btn));
        assertEquals(LectureApi.ERR_STATE, call("POST", "/v2/lecture/joinLecture/" + running.id, me).optInt("errcode"));
        // The user is made a member directly, so the quit is refused for the lecture's state and
        // not for a lack of membership.
        LectureApi.addMember(store(), running.id, me.id);
        assertEquals(LectureApi.ERR_STATE, call("PUT", "/v2/lecture/quitLecture/" + running.id, me).optInt("errcode"));
    }

    /** Only the host cancels, and only before the lecture runs. */
    @Test
    public void onlyTheHostCancelsBeforeTheStart() throws Exception {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar avatar = Lectures.avatarOf(host, "知心李");
        LectureApi.Lecture lecture = Lectures.ready(avatar, "亲子沟通课", 120, 60);
        LectureApi.Lecture running = Lectures.ready(avatar, "进行中的课", 120, 60);
        LectureApi.moveClock(store(), running.id, 120);
        Store.User player = Stand.newUser("小王", false);
        // The player is never signed in; call passes the user itself, and a non-host gets
        // ERR_NOT_HOST while the lecture stays READY.
        assertEquals(LectureApi.ERR_NOT_HOST, call("PUT", "/v2/lecture/cancel/" + lecture.id, player).optInt("errcode"));
        assertEquals(LectureApi.READY, lecture.process);
        Stand.signIn(host);

        GroupInfoDetailActivity detail = LectureDetailTest.detail(running.id, "进行中的课");
        assertEquals(View.GONE, visibility(detail, R.id.group_cancel_btn));
        // For the host, a running lecture hides cancel and offers entry instead.
        assertEquals("进入讲座", text(detail, R.id.group_bottom_btn));
        assertEquals(LectureApi.ERR_STATE, call("PUT", "/v2/lecture/cancel/" + running.id, host).optInt("errcode"));

        GroupInfoDetailActivity mine = LectureDetailTest.detail(lecture.id, "亲子沟通课");
        mine.findViewById(R.id.group_cancel_btn).performClick();
        // Cancelling asks for confirmation first; nothing changes until the positive button is
        // clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要取消讲座", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the store's state CANCELLED and the cancel button being hidden on the
        // same screen.
        Stand.until("the cancel", () -> LectureApi.CANCELLED.equals(lecture.process)
                && visibility(mine, R.id.group_cancel_btn) == View.GONE);
        // A second cancel of the lecture that is already cancelled is refused with ERR_STATE.
        assertEquals(LectureApi.ERR_STATE, call("PUT", "/v2/lecture/cancel/" + lecture.id, host).optInt("errcode"));
    }

    /** The members screen pages its list: the next page comes when the list is scrolled to its end. */
    @Test
    public void membersComePageByPageAtTheEndOfTheList() {
        Store.User host = Stand.newUser("李老师", true);
        LectureApi.Lecture lecture = Lectures.ready(Lectures.avatarOf(host, "知心李"), "大课", 120, 60);
        // Twelve listeners are added, enough to need a second page.
        for (int i = 1; i <= 12; i++) {
            LectureApi.addMember(store(), lecture.id, Stand.newUser("听众" + i, false).id);
        }
        Stand.signIn(host);
        GroupMemberListActivity members = Stand.launch(GroupMemberListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMemberListActivity.class)
                        .putExtra(".group_lecture_id", String.valueOf(lecture.id)));
        ListView list = members.findViewById(R.id.group_member_list_view);
        // The first page shows 11 rows.
        Stand.until("the first page under the lecturer", () -> list.getAdapter().getCount() == 11);
        // An idle scroll event while the list is still at its top must not load more, so the count
        // is checked again after 1.5 seconds of real time.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        long moment = System.currentTimeMillis() + 1500;
        Stand.until("a moment at the top", () -> System.currentTimeMillis() > moment);
        assertEquals(11, list.getAdapter().getCount());
        // Selecting row 10, the last of the first page, then idling lays the list out at its end,
        // so the next idle event loads the second page.
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Stand.until("the second page", () -> list.getAdapter().getCount() == 13);
        // Index 12, the thirteenth and last row, is the last listener added.
        assertEquals("听众12", ((UserInfo) list.getAdapter().getItem(12)).getName());
    }
}
