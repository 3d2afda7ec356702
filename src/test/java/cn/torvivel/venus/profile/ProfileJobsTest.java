/*
 * Drives the profile, partner and avatar screens under Robolectric: each test seeds users,
 * avatars, photos, gifts and follows in the Store behind Stand.server(), signs one user in,
 * launches a screen and clicks through it with the Screens helpers, then checks both what is shown
 * and what the store now holds. profileOf builds the intent the profile screens read from a Lover
 * made by lover(), and edit() chains opening an editor, filling it, saving and handing the result
 * back. Photos are JPEGs made in memory with ImageIO, and gallery pictures are served by Gallery.
 * Server replies are awaited with Stand.until before asserting.
 */
package cn.torvivel.venus.profile;

import static cn.torvivel.venus.profile.Screens.app;
import static cn.torvivel.venus.profile.Screens.back;
import static cn.torvivel.venus.profile.Screens.click;
import static cn.torvivel.venus.profile.Screens.finished;
import static cn.torvivel.venus.profile.Screens.launch;
import static cn.torvivel.venus.profile.Screens.open;
import static cn.torvivel.venus.profile.Screens.photo;
import static cn.torvivel.venus.profile.Screens.pick;
import static cn.torvivel.venus.profile.Screens.tapRow;
import static cn.torvivel.venus.profile.Screens.text;
import static cn.torvivel.venus.profile.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.ActiveFriendsActivity;
import cn.torvivel.venus.activity.AvatarFriendsActivity;
import cn.torvivel.venus.activity.AvatarHeadNameActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.ChooseAvatarOrgActivity;
import cn.torvivel.venus.activity.ChooseCharactersActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.activity.NewFreeFriendsActivity;
import cn.torvivel.venus.activity.SearchFriendsActivity;
import cn.torvivel.venus.activity.SearchFriendsRoleActivity;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.activity.localarea.ChooseAvatarOrgNewActivity;
import cn.torvivel.venus.activity.user.AvatarInfoNewActivity;
import cn.torvivel.venus.activity.user.AvatarUploadPictureActivity;
import cn.torvivel.venus.activity.user.EditAvatarInfoActivity;
import cn.torvivel.venus.activity.user.EditAvatarPriceActivity;
import cn.torvivel.venus.activity.user.EditCityActivity;
import cn.torvivel.venus.activity.user.EditConstellationActivity;
import cn.torvivel.venus.activity.user.EditJobSpecialtyActivity;
import cn.torvivel.venus.activity.user.EditNicknameActivity;
import cn.torvivel.venus.activity.user.EditSignatureActivity;
import cn.torvivel.venus.activity.user.EditUserInfoActivity;
import cn.torvivel.venus.activity.user.GiftHistoryActivity;
import cn.torvivel.venus.activity.user.UserInfoActivity;
import cn.torvivel.venus.activity.user.UserInfoNewActivity;
import cn.torvivel.venus.activity.user.UserInfoRobotActivity;
import cn.torvivel.venus.data.AccountManager;
import cn.torvivel.venus.domain.ImgItem;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.image.ChoosePicActivity;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import venus.stub.ProfileApi;
import venus.stub.Store;
import venus.stub.WalletApi;

