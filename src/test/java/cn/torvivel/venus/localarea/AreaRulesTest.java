package cn.torvivel.venus.localarea;

import static cn.torvivel.venus.localarea.AreaJobsTest.record;
import static cn.torvivel.venus.localarea.Flow.app;
import static cn.torvivel.venus.localarea.Flow.camera;
import static cn.torvivel.venus.localarea.Flow.click;
import static cn.torvivel.venus.localarea.Flow.date;
import static cn.torvivel.venus.localarea.Flow.shown;
import static cn.torvivel.venus.localarea.Flow.text;
import static cn.torvivel.venus.localarea.Flow.type;
import static cn.torvivel.venus.localarea.Flow.back;
import static cn.torvivel.venus.localarea.Flow.gallery;
import static cn.torvivel.venus.localarea.Flow.open;
import static cn.torvivel.venus.localarea.Flow.rows;
import static cn.torvivel.venus.localarea.Flow.tapRow;
import static cn.torvivel.venus.localarea.Flow.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import java.util.List;

import cn.torvivel.venus.activity.ChooseCharactersActivity;
import cn.torvivel.venus.activity.localarea.ApplyOtherActivity;
import cn.torvivel.venus.activity.localarea.ApplyQingganAvatarActivity;
import cn.torvivel.venus.activity.localarea.ApplyZhiyeAvatarActivity;
import cn.torvivel.venus.activity.localarea.ApplyZhiyeAvatarActivityStep2;
import cn.torvivel.venus.activity.localarea.ApplyZhiyeAvatarActivityStep3;
import cn.torvivel.venus.activity.localarea.ApplyZhiyeAvatarActivityStep4;
import cn.torvivel.venus.activity.localarea.CertificateInfoActivity;
import cn.torvivel.venus.activity.localarea.ChooseAvatarOrgNewActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaAuthActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaDetailActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaListActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaListMyActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaSettleActivity;
import cn.torvivel.venus.activity.localarea.LocalAreaSettleDirectActivity;
import cn.torvivel.venus.activity.localarea.MyLocalAreaListActivity;
import cn.torvivel.venus.activity.localarea.RenzhengDetailActivity;
import venus.stub.AreaApi;
import venus.stub.Store;
import venus.stub.WalletApi;

/** The rules the area and certificate jobs rest on: what an edit keeps, how an area is entered, what an application needs. */
@RunWith(RobolectricTestRunner.class)
public class AreaRulesTest {

