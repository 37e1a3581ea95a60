// Part of the API stand-in (stubs/server): the endpoints of the watch-list and stock-detail area (自选),
// computed from the stock table (Stocks, data/stocks.tsv: the quote of the trade day) and this area's files:
// dailybars.tsv (daily bars before the trade day; day, week and month K-lines and the five-day and intraday
// points are computed from them and the quote), dividends.tsv (ex-dividend days: restored K-lines, F10),
// orderbook.tsv (five levels), trades.tsv (trade details), stocknews.tsv (a stock's news, joined with
// articles.tsv, and announcements with their text: lists and pages), reports.tsv (analyst reports, PDFs
// under data/files), f10.tsv and watchlists.tsv (each user's watch list and warnings at start; kept in
// memory as users change them).
package stubserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionalEndpoints {

    /** Rows a page of the watch list holds: the app's own bound of its list, as it takes a page as the whole list. */
    static final int LIST_PAGE = 50;
    /** Items a page of a stock's news or announcements holds. */
    static final int NEWS_PAGE = 10;
    /** Reports a page holds (the app takes a shorter page as the last). */
    static final int REPORT_PAGE = 10;
    /** Trade details the intraday panel shows (class 1); the handicap tab (class 2) gets them all. */
    static final int DETAIL_ROWS = 10;
    /** A trade of this many lots (手) or more counts as a main-force (主力) order. */
    static final int MAIN_LOTS = 1000;
    /** The F10 groups (colum 0..4): 公司概况, 财务数据, 股本股东, 分红配股, 高管介绍. */
    static final int F10_GROUPS = 5;
    static final ZoneId MARKET_ZONE = ZoneId.of("Asia/Shanghai");
    static final String PDF_BASE = "http://api.news.example/files/";

    /** Each user's watch list by uuid, newest first; entries hold the warnings and which were pushed. */
    private static Map<String, List<Map<String, String>>> watch;
    /** Per user, the warnings and articles already pushed by selfWarningPush. */
    private static Map<String, Set<String>> pushed;

    /** Back to the watch lists of data/watchlists.tsv, nothing pushed (tests start from here). */
    public static synchronized void reset() {
        watch = null;
        pushed = null;
    }

    /** The watch list of a user (the list itself, to change under the class lock). */
    public static synchronized List<Map<String, String>> watchList(String uuid) throws IOException {
        if (watch == null) {
            watch = new LinkedHashMap<>();
            pushed = new LinkedHashMap<>();
            for (Map<String, String> row : Data.table("watchlists.tsv")) {
                entries(row.get("uuid")).add(row);
            }
            for (List<Map<String, String>> list : watch.values()) {
                sortNewestFirst(list);
            }
        }
        return entries(uuid);
    }

    private static List<Map<String, String>> entries(String uuid) {
        if (!watch.containsKey(uuid)) {
            watch.put(uuid, new ArrayList<Map<String, String>>());
            pushed.put(uuid, new HashSet<String>());
        }
        return watch.get(uuid);
    }

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 自选股行情：有令牌取该用户的自选，没有令牌取 list 中的股票；可按 element/orderBy 排序，分页
        endpoints.put("selfMarketIndexList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> entries;
                boolean mine = !empty(p.get("_tk"));
                if (mine) {
                    entries = new ArrayList<>(watchList(user(p).get("uuid")));
                } else {
                    entries = new ArrayList<>();
                    for (Map<String, String> item : MiniJson.list(p.get("list"))) {
                        Map<String, String> entry = new LinkedHashMap<>();
                        entry.put("code", item.get("marketId"));
                        entry.put("type", item.get("type"));
                        entries.add(entry);
                    }
                }
                List<Map<String, String>> stocks = new ArrayList<>();
                Map<String, Map<String, String>> entryOf = new LinkedHashMap<>();
                for (Map<String, String> entry : entries) {
                    Map<String, String> stock = Stocks.byCode(entry.get("code"));
                    if (stock != null && stock.get("type").equals(entry.get("type"))) {
                        stocks.add(stock);
                        entryOf.put(stock.get("code"), entry);
                    }
                }
                MarketEndpoints.sort(stocks, p.get("element"), p.get("orderBy"), false);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, String> stock : stocks) {
                    Map<String, Object> item = MarketEndpoints.raw(stock, false);
                    if (mine) {
                        Map<String, String> entry = entryOf.get(stock.get("code"));
                        item.put("latestTime", Long.valueOf(entry.get("timestamp")));
                        for (String w : new String[] {"heightPrice", "lowPrice", "todayChangeRate", "isNotice", "isNews"}) {
                            item.put(w, entry.get(w));
                        }
                    }
                    rows.add(item);
                }
                int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
                int from = Math.min(rows.size(), Math.max(0, (page - 1) * LIST_PAGE));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", rows.subList(from, Math.min(rows.size(), from + LIST_PAGE)));
                data.put("isRefresh", Stocks.trading ? "1" : "0");
                data.put("pageCount", Math.max(1, (rows.size() + LIST_PAGE - 1) / LIST_PAGE));
                return data;
            }
        });
        // 自选股同步：用 list 替换该用户的自选（提醒没变的，已推送的记录保留）
        endpoints.put("selfStockBatchManage", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String uuid = user(p).get("uuid");
                synchronized (OptionalEndpoints.class) {
                    List<Map<String, String>> list = watchList(uuid);
                    list.clear();
                    for (Map<String, String> item : MiniJson.list(p.get("list"))) {
                        Map<String, String> entry = new LinkedHashMap<>();
                        entry.put("uuid", uuid);
                        entry.put("code", item.get("marketId"));
                        entry.put("type", item.get("type"));
                        entry.put("timestamp", item.get("timestamp"));
                        warnings(entry, item);
                        list.add(entry);
                    }
                    sortNewestFirst(list);
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("count", list.size());
                    return data;
                }
            }
        });
        // 提醒设置：list 中各股票的提醒价、涨跌幅、公告和新闻提醒；不在自选中的股票加入自选
        endpoints.put("selfStockRemind", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String uuid = user(p).get("uuid");
                synchronized (OptionalEndpoints.class) {
                    List<Map<String, String>> list = watchList(uuid);
                    for (Map<String, String> item : MiniJson.list(p.get("list"))) {
                        Map<String, String> stock = Stocks.byCode(String.valueOf(item.get("marketId")));
                        if (stock == null) {
                            throw new ApiServer.Refusal("2", "没有找到股票" + item.get("marketId"));
                        }
                        Map<String, String> entry = find(list, item.get("marketId"), item.get("type"));
                        if (entry == null) {
                            entry = new LinkedHashMap<>();
                            entry.put("uuid", uuid);
                            entry.put("code", item.get("marketId"));
                            entry.put("type", item.get("type"));
                            entry.put("timestamp", String.valueOf(System.currentTimeMillis()));
                            list.add(0, entry);
                        }
                        warnings(entry, item);
                        pushed.get(uuid).removeAll(kinds(entry.get("code")));
                    }
                    return new LinkedHashMap<String, Object>();
                }
            }
        });
        // 提醒推送：自选股中价格或涨跌幅越过提醒值的（每个提醒推一次），开了新闻、公告提醒的股票的新闻、公告
        endpoints.put("selfWarningPush", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String uuid = user(p).get("uuid");
                List<Object> markets = new ArrayList<>();
                List<Object> news = new ArrayList<>();
                List<Object> notices = new ArrayList<>();
                synchronized (OptionalEndpoints.class) {
                    List<Map<String, String>> list = watchList(uuid);
                    Set<String> done = pushed.get(uuid);
                    for (Map<String, String> entry : list) {
                        Map<String, String> stock = Stocks.byCode(entry.get("code"));
                        if (stock == null) {
                            continue;
                        }
                        for (String desc : crossings(entry, stock, done)) {
                            Map<String, Object> item = MarketEndpoints.raw(stock, false);
                            item.put("desc", desc);
                            markets.add(item);
                        }
                        for (Map<String, String> n : stockNews(entry.get("code"), null)) {
                            String kind = "0".equals(n.get("column")) ? "isNews" : "2".equals(n.get("column")) ? "isNotice" : null;
                            if (kind != null && "1".equals(entry.get(kind)) && done.add("article:" + n.get("articleId"))) {
                                Map<String, Object> item = new LinkedHashMap<>();
                                item.put("marketId", entry.get("code"));
                                item.put("type", entry.get("type"));
                                item.put("programId", n.get("programId"));
                                item.put("articleId", n.get("articleId"));
                                item.put("desc", stock.get("name") + "：" + n.get("title"));
                                (kind.equals("isNews") ? news : notices).add(item);
                            }
                        }
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("marketList", markets);
                data.put("newsList", news);
                data.put("noticeList", notices);
                data.put("isRefresh", markets.isEmpty() ? "0" : "1");
                return data;
            }
        });
        // 个股行情（盘口）：报价、涨跌停价、内外盘、主力资金、估值、股本；指数另有涨跌家数
        endpoints.put("stockBets", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                Map<String, BigDecimal> v = Stocks.values(stock);
                Map<String, Object> data = new LinkedHashMap<>();
                BigDecimal price = Stocks.num(stock, "price");
                BigDecimal preClose = Stocks.num(stock, "preClose");
                data.put("stockName", stock.get("name"));
                data.put("newsValue", price.toPlainString());
                data.put("openPrice", stock.get("open"));
                data.put("todayPrice", stock.get("open"));
                data.put("yesterdayPrice", stock.get("preClose"));
                data.put("changeValue", Stocks.text(v.get("changeValue")));
                data.put("changeRate", Stocks.text(v.get("changeRate")));
                data.put("heightPrice", stock.get("high"));
                data.put("lowPrice", stock.get("low"));
                data.put("volume", stock.get("volume"));
                data.put("volumePrice", stock.get("amount"));
                data.put("turnoverRate", v.get("handoff") == null ? "" : Stocks.text(v.get("handoff")));
                List<Bar> bars = dayBars(stock, false);
                data.put("quantityRatio", quantityRatio(bars));
                long[] dish = dishes(bars.get(bars.size() - 1), preClose);
                data.put("outerDish", String.valueOf(dish[0]));
                data.put("innerDish", String.valueOf(dish[1]));
                if ("1".equals(stock.get("type"))) {
                    // 涨跌停：创业板、科创板 20%，其它 A 股 10%；港股没有
                    BigDecimal limit = "hk".equals(stock.get("market")) ? null
                            : stock.get("code").startsWith("300") || stock.get("code").startsWith("688")
                            ? new BigDecimal("0.2") : new BigDecimal("0.1");
                    data.put("upStop", limit == null ? "" : Stocks.text(preClose.multiply(BigDecimal.ONE.add(limit))));
                    data.put("downStop", limit == null ? "" : Stocks.text(preClose.multiply(BigDecimal.ONE.subtract(limit))));
                    BigDecimal eps = Stocks.num(stock, "eps");
                    BigDecimal pe = eps == null || eps.signum() <= 0 ? null : price.divide(eps, 2, RoundingMode.HALF_UP);
                    data.put("peRatioA", pe == null ? "" : pe.toPlainString());
                    data.put("peRatioB", pe == null ? "" : pe.toPlainString());
                    data.put("earningsThree", stock.get("eps"));
                    String netAsset = f10Value(stock.get("code"), "1", "每股净资产");
                    data.put("netAsset", netAsset == null ? "" : netAsset);
                    data.put("pbRatio", netAsset == null ? "" : Stocks.text(price.divide(new BigDecimal(netAsset), 4, RoundingMode.HALF_UP)));
                    data.put("totalStock", stock.get("totalShares"));
                    data.put("flowOfEquity", stock.get("floatShares"));
                    data.put("totalPrice", Stocks.text(v.get("totalValue")));
                    data.put("flowPrice", Stocks.text(v.get("circulatedStockValue")));
                    long[] main = mainMoney(stock.get("code"), preClose);
                    data.put("mainIn", String.valueOf(main[0]));
                    data.put("mainOut", String.valueOf(main[1]));
                    data.put("mainNetIn", String.valueOf(main[0] - main[1]));
                } else {
                    int[] counts = breadth(stock.get("market"));
                    data.put("changeUpValue", String.valueOf(counts[0]));
                    data.put("changeDownValue", String.valueOf(counts[1]));
                    data.put("sameDish", String.valueOf(counts[2]));
                }
                return data;
            }
        });
        // 分时图（days 缺省为 1）与五日图（days 为 5）：每分钟一点，新的在前
        endpoints.put("timeShareChart", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                int days = p.get("days") == null ? 1 : Integer.parseInt(p.get("days"));
                if (days < 1 || days > 5) {
                    throw new ApiServer.Refusal("2", "days 只能是 1 到 5");
                }
                List<Bar> all = dayBars(stock, false);
                List<Bar> range = all.subList(Math.max(0, all.size() - days), all.size());
                BigDecimal high = BigDecimal.ZERO;
                List<Map<String, Object>> points = new ArrayList<>();
                List<String> frame = new ArrayList<>();
                for (Bar bar : range) {
                    high = high.max(bar.high);
                    points.addAll(minutes(bar, bar.pre, Stocks.num(stock, "floatShares"), days > 1));
                    frame.add(0, bar.date.format(DateTimeFormatter.ofPattern("MM-dd")));
                }
                Collections.reverse(points);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("heightPrice", high.toPlainString());
                data.put("closePrice", range.get(0).pre.toPlainString());
                data.put("isStop", Stocks.trading ? "0" : "1");
                data.put("seconds", String.valueOf(Stocks.trading ? 0 : millisToOpen()));
                data.put("timeFrame", days == 1 ? "09:30,11:30,13:00,15:00" : join(frame));
                data.put("list", points);
                return data;
            }
        });
        // K线：kLineType d/w/m 的最近 count 根，新的在前；isRestoration 为 1 时前复权
        endpoints.put("kLineIndex", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                int count = Integer.parseInt(String.valueOf(p.get("count")));
                if (count < 1) {
                    throw new ApiServer.Refusal("2", "count 须大于 0");
                }
                List<Bar> bars = period(dayBars(stock, "1".equals(p.get("isRestoration"))), p.get("kLineType"));
                BigDecimal floating = Stocks.num(stock, "floatShares");
                List<Object> list = new ArrayList<>();
                for (int i = bars.size() - 1; i >= 0 && list.size() < count; i--) {
                    Bar bar = bars.get(i);
                    BigDecimal before = bar.pre;
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("openPrice", bar.open.toPlainString());
                    item.put("closePrice", bar.close.toPlainString());
                    item.put("heightPrice", bar.high.toPlainString());
                    item.put("lowPrice", bar.low.toPlainString());
                    item.put("volume", bar.volume.toPlainString());
                    item.put("volumePrice", bar.amount.toPlainString());
                    item.put("turnoverRate", floating == null ? "" : Stocks.text(bar.volume.divide(floating, 6, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(100))));
                    item.put("changeValue", Stocks.text(bar.close.subtract(before)));
                    item.put("changeRate", Stocks.text(bar.close.subtract(before).multiply(BigDecimal.valueOf(100)).divide(before, 4, RoundingMode.HALF_UP)));
                    item.put("time", bar.date.toString());
                    list.add(item);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                return data;
            }
        });
        // 五档（class 0：卖5到卖1，买1到买5）、成交明细（class 1：最近几笔；class 2：全部），时间顺序
        endpoints.put("fiveAndDetail", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                String clazz = String.valueOf(p.get("class"));
                List<Object> list = new ArrayList<>();
                if ("0".equals(clazz)) {
                    List<Map<String, String>> sells = new ArrayList<>();
                    List<Map<String, String>> buys = new ArrayList<>();
                    for (Map<String, String> row : Data.table("orderbook.tsv")) {
                        if (row.get("code").equals(stock.get("code"))) {
                            ("卖".equals(row.get("side")) ? sells : buys).add(row);
                        }
                    }
                    Comparator<Map<String, String>> byLevel = new Comparator<Map<String, String>>() {
                        public int compare(Map<String, String> a, Map<String, String> b) {
                            return Integer.parseInt(a.get("level")) - Integer.parseInt(b.get("level"));
                        }
                    };
                    Collections.sort(sells, Collections.reverseOrder(byLevel));
                    Collections.sort(buys, byLevel);
                    sells.addAll(buys);
                    for (Map<String, String> row : sells) {
                        list.add(detail(row.get("side") + row.get("level"), row.get("price"), row.get("volume"), 0));
                    }
                } else if ("1".equals(clazz) || "2".equals(clazz)) {
                    List<Map<String, Object>> trades = trades(stock.get("code"), Stocks.num(stock, "preClose"));
                    int from = "1".equals(clazz) ? Math.max(0, trades.size() - DETAIL_ROWS) : 0;
                    list.addAll(trades.subList(from, trades.size()));
                } else {
                    throw new ApiServer.Refusal("2", "class 只能是 0、1、2");
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                return data;
            }
        });
        // 个股新闻（column 0）、资讯（1）、公告（2）：新的在前，分页
        endpoints.put("kChartNewsList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                List<Map<String, String>> items = stockNews(stock.get("code"), String.valueOf(p.get("column")));
                int page = Integer.parseInt(String.valueOf(p.get("page")));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> n : items.subList(Math.min(items.size(), Math.max(0, (page - 1) * NEWS_PAGE)),
                        Math.min(items.size(), page * NEWS_PAGE))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", n.get("articleId"));
                    item.put("programId", n.get("programId"));
                    item.put("title", n.get("title"));
                    item.put("time", n.get("time"));
                    list.add(item);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                data.put("pageCount", Math.max(1, (items.size() + NEWS_PAGE - 1) / NEWS_PAGE));
                return data;
            }
        });
        // 个股新闻（column 1）、公告（column 2）的网页：标题、股票、时间和正文（新闻的取自 articles.tsv）；
        // 没有这一条时是一页说明
        endpoints.put("kNewsDetail", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = Stocks.byCode(String.valueOf(p.get("kId")));
                boolean notice = "2".equals(p.get("column"));
                for (Map<String, String> n : stock == null ? new ArrayList<Map<String, String>>() : stockNews(stock.get("code"), null)) {
                    if (n.get("articleId").equals(p.get("articleId")) && notice == "2".equals(n.get("column"))) {
                        String body = notice ? n.get("body") : Data.find(Data.table("articles.tsv"), "articleId", n.get("articleId")).get("body");
                        return new ApiServer.Html("<html><head><meta charset=\"utf-8\"><title>" + n.get("title") + "</title></head><body><h1>"
                                + n.get("title") + "</h1><p>" + stock.get("name") + "（" + stock.get("code") + "） " + n.get("time") + "</p>" + body + "</body></html>");
                    }
                }
                return new ApiServer.Html("<html><head><meta charset=\"utf-8\"></head><body><p>没有找到这条" + (notice ? "公告" : "新闻") + "</p></body></html>");
            }
        });
        // 研报：新的在前，每页 REPORT_PAGE 篇，pdf 为 data/files 下文件的地址
        endpoints.put("analystList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                List<Map<String, String>> reports = new ArrayList<>();
                for (Map<String, String> r : Data.table("reports.tsv")) {
                    if (r.get("code").equals(stock.get("code"))) {
                        reports.add(r);
                    }
                }
                Collections.sort(reports, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> a, Map<String, String> b) {
                        return b.get("date").compareTo(a.get("date"));
                    }
                });
                int page = Integer.parseInt(String.valueOf(p.get("page")));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> r : reports.subList(Math.min(reports.size(), Math.max(0, (page - 1) * REPORT_PAGE)),
                        Math.min(reports.size(), page * REPORT_PAGE))) {
                    Map<String, Object> item = Data.pick(r, "id", "title", "author", "comefrom", "date", "area", "level",
                            "levelChange", "targetPrice", "hits", "content");
                    item.put("pdf", PDF_BASE + r.get("pdf"));
                    list.add(item);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                return data;
            }
        });
        // F10：colum 组的各行；财务数据、股本股东另有算出的行，分红配股来自 dividends.tsv
        endpoints.put("fTenChart", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> stock = stock(p.get("kId"));
                int colum = Integer.parseInt(String.valueOf(p.get("colum")));
                if (colum < 0 || colum >= F10_GROUPS) {
                    throw new ApiServer.Refusal("2", "没有该栏目");
                }
                List<Object> list = new ArrayList<>();
                for (Map<String, String> row : Data.table("f10.tsv")) {
                    if (row.get("code").equals(stock.get("code")) && row.get("colum").equals(String.valueOf(colum))) {
                        list.add(Data.pick(row, "title", "content"));
                    }
                }
                BigDecimal price = Stocks.num(stock, "price");
                BigDecimal eps = Stocks.num(stock, "eps");
                String netAsset = f10Value(stock.get("code"), "1", "每股净资产");
                if (colum == 1 && eps != null) {
                    list.add(row("每股收益", eps.toPlainString() + "元"));
                    if (eps.signum() > 0) {
                        list.add(row("市盈率", price.divide(eps, 2, RoundingMode.HALF_UP).toPlainString()));
                    }
                    if (netAsset != null) {
                        list.add(row("市净率", price.divide(new BigDecimal(netAsset), 2, RoundingMode.HALF_UP).toPlainString()));
                    }
                } else if (colum == 2 && stock.get("totalShares") != null && !stock.get("totalShares").isEmpty()) {
                    list.add(0, row("流通股", stock.get("floatShares") + "万股"));
                    list.add(0, row("总股本", stock.get("totalShares") + "万股"));
                } else if (colum == 3) {
                    for (Map<String, String> d : Data.table("dividends.tsv")) {
                        if (d.get("code").equals(stock.get("code"))) {
                            list.add(row("除权除息日 " + d.get("date"), "每10股派" + d.get("cashPer10") + "元"));
                        }
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("list", list);
                return data;
            }
        });
    }

    // ---------------------------------------------------------------- users and watch lists

    /** The user of the token (_tk); an unknown token is refused with errno "3" (log in again). */
    static Map<String, String> user(Map<String, String> p) throws Exception {
        Map<String, String> user = empty(p.get("_tk")) ? null : Data.find(Users.all(), "token", p.get("_tk"));
        if (user == null) {
            throw new ApiServer.Refusal("3", "登录已失效，请重新登录");
        }
        return user;
    }

    static Map<String, String> find(List<Map<String, String>> list, String code, String type) {
        for (Map<String, String> entry : list) {
            if (entry.get("code").equals(code) && entry.get("type").equals(type)) {
                return entry;
            }
        }
        return null;
    }

    static void warnings(Map<String, String> entry, Map<String, String> item) {
        for (String w : new String[] {"heightPrice", "lowPrice", "todayChangeRate", "isNotice", "isNews"}) {
            entry.put(w, empty(item.get(w)) ? "0" : item.get(w));
        }
    }

    static List<String> kinds(String code) {
        List<String> kinds = new ArrayList<>();
        for (String w : new String[] {"heightPrice", "lowPrice", "todayChangeRate"}) {
            kinds.add(w + ":" + code);
        }
        return kinds;
    }

    static void sortNewestFirst(List<Map<String, String>> list) {
        Collections.sort(list, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Long.valueOf(b.get("timestamp")).compareTo(Long.valueOf(a.get("timestamp")));
            }
        });
    }

    /** The warnings of an entry the quote has crossed and that were not pushed yet, as messages. */
    static List<String> crossings(Map<String, String> entry, Map<String, String> stock, Set<String> done) {
        List<String> messages = new ArrayList<>();
        String who = stock.get("name") + "(" + stock.get("code") + ")";
        BigDecimal price = Stocks.num(stock, "price");
        BigDecimal rate = Stocks.changeRate(stock);
        BigDecimal up = positive(entry.get("heightPrice"));
        BigDecimal down = positive(entry.get("lowPrice"));
        BigDecimal change = positive(entry.get("todayChangeRate"));
        if (up != null && price.compareTo(up) >= 0 && done.add("heightPrice:" + stock.get("code"))) {
            messages.add(who + "最新价" + price.toPlainString() + "元，已涨到您设置的" + up.toPlainString() + "元");
        }
        if (down != null && price.compareTo(down) <= 0 && done.add("lowPrice:" + stock.get("code"))) {
            messages.add(who + "最新价" + price.toPlainString() + "元，已跌到您设置的" + down.toPlainString() + "元");
        }
        if (change != null && rate.abs().compareTo(change) >= 0 && done.add("todayChangeRate:" + stock.get("code"))) {
            messages.add(who + "今日涨跌幅" + Stocks.text(rate) + "%，已超过您设置的" + change.toPlainString() + "%");
        }
        return messages;
    }

    static BigDecimal positive(String s) {
        if (empty(s)) {
            return null;
        }
        BigDecimal d = new BigDecimal(s);
        return d.signum() > 0 ? d : null;
    }

    // ---------------------------------------------------------------- quotes

    /** The stock of a code (kId); an unknown one is refused with errno "2". */
    static Map<String, String> stock(String code) throws Exception {
        Map<String, String> stock = Stocks.byCode(String.valueOf(code));
        if (stock == null) {
            throw new ApiServer.Refusal("2", "没有找到股票" + code);
        }
        return stock;
    }

    /** Today's volume over the mean volume of the five days before ("" without five days of bars). */
    static String quantityRatio(List<Bar> bars) {
        if (bars.size() < 6) {
            return "";
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Bar bar : bars.subList(bars.size() - 6, bars.size() - 1)) {
            sum = sum.add(bar.volume);
        }
        return Stocks.text(bars.get(bars.size() - 1).volume.multiply(BigDecimal.valueOf(5)).divide(sum, 4, RoundingMode.HALF_UP));
    }

    /** Outer (bought at rising prices) and inner (sold at falling prices) volume of the day's minutes, in shares. */
    static long[] dishes(Bar today, BigDecimal preClose) {
        long[] dish = new long[2];
        for (Map<String, Object> m : minutes(today, preClose, null, false)) {
            int type = (Integer) m.get("priceType");
            long volume = Long.parseLong(String.valueOf(m.get("volume")));
            if (type > 0) {
                dish[0] += volume;
            } else if (type < 0) {
                dish[1] += volume;
            }
        }
        return dish;
    }

    /** Main-force money (元) in and out: trades of MAIN_LOTS lots or more, by the side the tick rule gives. */
    static long[] mainMoney(String code, BigDecimal preClose) throws IOException {
        long[] money = new long[2];
        for (Map<String, Object> t : trades(code, preClose)) {
            long lots = Long.parseLong(String.valueOf(t.get("three")));
            if (lots >= MAIN_LOTS) {
                long amount = new BigDecimal(String.valueOf(t.get("two"))).multiply(BigDecimal.valueOf(lots * 100)).longValue();
                money[(Integer) t.get("priceType") >= 0 ? 0 : 1] += amount;
            }
        }
        return money;
    }

    /** Rising, falling and unchanged stocks of a market. */
    static int[] breadth(String market) throws IOException {
        int[] counts = new int[3];
        for (Map<String, String> row : Stocks.all()) {
            if ("1".equals(row.get("type")) && market.equals(row.get("market"))) {
                int sign = Stocks.changeValue(row).signum();
                counts[sign > 0 ? 0 : sign < 0 ? 1 : 2]++;
            }
        }
        return counts;
    }

    /** The trades of a stock in time order; priceType by the tick rule (up 1, down -1, unchanged as before). */
    static List<Map<String, Object>> trades(String code, BigDecimal preClose) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        BigDecimal last = preClose;
        int type = 0;
        for (Map<String, String> row : Data.table("trades.tsv")) {
            if (row.get("code").equals(code)) {
                BigDecimal price = new BigDecimal(row.get("price"));
                type = price.compareTo(last) != 0 ? price.compareTo(last) : type;
                last = price;
                list.add(detail(row.get("time").substring(0, 5), row.get("price"), row.get("volume"), type));
            }
        }
        return list;
    }

    static Map<String, Object> detail(String one, String two, String three, int priceType) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("one", one);
        item.put("two", two);
        item.put("three", three);
        item.put("priceType", priceType);
        return item;
    }

    // ---------------------------------------------------------------- bars and points

    /** A day's (or a week's, a month's) bar. */
    static class Bar {
        LocalDate date;
        /** pre: the close before (the quote's preClose on the trade day, the open for the first stored bar) */
        BigDecimal pre, open, close, high, low, volume, amount;

        Bar copy() {
            Bar b = new Bar();
            b.date = date;
            b.pre = pre;
            b.open = open;
            b.close = close;
            b.high = high;
            b.low = low;
            b.volume = volume;
            b.amount = amount;
            return b;
        }
    }

    /** The trade day of the quotes: the weekday after the last stored daily bar. */
    static LocalDate tradeDay() throws IOException {
        LocalDate last = LocalDate.MIN;
        for (Map<String, String> row : Data.table("dailybars.tsv")) {
            LocalDate d = LocalDate.parse(row.get("date"));
            last = d.isAfter(last) ? d : last;
        }
        LocalDate day = last.plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return day;
    }

    /** The stored daily bars of a stock and the trade day's bar from its quote, oldest first; restored: 前复权. */
    static List<Bar> dayBars(Map<String, String> stock, boolean restored) throws IOException {
        List<Bar> bars = new ArrayList<>();
        for (Map<String, String> row : Data.table("dailybars.tsv")) {
            if (row.get("code").equals(stock.get("code"))) {
                Bar bar = new Bar();
                bar.date = LocalDate.parse(row.get("date"));
                bar.open = new BigDecimal(row.get("open"));
                bar.close = new BigDecimal(row.get("close"));
                bar.high = new BigDecimal(row.get("high"));
                bar.low = new BigDecimal(row.get("low"));
                bar.volume = new BigDecimal(row.get("volume"));
                bar.amount = new BigDecimal(row.get("amount"));
                bars.add(bar);
            }
        }
        Collections.sort(bars, new Comparator<Bar>() {
            public int compare(Bar a, Bar b) {
                return a.date.compareTo(b.date);
            }
        });
        Bar today = new Bar();
        today.date = tradeDay();
        today.open = Stocks.num(stock, "open");
        today.close = Stocks.num(stock, "price");
        today.high = Stocks.num(stock, "high");
        today.low = Stocks.num(stock, "low");
        today.volume = Stocks.num(stock, "volume");
        today.amount = Stocks.num(stock, "amount");
        bars.add(today);
        for (int i = 0; i < bars.size(); i++) {
            bars.get(i).pre = i == 0 ? bars.get(i).open : bars.get(i - 1).close;
        }
        today.pre = Stocks.num(stock, "preClose");
        if (restored) {
            for (Map<String, String> d : Data.table("dividends.tsv")) {
                if (d.get("code").equals(stock.get("code"))) {
                    LocalDate ex = LocalDate.parse(d.get("date"));
                    BigDecimal cash = new BigDecimal(d.get("cashPer10")).divide(BigDecimal.TEN);
                    for (Bar bar : bars) {
                        if (bar.date.isBefore(ex)) {
                            bar.open = bar.open.subtract(cash);
                            bar.close = bar.close.subtract(cash);
                            bar.high = bar.high.subtract(cash);
                            bar.low = bar.low.subtract(cash);
                        }
                        if (!bar.date.isAfter(ex)) {
                            bar.pre = bar.pre.subtract(cash);
                        }
                    }
                }
            }
        }
        return bars;
    }

    /** Daily bars gathered into weeks ("w") or months ("m"); "d" keeps them. */
    static List<Bar> period(List<Bar> days, String kLineType) throws Exception {
        if ("d".equals(kLineType)) {
            return days;
        }
        if (!"w".equals(kLineType) && !"m".equals(kLineType)) {
            throw new ApiServer.Refusal("2", "kLineType 只能是 d、w、m");
        }
        List<Bar> bars = new ArrayList<>();
        Bar current = null;
        for (Bar day : days) {
            boolean same = current != null && ("w".equals(kLineType)
                    ? current.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == day.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                            && current.date.get(IsoFields.WEEK_BASED_YEAR) == day.date.get(IsoFields.WEEK_BASED_YEAR)
                    : current.date.getYear() == day.date.getYear() && current.date.getMonth() == day.date.getMonth());
            if (same) {
                current.date = day.date;
                current.close = day.close;
                current.high = current.high.max(day.high);
                current.low = current.low.min(day.low);
                current.volume = current.volume.add(day.volume);
                current.amount = current.amount.add(day.amount);
            } else {
                current = day.copy();
                bars.add(current);
            }
        }
        return bars;
    }

    /**
     * A day's minute points (09:30 to 11:30, 13:01 to 15:00) in time order: the price runs in straight lines
     * from the open to the day's first extreme (10:30), the other extreme (14:00) and the close (the low comes
     * first on a rising day); the volume is spread evenly; MAn is the mean price so far.
     */
    static List<Map<String, Object>> minutes(Bar bar, BigDecimal preClose, BigDecimal floatShares, boolean dated) {
        boolean rising = bar.close.compareTo(bar.open) >= 0;
        int[] at = {0, 60, 180, 240};
        BigDecimal[] price = {bar.open, rising ? bar.low : bar.high, rising ? bar.high : bar.low, bar.close};
        long each = bar.volume.longValue() / (at[3] + 1);
        List<Map<String, Object>> points = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal before = preClose;
        long traded = 0;
        for (int m = 0; m <= at[3]; m++) {
            int seg = m <= at[1] ? 0 : m <= at[2] ? 1 : 2;
            BigDecimal p = price[seg].add(price[seg + 1].subtract(price[seg])
                    .multiply(BigDecimal.valueOf(m - at[seg])).divide(BigDecimal.valueOf(at[seg + 1] - at[seg]), 2, RoundingMode.HALF_UP));
            long volume = m == at[3] ? bar.volume.longValue() - each * at[3] : each;
            traded += volume;
            sum = sum.add(p);
            int minute = m <= 120 ? 9 * 60 + 30 + m : 13 * 60 + m - 120;
            String time = String.format("%02d:%02d", minute / 60, minute % 60);
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("transationPrice", p.toPlainString());
            point.put("MAn", sum.divide(BigDecimal.valueOf(m + 1), 2, RoundingMode.HALF_UP).toPlainString());
            point.put("changeValue", Stocks.text(p.subtract(preClose)));
            point.put("changeRate", Stocks.text(p.subtract(preClose).multiply(BigDecimal.valueOf(100)).divide(preClose, 4, RoundingMode.HALF_UP)));
            point.put("volume", String.valueOf(volume));
            point.put("time", dated ? bar.date.format(DateTimeFormatter.ofPattern("MM-dd ")) + time : time);
            point.put("turnoverRate", floatShares == null ? "" : Stocks.text(BigDecimal.valueOf(traded)
                    .divide(floatShares, 6, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(100))));
            point.put("priceType", p.compareTo(before));
            points.add(point);
            before = p;
        }
        return points;
    }

    /** Milliseconds from now to the next 09:30 of a weekday in the market's time zone. */
    static long millisToOpen() {
        ZonedDateTime now = ZonedDateTime.now(MARKET_ZONE);
        ZonedDateTime open = now.toLocalDate().atTime(9, 30).atZone(MARKET_ZONE);
        while (!open.isAfter(now) || open.getDayOfWeek() == DayOfWeek.SATURDAY || open.getDayOfWeek() == DayOfWeek.SUNDAY) {
            open = open.plusDays(1);
        }
        return open.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- news, reports, F10

    /**
     * A stock's items of a column (all columns when null), newest first; news rows without a title take
     * the title and time of the article (articles.tsv) they name, and are left out when it is gone.
     */
    static List<Map<String, String>> stockNews(String code, String column) throws IOException {
        List<Map<String, String>> articles = Data.table("articles.tsv");
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> row : Data.table("stocknews.tsv")) {
            if (!row.get("code").equals(code) || column != null && !row.get("column").equals(column)) {
                continue;
            }
            Map<String, String> item = new LinkedHashMap<>(row);
            if (empty(row.get("title"))) {
                Map<String, String> a = Data.find(articles, "articleId", row.get("articleId"));
                if (a == null) {
                    continue;
                }
                item.put("title", a.get("title"));
                item.put("time", LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(a.get("addtime"))), MARKET_ZONE)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            }
            items.add(item);
        }
        Collections.sort(items, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return b.get("time").compareTo(a.get("time"));
            }
        });
        return items;
    }

    /** A stored F10 value, or null. */
    static String f10Value(String code, String colum, String title) throws IOException {
        for (Map<String, String> row : Data.table("f10.tsv")) {
            if (row.get("code").equals(code) && row.get("colum").equals(colum) && row.get("title").equals(title)) {
                return row.get("content");
            }
        }
        return null;
    }

    static Map<String, Object> row(String title, String content) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("title", title);
        row.put("content", content);
        return row;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            out.append(out.length() == 0 ? "" : ",").append(part);
        }
        return out.toString();
    }

    /** Reads the flat JSON arrays of objects the app sends as "list" (values as text; null for none). */
    static class MiniJson {
        private final String s;
        private int i;

        private MiniJson(String s) {
            this.s = s;
        }

        static List<Map<String, String>> list(String json) throws Exception {
            List<Map<String, String>> list = new ArrayList<>();
            if (empty(json)) {
                return list;
            }
            MiniJson r = new MiniJson(json);
            r.expect('[');
            while (r.peek() != ']') {
                list.add(r.object());
                // A missing comma between objects, or a trailing comma before ']', is accepted
                // here, though strict JSON refuses both.
                if (r.peek() == ',') {
                    r.i++;
                }
            }
            // Anything after the closing ']' is not read, so trailing text is ignored rather than
            // refused as a JSON parser would.
            return list;
        }

        private Map<String, String> object() throws Exception {
            Map<String, String> map = new LinkedHashMap<>();
            expect('{');
            while (peek() != '}') {
                String key = string();
                expect(':');
                map.put(key, value());
                // As in the array, a missing or trailing comma between members is let through,
                // unlike strict JSON.
                if (peek() == ',') {
                    i++;
                }
            }
            i++;
            return map;
        }

        /**
         * Numbers, true and false come back as their text, and only the bare word null becomes
         * null. A nested array or object is not parsed as JSON would be: its text is cut at the
         * first ',', '}' or ']'.
         */
        private String value() throws Exception {
            if (peek() == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}]".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String v = s.substring(start, i).trim();
            return "null".equals(v) ? null : v;
        }

        private String string() throws Exception {
            expect('"');
            StringBuilder out = new StringBuilder();
            // A string with no closing quote runs off the end and throws
            // StringIndexOutOfBoundsException, not the Refusal that peek gives at the end of the
            // text.
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        // The escapes \b and \f give the letters b and f here, whereas JSON reads
                        // them as backspace and form feed. \", \\ and \/ give the character after
                        // the backslash, as JSON does.
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                    }
                }
                out.append(c);
            }
            i++;
            return out.toString();
        }

        private char peek() throws Exception {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= s.length()) {
                throw new ApiServer.Refusal("2", "list 不是 JSON 数组");
            }
            return s.charAt(i);
        }

        private void expect(char c) throws Exception {
            if (peek() != c) {
                throw new ApiServer.Refusal("2", "list 不是 JSON 数组");
            }
            i++;
        }
    }
}
