/*
 * Checks the layers the screens are built on, each test on its own. It covers how
 * StringServiceCallback classifies JSON answers and how HttpKit posts form pairs to the local
 * server. It also covers the SessionContext singleton, PropUtils settings, SimpleDate parsing and
 * ORMLite DAO queries over message history. Tests that take a shared resource, the DB helper or a
 * second server, give it back in a finally block.
 */
package cn.torvivel.venus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.SimpleDate;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.net.HttpKit;
import org.apache.http.util.EntityUtils;
import venus.stub.Store;
import venus.stub.VenusServer;

/** The rules everything rests on: the answer convention, HttpKit's bodies, the session, the settings, dates, the DB. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * The Robolectric application context, passed to PropUtils, SessionContext and
     * OpenHelperManager alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void successIsAnAnswerWithoutErrcodeOrWithErrcodeZero() throws Exception {
        // An answer with no errcode key at all still counts as success, whatever other fields it
        // carries.
        assertTrue(StringServiceCallback.fromJson(new JSONObject("{\"price\":\"12\"}")).isSuccess());
        assertTrue(StringServiceCallback.fromJson(new JSONObject("{\"errcode\":0}")).isSuccess());
        // A non-zero errcode makes a refusal: the numeric 60000 comes back from getCode as the
        // string "60000", and errmsg becomes the message.
        StringServiceCallback refused = StringServiceCallback.fromJson(
                new JSONObject("{\"errcode\":60000,\"errmsg\":\"已关注\",\"price\":\"12\"}"));
        assertFalse(refused.isSuccess());
        assertEquals("60000", refused.getCode());
        assertEquals("已关注", refused.getMessage());
        // The price key is present in this JSON, yet a refusal must leave it null.
        assertNull("fields of a refusal are not read", refused.getPrice());
    }

    @Test
    public void httpKitSendsAFlatJsonObjectThatTheServerReads() throws Exception {
        // The new user's phone is what the token endpoint takes as its login field.
        Store.User user = Stand.newUser("阿木", false);
        List<NameValuePair> form = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("field", user.phone), new BasicNameValuePair("password", "secret"));
        Header[] headers = {new BasicHeader("Content-Type", "application/json")};
        // postJson is given name/value pairs. The userid check proves the server read field and
        // password out of the body HttpKit built.
        String answer = EntityUtils.toString(HttpKit.postJson(
                PropUtils.getApiHost(context) + "/v2/token?grant_type=password", headers, form).getEntity(), "UTF-8");
        assertEquals(user.id, new JSONObject(answer).getLong("userid"));
        // An unknown path yields null from getStringResponse instead of an exception.
        assertNull(HttpKit.getStringResponse(PropUtils.getApiHost(context) + "/v2/no/such/path"));
    }

    @Test
    public void theSessionOutlivesItsObjectUntilItIsCleared() {
        // getInstance is called again for every step, so the values must survive between separate
        // calls, not just on one object.
        SessionContext.getInstance(context).setToken("t-1");
        SessionContext.getInstance(context).setAccountNO(42L);
        assertEquals("t-1", SessionContext.getInstance(context).getToken());
        assertEquals(Long.valueOf(42), SessionContext.getInstance(context).getAccountNO());
        // After clearAllData the token reads back as null.
        SessionContext.getInstance(context).clearAllData();
        assertNull(SessionContext.getInstance(context).getToken());
    }

    @Test
    public void theSettingsPointAtThisMachine() {
        // All three hosts and the socket host must point at loopback, so no test reaches an
        // outside machine.
        assertTrue(PropUtils.getApiHost(context).startsWith("http://127.0.0.1:"));
        assertTrue(PropUtils.getWebHost(context).startsWith("http://127.0.0.1:"));
        assertTrue(PropUtils.getH5Host(context).startsWith("http://127.0.0.1:"));
        assertEquals("127.0.0.1", PropUtils.getValue(context, "socket.host"));
        assertNotNull(PropUtils.getValue(context, "qinggan"));
    }

    @Test
    public void theCataloguePicturesAreOnTheAddressOfTheServerThatNamesThem() throws Exception {
        // A second server runs beside the shared one, so the test can see whose address a picture
        // URL carries.
        VenusServer other = VenusServer.start(0, 0);
        try {
            // For each server, the gift's imgUrl must start with that same server's host and port,
            // so picture links follow the server that serves the catalogue.
            for (VenusServer server : new VenusServer[]{other, Stand.server()}) {
                String host = "http://127.0.0.1:" + server.httpPort();
                String gift = HttpKit.getStringResponse(host + "/v2/gifts/1");
                String picture = new JSONObject(gift).getString("imgUrl");
                assertTrue(picture, picture.startsWith(host + "/static/"));
                HttpResponse answer = HttpKit.get(picture);
                assertEquals("image/png", answer.getFirstHeader("Content-Type").getValue());
                // ImageIO.read returns null for bytes it cannot decode, so a non-null result
                // proves the body is a real image.
                assertNotNull(ImageIO.read(answer.getEntity().getContent()));
            }
            // A picture that does not exist gives null rather than a body.
            assertNull(HttpKit.getStringResponse("http://127.0.0.1:" + other.httpPort() + "/static/gift/none.png"));
        } finally {
            // Stopped in finally so its ports are freed even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void datesGoBothWaysAndBadOnesAreNull() {
        // The format is year-month-day hours:minutes:seconds, and it round-trips to the identical
        // string.
        Date date = SimpleDate.fromLocaleString("2016-05-14 15:00:00");
        assertEquals("2016-05-14 15:00:00", SimpleDate.toLocaleString(date));
        // Any other layout, here day/month/year, parses to null instead of throwing.
        assertNull(SimpleDate.fromLocaleString("14/05/2016"));
    }

    @Test
    public void theEntitiesAnswerTheQueriesTheScreensMake() throws Exception {
        // OpenHelperManager counts users of the helper, and the releaseHelper in finally balances
        // this getHelper.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Account account = new Account();
            account.setId(7L);
            helper.getAccountDao().create(account);
            Actor actor = new Actor();
            actor.setId(900L);
            actor.setName("知心姐姐");
            helper.getActorDao().create(actor);
            // One unread and one read row are stored for the same pair, so the unread filter must
            // return exactly one row.
            for (boolean unread : new boolean[]{true, false}) {
                WithActorMessageHistory row = new WithActorMessageHistory();
                row.setAccount(account);
                row.setActor(actor);
                row.setType(1);
                row.setChat_type(1);
                row.setContent("你好");
                row.setUnread(unread);
                row.setCreateTime(new Date());
                helper.getWithActorMessageHistoryDao().create(row);
            }
            // The where clause uses the column names account_id and actor_id, which the screens'
            // queries rely on.
            List<WithActorMessageHistory> unread = helper.getWithActorMessageHistoryDao().queryBuilder()
                    .where().eq("account_id", 7L).and().eq("actor_id", 900L).and().eq("unread", true).query();
            assertEquals(1, unread.size());
            // The query fills the foreign actor, and refresh reloads its columns from the actor
            // table before the name is checked.
            helper.getActorDao().refresh(unread.get(0).getActor());
            assertEquals("知心姐姐", unread.get(0).getActor().getName());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