    /**
     * Builds a full record, then edits one field per section on a fresh screen. It compares the
     * picture keys and dates afterwards with a snapshot taken before the edit.
     */
    @Test
    public void anEditOfTheRecordKeepsTheDatesAndPicturesNotPickedAgain() throws Exception {
        Store.User me = Stand.newUser("钱多", true);
        Flow.signIn(me);
        CertificateInfoActivity info = Stand.launch(CertificateInfoActivity.class, new Intent(app(), CertificateInfoActivity.class));
        Stand.until("the record to load", () -> !shown(info, R.id.back_top_progress));
        type(info, R.id.zhengshu_phone_text, "13700137000");
        type(info, R.id.zhengshu_name_text, "钱多");
        type(info, R.id.zhengshu_country_text, "中国");
        type(info, R.id.zhengshu_city_text, "无锡");
        camera(info, R.id.zhengshu_idcard_photo1_layout);
        click(info, R.id.zhengshu_save_base);
        // optJSONObject and optString return an empty string while the base is missing, so the
        // poll does not throw before the first save lands.
        Stand.until("the base info saved", () -> !record(me).optJSONObject("base").optString("idcardFront").isEmpty());
        String firstFront = record(me).getJSONObject("base").getString("idcardFront");
        // Picking the front picture a second time must replace the stored key; the next wait
        // proves that it changes.
        camera(info, R.id.zhengshu_idcard_photo1_layout);
        click(info, R.id.zhengshu_save_base);
        Stand.until("the front picked again saved", () -> !firstFront.equals(record(me).optJSONObject("base").optString("idcardFront")));
        date(info, R.id.zhengshu_work_time_start_edit1, 2010, 9, 1);
        date(info, R.id.zhengshu_work_time_end_edit1, 2016, 1, 31);
        type(info, R.id.zhengshu_work_name_edit1, "无锡人才中心");
        type(info, R.id.zhengshu_work_zhiwu_edit1, "顾问");
        // No wait after the work save; the later wait for the history covers both the work and the
        // training sections.
        click(info, R.id.zhengshu_save_work);
        date(info, R.id.zhengshu_peixun_time_start_edit1, 2013, 4, 1);
        date(info, R.id.zhengshu_peixun_time_end_edit1, 2013, 4, 30);
        type(info, R.id.zhengshu_peixun_lesson_edit1, "生涯规划");
        type(info, R.id.zhengshu_peixun_jigou_edit1, "江南大学");
        camera(info, R.id.zhengshu_peixun_img1);
        click(info, R.id.zhengshu_save_peixun);
        Stand.until("the history saved", () -> record(me).optJSONArray("workList").length() == 1
                && record(me).optJSONArray("trainList").length() == 1);
        // The snapshot holds the second front key and the first training scan.
        JSONObject before = record(me);
        click(info, R.id.back_top_back);

        // The screen is relaunched, so it works only from what the server returns.
        CertificateInfoActivity edit = Stand.launch(CertificateInfoActivity.class, new Intent(app(), CertificateInfoActivity.class));
        // The training lesson is the last field to be loaded, so the test waits for it.
        Stand.until("the record shown", () -> "生涯规划".equals(text(edit, R.id.zhengshu_peixun_lesson_edit1)));
        type(edit, R.id.zhengshu_city_text, "苏州");
        click(edit, R.id.zhengshu_save_base);
        Stand.until("the city saved", () -> "苏州".equals(record(me).optJSONObject("base").optString("city")));
        type(edit, R.id.zhengshu_work_zhiwu_edit1, "主任顾问");
        click(edit, R.id.zhengshu_save_work);
        Stand.until("the job saved", () -> "主任顾问".equals(row(me, "workList").optString("job")));
        type(edit, R.id.zhengshu_peixun_lesson_edit1, "生涯规划（初级）");
        click(edit, R.id.zhengshu_save_peixun);
        Stand.until("the course saved", () -> "生涯规划（初级）".equals(row(me, "trainList").optString("courseName")));
        // Saves the same training row twice; each save must update it in place, and row 0 is still
        // the one edited.
        type(edit, R.id.zhengshu_peixun_lesson_edit1, "生涯规划（中级）");
        click(edit, R.id.zhengshu_save_peixun);
        Stand.until("the course saved again", () -> "生涯规划（中级）".equals(row(me, "trainList").optString("courseName")));

        JSONObject after = record(me);
        // The city was changed without picking a picture, yet the front key stayed the same.
        assertEquals(before.getJSONObject("base").getString("idcardFront"), after.getJSONObject("base").getString("idcardFront"));
        JSONObject work = after.getJSONArray("workList").getJSONObject(0);
        // Dates were never touched on the edit screen, but they survive every save unchanged.
        assertEquals("2010-09-01 00:00:00 2016-01-31 00:00:00", work.getString("beginTime") + " " + work.getString("endTime"));
        JSONObject train = after.getJSONArray("trainList").getJSONObject(0);
        assertEquals("2013-04-01 00:00:00 2013-04-30 00:00:00", train.getString("beginTime") + " " + train.getString("endTime"));
        // The training scan key is unchanged after two training saves.
        assertEquals(before.getJSONArray("trainList").getJSONObject(0).getString("scanPic"), train.getString("scanPic"));
    }

