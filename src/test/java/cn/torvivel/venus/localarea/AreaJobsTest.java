/*
 * Robolectric tests of the certification and service-area screens, driven through Flow's taps,
 * typing, camera and date helpers. Each test signs in a fresh user, walks the screens, and waits
 * with Stand.until wherever data arrives asynchronously. Results are then checked against the
 * server's store through AreaApi: saved records, uploaded bytes, standings and certificate status.
 * The static record and characters helpers read the saved record and the detail screen's character
 * rows.
 */
package cn.torvivel.venus.localarea;

import static cn.torvivel.venus.localarea.Flow.app;
import static cn.torvivel.venus.localarea.Flow.back;
import static cn.torvivel.venus.localarea.Flow.camera;
import static cn.torvivel.venus.localarea.Flow.click;
import static cn.torvivel.venus.localarea.Flow.date;
import static cn.torvivel.venus.localarea.Flow.error;
import static cn.torvivel.venus.localarea.Flow.open;
import static cn.torvivel.venus.localarea.Flow.rows;
import static cn.torvivel.venus.localarea.Flow.tapRow;
import static cn.torvivel.venus.localarea.Flow.shown;
import static cn.torvivel.venus.localarea.Flow.text;
import static cn.torvivel.venus.localarea.Flow.toast;
import static cn.torvivel.venus.localarea.Flow.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.localarea.ApplyXinliAvatarActivity;
import cn.torvivel.venus.activity.localarea.ApplyXinliAvatarActivityStep2;
import cn.torvivel.venus.activity.localarea.ApplyXinliAvatarActivityStep3;
import cn.torvivel.venus.activity.localarea.CertificateInfoActivity;
import cn.torvivel.venus.activity.localarea.CertificateInfoDetailActivity;
import cn.torvivel.venus.activity.localarea.MyCertificateActivity;
import cn.torvivel.venus.activity.localarea.RenzhengDetailActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaAuthActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaDetailActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaFreeFriendsActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaListActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaListSearchActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaSettleActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.activity.user.UserInfoNewActivity;
import venus.stub.AreaApi;
import venus.stub.Store;

