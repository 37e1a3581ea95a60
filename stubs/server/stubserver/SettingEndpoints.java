// Part of the API stand-in (stubs/server): the endpoints of the setting area (user menu, settings,
// feedback, more apps, ad pages).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingEndpoints {

    /** Apps a more-apps page holds. */
    static final int APPS_PAGE = 3;
    /** Feedback texts received, in order, as sent. */
    public static final List<String> FEEDBACK = Collections.synchronizedList(new ArrayList<String>());

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 退出登录：令牌须与用户相符
        endpoints.put("loginOut", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Data.find(Users.all(), "uuid", String.valueOf(p.get("backUserId")));
                if (user == null || !user.get("token").equals(p.get("_tk"))) {
                    throw new ApiServer.Refusal("2", "用户未登录");
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("userId", user.get("uuid"));
                return data;
            }
        });
        // 意见反馈：保存内容，result 0 为保存成功
        endpoints.put("feedback", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String content = p.get("content");
                if (content == null || content.trim().isEmpty()) {
                    throw new ApiServer.Refusal("2", "反馈内容为空");
                }
                FEEDBACK.add(content);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("result", 0);
                return data;
            }
        });
        // 更多应用：按页给出应用，附轮播图
        endpoints.put("moreApps", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> apps = Data.table("apps.tsv");
                int page = Integer.parseInt(p.get("page"));
                int pageCount = (apps.size() + APPS_PAGE - 1) / APPS_PAGE;
                if (page < 1 || page > pageCount) {
                    throw new ApiServer.Refusal("2", "没有第" + page + "页");
                }
                List<Object> list = new ArrayList<>();
                for (Map<String, String> app : apps.subList((page - 1) * APPS_PAGE, Math.min(apps.size(), page * APPS_PAGE))) {
                    list.add(Data.pick(app, "appImgUrl", "appName", "appDesc", "downloadUrl"));
                }
                Map<String, Object> data = Data.pick(Data.table("apps_adv.tsv").get(0), "advImgUrl", "advActionUrl");
                data.put("pageCount", String.valueOf(pageCount));
                data.put("list", list);
                return data;
            }
        });
        // 广告详情：按广告 id
        endpoints.put("adDetail", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> ad = Data.find(Data.table("ads.tsv"), "adId", String.valueOf(p.get("adId")));
                if (ad == null) {
                    throw new ApiServer.Refusal("2", "广告不存在");
                }
                return Data.pick(ad, "adId", "sharePic", "adTitle", "adUrl", "type");
            }
        });
    }
}