    /**
     * One user uses up area 4's settle code. A second user enters area 2 by paying and area 3 by
     * review after binding. The test then checks how the area lists, the organisation list and the
     * character choice follow entering and ending.
     */
    @Test
    public void anAreaIsEnteredOnlyTheWaysItOffersAndItsListsFollow() throws Exception {
        Store store = Stand.server().store();
        Store.User first = Stand.newUser("吴先", true);
        Flow.signIn(first);
        LocalAreaListActivity areas = areas();
        // List row 3 settles by code. Its settle screen hides both back_top_group and the
        // attachment layout, unlike area 1's screen in AreaJobsTest.
        LocalAreaDetailActivity law = detail(areas, 3, true);
        LocalAreaSettleActivity byCode = open(law, LocalAreaSettleActivity.class);
        assertTrue(!shown(byCode, R.id.back_top_group) && !shown(byCode, R.id.settle_attach_layout));
        type(byCode, R.id.settle_code_edit, "FL-6601");
        click(byCode, R.id.settle_code_btn);
        toast("入驻成功，您可以创建该专区相关的化身了");

        Store.User me = Stand.newUser("孙悦", true);
        Flow.signIn(me);
        // A balance of 10 falls short of the 30 that direct entering costs, so the first try is
        // refused.
        store.credit(me.id, 10);
        LocalAreaListActivity list = areas();
        law = detail(list, 3, true);
        byCode = open(law, LocalAreaSettleActivity.class);
        type(byCode, R.id.settle_code_edit, "FL-6601");
        click(byCode, R.id.settle_code_btn);
        // The code already used by the first user is refused for the second, so each settle code
        // works once.
        toast("入驻码已被使用");
        click(byCode, R.id.back_top_back);

        LocalAreaDetailActivity shanghai = detail(list, 1, true);
        // Row 1 is area 2, settled by paying directly.
        LocalAreaSettleDirectActivity direct = open(shanghai, LocalAreaSettleDirectActivity.class);
        assertEquals("上海情感专区", text(direct, R.id.local_area_settle_name));
        click(direct, R.id.settle_direct_btn);
        toast("余额不足，请先充值");
        // The refused payment leaves the user with no standing in area 2.
        assertEquals(AreaApi.NONE, AreaApi.standing(store, me.id, 2));
        // 10 plus 40 gives 50; entering takes 30, which leaves the 20 asserted below.
        store.credit(me.id, 40);
        click(direct, R.id.settle_direct_btn);
        toast("入驻成功，您可以创建该专区相关的化身了");
        back(shanghai, direct);
        Stand.until("the direct entering shown", () -> "1".equals(text(shanghai, R.id.local_enter_all)));
        assertEquals(20, store.balance(me.id));
        // The first bill listed is the charge for entering, recorded as a quantity of 30.
        WalletApi.Bill bill = WalletApi.bills(store, me.id).get(0);
        assertEquals("30 入驻专区：上海情感专区", bill.quantity + " " + bill.comment);

        // Row 2 is area 3. Settle is not pressed yet because the identity must be bound first,
        // which the auth screen does next.
        LocalAreaDetailActivity career = detail(list, 2, false);
        click(career, R.id.local_bottom_btn2);
        LocalAreaAuthActivity auth = open(career, LocalAreaAuthActivity.class);
        type(auth, R.id.local_area_auth_code, "ZYFZ2016");
        click(auth, R.id.local_area_auth_btn);
        back(career, auth);
        Stand.until("the identity shown", () -> "1".equals(text(career, R.id.local_user_all)));
        click(career, R.id.local_bottom_btn3);
        LocalAreaSettleActivity byReview = open(career, LocalAreaSettleActivity.class);
        // Area 3 settles by review: attachments are shown and the code layout is hidden.
        assertTrue(shown(byReview, R.id.settle_attach_layout) && !shown(byReview, R.id.settle_code_layout));
        click(byReview, R.id.settle_attachment_1);
        // gallery picks a file by name, and each attachment's label shows that name.
        gallery(byReview, "diploma.jpg");
        click(byReview, R.id.settle_attachment_2);
        gallery(byReview, "award.jpg");
        assertEquals("diploma.jpg award.jpg", text(byReview, R.id.settle_attachment_1_text) + " "
                + text(byReview, R.id.settle_attachment_2_text));
        click(byReview, R.id.settle_attach_btn);
        toast("提交审核成功");
        back(career, byReview);
        // A pending review hides the settle button, as entering does.
        Stand.until("the review shown", () -> !shown(career, R.id.local_bottom_btn3));
        assertEquals(AreaApi.REVIEWING, AreaApi.standing(store, me.id, 3));
        // Approves the entry in the Store; true reports that the decision was applied, and the
        // standing becomes ENTERED.
        assertTrue(AreaApi.decideEntry(store, me.id, 3, true));
        assertEquals(AreaApi.ENTERED, AreaApi.standing(store, me.id, 3));

        MyLocalAreaListActivity mine = Stand.launch(MyLocalAreaListActivity.class, new Intent(app(), MyLocalAreaListActivity.class));
        // The first tab lists only the areas where an identity is bound. Area 2 was entered by
        // paying without binding, so it is not listed.
        Stand.until("my bound areas", () -> List.of("职业发展专区").equals(rows(mine, R.id.my_local_area_list, R.id.local_item_name)));
        click(mine, R.id.group_top_radio_2);
        // The second tab holds the other three of the four areas.
        Stand.until("the others", () -> rows(mine, R.id.my_local_area_list, R.id.local_item_name).size() == 3);
        // Ends the entering of area 2 in the Store before the next screens load.
        AreaApi.endEntry(store, me.id, 2);
        LocalAreaListMyActivity entered = Stand.launch(LocalAreaListMyActivity.class, new Intent(app(), LocalAreaListMyActivity.class));
        // The entered list still shows ended area 2 next to area 3, while its standing drops to
        // NONE.
        Stand.until("the areas I entered, ended ones too", () -> List.of("上海情感专区", "职业发展专区").equals(
                rows(entered, R.id.local_area_list, R.id.local_item_name)));
        assertEquals(AreaApi.NONE, AreaApi.standing(store, me.id, 2));

        ChooseAvatarOrgNewActivity org = Stand.launch(ChooseAvatarOrgNewActivity.class, new Intent(app(), ChooseAvatarOrgNewActivity.class));
        click(org, R.id.group_top_radio_2);
        // The organisation picker lists only the area the user is in now, so ended area 2 is left
        // out.
        Stand.until("the areas I am in now", () -> List.of("职业发展专区").equals(rows(org, R.id.list_view, R.id.checkbox_item_name)));
        // The area id goes in as a string extra. Area 2 still lists two characters, but choosing
        // one is refused because no certification is held.
        ChooseCharactersActivity ended = Stand.launch(ChooseCharactersActivity.class,
                new Intent(app(), ChooseCharactersActivity.class).putExtra(".local_area_id", "2"));
        Stand.until("the area's characters", () -> rows(ended, R.id.choose_characters_list, R.id.choose_character_name).size() == 2);
        tapRow(ended, R.id.choose_characters_list, 0);
        toast("对不起，您还不能使用该角色原型，请先去完成认证");
        ChooseCharactersActivity current = Stand.launch(ChooseCharactersActivity.class,
                new Intent(app(), ChooseCharactersActivity.class).putExtra(".local_area_id", "3"));
        Stand.until("the area's character", () -> List.of("职业规划师").equals(
                rows(current, R.id.choose_characters_list, R.id.choose_character_name)));
        tapRow(current, R.id.choose_characters_list, 0);
        // Choosing a character finishes the screen, so the test waits for isFinishing before
        // reading the result.
        Stand.until("the character chosen", current::isFinishing);
        // The result carries the chosen avatar id as a string, 9005 for area 3's one character.
        assertEquals("9005", shadowOf(current).getResultIntent().getStringExtra(".avatar_id"));
    }

