// Part of the API stand-in (stubs/server): the endpoints of the pics area (picture galleries from
// data/galleries.tsv and data/gallery_pics.tsv) and the account endpoints (users in Users).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PicsEndpoints {

    /** Galleries a list page holds. */
    static final int PICS_PAGE = 3;
    /** Galleries the recommendation page of the viewer shows. */
    static final int RECOMMENDED = 5;
    /** Push ids posted after log-in, by the user's uuid. */
    public static final Map<String, Map<String, String>> PUSH_INFO = new ConcurrentHashMap<>();

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 图集列表：按 addtime、order 从新到旧；addtime 为 "0" 取第一页，否则取游标 (order, addtime) 之后的一页
        endpoints.put("picsList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                long since = Long.parseLong(p.get("addtime"));
                long order = Long.parseLong(p.get("order"));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> g : galleries(p.get("programId"))) {
                    long t = Long.parseLong(g.get("addtime"));
                    long o = Long.parseLong(g.get("order"));
                    boolean after = since == 0 || t < since || t == since && o < order;
                    if (after && list.size() < PICS_PAGE) {
                        Map<String, Object> item = Data.pick(g, "addtime", "order", "followNum", "type", "picsId", "title");
                        item.put("picUrls", urls(g.get("picsId"), 3));
                        list.add(item);
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("picsList", list);
                return data;
            }
        });
        // 图集详情：各图片及说明，另附同栏目的其它图集作推荐；图集不存在时 errno 为 "2"
        endpoints.put("picsDetail", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> g = Data.find(Data.table("galleries.tsv"), "picsId", String.valueOf(p.get("picsId")));
                if (g == null) {
                    throw new ApiServer.Refusal("2", "该图集已删除");
                }
                List<Object> pics = new ArrayList<>();
                for (Map<String, String> pic : Data.table("gallery_pics.tsv")) {
                    if (pic.get("picsId").equals(g.get("picsId"))) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("picUrls", Collections.singletonList(pic.get("picUrl")));
                        item.put("desc", pic.get("desc"));
                        pics.add(item);
                    }
                }
                List<Object> recommended = new ArrayList<>();
                for (Map<String, String> other : galleries(g.get("programId"))) {
                    if (!other.get("picsId").equals(g.get("picsId")) && recommended.size() < RECOMMENDED) {
                        Map<String, Object> item = Data.pick(other, "followNum", "picsId", "title");
                        item.put("picUrls", urls(other.get("picsId"), 1));
                        recommended.add(item);
                    }
                }
                Map<String, Object> data = Data.pick(g, "addtime", "title", "programId", "picsId", "followNum");
                data.put("shareUrl", "http://m.newsportal.example/pics/" + g.get("picsId") + ".html");
                data.put("sharePic", urls(g.get("picsId"), 1).get(0));
                data.put("picsList", pics);
                data.put("rcPicsList", recommended);
                return data;
            }
        });
        // 登录：用户名不存在为 "4"（去注册），密码不对为 "2"
        endpoints.put("login", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Data.find(Users.all(), "userName", String.valueOf(p.get("userName")));
                if (user == null) {
                    throw new ApiServer.Refusal("4", "用户不存在，请先注册");
                }
                if (!user.get("password").equals(p.get("passWord"))) {
                    throw new ApiServer.Refusal("2", "密码错误");
                }
                return signedIn(user, "0");
            }
        });
        // 第三方登录：平台帐号绑定过的用户登录，没有绑定过为 "4"（去注册）
        endpoints.put("loginSSO", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                for (Map<String, String> user : Users.all()) {
                    if (user.get("platformId").equals(p.get("platformId"))
                            && user.get("platformUserId").equals(p.get("platformUserId"))) {
                        return signedIn(user, "0");
                    }
                }
                throw new ApiServer.Refusal("4", "请先注册");
            }
        });
        // 注册：新建用户（新的 uuid 和令牌，第三方登录时记下平台帐号），用户名已存在为 "2"
        endpoints.put("register", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                synchronized (Users.class) {
                    if (Data.find(Users.all(), "userName", String.valueOf(p.get("userName"))) != null) {
                        throw new ApiServer.Refusal("2", "用户名已存在");
                    }
                    int last = 1000;
                    for (Map<String, String> user : Users.all()) {
                        last = Math.max(last, Integer.parseInt(user.get("uuid").substring(1)));
                    }
                    String uuid = "u" + (last + 1);
                    Map<String, String> user = new LinkedHashMap<>();
                    user.put("userName", p.get("userName"));
                    user.put("password", p.get("passWord"));
                    user.put("uuid", uuid);
                    user.put("token", "tk-" + uuid);
                    user.put("nickName", p.get("nickName"));
                    user.put("phone", "");
                    user.put("avatar", "");
                    user.put("email", p.get("email"));
                    user.put("platformId", p.get("platformId"));
                    user.put("platformUserId", "0".equals(p.get("platformId")) ? "" : p.get("platformUserId"));
                    Users.all().add(user);
                    return signedIn(user, "1");
                }
            }
        });
        // 推送信息：登录后上报的百度推送 id，按用户记下
        endpoints.put("postPushInfoAndriod", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Data.find(Users.all(), "uuid", String.valueOf(p.get("backUserId")));
                if (user == null) {
                    throw new ApiServer.Refusal("2", "用户不存在");
                }
                Map<String, String> push = new LinkedHashMap<>();
                push.put("userId", String.valueOf(p.get("userId")));
                push.put("channelId", String.valueOf(p.get("channelId")));
                push.put("deviceId", String.valueOf(p.get("deviceId")));
                PUSH_INFO.put(user.get("uuid"), push);
                return new LinkedHashMap<String, Object>(push);
            }
        });
        // 上传头像：令牌对应的用户换上传来的图片 img，答复新头像地址
        endpoints.put("figure", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Users.byToken(p.get("_tk"));
                if (user == null) {
                    throw new ApiServer.Refusal("3", "请先登录");
                }
                byte[] img = Multipart.UPLOADS.get("img");
                if (p.get("img") == null || img == null || img.length == 0) {
                    throw new ApiServer.Refusal("2", "没有收到图片");
                }
                String name = "avatar_" + user.get("uuid") + ".jpg";
                Users.AVATARS.put(name, img);
                user.put("avatar", "http://api.upload.example/files/" + name);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("picUrl", user.get("avatar"));
                return data;
            }
        });
    }

    /** The galleries of a program, newest first. */
    static List<Map<String, String>> galleries(String programId) throws Exception {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> g : Data.table("galleries.tsv")) {
            if (g.get("programId").equals(programId)) {
                list.add(g);
            }
        }
        Collections.sort(list, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = Long.compare(Long.parseLong(b.get("addtime")), Long.parseLong(a.get("addtime")));
                return c != 0 ? c : Long.compare(Long.parseLong(b.get("order")), Long.parseLong(a.get("order")));
            }
        });
        return list;
    }

    /** The first n picture addresses of a gallery. */
    static List<String> urls(String picsId, int n) throws Exception {
        List<String> urls = new ArrayList<>();
        for (Map<String, String> pic : Data.table("gallery_pics.tsv")) {
            if (pic.get("picsId").equals(picsId) && urls.size() < n) {
                urls.add(pic.get("picUrl"));
            }
        }
        return urls;
    }

    /** The answer of log-in and register: the user's token and info. */
    static Map<String, Object> signedIn(Map<String, String> user, String isFirst) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("_tk", user.get("token"));
        data.put("userInfo", Users.info(user));
        data.put("isFirst", isFirst);
        return data;
    }
}
