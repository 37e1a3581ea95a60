// Part of the API stand-in (stubs/server): the endpoints of the news area. Articles (articles.tsv, one
// row per list item: article, video, gallery, special or ad by its type), head pictures, ad bars,
// specials, replies and pushes live in the data files news_*.tsv; replies posted and likes given while
// the server runs are kept in memory with them.
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsEndpoints {

    /** Rows a news-list page holds. */
    static final int LIST_PAGE = 6;
    /** Rows a push-list page holds. */
    static final int PUSH_PAGE = 4;
    /** Messages a market-push page holds. */
    static final int MARKET_PAGE = 3;
    /** Likes a reply needs to be listed among the hot replies. */
    static final int HOT_TOP = 5;
    static final String FILES = "http://api.news.example/files/";

    /** Replies posted while the server runs, in the columns of news_replies.tsv. */
    public static final List<Map<String, String>> POSTED = new CopyOnWriteArrayList<>();
    /** Likes given while the server runs, by followId. */
    public static final Map<String, Integer> LIKES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_FOLLOW = new AtomicInteger(99001);

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 头图：头图栏目下的条目，取文章的第一张图
        endpoints.put("head", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> h : Data.table("news_heads.tsv")) {
                    if (h.get("headId").equals(p.get("programId"))) {
                        Map<String, Object> item = item(article(h.get("articleId")));
                        List<?> pics = (List<?>) item.remove("picUrls");
                        item.put("picUrl", pics.isEmpty() ? "" : pics.get(0));
                        item.put("desc", item.remove("title"));
                        list.add(item);
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("headList", list);
                return data;
            }
        });
        // 广告条：专题按专题 id，其余按栏目 id 和是否栏目页；没有投放时各字段为空
        endpoints.put("adBar", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String specialId = value(p, "specialId");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("adId", "");
                data.put("picUrl", "");
                data.put("adUrl", "");
                data.put("type", "");
                for (Map<String, String> bar : Data.table("news_adbars.tsv")) {
                    boolean placed = specialId.isEmpty()
                            ? bar.get("specialId").isEmpty() && bar.get("programId").equals(value(p, "programId"))
                                    && bar.get("isProgram").equals(value(p, "isProgram"))
                            : bar.get("specialId").equals(specialId);
                    if (placed) {
                        Map<String, String> ad = Data.find(Data.table("ads.tsv"), "adId", bar.get("adId"));
                        data.put("adId", ad.get("adId"));
                        data.put("picUrl", FILES + bar.get("pic"));
                        data.put("adUrl", ad.get("adUrl"));
                        data.put("type", ad.get("type"));
                        break;
                    }
                }
                return data;
            }
        });
        // 新闻列表：栏目内按时间从新到旧，addtime 为 "0" 取第一页，否则取该时间之前的一页
        endpoints.put("newsList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> rows = channel(value(p, "programId"));
                long before = Long.parseLong(value(p, "addtime").isEmpty() ? "0" : p.get("addtime"));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("newsList", page(rows, before));
                return data;
            }
        });
        // 推荐列表：刷新时客户端带上次最新一条的 order，有更新的条目则给第一页(isNew 1)，
        // 没有则推荐客户端 page 之后的一页(isNew 0，循环)；addtime 不为 "0" 时为加载更多
        endpoints.put("newsList2", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> rows = channel(value(p, "programId"));
                long before = Long.parseLong(value(p, "addtime").isEmpty() ? "0" : p.get("addtime"));
                int page = value(p, "page").matches("\\d+") ? Integer.parseInt(p.get("page")) : 0;
                Map<String, Object> data = new LinkedHashMap<>();
                if (before != 0) {
                    data.put("newsList", page(rows, before));
                    data.put("page", String.valueOf(page));
                    data.put("isNew", "0");
                    return data;
                }
                long newest = value(p, "order").matches("\\d+") ? Long.parseLong(p.get("order")) : 0;
                boolean isNew = newest == 0 || !rows.isEmpty() && Long.parseLong(rows.get(0).get("addtime")) > newest;
                int pages = Math.max(1, (rows.size() + LIST_PAGE - 1) / LIST_PAGE);
                int next = isNew ? 1 : page % pages + 1;
                List<Object> list = new ArrayList<>();
                for (Map<String, String> row : rows.subList((next - 1) * LIST_PAGE, Math.min(rows.size(), next * LIST_PAGE))) {
                    list.add(item(row));
                }
                data.put("newsList", list);
                data.put("page", String.valueOf(next));
                data.put("isNew", isNew ? "1" : "0");
                return data;
            }
        });
        // 文章详情：正文拼成完整的页面，图片、相关股票和视频做成 21appinfo 链接
        endpoints.put("newsDetail", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> row = article(value(p, "articleId"));
                if (row == null) {
                    throw new ApiServer.Refusal("2", "该文章不存在或已被删除");
                }
                Map<String, Object> item = item(row);
                List<?> pics = (List<?>) item.get("picUrls");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("articleId", row.get("articleId"));
                data.put("title", row.get("title"));
                data.put("addtime", row.get("addtime"));
                data.put("type", row.get("type"));
                data.put("followNum", item.get("followNum"));
                data.put("articUrl", "http://www.newsapp.example/article/" + row.get("articleId") + ".html");
                data.put("template", "0");
                data.put("sharePic", pics.isEmpty() ? "" : pics.get(0));
                data.put("breif", row.get("summary"));
                data.put("picUrls", pics);
                List<Object> descs = new ArrayList<>();
                for (int i = 0; i < pics.size(); i++) {
                    descs.add(row.get("title") + "（" + (i + 1) + "/" + pics.size() + "）");
                }
                data.put("descs", descs);
                data.put("body", body(row, pics.size()));
                return data;
            }
        });
        // 专题：专题信息和分组的条目(文章取自 articles.tsv，图集取自 galleries.tsv)
        endpoints.put("special", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> special = Data.find(Data.table("news_specials.tsv"), "specialId", value(p, "specialId"));
                if (special == null) {
                    throw new ApiServer.Refusal("2", "该专题不存在");
                }
                String url = "http://www.news.example/special/" + special.get("specialId") + ".html";
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("specialTitle", special.get("title"));
                data.put("specialGuide", special.get("guide"));
                data.put("specialPicUrl", FILES + special.get("pic"));
                data.put("specialUrl", url);
                data.put("sharePic", FILES + special.get("pic"));
                Map<String, List<Object>> groups = new LinkedHashMap<>();
                for (Map<String, String> s : Data.table("news_special_items.tsv")) {
                    if (!s.get("specialId").equals(special.get("specialId"))) {
                        continue;
                    }
                    Map<String, Object> c;
                    if (s.get("picsId").isEmpty()) {
                        Map<String, String> row = article(s.get("articleId"));
                        Map<String, Object> a = item(row);
                        c = Data.pick(row, "articleId", "title", "addtime", "type");
                        c.put("picsId", "");
                        c.put("desc", a.get("desc"));
                        c.put("followNum", a.get("followNum"));
                        c.put("picUrls", a.get("picUrls"));
                    } else {
                        Map<String, String> g = Data.find(Data.table("galleries.tsv"), "picsId", s.get("picsId"));
                        c = Data.pick(g, "picsId", "title", "type", "followNum");
                        c.put("articleId", "");
                        c.put("desc", g.get("title"));
                        c.put("addtime", String.valueOf(Long.parseLong(g.get("addtime")) / 1000));
                        List<Object> pics = new ArrayList<>();
                        for (Map<String, String> pic : Data.table("gallery_pics.tsv")) {
                            if (pic.get("picsId").equals(g.get("picsId"))) {
                                pics.add(pic.get("picUrl"));
                            }
                        }
                        c.put("picUrls", pics);
                    }
                    List<?> pics = (List<?>) c.get("picUrls");
                    c.put("sharePic", pics.isEmpty() ? "" : pics.get(0));
                    c.put("specialUrl", url);
                    if (!groups.containsKey(s.get("groupName"))) {
                        groups.put(s.get("groupName"), new ArrayList<Object>());
                    }
                    groups.get(s.get("groupName")).add(c);
                }
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, List<Object>> e : groups.entrySet()) {
                    Map<String, Object> group = new LinkedHashMap<>();
                    group.put("groupName", e.getKey());
                    group.put("content", e.getValue());
                    list.add(group);
                }
                data.put("list", list);
                return data;
            }
        });
        // 跟贴列表：热门为顶数达到 HOT_TOP 的(按顶数)，最新按时间从新到旧，从 cursor 起取 Count 条；
        // 没有(更多)跟贴时不给 newFollows
        endpoints.put("followList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String id = value(p, "followListId");
                List<Map<String, String>> replies = replies(id);
                Map<String, String> row = article(id);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("programId", value(p, "programId"));
                data.put("articleId", id);
                data.put("picsId", "");
                data.put("url", "http://www.newsapp.example/article/" + id + ".html");
                data.put("title", row == null ? "" : row.get("title"));
                List<?> pics = row == null ? new ArrayList<Object>() : (List<?>) item(row).get("picUrls");
                data.put("sharePic", pics.isEmpty() ? "" : pics.get(0));
                List<Map<String, String>> hot = new ArrayList<>();
                for (Map<String, String> r : replies) {
                    if (top(r) >= HOT_TOP) {
                        hot.add(r);
                    }
                }
                Collections.sort(hot, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> a, Map<String, String> b) {
                        return top(b) - top(a);
                    }
                });
                List<Object> hotList = new ArrayList<>();
                for (Map<String, String> r : hot) {
                    hotList.add(follow(r, replies));
                }
                data.put("hotFollows", hotList);
                int cursor = value(p, "cursor").matches("\\d+") ? Integer.parseInt(p.get("cursor")) : 0;
                int count = value(p, "Count").matches("\\d+") ? Integer.parseInt(p.get("Count")) : 10;
                if (cursor < replies.size()) {
                    List<Object> newList = new ArrayList<>();
                    for (Map<String, String> r : replies.subList(cursor, Math.min(replies.size(), cursor + count))) {
                        newList.add(follow(r, replies));
                    }
                    data.put("newFollows", newList);
                }
                return data;
            }
        });
        // 发跟贴：令牌须是已登录用户的；followId 不为空时为回复该条跟贴
        endpoints.put("follow", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Users.byToken(p.get("_tk"));
                if (user == null) {
                    throw new ApiServer.Refusal("2", "请先登录");
                }
                if (value(p, "content").trim().isEmpty()) {
                    throw new ApiServer.Refusal("3", "跟贴内容不能为空");
                }
                String quote = value(p, "followId");
                if (!quote.isEmpty() && find(quote) == null) {
                    throw new ApiServer.Refusal("3", "回复的跟贴不存在");
                }
                Map<String, String> r = new LinkedHashMap<>();
                r.put("followId", String.valueOf(NEXT_FOLLOW.getAndIncrement()));
                r.put("articleId", value(p, "picsId").isEmpty() ? value(p, "articleId") : p.get("picsId"));
                r.put("userNickName", user.get("nickName"));
                r.put("userLocation", "");
                r.put("userHeadPic", user.get("avatar"));
                r.put("content", p.get("content").trim());
                r.put("addtime", value(p, "addtime").matches("\\d+") ? p.get("addtime")
                        : String.valueOf(System.currentTimeMillis() / 1000));
                r.put("topNum", "0");
                r.put("quoteId", quote);
                POSTED.add(r);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("followId", r.get("followId"));
                return data;
            }
        });
        // 顶跟贴：result "0" 为成功，跟贴不存在为 "1"
        endpoints.put("ding", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String followId = value(p, "followId");
                Map<String, Object> data = new LinkedHashMap<>();
                if (find(followId) == null) {
                    data.put("result", "1");
                } else {
                    synchronized (LIKES) {
                        LIKES.put(followId, LIKES.containsKey(followId) ? LIKES.get(followId) + 1 : 1);
                    }
                    data.put("result", "0");
                }
                return data;
            }
        });
        // 推送新闻：按推送从新到旧分今天、昨天、以往；order 为 "0" 取第一页，否则取该推送之前的一页
        endpoints.put("pushNewList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                long before = value(p, "order").matches("\\d+") ? Long.parseLong(p.get("order")) : 0;
                List<Map<String, String>> pushes = Data.table("news_pushes.tsv");
                Collections.reverse(pushes);
                List<Object> today = new ArrayList<>();
                List<Object> yesterday = new ArrayList<>();
                List<Object> previous = new ArrayList<>();
                int n = 0;
                for (Map<String, String> push : pushes) {
                    long pushId = Long.parseLong(push.get("pushId"));
                    if (before != 0 && pushId >= before || n == PUSH_PAGE) {
                        continue;
                    }
                    n++;
                    int days = Integer.parseInt(push.get("daysAgo"));
                    String[] hm = push.get("time").split(":");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -days);
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                    c.set(Calendar.SECOND, 0);
                    Map<String, Object> item = item(article(push.get("articleId")));
                    item.put("pushId", push.get("pushId"));
                    item.put("order", push.get("pushId"));
                    item.put("addtime", String.valueOf(c.getTimeInMillis() / 1000));
                    (days == 0 ? today : days == 1 ? yesterday : previous).add(item);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("todayList", today);
                data.put("yesterdayList", yesterday);
                data.put("previousList", previous);
                return data;
            }
        });
        // 行情推送：令牌所属用户的消息，新的在前，按页(从 1 起)
        endpoints.put("selfMarketMessageCenter", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> user = Users.byToken(p.get("_tk"));
                if (user == null) {
                    throw new ApiServer.Refusal("2", "请先登录");
                }
                List<Object> mine = new ArrayList<>();
                for (Map<String, String> m : Data.table("news_market_pushes.tsv")) {
                    if (m.get("uuid").equals(user.get("uuid"))) {
                        Map<String, Object> item = Data.pick(m, "id", "type", "title", "date", "time", "marketId",
                                "marketName", "marketType", "newsId", "programId");
                        mine.add(item);
                    }
                }
                int page = value(p, "page").matches("\\d+") ? Integer.parseInt(p.get("page")) : 1;
                int from = Math.min(mine.size(), Math.max(0, page - 1) * MARKET_PAGE);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("pageCount", String.valueOf((mine.size() + MARKET_PAGE - 1) / MARKET_PAGE));
                data.put("list", new ArrayList<Object>(mine.subList(from, Math.min(mine.size(), from + MARKET_PAGE))));
                return data;
            }
        });
    }

    static String value(Map<String, String> p, String name) {
        return p.get(name) == null ? "" : p.get(name);
    }

    static Map<String, String> article(String articleId) throws Exception {
        return Data.find(Data.table("articles.tsv"), "articleId", articleId);
    }

    /** A channel's rows, newest first. */
    static List<Map<String, String>> channel(String programId) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> a : Data.table("articles.tsv")) {
            if (a.get("programId").equals(programId)) {
                rows.add(a);
            }
        }
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Long.compare(Long.parseLong(b.get("addtime")), Long.parseLong(a.get("addtime")));
            }
        });
        return rows;
    }

    /** The page of rows older than before (0: the first page). */
    static List<Object> page(List<Map<String, String>> rows, long before) throws Exception {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if ((before == 0 || Long.parseLong(row.get("addtime")) < before) && list.size() < LIST_PAGE) {
                list.add(item(row));
            }
        }
        return list;
    }

    /** A row as a list item: the id its type goes by, its pictures, its reply count. */
    static Map<String, Object> item(Map<String, String> row) throws Exception {
        String type = row.get("type");
        String ref = row.get("refId");
        Map<String, Object> item = new LinkedHashMap<>();
        boolean ad = type.equals("5") || type.equals("7");
        item.put("articleId", type.matches("[2357]") ? "" : row.get("articleId"));
        item.put("picsId", type.equals("3") ? ref : "");
        item.put("specialId", type.equals("2") ? ref : "");
        item.put("videoId", type.equals("4") ? ref : "");
        item.put("adId", ad ? ref : "");
        Map<String, String> adRow = ad ? Data.find(Data.table("ads.tsv"), "adId", ref) : null;
        item.put("adUrl", adRow == null ? "" : adRow.get("adUrl"));
        item.put("videoUrl", type.equals("4") ? "http://www.newsapp.example/video/" + ref + ".mp4" : "");
        List<Object> pics = new ArrayList<>();
        for (String pic : row.get("pics").split(" ")) {
            if (!pic.isEmpty()) {
                pics.add(FILES + pic);
            }
        }
        item.put("picUrls", pics);
        item.put("title", row.get("title"));
        item.put("desc", row.get("summary"));
        item.put("followNum", String.valueOf(replies(row.get("articleId")).size()));
        item.put("order", row.get("addtime"));
        item.put("addtime", row.get("addtime"));
        item.put("type", type);
        item.put("programId", row.get("programId"));
        return item;
    }

    /** The article page: the app's template links (script, style), the body, then its pictures and links. */
    static String body(Map<String, String> row, int pictures) throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
                + "<link rel=\"stylesheet\" href=\"css/mobile web reset.css\">"
                + "<link rel=\"stylesheet\" href=\"css/article.css\">"
                + "<script src=\"js/webctrl.js\"></script></head><body>");
        html.append("<h1>").append(row.get("title")).append("</h1>");
        html.append(row.get("body").isEmpty() ? "<p>" + row.get("summary") + "</p>" : row.get("body"));
        for (int i = 0; i < pictures; i++) {
            html.append("<p><a href=\"http://21appinfo:2:").append(i).append("\"><img></a></p>");
        }
        if (row.get("type").equals("4")) {
            html.append("<p><a href=\"http://21appinfo:4:").append(row.get("programId")).append(':')
                    .append(row.get("refId")).append("\">播放视频</a></p>");
        }
        for (String code : row.get("stocks").split(" ")) {
            Map<String, String> stock = code.isEmpty() ? null : Data.find(Data.table("stocks.tsv"), "code", code);
            if (stock != null) {
                StringBuilder name = new StringBuilder();
                for (char ch : stock.get("name").toCharArray()) {
                    name.append(String.format("\\u%04x", (int) ch));
                }
                html.append("<p>相关股票：<a href=\"http://21appinfo:0:").append(code).append(':').append(stock.get("type"))
                        .append(':').append(name).append("\">").append(stock.get("name")).append("</a></p>");
            }
        }
        html.append("<p><a href=\"http://21appinfo:6:1\">顶</a> <a href=\"http://21appinfo:6:0\">踩</a> "
                + "<a href=\"http://21appinfo:7\">查看跟贴</a></p></body></html>");
        return html.toString();
    }

    /** The replies to an article or gallery (data and posted), newest first. */
    public static List<Map<String, String>> replies(String id) throws Exception {
        List<Map<String, String>> all = new ArrayList<>(Data.table("news_replies.tsv"));
        all.addAll(POSTED);
        List<Map<String, String>> replies = new ArrayList<>();
        for (Map<String, String> r : all) {
            if (r.get("articleId").equals(id)) {
                replies.add(r);
            }
        }
        Collections.sort(replies, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Long.compare(Long.parseLong(b.get("addtime")), Long.parseLong(a.get("addtime")));
            }
        });
        return replies;
    }

    static Map<String, String> find(String followId) throws Exception {
        Map<String, String> r = Data.find(Data.table("news_replies.tsv"), "followId", followId);
        return r != null ? r : Data.find(POSTED, "followId", followId);
    }

    static int top(Map<String, String> r) {
        Integer likes = LIKES.get(r.get("followId"));
        return Integer.parseInt(r.get("topNum")) + (likes == null ? 0 : likes);
    }

    /** A reply as listed, with the chain of replies it quotes, oldest first. */
    static Map<String, Object> follow(Map<String, String> r, List<Map<String, String>> replies) throws Exception {
        Map<String, Object> f = Data.pick(r, "followId", "content", "addtime", "userNickName", "userLocation", "userHeadPic");
        f.put("topNum", String.valueOf(top(r)));
        List<Object> followers = new ArrayList<>();
        for (Map<String, String> q = find(r.get("quoteId")); q != null; q = find(q.get("quoteId"))) {
            followers.add(0, Data.pick(q, "userNickName", "userLocation", "content"));
        }
        f.put("followers", followers);
        return f;
    }

}
