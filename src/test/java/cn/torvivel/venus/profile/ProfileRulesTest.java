/*
 * Checks the profile rules end to end under Robolectric. Each test signs a user in through Stand,
 * drives the real activities with the static Screens helpers, and then compares what the screen
 * shows with what the Store holds or what ServiceManager answers. The Store from Stand.server() is
 * shared state: the tests seed users, avatars and follows into it and read them back through
 * ProfileApi. Each screen action is followed by a Stand.until condition before the values it
 * should change are asserted.
 */
package cn.torvivel.venus.profile;

import static cn.torvivel.venus.profile.Screens.app;
import static cn.torvivel.venus.profile.Screens.back;
import static cn.torvivel.venus.profile.Screens.click;
import static cn.torvivel.venus.profile.Screens.launch;
import static cn.torvivel.venus.profile.Screens.open;
import static cn.torvivel.venus.profile.Screens.pick;
import static cn.torvivel.venus.profile.Screens.tapRow;
import static cn.torvivel.venus.profile.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.ChooseAvatarOrgActivity;
import cn.torvivel.venus.activity.SearchFriendsActivity;
import cn.torvivel.venus.activity.SearchFriendsRoleActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.CheckBoxListItem;
import cn.torvivel.venus.activity.user.EditAvatarPriceActivity;
import cn.torvivel.venus.activity.user.EditConstellationActivity;
import cn.torvivel.venus.activity.user.EditJobSpecialtyActivity;
import cn.torvivel.venus.activity.user.EditUserInfoActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.pojo.Lover;
import venus.stub.ProfileApi;
import venus.stub.Store;

