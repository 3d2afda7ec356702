// Stand-in for the Venus backend: the web host (/web) and the H5 host (/h5). Web: the article categories and lists
// the settings' keys qinggan/xinli/guanzhu point at, article pages, picture upload and publishing (callers:
// EmotionActivity, EmotionCat2Fragment, EmotionPostActivity via ServiceManagerPost), the psychological test and
// coupon activity pages (keys xinli_test, coupons_activity), the provider terms. H5: the entry page of FriendFragment
// (entry/search: the robots and active avatars, the lecture entrance) and a partner's page (entry/partner: follow,
// leave a message, start a chat through NativeApp_server), the MBTI test page.
package venus.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import venus.stub.VenusServer.ApiError;
import venus.stub.VenusServer.Request;

public class WebApi {

    public static final int ERR_FIELD_MISSING = 41005;
    public static final int ERR_NOT_FOUND = 40400;
    public static final int ERR_NO_FILE = 43001;

    /** One article of a category. */
    public static class Article {
        public final long id;
        public final String major;
        public final String minor;
        public final String title;
        public final String content;
        /** Ids of its uploaded pictures. */
        public final List<String> pictures;
        /** The author's user id, 0 for the catalogue's own articles. */
        public final long authorId;
        public final String createTime;

        Article(long id, String major, String minor, String title, String content, List<String> pictures,
                long authorId, String createTime) {
            this.id = id;
            this.major = major;
            this.minor = minor;
            this.title = title;
            this.content = content;
            this.pictures = pictures;
            this.authorId = authorId;
            this.createTime = createTime;
        }
    }

    private static final Map<VenusServer, WebApi> STATES = Collections.synchronizedMap(new LinkedHashMap<>());

    /** major category → (minor category → name), from the catalogue. */
    private final Map<String, Map<String, String>> categories = new LinkedHashMap<>();
    private final List<Article> articles = new ArrayList<>();
    private final Map<String, VenusServer.Bytes> pictures = new LinkedHashMap<>();
    private long nextArticleId = 1;
    private long nextPictureId = 1;

