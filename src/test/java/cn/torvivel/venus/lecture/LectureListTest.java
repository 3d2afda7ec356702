/*
 * Tests the lecture hall, the "my lectures" list and the search screen with one host who has two
 * avatars. Setup makes three ready lectures and a fourth, under review, that shares the first
 * one's start; the user follows only one avatar. The shown helper builds each row view from the
 * adapter and pairs the topic with its status text, so whole lists compare as strings such as
 * "家庭会议 加入". The steps run in order: join from the hall, open my lectures from the popup, then
 * search by words, by followed host, and by day in a fresh search screen.
 */
package cn.torvivel.venus.lecture;

import static cn.torvivel.venus.lecture.Lectures.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.groupchat.GroupListActivityMain;
import cn.torvivel.venus.activity.groupchat.GroupSearchActorActivity;
import cn.torvivel.venus.activity.groupchat.MyGroupListFragmentActivity;
import cn.torvivel.venus.activity.groupchat.SearchGroupActivity;
import cn.torvivel.venus.domain.GroupLecture;
import venus.stub.LectureApi;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LectureListTest {

    /** The topics a lecture list shows, each with the text of its status (join button) view. */
    static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView status = list.getAdapter().getView(i, null, list).findViewById(R.id.group_chat_status);
            rows.add(((GroupLecture) list.getAdapter().getItem(i)).getGroupName()
                    + (status == null ? "" : " " + status.getText()));
        }
        return rows;
    }

    /**
     * An empty text leaves any other filters set on the screen to decide the result.
     */
    static void search(SearchGroupActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_guanjianzi_et)).setText(text);
        search.findViewById(R.id.search_button).performClick();
    }

    /**
     * The lecture hall lists the ready lectures and joins one from its row; "my lectures" then holds it; the search
     * finds lectures by words, by a followed host avatar (picked in its own screen) and by day.
     */
    @Test
    public void hallListsJoinsMyLecturesAndSearch() {
        Store.User host = Stand.newUser("李老师", true);
        Store.Avatar li = Lectures.avatarOf(host, "知心李");
        Store.Avatar mu = Lectures.avatarOf(host, "阿木");
        // Starts of 12 and 14 put 家庭会议 before 职场减压, the order the hall is expected to show.
        LectureApi.Lecture family = Lectures.ready(li, "家庭会议", 12, 60);
        Lectures.ready(mu, "职场减压", 14, 60);
        // Created but never made ready, this lecture stays under review; the hall must not list
        // it, and its topic marks it for that check.
        LectureApi.create(store(), host.id, li.id, "家庭会议（审核中）", family.startTime, 60);
        // The only lecture three days ahead, it is the single result expected from the day search.
        Lectures.ready(mu, "周末读书会", 3 * 24 * 60, 60);
        Store.User me = Stand.newUser("小王", false);
        // Only 知心李 is followed, so the host picker later lists exactly one avatar.
        store().followAvatar(me.id, li.id);
        Stand.signIn(me);

        GroupListActivityMain hall = Stand.launch(GroupListActivityMain.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupListActivityMain.class));
        ListView list = hall.findViewById(R.id.group_free_list);
        // Only the first two rows are compared, so later rows such as 周末读书会 do not affect the
        // check.
        Stand.until("the ready lectures, soonest first", () -> shown(list).size() >= 2
                && shown(list).subList(0, 2).equals(List.of("家庭会议 加入", "职场减压 加入")));
        assertFalse(shown(list).toString().contains("审核中"));
        // The click reaches a row view built just for it, so the join relies on the listener the
        // adapter sets in getView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.group_chat_status).performClick();
        // After the join, the joined row's status reads 待进行 while the other still offers 加入.
        Stand.until("the join", () -> shown(list).subList(0, 2).equals(List.of("家庭会议 待进行", "职场减压 加入")));
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(family.members.contains(me.id));
        // The local database row for the joined lecture has type 2, whereas the host's newly
        // created lecture in LectureCreateTest has type 1.
        assertEquals(2, Lectures.db().getLectureDao().queryForEq("lecture_id", family.id).get(0).getType());

        hall.findViewById(R.id.back_top_img1).performClick();
        // The popup opened by the top icon is fetched from Robolectric's application shadow, not
        // from the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.group_popup_my).performClick();
        MyGroupListFragmentActivity mine = Stand.launch(MyGroupListFragmentActivity.class,
                shadowOf(hall).getNextStartedActivity());
        Stand.until("my ready lectures", () -> {
            ListView ready = Lectures.myLectures(mine, LectureApi.READY);
            return ready != null && ready.getAdapter().getCount() == 1
                    && Lectures.texts(ready).contains("家庭会议");
        });

        hall.findViewById(R.id.group_free_search_btn).performClick();
        SearchGroupActivity search = Stand.launch(SearchGroupActivity.class, shadowOf(hall).getNextStartedActivity());
        ListView found = search.findViewById(R.id.search_group_list);
        search(search, "家庭会议");
        // The words also occur in the under-review topic, but only the ready lecture is found, and
        // it shows 待进行 because it was joined.
        Stand.until("found by words", () -> shown(found).equals(List.of("家庭会议 待进行")));

        search.findViewById(R.id.search_host_layout).performClick();
        Intent pickHost = shadowOf(search).getNextStartedActivity();
        GroupSearchActorActivity hosts = Stand.launch(GroupSearchActorActivity.class, pickHost);
        ListView avatars = hosts.findViewById(R.id.avatar_friends_list);
        assertEquals(1, avatars.getAdapter().getCount());
        shadowOf(avatars).performItemClick(0);
        // The picker's result intent is handed back to the search screen by hand, together with
        // the original request intent.
        shadowOf(search).receiveResult(pickHost, Activity.RESULT_OK, shadowOf(hosts).getResultIntent());
        assertEquals("知心李", ((TextView) search.findViewById(R.id.search_host_text)).getText().toString());
        // Empty words leave the chosen host as the only filter.
        search(search, "");
        Stand.until("found by host", () -> shown(found).equals(List.of("家庭会议 待进行")));

        // A new search screen starts without the host filter chosen in the previous one.
        SearchGroupActivity byDay = Stand.launch(SearchGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchGroupActivity.class));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Start and end dates are both set to the same day, three days ahead; idling after each
        // pick lets the choice apply before the next dialog opens.
        for (int id : new int[] {R.id.search_group_date_start, R.id.search_group_date_end}) {
            byDay.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView onThatDay = byDay.findViewById(R.id.search_group_list);
        search(byDay, "");
        Stand.until("found by day", () -> shown(onThatDay).equals(List.of("周末读书会 加入")));
    }
}