/** The rules the profile jobs rest on: codes sent and names answered, the price range, the follow codes, search filters. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    /**
     * The same refusal text is expected both as the screen's toast and as the message of a refused
     * price update, so the two paths must agree on it word for word.
     */
    private static final String OUT_OF_RANGE = "不在允许的定价区间内，请重新设置";

    @Test
    public void theCodesTheEditorsSendAreKeptAndAnsweredWithTheNamesTheyShow() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);

        ListAdapter zodiacs = ((ListView) launch(EditConstellationActivity.class, new Intent())
                .findViewById(R.id.list_view)).getAdapter();
        ListAdapter jobs = ((ListView) launch(EditJobSpecialtyActivity.class, new Intent())
                .findViewById(R.id.list_view)).getAdapter();
        // There are twelve zodiac rows and nineteen job rows. The single loop below relies on the
        // zodiac list being the shorter one.
        assertEquals(12, zodiacs.getCount());
        assertEquals(19, jobs.getCount());
        // Each row's id is turned back into a name through the store, so any code an editor sends
        // that the server names differently fails here.
        for (int i = 0; i < jobs.getCount(); i++) {
            CheckBoxListItem item = (CheckBoxListItem) jobs.getItem(i);
            assertEquals(item.getName(), ProfileApi.nameOf(store, "jobspecialty", item.getId()));
            // This guards the zodiac index: for i from 0 to 11 both lists are checked, and for i
            // from 12 to 18 only the job row is.
            if (i < zodiacs.getCount()) {
                item = (CheckBoxListItem) zodiacs.getItem(i);
                assertEquals(item.getName(), ProfileApi.nameOf(store, "zodiac", item.getId()));
            }
        }

        EditUserInfoActivity edit = launch(EditUserInfoActivity.class, new Intent(app(), EditUserInfoActivity.class));
        // The nickname condition keeps the dialogs below from opening before the user's details
        // are shown.
        Stand.until("my details", () -> "阿青".equals(text(edit, R.id.edit_nickname)));
        // Each row holds a layout to click, the field name ProfileApi uses, and a reader for the
        // stored value. Gender is read from the user directly; the others come from its profile
        // map.
        Object[][] dialogs = {
                {R.id.gender_layout, "gender", (Supplier<String>) () -> me.gender},
                {R.id.marriage_layout, "marriage", (Supplier<String>) () -> me.profile.get("marriage")},
                {R.id.blood_type_layout, "bloodType", (Supplier<String>) () -> me.profile.get("bloodType")},
                {R.id.education_layout, "education", (Supplier<String>) () -> me.profile.get("education")}};
        for (Object[] dialog : dialogs) {
            click(edit, (Integer) dialog[0]);
            // The option count is read from the first dialog opened, and that same dialog serves
            // option 0.
            int count = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                // Option 0 uses the dialog opened above. Each later option reopens it first, so
                // every option is picked from a freshly shown dialog.
                if (i > 0) {
                    click(edit, (Integer) dialog[0]);
                }
                String shown = (String) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(i);
                pick(i);
                Supplier<String> answered = (Supplier<String>) dialog[2];
                // The stored value must equal the label shown. For example, picking option 2 means
                // the store afterwards holds exactly that row's text.
                Stand.until(dialog[1] + " " + shown, () -> shown.equals(answered.get()));
                // This second check goes through codes: the code stored for the user must name
                // back to the same label.
                assertEquals(shown, ProfileApi.nameOf(store, (String) dialog[1],
                        ProfileApi.userCode(store, me.id, (String) dialog[1])));
            }
        }

        // The call goes straight through ServiceManager, bypassing the editor, with a zodiac code
        // the lists above do not contain.
        ServiceCallback refused = ServiceManager.editMyUserInfo(app(), "zodiac", "1013");
        assertFalse(refused.isSuccess());
        assertEquals("无效的取值：zodiac=1013", refused.getMessage());
        // A refused value leaves the field unset. No zodiac was chosen earlier in this test, since
        // the dialogs cover only gender, marriage, blood type and education.
        assertEquals(null, ProfileApi.userCode(store, me.id, "zodiac"));
    }

    @Test
    public void aPriceOutsideTheAllowedRangeIsRefusedByTheScreenAndByTheStandIn() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        // The avatar starts at price 20, which is also the current price passed to the screen.
        Store.Avatar avatar = store.createAvatar(me.id, 9002, "阿远");
        avatar.price = 20;
        Stand.signIn(me);
        EditAvatarPriceActivity price = launch(EditAvatarPriceActivity.class, new Intent(app(), EditAvatarPriceActivity.class)
                .putExtra(".edit_avatar_price", 20).putExtra(".edit_avatar_id", avatar.id));
        // The maximum label shows the upper bound of the range. The accepted update at the end
        // uses 200 as the edge.
        Stand.until("the allowed range", () -> "200TA币/30分钟".equals(text(price, R.id.avatar_price_max)));
        click(price, R.id.avatar_price_layout);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.price_num_count)).setText("201");
        // 201 is one above the shown maximum, so confirming it must raise the refusal toast.
        Screens.confirm();
        Screens.toast(OUT_OF_RANGE);
        // The seek bar keeps the old price of 20, so a refused value is not applied on screen.
        assertEquals(20, ((SeekBar) price.findViewById(R.id.price_seek_bar)).getProgress());

        // The service must refuse both 201, above the maximum, and -1, a negative price.
        for (int outside : new int[] {201, -1}) {
            ServiceCallback refused = ServiceManager.updateMyAvatarPrice(app(), avatar.id, outside);
            assertFalse(refused.isSuccess());
            assertEquals(OUT_OF_RANGE, refused.getMessage());
        }
        // Neither refused call changed the avatar's stored price.
        assertEquals(20, avatar.price);
        // 200, the shown maximum, is accepted, so the upper bound is inclusive.
        assertTrue(ServiceManager.updateMyAvatarPrice(app(), avatar.id, 200).isSuccess());
        assertEquals(200, avatar.price);
    }

    @Test
    public void followingTwiceAnswers60000AndTheProfilesSayItWasAlreadyAdded() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(owner.id, 9001, "小雅");
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);
        // Both follows are seeded straight into the store, so each profile opens on a target that
        // is already followed.
        store.followAvatar(me.id, avatar.id);
        store.followRobot(me.id, 3);

        AvatarInfoNewActivity profile = launch(AvatarInfoNewActivity.class,
                ProfileJobsTest.profileOf(AvatarInfoNewActivity.class, ProfileJobsTest.lover(avatar, 2), 0));
        Stand.until("the avatar", () -> "小雅".equals(text(profile, R.id.user_name)));
        // The left button tries to follow again. The toast, together with the activity staying
        // open, shows the duplicate is reported rather than treated as done.
        click(profile, R.id.bottom_left_btn);
        Screens.toast("您已经添加过该好友");
        assertFalse(profile.isFinishing());

        // For this avatar the right button reads as leaving a message, and it must still lead to
        // ChatActivity.
        assertEquals("留言", text(profile, R.id.bottom_right_btn));
        click(profile, R.id.bottom_right_btn);
        // Stand.nextStarted is read inside the condition, so it holds once an intent for
        // ChatActivity appears. A null intent keeps it false.
        Stand.until("the chat with the offline avatar", () -> {
            Intent next = Stand.nextStarted();
            return next != null && ChatActivity.class.getName().equals(next.getComponent().getClassName());
        });

        // The robot's id of 3 matches the one followed in the store above.
        Lover robot = new Lover();
        robot.type = 1;
        robot.id = 3L;
        UserInfoRobotActivity robotProfile = launch(UserInfoRobotActivity.class,
                ProfileJobsTest.profileOf(UserInfoRobotActivity.class, robot, 0));
        click(robotProfile, R.id.robot_follow_btn);
        Screens.toast("您已经添加过该好友");
        // There is still one followed robot, so the repeated follow added no second entry.
        assertEquals(1, store.followedRobots(me.id).size());

        // The same duplicate sent through the service layer must answer with code 60000.
        ServiceCallback again = ServiceManager.addAvatarOrRobot(app(), ProfileJobsTest.lover(avatar, 2));
        assertEquals("60000", again.getCode());
    }

    @Test
    public void searchFiltersArePreselectedWhenReopenedAndCanBeCleared() throws Exception {
        Stand.signIn(Stand.newUser("阿青", false));
        SearchFriendsActivity search = launch(SearchFriendsActivity.class, new Intent(app(), SearchFriendsActivity.class));

        // Picking organisation row 1 and saving sets the search label to that organisation's name.
        click(search, R.id.search_zuzhi_layout);
        ChooseAvatarOrgActivity orgs = open(search, ChooseAvatarOrgActivity.class);
        Stand.until("the organisations", () -> ((ListView) orgs.findViewById(R.id.list_view)).getAdapter() != null);
        tapRow(orgs, R.id.list_view, 1);
        click(orgs, R.id.save_checkbox_list);
        back(search, orgs);
        assertEquals("知心情感中心", text(search, R.id.search_zuzhi_text));

        // On reopening, row 1 must show as ticked. Tapping it again unticks it, and saving with
        // nothing ticked shows the all label.
        click(search, R.id.search_zuzhi_layout);
        ChooseAvatarOrgActivity again = open(search, ChooseAvatarOrgActivity.class);
        Stand.until("the organisations", () -> ((ListView) again.findViewById(R.id.list_view)).getAdapter() != null);
        ListView orgList = (ListView) again.findViewById(R.id.list_view);
        assertTrue("the chosen one is ticked", ((CheckBoxListItem) orgList.getItemAtPosition(1)).isChecked());
        tapRow(again, R.id.list_view, 1);
        click(again, R.id.save_checkbox_list);
        back(search, again);
        assertEquals("全部", text(search, R.id.search_zuzhi_text));

        // Role row 3 is chosen, then the role screen is reopened and saved without a tap. The
        // label keeps the earlier choice, so an untouched save keeps the preselection.
        click(search, R.id.search_role_layout);
        SearchFriendsRoleActivity roles = open(search, SearchFriendsRoleActivity.class);
        Stand.until("the roles", () -> ((ListView) roles.findViewById(R.id.list_view)).getAdapter() != null);
        tapRow(roles, R.id.list_view, 3);
        click(roles, R.id.save_checkbox_list);
        back(search, roles);
        click(search, R.id.search_role_layout);
        SearchFriendsRoleActivity unchanged = open(search, SearchFriendsRoleActivity.class);
        Stand.until("the roles", () -> ((ListView) unchanged.findViewById(R.id.list_view)).getAdapter() != null);
        click(unchanged, R.id.save_checkbox_list);
        back(search, unchanged);
        assertEquals("职业规划师", text(search, R.id.search_role_text));
    }
}