    private WebApi(JSONObject catalogue) {
        JSONObject cats = catalogue.optJSONObject("article_categories");
        if (cats != null) {
            for (String major : keys(cats)) {
                Map<String, String> minors = new LinkedHashMap<>();
                JSONArray list = cats.optJSONArray(major);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    minors.put(c.optString("minor"), c.optString("name"));
                }
                categories.put(major, minors);
            }
        }
        JSONArray list = catalogue.optJSONArray("articles");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            articles.add(new Article(nextArticleId++, a.optString("major"), a.optString("minor"), a.optString("title"),
                    a.optString("content"), new ArrayList<>(), 0, a.optString("createTime")));
        }
    }

    /** The web host's state of a running stand-in (articles, pictures). */
    public static WebApi of(VenusServer server) {
        return STATES.get(server);
    }

    public static void register(VenusServer server) {
        WebApi web = new WebApi(server.store().catalogue());
        STATES.put(server, web);
        server.route("GET", "/web/emotion/{major}", web::categoryList);
        server.route("GET", "/web/emotion/{major}/{minor}", web::articleList);
        server.route("GET", "/web/discovery/article/{id}", web::articlePage);
        server.route("GET", "/web/discovery/picture/{id}", web::picture);
        server.route("POST", "/web/discovery/upload", web::upload);
        server.route("POST", "/web/discovery/publish", web::publish);
        server.route("GET", "/web/discovery/providerTerm", req -> VenusServer.html("服务者协议",
                "<p>入驻成为服务者，即表示同意本协议：如实填写资质，尊重每一位用户。</p>"));
        server.route("GET", "/web/test/xinli", req -> userPage(req, "心理测试",
                "<p>选择一个测试开始：</p><ul><li>压力自评</li><li>情绪自评</li></ul>"));
        server.route("GET", "/web/activity/coupons", req -> userPage(req, "优惠活动",
                "<p>参加活动领取优惠券，在马上聊时使用。</p>"));

        server.route("GET", "/h5/entry/search", WebApi::entryPage);
        server.route("GET", "/h5/entry/partner", WebApi::partnerPage);
        server.route("GET", "/h5/test/mbti", req -> userPage(req, "MBTI性格测试", "<p>测一测你的性格类型</p>"));
    }

    /** A page of the signed-in user (token=); an unknown token gets the sign-in note instead. */
    static Object userPage(Request req, String title, String body) {
        Store.User user = req.store().userByToken(req.token());
        if (user == null) {
            return VenusServer.html(title, "<p>登录已失效，请重新登录</p>");
        }
        return VenusServer.html(title, "<p>" + VenusServer.escape(user.name) + "，你好</p>\n" + body);
    }

    // ------------------------------------------------------------------ the entry page (FriendFragment)

    /** GET /h5/entry/search?token= → the robots and the active avatars, each linking to its partner page; the lectures. */
    static Object entryPage(Request req) {
        Store store = req.store();
        StringBuilder body = new StringBuilder("<h3>机器人</h3>\n<ul>");
        for (Store.Robot r : store.robots()) {
            body.append("\n<li>").append(partnerLink(req, 1, r.id, r.name)).append(" ")
                    .append(VenusServer.escape(r.character)).append("</li>");
        }
        body.append("\n</ul>\n<h3>化身</h3>\n<ul>");
        for (Store.Avatar a : store.avatars()) {
            if (a.active) {
                body.append("\n<li>").append(partnerLink(req, 2, a.id, a.name)).append(" ")
                        .append(VenusServer.escape(store.avatarJson(a).optString("character"))).append("</li>");
            }
        }
        body.append("\n</ul>\n<h3>讲座</h3>\n<p><button onclick=\"NativeEntrance.gotoPage('group_entrance')\">进入讲座</button></p>");
        return userPage(req, "寻找服务", body.toString());
    }

    private static String partnerLink(Request req, int type, long id, String name) {
        return "<a href=\"/h5/entry/partner?type=" + type + "&amp;id=" + id + "&amp;token="
                + VenusServer.escape(req.token()) + "\">" + VenusServer.escape(name) + "</a>";
    }

    /**
     * GET /h5/entry/partner?type=1|2&id=&token= → a robot (1) or an active avatar (2) with follow, leave a message
     * (avatars) and start a chat: each first follows on the server as the app does (POST /v2/players/robots|avatars,
     * "already following" is fine, since the bridge keeps the partner locally in each case), then calls NativeApp_server.
     */
    static Object partnerPage(Request req) {
        Store store = req.store();
        int type = req.queryInt("type", 0);
        long id = req.queryInt("id", 0);
        Store.Robot robot = type == 1 ? store.robot(id) : null;
        Store.Avatar avatar = type == 2 ? store.avatar(id) : null;
        if (robot == null && (avatar == null || !avatar.active)) {
            return userPage(req, "伙伴", "<p>该伙伴不存在</p>");
        }
        String name = robot != null ? robot.name : avatar.name;
        String character = robot != null ? robot.character : store.avatarJson(avatar).optString("character");
        String selfDesc = robot != null ? robot.selfDesc : avatar.selfDesc;
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(VenusServer.escape(character)).append("</p>\n<p>")
                .append(VenusServer.escape(selfDesc)).append("</p>\n")
                .append("<p><button onclick=\"follow(function () { if (NativeApp_server.guanzhu(").append(id).append(", ")
                .append(type).append(")) NativeApp.show('已关注'); })\">关注TA</button>\n");
        if (avatar != null) {
            body.append("<button onclick=\"follow(function () { NativeApp_server.leaveMessage(").append(id)
                    .append("); })\">留言</button>\n");
        }
        body.append("<button onclick=\"follow(function () { NativeApp_server.startChatting(").append(id).append(", ")
                .append(type).append("); })\">开始聊天</button></p>\n")
                .append("<script>\nfunction follow(then) {\n    var x = new XMLHttpRequest();\n")
                .append("    x.open('POST', '/v2/players/").append(robot != null ? "robots" : "avatars").append("?token=")
                .append(VenusServer.escape(req.token())).append("');\n")
                .append("    x.setRequestHeader('Content-Type', 'application/json');\n")
                .append("    x.onload = function () {\n        var r = JSON.parse(x.responseText);\n")
                .append("        if (r.errcode == 0 || r.errcode == ").append(ProfileApi.ERR_ALREADY_FOLLOWING)
                .append(") then(); else NativeApp.show(r.errmsg);\n    };\n")
                .append("    x.send(JSON.stringify({avatarId: '").append(id).append("'}));\n}\n</script>");
        return userPage(req, name, body.toString());
    }

    // ------------------------------------------------------------------ articles

    /** GET /web/emotion/{major} → [{name, url, majorCategory, minorCategory}] (the tabs of EmotionActivity). */
    Object categoryList(Request req) {
        String major = req.param("major");
        Map<String, String> minors = categories.get(major);
        if (minors == null) {
            throw new ApiError(ERR_NOT_FOUND, "分类不存在");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : minors.entrySet()) {
            JSONObject json = new JSONObject();
            Store.put(json, "name", e.getValue());
            Store.put(json, "url", base(req) + "/web/emotion/" + major + "/" + e.getKey());
            Store.put(json, "majorCategory", major);
            Store.put(json, "minorCategory", e.getKey());
            list.put(json);
        }
        return list;
    }

    /** GET /web/emotion/{major}/{minor} → the category's articles, newest first. */
    Object articleList(Request req) {
        String major = req.param("major");
        String minor = req.param("minor");
        category(major, minor);
        JSONArray list = new JSONArray();
        for (Article a : articles(major, minor)) {
            JSONObject json = new JSONObject();
            Store.put(json, "articleId", String.valueOf(a.id));
            Store.put(json, "createTime", a.createTime);
            Store.put(json, "title", a.title);
            Store.put(json, "picture", a.pictures.isEmpty() ? "" : base(req) + "/web/discovery/picture/" + a.pictures.get(0));
            Store.put(json, "content", a.content);
            Store.put(json, "commentCount", "0");
            Store.put(json, "supportCount", "0");
            Store.put(json, "local_url", base(req) + "/web/discovery/article/" + a.id);
            list.put(json);
        }
        return list;
    }

    /** GET /web/discovery/article/{id} → the article as a page. */
    Object articlePage(Request req) {
        Article a = article(req.paramLong("id"));
        if (a == null) {
            return VenusServer.html("文章", "<p>文章不存在或已删除</p>");
        }
        StringBuilder body = new StringBuilder();
        body.append("<h3>").append(VenusServer.escape(a.title)).append("</h3>\n<p>")
                .append(VenusServer.escape(a.createTime)).append("</p>\n<p>")
                .append(VenusServer.escape(a.content)).append("</p>");
        for (String pic : a.pictures) {
            body.append("\n<img src=\"/web/discovery/picture/").append(pic).append("\" style=\"max-width:100%\">");
        }
        return VenusServer.html(a.title, body.toString());
    }

    /** GET /web/discovery/picture/{id} → an uploaded picture. */
    Object picture(Request req) {
        VenusServer.Bytes pic;
        synchronized (this) {
            pic = pictures.get(req.param("id"));
        }
        if (pic == null) {
            throw new ApiError(ERR_NOT_FOUND, "图片不存在");
        }
        return pic;
    }

    /** POST /web/discovery/upload (multipart, part fileUpload) → {"articlepic":{"articlepic_id":"..."}}. */
    Object upload(Request req) throws Exception {
        VenusServer.FilePart file = req.file("fileUpload");
        if (file == null || file.data.length == 0) {
            throw new ApiError(ERR_NO_FILE, "请选择图片");
        }
        String id;
        synchronized (this) {
            id = "ap" + nextPictureId++;
            pictures.put(id, new VenusServer.Bytes(file.contentType, file.data));
        }
        JSONObject pic = new JSONObject();
        Store.put(pic, "articlepic_id", id);
        JSONObject json = new JSONObject();
        Store.put(json, "articlepic", pic);
        return json;
    }

    /** POST /web/discovery/publish?token= {majorCategory, minorCategory, title, content, uploadFiles[]} → {"articleId"}. */
    Object publish(Request req) throws Exception {
        Store.User user = req.user();
        JSONObject body = req.jsonBody();
        String major = body.optString("majorCategory");
        String minor = body.optString("minorCategory");
        String title = body.optString("title").trim();
        String content = body.optString("content").trim();
        category(major, minor);
        if (title.isEmpty()) {
            throw new ApiError(ERR_FIELD_MISSING, "标题不能为空");
        }
        if (content.isEmpty()) {
            throw new ApiError(ERR_FIELD_MISSING, "内容不能为空");
        }
        List<String> pics = new ArrayList<>();
        JSONArray files = body.optJSONArray("uploadFiles");
        Article a;
        synchronized (this) {
            for (int i = 0; files != null && i < files.length(); i++) {
                String id = files.optString(i);
                if (!pictures.containsKey(id)) {
                    throw new ApiError(ERR_NOT_FOUND, "图片不存在，请重新上传");
                }
                pics.add(id);
            }
            a = new Article(nextArticleId++, major, minor, title, content, pics, user.id, Store.now());
            articles.add(a);
        }
        JSONObject json = new JSONObject();
        Store.put(json, "articleId", String.valueOf(a.id));
        return json;
    }

    private void category(String major, String minor) {
        Map<String, String> minors = categories.get(major);
        if (minors == null || !minors.containsKey(minor)) {
            throw new ApiError(ERR_NOT_FOUND, "分类不存在");
        }
    }

    /** The articles of a category, newest first. */
    public synchronized List<Article> articles(String major, String minor) {
        List<Article> list = new ArrayList<>();
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article a = articles.get(i);
            if (a.major.equals(major) && a.minor.equals(minor)) {
                list.add(a);
            }
        }
        return list;
    }

    public synchronized Article article(long id) {
        for (Article a : articles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The bytes of an uploaded picture, or null. */
    public synchronized byte[] pictureData(String id) {
        VenusServer.Bytes pic = pictures.get(id);
        return pic == null ? null : pic.data;
    }

    /** http://host:port of the request, for the absolute addresses the app loads. */
    private static String base(Request req) {
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1:" + VenusServer.DEFAULT_HTTP_PORT : host);
    }

    private static List<String> keys(JSONObject json) {
        List<String> list = new ArrayList<>();
        java.util.Iterator<String> it = json.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
