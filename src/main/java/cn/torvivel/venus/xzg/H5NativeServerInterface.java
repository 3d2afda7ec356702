package cn.torvivel.venus.xzg;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.Robot;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class H5NativeServerInterface {
    private static final String tag = H5NativeServerInterface.class.getName();

    private H5BaseActivity h5BaseActivity;

    public H5NativeServerInterface(H5BaseActivity h5BaseActivity) {
        this.h5BaseActivity = h5BaseActivity;
    }

    /**
     * 关注TA
     *
     * @param id 用户ID
     * @param type 用户类型（1 机器人，2 陪护）
     */
    @JavascriptInterface public boolean guanzhu(long id, int type) {
        boolean success = false;

        if (1 == type) {
            String url = PropUtils.getApiHost(h5BaseActivity)
                    + "/v2/users/infos/robots/{id}?token={token}";

            String token = SessionContext.getInstance(h5BaseActivity).getToken();

            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

            /**
             * 取得机器人详情
             * {id} : 机器人ID <br/>
             * {token} : 用户Token <br/>
             */
            try {
                String body = restTemplate.getForObject(url, String.class, id, token);

                JSONObject jData = new JSONObject(body);

                DatabaseHelper db = OpenHelperManager.getHelper(h5BaseActivity, DatabaseHelper.class);

                Long accountno = SessionContext.getInstance(h5BaseActivity).getAccountNO();
                Account account = db.getAccountDao().queryForId(accountno);

                Robot robot = new Robot();

                // 机器人ID
                robot.setId(id);
                // 机器人名称
                robot.setName(jData.optString("name"));
                // 机器人头像
                robot.setHead(jData.optString("headIcon"));
                // 机器人性格
                robot.setCharacter(jData.optString("character"));
                // 所属账户
                robot.setAccount(account);
                db.getRobotDao().createOrUpdate(robot);

                OpenHelperManager.releaseHelper();

                List<Lover> lovers = (List<Lover>) FileKit.getObject(h5BaseActivity, "friends_robot_" + account.getAccountno());
                if (null == lovers) {
                    lovers = new ArrayList<>();
                }

                Lover lover = new Lover();
                // 类型
                lover.type = 1;
                // 可用性
                lover.status = 1;
                // 头像
                lover.head = robot.getHead();
                // ID
                lover.id = robot.getId();
                // 名称
                lover.name = robot.getName();
                // 性别
                lover.gender = robot.getGender();
                // 性格
                lover.character = robot.getCharacter();

                if (!lovers.contains(lover)) lovers.add(lover);
                FileKit.save(h5BaseActivity, lovers, "friends_robot_" + account.getAccountno());

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                MyToast.show("关注TA失败");
            }

        } else if (2 == type) {
            String url = PropUtils.getApiHost(h5BaseActivity)
                    + "/v2/users/infos/avatars/{id}?token={token}";
            String token = SessionContext.getInstance(h5BaseActivity).getToken();

            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

            /**
             * 取得陪护详情<br/>
             * {id} : 陪护ID <br/>
             * {token} : 用户Token <br/>
             */
            try {
                String body = restTemplate.getForObject(url, String.class, id, token);

                JSONObject jData = new JSONObject(body);

                DatabaseHelper db = OpenHelperManager.getHelper(h5BaseActivity, DatabaseHelper.class);

                Long accountno = SessionContext.getInstance(h5BaseActivity).getAccountNO();
                Account account = db.getAccountDao().queryForId(accountno);

                Actor actor = new Actor();

                // 陪护ID
                actor.setId(id);
                // 陪护名称
                actor.setName(jData.optString("name"));
                // 陪护的头像为照片路径
                actor.setHead(jData.optString("headIcon"));
                // 陪护性格
                actor.setCharacter(jData.getJSONObject("prototype").optString("character"));
                // 陪护在线状态
                actor.setStatus(jData.optInt("onlineStatus"));
                // 所属账户
                actor.setAccount(account);
                db.getActorDao().createOrUpdate(actor);

                OpenHelperManager.releaseHelper();

                List<Lover> lovers = (List<Lover>) FileKit.getObject(h5BaseActivity, "friends_actor_" + account.getAccountno());
                if (null == lovers) {
                    lovers = new ArrayList<>();
                }

                Lover lover = new Lover();
                lover.type = 2;
                lover.status = actor.getStatus();
                lover.head = actor.getHead();
                lover.id = actor.getId();
                lover.name = actor.getName();
                lover.gender = actor.getGender();
                lover.character = actor.getCharacter();

                if (!lovers.contains(lover)) lovers.add(lover);
                FileKit.save(h5BaseActivity, lovers, "friends_actor_" + account.getAccountno());

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                MyToast.show("关注TA失败");
            }
        }

        return success;
    }

    /**
     * 给陪护留言
     *
     * @param id 陪护ID
     */
    @JavascriptInterface public void leaveMessage(long id) {
        boolean ok = guanzhu(id, 2);
        if (ok) {
            Intent intent = new Intent(h5BaseActivity, ChatActivity.class);
            intent.putExtra("target_id", id);
            intent.putExtra("flag", 2);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            h5BaseActivity.startActivity(intent);
        }
    }

    /**
     * 向陪护/机器人发起聊天（开始聊天）
     *
     * @param id 用户ID
     * @param type 用户类型（1 机器人，2 陪护）
     */
    @JavascriptInterface public void startChatting(long id, int type) {
        boolean ok = guanzhu(id, type);
        if (ok) {
            if (1 == type) {
                Intent intent = new Intent(h5BaseActivity, ChatActivity.class);
                intent.putExtra("target_id", id);
                intent.putExtra("flag", 1);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                h5BaseActivity.startActivity(intent);
            } else if (2 == type) {
                // 开启新的一对一实时聊天
                Intent intent = new Intent(h5BaseActivity, ChatNowP2PActivity.class);
                intent.putExtra(".chatnow_type", 1);
                intent.putExtra(".chatnow_1on1_outside", true);
                intent.putExtra(".chatnow_1on1_actor_id", id);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                h5BaseActivity.startActivity(intent);
            }
        }
    }

}
