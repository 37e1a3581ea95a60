// Part of the API stand-in (stubs/server): the endpoints, by the key of m, each computed from the data
// files and the request.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Endpoints {

    /** Rows a live-broadcast page holds. */
    static final int LIVE_PAGE = 5;

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        NewsEndpoints.register(endpoints);
        PicsEndpoints.register(endpoints);
        MarketEndpoints.register(endpoints);
        OptionalEndpoints.register(endpoints);
        ImEndpoints.register(endpoints);
        SettingEndpoints.register(endpoints);
        // 启动图：按屏幕类型给出图片地址
        endpoints.put("launch", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> row = Data.find(Data.table("launch.tsv"), "screenType", p.get("screenType"));
                if (row == null) {
                    throw new ApiServer.Refusal("1", "no launch picture for screenType " + p.get("screenType"));
                }
                return Data.pick(row, "picUrl");
            }
        });
        // 版本检查：客户端版本低于最新版为可选更新，已不受支持为强制更新
        endpoints.put("update", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> versions = Data.table("versions.tsv");
                Map<String, String> newest = versions.get(versions.size() - 1);
                Map<String, String> mine = Data.find(versions, "version", String.valueOf(p.get("version")));
                int flag = mine == null ? 2 : mine == newest ? 0 : 1;
                Map<String, Object> data = Data.pick(newest, "version", "updateType", "appUrl", "updateContent");
                data.put("updateFlag", String.valueOf(flag));
                return data;
            }
        });
        // 快讯：标记为快讯的文章，新的在前
        endpoints.put("newsFlash", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> a : newestFirst(Data.table("articles.tsv"))) {
                    if ("1".equals(a.get("flash"))) {
                        list.add(Data.pick(a, "articleId", "programId", "title"));
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                return data;
            }
        });
        // 直播：addtime 为 "0" 取最新一页；refresh 0 取更新的条目，1 取更早的一页
        endpoints.put("liveBroadcast", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                long since = Long.parseLong(p.get("addtime"));
                boolean older = "1".equals(p.get("refresh"));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> row : newestFirst(Data.table("live.tsv"))) {
                    long t = Long.parseLong(row.get("addtime"));
                    boolean wanted = since == 0 || (older ? t < since : t > since);
                    if (wanted && (since != 0 && !older || list.size() < LIVE_PAGE)) {
                        list.add(Data.pick(row, "addtime", "liveType", "desc", "articleId", "programId"));
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("liveList", list);
                return data;
            }
        });
        // 令牌检查：令牌与用户相符为 "1"
        endpoints.put("checkToken", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Data.find(Users.all(), "uuid", String.valueOf(p.get("userId")));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("isValid", user != null && user.get("token").equals(p.get("_tk")) ? "1" : "0");
                return data;
            }
        });
    }

    /** The rows, newest first by addtime. */
    static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Long.compare(Long.parseLong(b.get("addtime")), Long.parseLong(a.get("addtime")));
            }
        });
        return rows;
    }
}