/** Profiles, partners and avatars, through the app's own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** The avatar as a list gives it to the profile screen (SearchFriendsActivity, FriendFragment). */
    static Lover lover(Store.Avatar a, int type) {
        // Copies id, name and head icon from the store's avatar; type is the partner kind, 2 for
        // avatars in these tests, against 1 for the hand-built robot.
        Lover lover = new Lover();
        lover.type = type;
        lover.id = a.id;
        lover.name = a.name;
        lover.head = a.headIcon;
        // The status is read once, when the Lover is built, so any setOnline has to come first.
        lover.status = Stand.server().store().onlineStatus(a);
        return lover;
    }

    /**
     * The visit type sets the profile's mode; in these tests 0 is an unfollowed avatar (follow
     * button), 1 a followed one (留言) and 2 the user's own avatar (化身好友). The user id goes in as
     * the lover's id in text.
     */
    static Intent profileOf(Class<?> screen, Lover lover, int visitType) {
        Intent intent = new Intent(app(), screen);
        intent.putExtra(".visited_lover", lover);
        intent.putExtra(".visited_type", visitType);
        intent.putExtra(".visited_user_id", String.valueOf(lover.getId()));
        return intent;
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG bytes; only the size matters, e.g.
     * jpeg(200, 300) later reads back as a figure height of 300.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Opens an editor from a row of the edit screen, does the user's part, saves and goes back with the result. */
    static <T extends Activity> void edit(Activity from, int row, Class<T> editor, int save, Consumer<T> fill) {
        // The order matters: the editor is opened from the intent the click started, has to finish
        // after saving, and only then does back() deliver its result, so the next row can be
        // edited.
        click(from, row);
        T screen = open(from, editor);
        fill.accept(screen);
        click(screen, save);
        finished(screen);
        back(from, screen);
    }

    /** Where the list shows this partner (-1: not shown); lists hold the other tests' avatars too. */
    static int row(Activity screen, int listId, long id) {
        ListView list = (ListView) screen.findViewById(listId);
        // While the adapter is still null the loop stops at once and gives -1, so this can be
        // polled before the list has loaded.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Items are matched by Lover id, so a list holding other item types fails the cast.
            if (((Lover) list.getItemAtPosition(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    static int rows(Activity screen, int listId) {
        // -1 means no adapter yet, which the waiting conditions treat as not ready, while an empty
        // adapter gives 0; the unchecked cast lets it read a GridView as well as a ListView.
        ListAdapter adapter = ((AdapterView<ListAdapter>) screen.findViewById(listId)).getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    @Test
    public void anAvatarsProfileShowsDetailsPhotosGiftsAndIsFollowed() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(owner.id, 9001, "小雅");
        // A price of 30 shows as "30 TA币/30分钟"; the organisation and the self description show as
        // set here.
        avatar.price = 30;
        avatar.selfDesc = "听你说说今天";
        avatar.organization = "知心情感中心";
        avatar.profile.put("city", "苏州");
        store.setOnline(owner.id, true);
        // One album photo gives one child in the figure list.
        ProfileApi.addToAlbum(Stand.server(), avatar.id, jpeg(60, 80));
        Store.User fan = Stand.newUser("小米", false);
        // The fan gets 100 credits so three roses can be given; the profile then reads "礼物(3)"
        // while the icon row holds one child.
        store.credit(fan.id, 100);
        WalletApi.presentGift(store, fan, avatar, "rose", 3);
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);

        AvatarInfoNewActivity profile = launch(AvatarInfoNewActivity.class,
                profileOf(AvatarInfoNewActivity.class, lover(avatar, 2), 0));
        Stand.until("the avatar's details", () -> "小雅".equals(text(profile, R.id.user_name)));
        assertEquals("化身号：" + avatar.id, text(profile, R.id.venus_id));
        assertEquals("30 TA币/30分钟", text(profile, R.id.avatar_info_price));
        assertEquals("所属组织：知心情感中心", text(profile, R.id.avatar_org_name));
        assertEquals("听你说说今天", text(profile, R.id.info4_signature));
        Stand.until("the photos and the gifts", () -> "礼物(3)".equals(text(profile, R.id.userinfo_gift_num_text))
                && ((ViewGroup) profile.findViewById(R.id.avatar_figure_list)).getChildCount() == 1);
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.userinfo_gift_icon_layout)).getChildCount());

        click(profile, R.id.userinfo_more_gift_icon);
        Intent gifts = Stand.nextStarted();
        assertEquals(GiftHistoryActivity.class.getName(), gifts.getComponent().getClassName());
        // The gift history intent carries the avatar id and the gift count, both as strings.
        assertEquals(String.valueOf(avatar.id), gifts.getStringExtra(".gift_his_actor_id"));
        assertEquals("3", gifts.getStringExtra(".gift_avatar_count"));

        assertEquals("马上聊", text(profile, R.id.bottom_right_btn));
        click(profile, R.id.bottom_right_btn);
        Intent chatNow = Stand.nextStarted();
        assertEquals(ChatNowP2PActivity.class.getName(), chatNow.getComponent().getClassName());
        // 马上聊 starts a one-to-one chat with the avatar's id.
        assertEquals(avatar.id, chatNow.getLongExtra(".chatnow_1on1_actor_id", 0));

        // With visit type 0 the left button follows: a toast, then the screen finishes with
        // RESULT_OK and the store records the follow.
        click(profile, R.id.bottom_left_btn);
        Screens.toast("添加成功");
        finished(profile);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(store.follows(me.id, avatar.id));

        // Reopened with visit type 1 the same avatar counts as followed: the left button is 留言 and
        // opens ChatActivity with flag 2 and the avatar as target.
        AvatarInfoNewActivity friend = launch(AvatarInfoNewActivity.class,
                profileOf(AvatarInfoNewActivity.class, lover(avatar, 2), 1));
        Stand.until("the followed avatar", () -> "小雅".equals(text(friend, R.id.user_name)));
        assertEquals("留言", text(friend, R.id.bottom_left_btn));
        click(friend, R.id.bottom_left_btn);
        Intent chat = Stand.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(avatar.id, chat.getLongExtra("target_id", 0));
        assertEquals(2, chat.getIntExtra("flag", 0));
    }

    @Test
    public void aRobotsProfileIsFollowedAndOpensTheChat() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);
        // A robot partner built by hand, type 1 and id 2; the profile loads the signature,
        // character and gender it shows from that id.
        Lover robot = new Lover();
        robot.type = 1;
        robot.id = 2L;
        robot.name = "阿哲";

        UserInfoRobotActivity profile = launch(UserInfoRobotActivity.class,
                profileOf(UserInfoRobotActivity.class, robot, 0));
        Stand.until("the robot's details", () -> "情绪低落的时候，来找我说说。".equals(text(profile, R.id.robot_signature)));
        assertEquals("性格：心理咨询", text(profile, R.id.robot_character));
        assertEquals("性别：男", text(profile, R.id.robot_gender));

        click(profile, R.id.robot_chat_btn);
        Intent chat = Stand.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Flag 1 here, against flag 2 for the avatar chat above.
        assertEquals(1, chat.getIntExtra("flag", 0));
        assertEquals(2L, chat.getLongExtra("target_id", 0));

        click(profile, R.id.robot_follow_btn);
        Screens.toast("添加成功");
        finished(profile);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("阿哲", store.followedRobots(me.id).get(0).name);
        // The follow also rewrites the robot cache file for this account, which now contains this
        // robot.
        List<Lover> cached = (List<Lover>) FileKit.getObject(app(), "friends_robot_" + me.id);
        assertTrue(cached.contains(robot));
    }

    @Test
    public void myProfileIsEditedFieldByFieldAndShowsTheNames() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);
        UserInfoNewActivity profile = launch(UserInfoNewActivity.class, new Intent(app(), UserInfoNewActivity.class));
        Stand.until("my profile", () -> "阿青".equals(text(profile, R.id.user_name)));

        // back_top_img1 opens the edit screen, where each row opens one editor.
        click(profile, R.id.back_top_img1);
        EditUserInfoActivity edit = open(profile, EditUserInfoActivity.class);

        edit(edit, R.id.nickname_layout, EditNicknameActivity.class, R.id.save_nickname_btn,
                e -> type(e, R.id.nickname_edittext, "青青"));
        edit(edit, R.id.city_layout, EditCityActivity.class, R.id.save_city_btn, e -> type(e, R.id.city_edittext, "杭州"));
        // Row 2 of the constellation list is 双子座, kept as code 1003; row 7 of the job list is
        // 教育/培训, code 5008, as the final assertions check.
        edit(edit, R.id.xingzuo_layout, EditConstellationActivity.class, R.id.save_checkbox_list,
                e -> tapRow(e, R.id.list_view, 2));
        edit(edit, R.id.hangye_layout, EditJobSpecialtyActivity.class, R.id.save_checkbox_list,
                e -> tapRow(e, R.id.list_view, 7));
        edit(edit, R.id.qianming_layout, EditSignatureActivity.class, R.id.save_qianming_btn,
                e -> type(e, R.id.qianming_edittext, "慢慢来"));
        // The job detail row reuses the signature editor and its ids; its text is kept under
        // "jobdetail".
        edit(edit, R.id.jobdetail_layout, EditSignatureActivity.class, R.id.save_qianming_btn,
                e -> type(e, R.id.qianming_edittext, "小学老师"));
        Stand.until("the edits to show", () -> "双子座".equals(text(edit, R.id.edit_xingzuo)));
        assertEquals("教育/培训", text(edit, R.id.edit_hangye));

        click(edit, R.id.head_pic_layout);
        // The head photo goes through a capture answered at 640x480 and then a crop at 350x350;
        // the cropped file's bytes are what the server must hold.
        pick(0);
        photo(edit, MediaStore.ACTION_IMAGE_CAPTURE, 640, 480);
        File cropped = photo(edit, "com.android.camera.action.CROP", 350, 350);
        Stand.until("the head photo on the stand-in", () -> me.headIcon.contains("/v2/pictures/"));
        // The picture id is the last path segment of the head icon URL.
        ProfileApi.Picture head = ProfileApi.picture(store, me.headIcon.substring(me.headIcon.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), head.data);

        edit.finish();
        // Back on the profile the edits show as names, while the store keeps codes for zodiac and
        // job specialty.
        back(profile, edit);
        Stand.until("the profile to show the edits", () -> "青青".equals(text(profile, R.id.user_name))
                && "双子座".equals(text(profile, R.id.userinfo_new_xingzuo)));
        assertEquals("教育/培训", text(profile, R.id.userinfo_new_job));
        assertEquals("杭州", text(profile, R.id.userinfo_new_city));
        assertEquals("慢慢来", text(profile, R.id.info4_signature));

        assertEquals("1003", ProfileApi.userCode(store, me.id, "zodiac"));
        assertEquals("5008", ProfileApi.userCode(store, me.id, "jobspecialty"));
        assertEquals("双子座", me.profile.get("zodiac"));
        assertEquals("小学老师", me.profile.get("jobdetail"));
        // The head icon URL points at the loopback address.
        assertTrue(me.headIcon.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void aProviderCreatesAnAvatarThatShowsUnderMyAvatars() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        Stand.signIn(me);
        ChooseAvatarOrgNewActivity orgs = launch(ChooseAvatarOrgNewActivity.class,
                new Intent(app(), ChooseAvatarOrgNewActivity.class));
        // Three organisations; row 1 is 知心情感中心, as made.organization shows.
        Stand.until("the organisations", () -> rows(orgs, R.id.list_view) == 3);
        tapRow(orgs, R.id.list_view, 1);
        click(orgs, R.id.save_checkbox_list);
        AvatarHeadNameActivity create = open(orgs, AvatarHeadNameActivity.class);

        click(create, R.id.head_img);
        pick(0);
        photo(create, MediaStore.ACTION_IMAGE_CAPTURE, 500, 500);
        File head = photo(create, "com.android.camera.action.CROP", 350, 350);
        // The head goes through capture and crop, the figure photo through a 300x400 capture only;
        // that photo becomes the avatar's only album picture and its figure.
        click(create, R.id.create_figure_layout);
        pick(0);
        photo(create, MediaStore.ACTION_IMAGE_CAPTURE, 300, 400);

        click(create, R.id.zhuzhi_layout);
        ChooseCharactersActivity characters = open(create, ChooseCharactersActivity.class);
        Stand.until("the characters", () -> rows(characters, R.id.choose_characters_list) == 6);
        // Character row 2 is 心理咨询师; it gives the new avatar prototype id 9003 and the character
        // 心理咨询 in the local avatar table.
        tapRow(characters, R.id.choose_characters_list, 2);
        finished(characters);
        back(create, characters);
        assertEquals("心理咨询师", text(create, R.id.zhuzhi_text));

        type(create, R.id.nickname_text, "林间");
        type(create, R.id.jianjie_edittext, "倾听与陪伴");
        // Saving creates the avatar; then the create screen and the organisation screen both
        // finish, the latter with RESULT_OK.
        click(create, R.id.save_name_btn);
        Screens.toast("新建化身成功");
        finished(create);
        back(orgs, create);
        assertTrue(orgs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(orgs).getResultCode());

        // get(0) is the new avatar, since this provider had none before.
        Store.Avatar made = store.avatarsOf(me.id).get(0);
        assertEquals("林间", made.name);
        assertEquals(9003, made.prototypeId);
        assertEquals("知心情感中心", made.organization);
        assertEquals("倾听与陪伴", made.selfDesc);
        ProfileApi.Picture headIcon = ProfileApi.picture(store, made.headIcon.substring(made.headIcon.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(head.toPath()), headIcon.data);
        assertEquals(1, ProfileApi.album(store, made.id).size());
        assertTrue(made.figure.endsWith("/v2/pictures/" + ProfileApi.album(store, made.id).get(0)));

        DatabaseHelper helper = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
        // Asks the app to load the user's avatars into the local database through this helper; the
        // test then waits for the new one to appear.
        AccountManager.requestUsersActorsAvatars(app(), helper, null);
        Stand.until("my new avatar under my avatars", () -> helper.getMyAvatarDao().queryForId(made.id) != null);
        assertEquals("心理咨询", helper.getMyAvatarDao().queryForId(made.id).getCharacter());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void iManageMyAvatarStatusTrialDetailsPriceAndDeleteIt() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(me.id, 9002, "阿远");
        store.createAvatar(me.id, 9001, "知心小周");
        avatar.price = 20;
        Stand.signIn(me);
        // The sticky connectivity broadcast is sent before launching MainActivity, as
        // MainScreenTest.main() does.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        click(main, R.id.top_radio_3);
        ListView mine = (ListView) main.findViewById(R.id.avatarSwipeListView);
        Stand.until("my two avatars", () -> mine.getAdapter().getCount() == 2);
        // The two avatars can come in either order, so the row of 阿远 is chosen by name.
        tapRow(main, R.id.avatarSwipeListView, "阿远".equals(((Lover) mine.getAdapter().getItem(0)).getName()) ? 0 : 1);
        AvatarInfoNewActivity profile = open(main, AvatarInfoNewActivity.class);
        Stand.until("my avatar", () -> "阿远".equals(text(profile, R.id.user_name)));

        click(profile, R.id.avatar_status_layout);
        // Tapping the status row turns the avatar online; the switch is checked once that shows,
        // and the store holds the online status.
        Stand.until("online", () -> ((CheckBox) profile.findViewById(R.id.avatar_status_switch)).isChecked());
        assertEquals(Store.STATUS_ONLINE, avatar.status);
        click(profile, R.id.avatar_free_chat_layout);
        // The free-chat row works the same way and sets the avatar's trial flag.
        Stand.until("in the free trial", () -> ((CheckBox) profile.findViewById(R.id.avatar_free_chat_switch)).isChecked());
        assertTrue(avatar.joinChatTrial);

        click(profile, R.id.back_top_img1);
        EditAvatarInfoActivity edit = open(profile, EditAvatarInfoActivity.class);
        Stand.until("the avatar's details", () -> "阿远".equals(text(edit, R.id.edit_nickname)));
        click(edit, R.id.education_layout);
        // Education is picked from a list: item 4 is 大学/本科, kept as code 3005.
        pick(4);
        Stand.until("the education kept", () -> "3005".equals(ProfileApi.avatarCode(store, avatar.id, "education")));
        assertEquals("大学/本科", avatar.profile.get("education"));

        // Organisation row 2 is 职业发展研究会.
        edit(edit, R.id.avatar_org_layout, ChooseAvatarOrgActivity.class, R.id.save_checkbox_list, org -> {
            Stand.until("the organisations", () -> rows(org, R.id.list_view) == 3);
            tapRow(org, R.id.list_view, 2);
        });

        click(edit, R.id.price_layout);
        EditAvatarPriceActivity price = open(edit, EditAvatarPriceActivity.class);
        // The price editor shows the allowed maximum of 200 once loaded; 50 typed in the dialog
        // and confirmed moves the seek bar to 50, and saving stores the price 50.
        Stand.until("the allowed range", () -> "200TA币/30分钟".equals(text(price, R.id.avatar_price_max)));
        click(price, R.id.avatar_price_layout);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.price_num_count)).setText("50");
        Screens.confirm();
        assertEquals(50, ((SeekBar) price.findViewById(R.id.price_seek_bar)).getProgress());
        click(price, R.id.save_price_btn);
        finished(price);
        back(edit, price);
        assertEquals(50, avatar.price);
        Stand.until("the new details", () -> "50 TA币/30分钟".equals(text(edit, R.id.edit_price))
                && "职业发展研究会".equals(text(edit, R.id.edit_avatar_org)));
        assertEquals("大学/本科", text(edit, R.id.education));

        edit.finish();
        back(profile, edit);
        Stand.until("the profile to show them", () -> "50 TA币/30分钟".equals(text(profile, R.id.avatar_info_price)));
        assertEquals("所属组织：职业发展研究会", text(profile, R.id.avatar_org_name));

        // On one's own avatar the right button deletes: confirm, toast, finish; the avatar is
        // marked inactive and the main list keeps the other one.
        click(profile, R.id.bottom_right_btn);
        Screens.confirm();
        Screens.toast("删除成功");
        finished(profile);
        assertTrue(!avatar.active);
        back(main, profile);
        Stand.until("the other avatar left alone", () -> mine.getAdapter().getCount() == 1
                && "知心小周".equals(((Lover) mine.getAdapter().getItem(0)).getName()));
    }

    @Test
    public void myAvatarsAlbumTakesPhotosFromTheGallerySetsTheFigureAndDeletes() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(me.id, 9002, "阿远");
        Stand.signIn(me);
        // The photo is written to the app cache and made the gallery's only picture.
        File shot = new File(app().getCacheDir(), "beach.jpg");
        Files.write(shot.toPath(), jpeg(120, 90));
        Gallery.holds(shot.getPath());

        EditAvatarInfoActivity edit = launch(EditAvatarInfoActivity.class,
                new Intent(app(), EditAvatarInfoActivity.class).putExtra(".visited_lover", lover(avatar, 2)));
        Stand.until("the avatar's details", () -> "阿远".equals(text(edit, R.id.edit_nickname)));
        click(edit, R.id.figure_pic_layout);
        AvatarUploadPictureActivity album = open(edit, AvatarUploadPictureActivity.class);
        // The counter reads the count over a maximum of 6, spaces as shown.
        Stand.until("the empty album", () -> "0 /6 ".equals(text(album, R.id.album_pic_count_text)));

        // Cell 0 of an empty album adds a photo; choice 1 in the following chooser opens the
        // gallery picker.
        tapRow(album, R.id.album_pic_gridview, 0);
        pick(1);
        ChoosePicActivity gallery = open(album, ChoosePicActivity.class);
        Stand.until("the gallery", () -> rows(gallery, R.id.choose_pic_grid) == 1);
        tapRow(gallery, R.id.choose_pic_grid, 0);
        click(gallery, R.id.back_top_right_text);
        finished(gallery);
        // The album is resumed by hand to pick up the selection, so it counts 1 of 6 before any
        // upload.
        Screens.resume(album);
        assertEquals("1 /6 ", text(album, R.id.album_pic_count_text));

        // The top right action uploads; the test waits until the server album holds the photo and
        // the cell has its URL.
        click(album, R.id.back_top_right_text);
        Screens.toast("上传成功");
        Stand.until("the uploaded photo", () -> ProfileApi.album(store, avatar.id).size() == 1
                && ((ImgItem) ((GridView) album.findViewById(R.id.album_pic_gridview)).getItemAtPosition(0)).getUrl() != null);
        String photoId = ProfileApi.album(store, avatar.id).get(0);

        // Tapping the uploaded cell opens the viewer, whose action here is 设为封面; it sets the
        // avatar's figure to this photo's URL.
        tapRow(album, R.id.album_pic_gridview, 0);
        ShowPictureActivity show = open(album, ShowPictureActivity.class);
        assertEquals("设为封面", text(show, R.id.sightimage_delete));
        click(show, R.id.sightimage_delete);
        back(album, show);
        Screens.toast("设置成功");
        assertTrue(avatar.figure.endsWith("/v2/pictures/" + photoId));

        GridView grid = (GridView) album.findViewById(R.id.album_pic_gridview);
        // Deletes through the delete button of a freshly built view of cell 0; once confirmed, the
        // album is empty and the figure is cleared.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_grid_delete).performClick();
        Screens.confirm();
        Screens.toast("删除成功");
        Stand.until("the empty album", () -> "0 /6 ".equals(text(album, R.id.album_pic_count_text)));
        assertTrue(ProfileApi.album(store, avatar.id).isEmpty());
        assertEquals("", avatar.figure);
    }

    @Test
    public void myAvatarsFollowersAreListedAndOneIsChattedWith() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        Store.Avatar avatar = store.createAvatar(me.id, 9002, "阿远");
        Store.User first = Stand.newUser("小米", false);
        Store.User second = Stand.newUser("大熊", false);
        store.followAvatar(first.id, avatar.id);
        store.followAvatar(second.id, avatar.id);
        Stand.signIn(me);
        AvatarInfoNewActivity profile = launch(AvatarInfoNewActivity.class,
                profileOf(AvatarInfoNewActivity.class, lover(avatar, 2), 2));
        Stand.until("my avatar", () -> "阿远".equals(text(profile, R.id.user_name)));
        assertEquals("化身好友", text(profile, R.id.bottom_left_btn));
        click(profile, R.id.bottom_left_btn);

        AvatarFriendsActivity followers = open(profile, AvatarFriendsActivity.class);
        Stand.until("the followers", () -> rows(followers, R.id.avatar_friends_list) == 2);
        // Row 1 is 大熊, the second follower.
        assertEquals("大熊", ((UserInfo) ((ListView) followers.findViewById(R.id.avatar_friends_list))
                .getItemAtPosition(1)).getName());
        DatabaseHelper helper = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
        // Loading the followers also stores them as players in the local database.
        assertEquals("小米", helper.getPlayerDao().queryForId(first.id).getName());
        OpenHelperManager.releaseHelper();

        tapRow(followers, R.id.avatar_friends_list, 1);
        Intent chat = Stand.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(second.id, chat.getLongExtra("target_id", 0));
        // Flag 3 with the avatar id as an extra opens a chat from the avatar to that follower.
        assertEquals(3, chat.getIntExtra("flag", 0));
        assertEquals(avatar.id, chat.getLongExtra(".avatar_friends_target_id", 0));
    }

    @Test
    public void avatarsAreSearchedByNameRoleAndOrganisation() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar warm = store.createAvatar(owner.id, 9001, "暖暖");
        Store.Avatar calm = store.createAvatar(owner.id, 9003, "静心");
        Store.Avatar calm2 = store.createAvatar(owner.id, 9003, "静水");
        warm.organization = "阳光心理工作室";
        calm.organization = "阳光心理工作室";
        calm2.organization = "知心情感中心";
        Store.User me = Stand.newUser("阿青", false);
        Stand.signIn(me);

        SearchFriendsActivity search = launch(SearchFriendsActivity.class, new Intent(app(), SearchFriendsActivity.class));
        click(search, R.id.search_role_layout);
        SearchFriendsRoleActivity roles = open(search, SearchFriendsRoleActivity.class);
        // Eight roles; row 1 is 心理咨询, the character of prototype 9003.
        Stand.until("the roles", () -> rows(roles, R.id.list_view) == 8);
        tapRow(roles, R.id.list_view, 1);
        click(roles, R.id.save_checkbox_list);
        back(search, roles);
        assertEquals("心理咨询", text(search, R.id.search_role_text));

        click(search, R.id.search_zuzhi_layout);
        ChooseAvatarOrgActivity orgs = open(search, ChooseAvatarOrgActivity.class);
        Stand.until("the organisations", () -> rows(orgs, R.id.list_view) == 3);
        // Organisation row 0 is 阳光心理工作室.
        tapRow(orgs, R.id.list_view, 0);
        click(orgs, R.id.save_checkbox_list);
        back(search, orgs);
        assertEquals("阳光心理工作室", text(search, R.id.search_zuzhi_text));

        // The keyword 静 with role 心理咨询 and organisation 阳光心理工作室 leaves only 静心: 静水 is in another
        // organisation, and 暖暖 has neither the role nor the keyword.
        type(search, R.id.search_guanjianzi_et, "静");
        click(search, R.id.search_button);
        Stand.until("the results", () -> rows(search, R.id.search_friends_list) == 1);
        Lover found = (Lover) ((ListView) search.findViewById(R.id.search_friends_list)).getItemAtPosition(0);
        assertEquals("静心", found.getName());
        assertEquals("心理咨询", found.getCharacter());

        tapRow(search, R.id.search_friends_list, 0);
        AvatarInfoNewActivity profile = open(search, AvatarInfoNewActivity.class);
        Stand.until("its profile", () -> "静心".equals(text(profile, R.id.user_name)));
        // For a user who does not follow it, the profile offers 关注TA.
        assertEquals("关注TA", text(profile, R.id.bottom_left_btn));
    }

    @Test
    public void theAvatarListsShowPicturesAndTextAndOpenTheProfiles() throws Exception {
        Store store = Stand.server().store();
        Store.User owner = Stand.newUser("周老师", true);
        Store.Avatar warm = store.createAvatar(owner.id, 9001, "暖暖");
        warm.figure = ProfileApi.addToAlbum(Stand.server(), warm.id, jpeg(200, 300)).url;
        Store.Avatar summer = store.createAvatar(owner.id, 9004, "知夏");
        Store.User other = Stand.newUser("吴老师", true);
        Store.Avatar calm = store.createAvatar(other.id, 9003, "静心");
        store.setOnline(other.id, true);
        Store.User me = Stand.newUser("阿青", false);
        store.followAvatar(me.id, warm.id);
        Stand.signIn(me);

        // The preference chooses the picture layout (1) or the plain list (0) for the next
        // NewFreeFriendsActivity.
        PreferenceKit.putInt(app(), "new_friends_list_pic", 1);
        NewFreeFriendsActivity pictures = launch(NewFreeFriendsActivity.class,
                new Intent(app(), NewFreeFriendsActivity.class).putExtra(".new_free_friends_type", 1));
        assertEquals("情感聊天", text(pictures, R.id.back_top_title));
        // Type 1 lists emotional-chat avatars: 暖暖 and 知夏 (prototypes 9001 and 9004) are in it, 静心
        // (9003) is not; rows are found by id.
        Stand.until("the emotional-chat avatars", () -> row(pictures, R.id.staggered_gridview, summer.id) >= 0);
        assertEquals(-1, row(pictures, R.id.staggered_gridview, calm.id));
        int at = row(pictures, R.id.staggered_gridview, warm.id);
        Lover first = (Lover) ((ListView) pictures.findViewById(R.id.staggered_gridview)).getItemAtPosition(at);
        assertEquals(warm.figure, first.figure);
        // The figure's height, 300 from the 200x300 JPEG, comes with the item.
        assertEquals(300, first.getFigureHeight());
        tapRow(pictures, R.id.staggered_gridview, at);
        // The followed 暖暖 opens with visit type 1, the unfollowed 知夏 with 0.
        assertEquals(1, open(pictures, AvatarInfoNewActivity.class).getIntent().getIntExtra(".visited_type", -1));
        tapRow(pictures, R.id.staggered_gridview, row(pictures, R.id.staggered_gridview, summer.id));
        assertEquals(0, open(pictures, AvatarInfoNewActivity.class).getIntent().getIntExtra(".visited_type", -1));

        PreferenceKit.putInt(app(), "new_friends_list_pic", 0);
        NewFreeFriendsActivity robots = launch(NewFreeFriendsActivity.class,
                new Intent(app(), NewFreeFriendsActivity.class).putExtra(".new_free_friends_type", 2));
        // Type 2 lists three robots; row 2 is 小航.
        Stand.until("the robots", () -> rows(robots, R.id.new_free_friends_list) == 3);
        tapRow(robots, R.id.new_free_friends_list, 2);
        UserInfoRobotActivity robot = open(robots, UserInfoRobotActivity.class);
        Stand.until("the robot's profile", () -> "小航".equals(text(robot, R.id.robot_name)));

        NewFreeFriendsActivity all = launch(NewFreeFriendsActivity.class, new Intent(app(), NewFreeFriendsActivity.class));
        Stand.until("robots and avatars", () -> row(all, R.id.new_free_friends_list, calm.id) >= 0);
        // With no type both kinds are listed, a robot (type 1) first.
        assertEquals(1, ((Lover) ((ListView) all.findViewById(R.id.new_free_friends_list)).getItemAtPosition(0)).type);
        assertEquals("心理咨询", ((Lover) ((ListView) all.findViewById(R.id.new_free_friends_list))
                .getItemAtPosition(row(all, R.id.new_free_friends_list, calm.id))).getCharacter());

        ActiveFriendsActivity active = launch(ActiveFriendsActivity.class, new Intent(app(), ActiveFriendsActivity.class));
        Stand.until("the active avatars", () -> row(active, R.id.active_friends_list, calm.id) >= 0);
        int online = row(active, R.id.active_friends_list, calm.id);
        // Every row up to 静心 must be online, and the offline 知夏 is either absent or after it.
        for (int i = 0; i <= online; i++) {
            assertEquals("online ones first", Store.STATUS_ONLINE, ((Lover) ((ListView) active
                    .findViewById(R.id.active_friends_list)).getItemAtPosition(i)).getStatus());
        }
        int offline = row(active, R.id.active_friends_list, summer.id);
        assertTrue(offline == -1 || offline > online);
        tapRow(active, R.id.active_friends_list, online);
        AvatarInfoNewActivity profile = open(active, AvatarInfoNewActivity.class);
        Stand.until("its profile", () -> "静心".equals(text(profile, R.id.user_name)));
        assertEquals(0, profile.getIntent().getIntExtra(".visited_type", -1));
    }

    @Test
    public void theOlderProfileScreenShowsMeFollowsAnAvatarAndDeletesMine() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周老师", true);
        Store.Avatar mine = store.createAvatar(me.id, 9002, "阿远");
        Store.User other = Stand.newUser("吴老师", true);
        Store.Avatar theirs = store.createAvatar(other.id, 9001, "暖暖");
        Stand.signIn(me);

        UserInfoActivity own = launch(UserInfoActivity.class, new Intent(app(), UserInfoActivity.class));
        // Without a lover extra the screen shows the signed-in user: phone and registration time,
        // and its left button opens the editor.
        Stand.until("my details", () -> ("手机：" + me.phone).equals(text(own, R.id.info2_phone_num)));
        assertEquals("周老师", text(own, R.id.user_name));
        assertEquals("注册时间：" + me.regTime, text(own, R.id.info2_reg_time));
        click(own, R.id.bottom_left_btn);
        open(own, EditUserInfoActivity.class);

        // Another provider's avatar with visit type 0: the left button follows it.
        UserInfoActivity visit = launch(UserInfoActivity.class, profileOf(UserInfoActivity.class, lover(theirs, 2), 0));
        Stand.until("the avatar", () -> "暖暖".equals(text(visit, R.id.user_name)));
        click(visit, R.id.bottom_left_btn);
        Screens.toast("添加成功");
        finished(visit);
        assertTrue(store.follows(me.id, theirs.id));

        // One's own avatar with visit type 2 offers the status switch and deletion, which marks
        // the avatar inactive in the store.
        UserInfoActivity avatar = launch(UserInfoActivity.class, profileOf(UserInfoActivity.class, lover(mine, 2), 2));
        Stand.until("my avatar", () -> "阿远".equals(text(avatar, R.id.user_name)));
        click(avatar, R.id.avatar_status_layout);
        Stand.until("online", () -> ((CheckBox) avatar.findViewById(R.id.avatar_status_switch)).isChecked());
        assertEquals(Store.STATUS_ONLINE, mine.status);
        click(avatar, R.id.bottom_right_btn);
        Screens.confirm();
        Screens.toast("删除成功");
        finished(avatar);
        assertTrue(!store.avatar(mine.id).active);
    }
}