/** Certification data, service areas, applying for a certificate, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AreaJobsTest {

    @Test
    public void certificationDataIsSavedSectionBySectionAndShownAgain() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("林安", true);
        Flow.signIn(me);
        UserInfoNewActivity profile = Stand.launch(UserInfoNewActivity.class, new Intent(app(), UserInfoNewActivity.class));
        // The profile fills in asynchronously, so the test waits for the button before tapping it.
        Stand.until("the 实名认证 button", () -> shown(profile, R.id.user_zhengshu_info));
        click(profile, R.id.user_zhengshu_info);
        CertificateInfoActivity info = open(profile, CertificateInfoActivity.class);
        Stand.until("the record to load", () -> !shown(info, R.id.back_top_progress));

        // A ten-digit phone fails validation and sets an error on its field. With eleven digits,
        // the ten-character ID number then fails instead.
        type(info, R.id.zhengshu_phone_text, "1380013800");
        type(info, R.id.zhengshu_name_text, "林安");
        type(info, R.id.zhengshu_country_text, "中国");
        type(info, R.id.zhengshu_city_text, "杭州");
        click(info, R.id.zhengshu_save_base);
        assertEquals("请输入正确的手机号码", String.valueOf(error(info, R.id.zhengshu_phone_text)));
        type(info, R.id.zhengshu_phone_text, "13800138000");
        type(info, R.id.zhengshu_idcard_num_edit, "3301061990");
        click(info, R.id.zhengshu_save_base);
        assertEquals("请输入正确的身份证号码", String.valueOf(error(info, R.id.zhengshu_idcard_num_edit)));
        // Neither failed save reached the server: the saved phone is still empty.
        assertEquals("", AreaApi.record(store, me.id, null).getJSONObject("base").getString("phone"));

        // An eighteen-character ID with both photos saves. The captured photos are written under
        // the app's external files folder.
        type(info, R.id.zhengshu_idcard_num_edit, "33010619900307123X");
        File front = camera(info, R.id.zhengshu_idcard_photo1_layout);
        File back = camera(info, R.id.zhengshu_idcard_photo2_layout);
        assertTrue("the ID card photos stay in the app's own folder",
                back.getPath().startsWith(info.getExternalFilesDir(null).getPath()));
        click(info, R.id.zhengshu_save_base);
        toast("保存成功");

        type(info, R.id.apply_zhengshu_name_edit1, "国家二级心理咨询师");
        type(info, R.id.apply_zhengshu_bianhao_edit1, "XL-2015-0301");
        File scan = camera(info, R.id.apply_zhengshu_img1);
        click(info, R.id.zhengshu_save_zizhi);
        // Each section has its own save button and is written on its own; the test waits until the
        // qualification list holds one entry.
        Stand.until("the qualification on the stand-in", () -> record(me).optJSONArray("proList").length() == 1);

        date(info, R.id.zhengshu_work_time_start_edit1, 2012, 7, 1);
        date(info, R.id.zhengshu_work_time_end_edit1, 2015, 6, 30);
        type(info, R.id.zhengshu_work_name_edit1, "杭州第一医院");
        type(info, R.id.zhengshu_work_zhiwu_edit1, "心理科医生");
        click(info, R.id.zhengshu_save_work);
        Stand.until("the work on the stand-in", () -> record(me).optJSONArray("workList").length() == 1);

        // The second training row exists only after add_more, and both rows are saved together,
        // giving a list of two.
        date(info, R.id.zhengshu_peixun_time_start_edit1, 2014, 3, 1);
        date(info, R.id.zhengshu_peixun_time_end_edit1, 2014, 5, 31);
        type(info, R.id.zhengshu_peixun_lesson_edit1, "认知行为疗法");
        type(info, R.id.zhengshu_peixun_jigou_edit1, "浙江心理学会");
        click(info, R.id.zhengshu_peixun_add_more);
        type(info, R.id.zhengshu_peixun_lesson_edit2, "家庭治疗");
        type(info, R.id.zhengshu_peixun_jigou_edit2, "上海精神卫生中心");
        date(info, R.id.zhengshu_peixun_time_start_edit2, 2015, 9, 1);
        date(info, R.id.zhengshu_peixun_time_end_edit2, 2015, 10, 1);
        click(info, R.id.zhengshu_save_peixun);
        Stand.until("the training on the stand-in", () -> record(me).optJSONArray("trainList").length() == 2);

        JSONObject record = record(me);
        JSONObject base = record.getJSONObject("base");
        // The fields are joined into one string, so a single assertion checks all five.
        assertEquals("13800138000 林安 中国 杭州 33010619900307123X", base.getString("phone") + " "
                + base.getString("realname") + " " + base.getString("country") + " " + base.getString("city") + " "
                + base.getString("idcard"));
        // The uploaded ID photos must hold exactly the bytes of the captured files.
        assertArrayEquals(Files.readAllBytes(front.toPath()), AreaApi.upload(store, base.getString("idcardFront")).data);
        assertArrayEquals(Files.readAllBytes(back.toPath()), AreaApi.upload(store, base.getString("idcardBack")).data);
        JSONObject pro = record.getJSONArray("proList").getJSONObject(0);
        assertEquals("国家二级心理咨询师 XL-2015-0301", pro.getString("name") + " " + pro.getString("number"));
        assertArrayEquals(Files.readAllBytes(scan.toPath()), AreaApi.upload(store, pro.getString("scanPic")).data);
        JSONObject work = record.getJSONArray("workList").getJSONObject(0);
        // date takes a 1-based month and dates are stored at midnight: 2012, 7, 1 becomes
        // "2012-07-01 00:00:00".
        assertEquals("2012-07-01 00:00:00 2015-06-30 00:00:00 杭州第一医院 心理科医生", work.getString("beginTime") + " "
                + work.getString("endTime") + " " + work.getString("organization") + " " + work.getString("job"));
        assertEquals("家庭治疗 2015-09-01 00:00:00", record.getJSONArray("trainList").getJSONObject(1)
                .getString("courseName") + " " + record.getJSONArray("trainList").getJSONObject(1).getString("beginTime"));

        click(info, R.id.back_top_back);
        back(profile, info);
        // With every section saved, the profile's completion reads 100%.
        Stand.until("the completion on my profile", () -> "100%".equals(text(profile, R.id.user_renzheng_percent)));
        Thread.sleep(1000); // the profile takes no second tap within a second (Utils.isFastDoubleClickLong)
        click(profile, R.id.user_zhengshu_layout);
        CertificateInfoActivity again = open(profile, CertificateInfoActivity.class);
        // The test waits for the last training row, the last data filled in, then checks the other
        // sections.
        Stand.until("the saved training shown", () -> "家庭治疗".equals(text(again, R.id.zhengshu_peixun_lesson_edit2)));
        assertEquals("13800138000", text(again, R.id.zhengshu_phone_text));
        assertEquals("33010619900307123X", text(again, R.id.zhengshu_idcard_num_edit));
        assertEquals("XL-2015-0301", text(again, R.id.apply_zhengshu_bianhao_edit1));
        assertTrue(shown(again, R.id.apply_zhengshu_img1_text));
        assertEquals("2012-07-01 00:00:00", text(again, R.id.zhengshu_work_time_start_edit1));
        assertEquals("心理科医生", text(again, R.id.zhengshu_work_zhiwu_edit1));
        assertEquals("浙江心理学会", text(again, R.id.zhengshu_peixun_jigou_edit1));
        // The front photo URL from the base info serves the same bytes that were captured.
        String shownFront = ServiceManagerLocalArea.getZhengshuBaseInfo(app()).getIdCardPicFrontUrl();
        try (InputStream in = new URL(shownFront).openStream()) {
            assertArrayEquals(Files.readAllBytes(front.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void areasAreBrowsedSearchedAndEnteredWithAnIdentityAndACode() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("周宁", true);
        Store.User other = Stand.newUser("郑老师", true);
        // Another provider's avatar is placed in area 1, so it appears among that area's
        // providers.
        store.createAvatar(other.id, 9003, "北京小郑").prefectureId = 1L;
        Flow.signIn(me);
        LocalAreaListActivity list = Stand.launch(LocalAreaListActivity.class, new Intent(app(), LocalAreaListActivity.class));
        // The four areas load asynchronously and appear in this order.
        Stand.until("the areas", () -> rows(list, R.id.local_area_list, R.id.local_item_name).size() == 4);
        assertEquals(List.of("北京心理专区", "上海情感专区", "职业发展专区", "法律援助专区"),
                rows(list, R.id.local_area_list, R.id.local_item_name));

        click(list, R.id.local_area_top_layout);
        LocalAreaListSearchActivity search = open(list, LocalAreaListSearchActivity.class);
        // Searching for a keyword returns only the matching area.
        type(search, R.id.search_guanjianzi_et, "职业");
        click(search, R.id.search_button);
        Stand.until("the area found", () -> List.of("职业发展专区").equals(
                rows(search, R.id.search_local_list, R.id.local_item_name)));

        tapRow(list, R.id.local_area_list, 0);
        LocalAreaDetailActivity detail = open(list, LocalAreaDetailActivity.class);
        Stand.until("the area's detail", () -> "北京心理专区".equals(text(detail, R.id.local_name)));
        // Before any action the area has zero identities and zero entries.
        assertEquals("北京的心理咨询师之家 0 0", text(detail, R.id.local_text_qianming) + " "
                + text(detail, R.id.local_user_all) + " " + text(detail, R.id.local_enter_all));
        assertEquals(List.of("心理咨询师", "两性专家"), characters(detail));
        assertTrue(shown(detail, R.id.local_bottom_btn2));

        click(detail, R.id.local_bottom_btn2);
        LocalAreaAuthActivity auth = open(detail, LocalAreaAuthActivity.class);
        assertEquals("北京心理专区", text(auth, R.id.local_area_name));
        // A wrong authentication code toasts an error. The right one counts the identity and makes
        // the standing BOUND, then the entry button replaces the authentication button.
        type(auth, R.id.local_area_auth_code, "BJXL0000");
        click(auth, R.id.local_area_auth_btn);
        toast("认证码不正确");
        type(auth, R.id.local_area_auth_code, "BJXL2016");
        click(auth, R.id.local_area_auth_btn);
        toast("认证成功");
        back(detail, auth);
        Stand.until("the identity counted", () -> "1".equals(text(detail, R.id.local_user_all)));
        assertEquals(AreaApi.BOUND, AreaApi.standing(store, me.id, 1));
        assertEquals(List.of("心理咨询师", "两性专家"), characters(detail));
        assertTrue(!shown(detail, R.id.local_bottom_btn2) && shown(detail, R.id.local_bottom_btn3));

        click(detail, R.id.local_bottom_btn3);
        LocalAreaSettleActivity settle = open(detail, LocalAreaSettleActivity.class);
        assertTrue(shown(settle, R.id.back_top_group) && shown(settle, R.id.settle_code_layout));
        // The settle screen asks for a code. A wrong one is refused, and the right one makes the
        // standing ENTERED and hides the entry button.
        type(settle, R.id.settle_code_edit, "BJ-0000");
        click(settle, R.id.settle_code_btn);
        toast("入驻码不正确");
        type(settle, R.id.settle_code_edit, "BJ-8801");
        click(settle, R.id.settle_code_btn);
        toast("入驻成功，您可以创建该专区相关的化身了");
        back(detail, settle);
        Stand.until("the entering counted", () -> "1".equals(text(detail, R.id.local_enter_all)));
        assertEquals(AreaApi.ENTERED, AreaApi.standing(store, me.id, 1));
        assertTrue(!shown(detail, R.id.local_bottom_btn3));

        click(detail, R.id.back_top_back);
        back(list, detail);
        // The test waits until the list's first row has status ENTERED. From then on, tapping that
        // row opens the area's provider list instead of its detail.
        Stand.until("the list to show me in", () -> ((LocalArea) ((ListView) list.findViewById(R.id.local_area_list))
                .getAdapter().getItem(0)).getStatus() == AreaApi.ENTERED);
        tapRow(list, R.id.local_area_list, 0);
        LocalAreaFreeFriendsActivity friends = open(list, LocalAreaFreeFriendsActivity.class);
        // The providers include the avatar placed in area 1 at the start.
        Stand.until("the area's providers", () -> List.of("阿哲", "北京小郑").equals(
                rows(friends, R.id.local_area_friends_list, R.id.nicknameView)));
    }

    @Test
    public void aCertificateIsAppliedForStepByStepReviewedAndItsDetailsShown() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("许清", true);
        Flow.signIn(me);
        MyCertificateActivity certs = Stand.launch(MyCertificateActivity.class, new Intent(app(), MyCertificateActivity.class));
        // The test waits for the certificate text; before applying, no status is shown.
        Stand.until("the certificates", () -> "需持有心理咨询师资质证书。".equals(text(certs, R.id.apply_xinli_text2)));
        assertTrue(!shown(certs, R.id.apply_xinli_status));
        click(certs, R.id.certificate_xinli);
        RenzhengDetailActivity detail = open(certs, RenzhengDetailActivity.class);
        Stand.until("the characters it unlocks", () -> List.of("心理咨询师").equals(
                rows(detail, R.id.renzheng_detail_list, R.id.renzheng_character_name)));
        // Before an application the detail offers the apply button and hides the details link.
        assertTrue(shown(detail, R.id.zhengshu_detail_button) && !shown(detail, R.id.zhengshu_xiangqing_text));

        click(detail, R.id.zhengshu_detail_button);
        ApplyXinliAvatarActivity base = open(detail, ApplyXinliAvatarActivity.class);
        Stand.until("the base info to load", () -> !shown(base, R.id.back_top_progress));
        type(base, R.id.zhengshu_phone_text, "13900139000");
        type(base, R.id.zhengshu_name_text, "许清");
        type(base, R.id.zhengshu_country_text, "中国");
        type(base, R.id.zhengshu_city_text, "南京");
        camera(base, R.id.zhengshu_idcard_photo1_layout);
        click(base, R.id.apply_next_btn);
        ApplyXinliAvatarActivityStep2 pro = open(base, ApplyXinliAvatarActivityStep2.class);
        type(pro, R.id.apply_zhengshu_name_edit1, "心理咨询师（三级）");
        type(pro, R.id.apply_zhengshu_bianhao_edit1, "NJ-3-0042");
        File scan = camera(pro, R.id.apply_zhengshu_img1);
        click(pro, R.id.new_xinli_next2);
        // Step 3 keeps the apply button disabled until the disclaimer box is checked.
        ApplyXinliAvatarActivityStep3 files = open(pro, ApplyXinliAvatarActivityStep3.class);
        File attachment = camera(files, R.id.attachment_1);
        // Each attachment's label shows the captured file's name.
        assertEquals(attachment.getName(), text(files, R.id.attachment_1_text));
        File second = camera(files, R.id.attachment_2);
        assertTrue(!files.findViewById(R.id.confirm_to_apply).isEnabled());
        click(files, R.id.apply_disclaimer_checkbox);
        click(files, R.id.confirm_to_apply);
        toast("提交成功，请耐心等待审核");
        back(pro, files);
        back(base, pro);
        back(detail, base);
        // Once the application is sent, the detail shows the details link and hides the apply
        // button.
        Stand.until("the application waiting", () -> shown(detail, R.id.zhengshu_xiangqing_text));
        assertTrue(!shown(detail, R.id.zhengshu_detail_button));

        // Certificate 2 is now unreviewed. Its application record holds the base info, the
        // qualification scan and the first attachment.
        assertEquals(AreaApi.UNREVIEWED, AreaApi.certificateStatus(store, me.id, 2));
        JSONObject application = AreaApi.record(store, me.id, 2L);
        assertEquals("许清 南京", application.getJSONObject("base").getString("realname") + " "
                + application.getJSONObject("base").getString("city"));
        assertArrayEquals(Files.readAllBytes(scan.toPath()), AreaApi.upload(store,
                application.getJSONArray("proList").getJSONObject(0).getString("scanPic")).data);
        assertArrayEquals(Files.readAllBytes(attachment.toPath()), AreaApi.upload(store,
                application.getJSONArray("otherFile").getString(0)).data);

        // An approving review shows as certified on the certificate list.
        assertTrue(AreaApi.review(store, me.id, 2, true));
        click(detail, R.id.back_top_back);
        back(certs, detail);
        Stand.until("the certificate granted", () -> "已认证".equals(text(certs, R.id.apply_xinli_status)));
        click(certs, R.id.certificate_xinli);
        RenzhengDetailActivity granted = open(certs, RenzhengDetailActivity.class);
        Stand.until("the details link", () -> shown(granted, R.id.zhengshu_xiangqing_text));
        click(granted, R.id.zhengshu_xiangqing_text);
        CertificateInfoDetailActivity shown = open(granted, CertificateInfoDetailActivity.class);
        // The details screen shows what was sent: the qualification, both attachment names, and
        // non-empty apply and review times.
        Stand.until("what was sent", () -> "许清".equals(text(shown, R.id.zhengshu_name_text)));
        assertEquals("心理咨询师（三级） NJ-3-0042", text(shown, R.id.apply_zhengshu_name_edit1) + " "
                + text(shown, R.id.apply_zhengshu_bianhao_edit1));
        assertEquals(attachment.getName() + " " + second.getName(), text(shown, R.id.attachment_1_text) + " "
                + text(shown, R.id.attachment_2_text));
        assertTrue(shown.findViewById(R.id.attachment_1_text).isShown() && shown.findViewById(R.id.attachment_2_text).isShown());
        assertTrue(!text(shown, R.id.zhengshu_apply_time_text).isEmpty()
                && !text(shown, R.id.zhengshu_shenhe_time_text).isEmpty());
    }

    /** The character names the detail screen shows, row by row. */
    static List<String> characters(LocalAreaDetailActivity detail) {
        // Collects the item text of each child in the two avatar rows, first row then second; a
        // child without that text view would throw.
        List<String> names = new ArrayList<>();
        for (int id : new int[] {R.id.local_avatar_layout1, R.id.local_avatar_layout2}) {
            ViewGroup row = detail.findViewById(id);
            for (int i = 0; i < row.getChildCount(); i++) {
                names.add(((TextView) row.getChildAt(i).findViewById(R.id.base_info_item_text)).getText().toString());
            }
        }
        return names;
    }

    static JSONObject record(Store.User user) {
        // A null certificate id reads the record saved from the certification data screen, unlike
        // the 2L lookup that reads certificate 2's application.
        return AreaApi.record(Stand.server().store(), user.id, null);
    }
}
