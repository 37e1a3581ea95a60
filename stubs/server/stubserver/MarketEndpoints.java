// Part of the API stand-in (stubs/server): the endpoints of the market area, each computed from the stock
// table (Stocks, data/stocks.tsv): indices, rising and falling lists, sorted and paged lists, Hong Kong rows.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketEndpoints {

    /** Rows a page of a sorted list holds. */
    static final int PAGE = 5;
    /** Rows of each top list of the overview. */
    static final int TOP = 10;
    /** The columns a list can be sorted by ("element"). */
    static final List<String> ELEMENTS = Arrays.asList("newestValue", "changeRate", "changeValue", "total", "amount",
            "highest", "lowest", "handoff", "priceEarning", "totalValue", "circulatedStockValue");

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 综合：沪深指数
        endpoints.put("marketIndexList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> row : Stocks.all()) {
                    if ("0".equals(row.get("type")) && !"hk".equals(row.get("market"))) {
                        Map<String, Object> item = raw(row, false);
                        item.put("totalValue", item.get("newestValue"));
                        list.add(item);
                    }
                }
                Map<String, Object> data = refreshing();
                data.put("marketIndexList", list);
                return data;
            }
        });
        // 综合：涨幅榜、跌幅榜
        endpoints.put("changeList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                return upAndDown(false);
            }
        });
        // 综合：五分钟涨幅榜、跌幅榜
        endpoints.put("fiveMinuteChangeIndex", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                return upAndDown(true);
            }
        });
        // 沪深A股（type 3）、沪A（2）、深A（1）：按 element/orderBy 排序后分页
        endpoints.put("stocksDetailsList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                return page(p, shares(p.get("type")), false, false);
            }
        });
        // 五分钟涨跌幅排行：changeRate 为五分钟涨跌幅
        endpoints.put("fiveMinuteChangeList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                return page(p, shares(p.get("type")), true, false);
            }
        });
        // 大盘和港股：指数与港股，显示用的文本
        endpoints.put("marketAndHongKongList", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> row : Stocks.all()) {
                    if ("0".equals(row.get("type")) || "hk".equals(row.get("market"))) {
                        rows.add(row);
                    }
                }
                return page(p, rows, false, true);
            }
        });
        // 列表自动刷新：list 中的代码，按当前排序
        endpoints.put("stockListRefresh", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                List<String> codes = Arrays.asList(String.valueOf(p.get("list")).split(","));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> row : Stocks.all()) {
                    if (codes.contains(row.get("code"))) {
                        rows.add(row);
                    }
                }
                sort(rows, p.get("element"), p.get("orderBy"), false);
                List<Object> list = new ArrayList<>();
                for (Map<String, String> row : rows) {
                    list.add(raw(row, false));
                }
                Map<String, Object> data = refreshing();
                data.put("list", list);
                return data;
            }
        });
        // 上证指数（hu）和深证成指（shen）
        endpoints.put("hushenStocksindex", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, Object> data = new LinkedHashMap<>();
                for (Map<String, String> row : Stocks.all()) {
                    String key = "sh".equals(row.get("market")) ? "hu" : "sz".equals(row.get("market")) ? "shen" : null;
                    if ("0".equals(row.get("type")) && key != null && !data.containsKey(key)) {
                        Map<String, Object> index = Data.pick(row, "code", "name");
                        index.put("marketId", index.remove("code"));
                        index.put("marketName", index.remove("name"));
                        index.put("totalValue", row.get("price"));
                        index.put("changeValue", Stocks.text(Stocks.changeValue(row)));
                        index.put("changeRate", Stocks.text(Stocks.changeRate(row)));
                        data.put(key, index);
                    }
                }
                return data;
            }
        });
    }

    /** The data of every list: isRefresh "1" while the market trades. */
    static Map<String, Object> refreshing() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isRefresh", Stocks.trading ? "1" : "0");
        return data;
    }

    /** Shanghai and Shenzhen stocks of a list type: 1 Shenzhen A, 2 Shanghai A, 3 both. */
    static List<Map<String, String>> shares(String type) throws Exception {
        List<String> markets = "1".equals(type) ? Arrays.asList("sz") : "2".equals(type) ? Arrays.asList("sh")
                : "3".equals(type) ? Arrays.asList("sh", "sz") : null;
        if (markets == null) {
            throw new ApiServer.Refusal("2", "unknown list type " + type);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : Stocks.all()) {
            if ("1".equals(row.get("type")) && markets.contains(row.get("market"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Rising stocks (highest change first) and falling ones (lowest first), of the day or of five minutes. */
    static Map<String, Object> upAndDown(boolean fiveMin) throws Exception {
        List<Map<String, String>> up = new ArrayList<>();
        List<Map<String, String>> down = new ArrayList<>();
        for (Map<String, String> row : shares("3")) {
            int sign = values(row, fiveMin).get("changeRate").signum();
            if (sign > 0) {
                up.add(row);
            } else if (sign < 0) {
                down.add(row);
            }
        }
        sort(up, "changeRate", "0", fiveMin);
        sort(down, "changeRate", "1", fiveMin);
        Map<String, Object> data = refreshing();
        data.put("goupList", items(up.subList(0, Math.min(TOP, up.size())), fiveMin, false));
        data.put("downList", items(down.subList(0, Math.min(TOP, down.size())), fiveMin, false));
        return data;
    }

    /** One page of the rows sorted by the asked column ("element", "orderBy" 0 descending / 1 ascending). */
    static Map<String, Object> page(Map<String, String> p, List<Map<String, String>> rows, boolean fiveMin,
                                    boolean display) throws Exception {
        sort(rows, p.get("element"), p.get("orderBy"), fiveMin);
        int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * PAGE));
        Map<String, Object> data = refreshing();
        data.put("pageCount", Math.max(1, (rows.size() + PAGE - 1) / PAGE));
        data.put("list", items(rows.subList(from, Math.min(rows.size(), from + PAGE)), fiveMin, display));
        return data;
    }

    /** Sorts by a column; rows lacking its value go last. No element keeps the table's order. */
    static void sort(List<Map<String, String>> rows, final String element, String orderBy, final boolean fiveMin)
            throws Exception {
        if (element == null) {
            return;
        }
        if (!ELEMENTS.contains(element) || !"0".equals(orderBy) && !"1".equals(orderBy)) {
            throw new ApiServer.Refusal("2", "cannot sort by " + element + " " + orderBy);
        }
        final int direction = "0".equals(orderBy) ? -1 : 1;
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                BigDecimal x = values(a, fiveMin).get(element);
                BigDecimal y = values(b, fiveMin).get(element);
                return x == null || y == null ? (x == null ? 1 : 0) - (y == null ? 1 : 0) : direction * x.compareTo(y);
            }
        });
    }

    /** The quote values of a row; for five-minute lists the change is that of the last five minutes. */
    static Map<String, BigDecimal> values(Map<String, String> row, boolean fiveMin) {
        Map<String, BigDecimal> v = Stocks.values(row);
        if (fiveMin) {
            v.put("changeRate", Stocks.num(row, "fiveMinChange"));
            v.put("changeValue", Stocks.fiveMinChangeValue(row));
        }
        return v;
    }

    static List<Object> items(List<Map<String, String>> rows, boolean fiveMin, boolean display) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            list.add(display ? shown(row) : raw(row, fiveMin));
        }
        return list;
    }

    /** A row for the app to format: plain numbers, market values in 万. */
    static Map<String, Object> raw(Map<String, String> row, boolean fiveMin) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("marketId", row.get("code"));
        item.put("marketName", row.get("name"));
        item.put("type", Integer.valueOf(row.get("type")));
        for (Map.Entry<String, BigDecimal> e : values(row, fiveMin).entrySet()) {
            boolean count = e.getKey().equals("total") || e.getKey().equals("amount");
            item.put(e.getKey(), e.getValue() != null && count ? e.getValue().toPlainString() : Stocks.text(e.getValue()));
        }
        return item;
    }

    /** A row as shown: rates with "%", volumes and money with 万/亿. */
    static Map<String, Object> shown(Map<String, String> row) {
        Map<String, Object> item = raw(row, false);
        Map<String, BigDecimal> v = Stocks.values(row);
        item.put("changeRate", item.get("changeRate") + "%");
        item.put("handoff", v.get("handoff") == null ? "--" : item.get("handoff") + "%");
        item.put("total", unit(v.get("total")));
        item.put("amount", unit(v.get("amount")));
        BigDecimal wan = BigDecimal.valueOf(10000);
        item.put("totalValue", v.get("totalValue") == null ? "--" : unit(v.get("totalValue").multiply(wan)));
        item.put("circulatedStockValue", v.get("circulatedStockValue") == null ? "--"
                : unit(v.get("circulatedStockValue").multiply(wan)));
        return item;
    }

    /** 1.23亿, 4567.89万 or the number itself. */
    static String unit(BigDecimal d) {
        BigDecimal yi = BigDecimal.valueOf(100000000);
        BigDecimal wan = BigDecimal.valueOf(10000);
        if (d.abs().compareTo(yi) >= 0) {
            return d.divide(yi, 2, RoundingMode.HALF_UP).toPlainString() + "亿";
        }
        return d.abs().compareTo(wan) >= 0 ? d.divide(wan, 2, RoundingMode.HALF_UP).toPlainString() + "万"
                : d.toPlainString();
    }
}