    /**
     * Shows that both the work and the training steps of a career application refuse to go on
     * without dates. It then rejects the application, reopens it filled in, edits and resends it,
     * and checks that later applications of other types reuse the base info.
     */
    @Test
    public void aCareerApplicationNeedsItsDatesAndAnUnpassedOneIsEditedAndSentAgain() throws Exception {
        Store store = Stand.server().store();
        Store.User me = Stand.newUser("冯远", true);
        Flow.signIn(me);
        // Certificate 3 of type 2 with status 0 opens the multi-step career flow; the same intent
        // is reused later with status 3.
        Intent intent = new Intent(app(), RenzhengDetailActivity.class).putExtra(".zhengshu_id", "3")
                .putExtra(".zhengshu_type", 2).putExtra(".zhengshu_status", 0);
        RenzhengDetailActivity detail = Stand.launch(RenzhengDetailActivity.class, intent);
        click(detail, R.id.zhengshu_detail_button);
        ApplyZhiyeAvatarActivity base = open(detail, ApplyZhiyeAvatarActivity.class);
        Stand.until("the base info to load", () -> !shown(base, R.id.back_top_progress));
        type(base, R.id.zhengshu_phone_text, "13600136000");
        type(base, R.id.zhengshu_name_text, "冯远");
        type(base, R.id.zhengshu_country_text, "中国");
        type(base, R.id.zhengshu_city_text, "合肥");
        click(base, R.id.zhiye_next_btn1);
        ApplyZhiyeAvatarActivityStep2 work = open(base, ApplyZhiyeAvatarActivityStep2.class);
        type(work, R.id.zhengshu_work_name_edit1, "合肥人社局");
        type(work, R.id.zhengshu_work_zhiwu_edit1, "职业指导师");
        click(work, R.id.zhiye_next_btn2);
        // Name and job are typed, but the missing start date still blocks the next step.
        toast("请选择工作开始时间");
        date(work, R.id.zhengshu_work_time_start_edit1, 2011, 3, 1);
        date(work, R.id.zhengshu_work_time_end_edit1, 2016, 2, 29);
        click(work, R.id.zhiye_next_btn2);
        ApplyZhiyeAvatarActivityStep3 train = open(work, ApplyZhiyeAvatarActivityStep3.class);
        type(train, R.id.zhengshu_peixun_lesson_edit1, "职业指导");
        type(train, R.id.zhengshu_peixun_jigou_edit1, "安徽大学");
        camera(train, R.id.zhengshu_peixun_img1);
        click(train, R.id.zhiye_next_btn3);
        toast("请选择培训开始时间");
        // The step may show no dialog at all, or a progress dialog that is no longer showing;
        // either way nothing was sent.
        assertTrue("nothing is sent without the dates", !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        date(train, R.id.zhengshu_peixun_time_start_edit1, 2012, 5, 1);
        date(train, R.id.zhengshu_peixun_time_end_edit1, 2012, 5, 20);
        click(train, R.id.zhiye_next_btn3);
        ApplyZhiyeAvatarActivityStep4 files = open(train, ApplyZhiyeAvatarActivityStep4.class);
        click(files, R.id.apply_disclaimer_checkbox);
        click(files, R.id.confirm_to_apply);
        toast("提交成功，请耐心等待审核");
        // Only certificate 3 is checked for a pending state, right after the submit toast.
        assertEquals(AreaApi.UNREVIEWED, AreaApi.certificateStatus(store, me.id, 3));
        JSONObject sent = AreaApi.record(store, me.id, 3L);
        // The start date 2012, 5, 1 reaches the Store as "2012-05-01 00:00:00".
        assertEquals("职业指导 2012-05-01 00:00:00", row(sent, "trainList").getString("courseName") + " "
                + row(sent, "trainList").getString("beginTime"));

        // Rejects the application; false is the verdict, and true reports that the review was
        // applied.
        assertTrue(AreaApi.review(store, me.id, 3, false));
        // putExtra replaces status 0 with 3 on the same intent, so only the status differs from
        // the first launch.
        RenzhengDetailActivity again = Stand.launch(RenzhengDetailActivity.class, intent.putExtra(".zhengshu_status", 3));
        Stand.until("the apply button again", () -> shown(again, R.id.zhengshu_detail_button));
        click(again, R.id.zhengshu_detail_button);
        ApplyZhiyeAvatarActivity base2 = open(again, ApplyZhiyeAvatarActivity.class);
        // Each step is filled from the rejected application, so the test waits for a known value
        // before editing.
        Stand.until("my base info", () -> "冯远".equals(text(base2, R.id.zhengshu_name_text)));
        click(base2, R.id.zhiye_next_btn1);
        ApplyZhiyeAvatarActivityStep2 work2 = open(base2, ApplyZhiyeAvatarActivityStep2.class);
        Stand.until("my work", () -> "职业指导师".equals(text(work2, R.id.zhengshu_work_zhiwu_edit1)));
        type(work2, R.id.zhengshu_work_zhiwu_edit1, "高级职业指导师");
        click(work2, R.id.zhiye_next_btn2);
        ApplyZhiyeAvatarActivityStep3 train2 = open(work2, ApplyZhiyeAvatarActivityStep3.class);
        Stand.until("my training", () -> "职业指导".equals(text(train2, R.id.zhengshu_peixun_lesson_edit1)));
        type(train2, R.id.zhengshu_peixun_jigou_edit1, "中国科学技术大学");
        click(train2, R.id.zhiye_next_btn3);
        ApplyZhiyeAvatarActivityStep4 files2 = open(train2, ApplyZhiyeAvatarActivityStep4.class);
        click(files2, R.id.apply_disclaimer_checkbox);
        click(files2, R.id.confirm_to_apply);
        toast("提交成功，请耐心等待审核");
        sent = AreaApi.record(store, me.id, 3L);
        // The job was retyped and the dates were never picked again, yet the dates from the first
        // application are kept.
        assertEquals("高级职业指导师 2011-03-01 00:00:00 2016-02-29 00:00:00", row(sent, "workList").getString("job") + " "
                + row(sent, "workList").getString("beginTime") + " " + row(sent, "workList").getString("endTime"));
        assertEquals("中国科学技术大学 2012-05-20 00:00:00", row(sent, "trainList").getString("institution") + " "
                + row(sent, "trainList").getString("endTime"));
        // No picture was taken this time, but the training scan key from the first submission is
        // still there.
        assertTrue(!row(sent, "trainList").getString("scanPic").isEmpty());
        // Sending again puts the certificate back to UNREVIEWED.
        assertEquals(AreaApi.UNREVIEWED, AreaApi.certificateStatus(store, me.id, 3));

        // Certificate 1 of type 0 opens a single-page application that starts from the base info
        // already saved.
        RenzhengDetailActivity emotion = Stand.launch(RenzhengDetailActivity.class, new Intent(app(), RenzhengDetailActivity.class)
                .putExtra(".zhengshu_id", "1").putExtra(".zhengshu_type", 0).putExtra(".zhengshu_status", 0));
        click(emotion, R.id.zhengshu_detail_button);
        ApplyQingganAvatarActivity one = open(emotion, ApplyQingganAvatarActivity.class);
        Stand.until("my base info", () -> "冯远".equals(text(one, R.id.zhengshu_name_text)));
        type(one, R.id.zhengshu_city_text, "芜湖");
        click(one, R.id.apply_disclaimer_checkbox);
        click(one, R.id.confirm_to_apply);
        toast("提交成功，请耐心等待审核");
        // The phone and name come from the career application, and only the city is new.
        JSONObject kept = AreaApi.record(store, me.id, 1L).getJSONObject("base");
        assertEquals("13600136000 冯远 芜湖", kept.getString("phone") + " " + kept.getString("realname") + " "
                + kept.getString("city"));
        // Certificate 4 of type 3 shows the city changed on the last application, so each
        // application starts from the latest base info.
        RenzhengDetailActivity other = Stand.launch(RenzhengDetailActivity.class, new Intent(app(), RenzhengDetailActivity.class)
                .putExtra(".zhengshu_id", "4").putExtra(".zhengshu_type", 3).putExtra(".zhengshu_status", 0));
        click(other, R.id.zhengshu_detail_button);
        ApplyOtherActivity four = open(other, ApplyOtherActivity.class);
        Stand.until("my base info", () -> "芜湖".equals(text(four, R.id.zhengshu_city_text)));
        click(four, R.id.apply_disclaimer_checkbox);
        click(four, R.id.confirm_to_apply);
        toast("提交成功，请耐心等待审核");
        assertEquals(AreaApi.UNREVIEWED, AreaApi.certificateStatus(store, me.id, 4));
    }

    /**
     * The first entry of the named list in a record already fetched.
     */
    static JSONObject row(JSONObject record, String list) {
        return record.optJSONArray(list).optJSONObject(0);
    }

    static LocalAreaListActivity areas() {
        LocalAreaListActivity list = Stand.launch(LocalAreaListActivity.class, new Intent(app(), LocalAreaListActivity.class));
        // The list is ready once all four seeded areas show.
        Stand.until("the areas", () -> rows(list, R.id.local_area_list, R.id.local_item_name).size() == 4);
        return list;
    }

    /** Opens the area's detail from the list; settle: presses its 入驻 button. */
    static LocalAreaDetailActivity detail(LocalAreaListActivity list, int row, boolean settle) {
        tapRow(list, R.id.local_area_list, row);
        LocalAreaDetailActivity detail = open(list, LocalAreaDetailActivity.class);
        // group_bottom shows once the detail has loaded, so the buttons exist before any click.
        Stand.until("the detail", () -> shown(detail, R.id.group_bottom));
        if (settle) {
            click(detail, R.id.local_bottom_btn3);
        }
        return detail;
    }

    /**
     * Reads the user's general record afresh on each call, so a Stand.until poll sees the latest
     * save.
     */
    static JSONObject row(Store.User user, String list) {
        return row(record(user), list);
    }
}
