// Part of the API stand-in (stubs/server): the stock table (data/stocks.tsv) and the quote values computed
// from a row: change from price and previous close, turnover, P/E, market values.
package stubserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Stocks {

    /** Whether the market is trading; lists then ask the app to poll again (isRefresh "1"). Tests set it. */
    public static volatile boolean trading = false;

    public static List<Map<String, String>> all() throws IOException {
        return Data.table("stocks.tsv");
    }

    /** The row of a code, or null. */
    public static Map<String, String> byCode(String code) throws IOException {
        return Data.find(all(), "code", code);
    }

    /** A column as a number, or null when the row has none (indices have no shares or earnings). */
    public static BigDecimal num(Map<String, String> row, String column) {
        String v = row.get(column);
        return v == null || v.isEmpty() ? null : new BigDecimal(v);
    }

    /** price - preClose */
    public static BigDecimal changeValue(Map<String, String> row) {
        return num(row, "price").subtract(num(row, "preClose"));
    }

    /** (price - preClose) / preClose in percent */
    public static BigDecimal changeRate(Map<String, String> row) {
        return changeValue(row).multiply(BigDecimal.valueOf(100)).divide(num(row, "preClose"), 4, RoundingMode.HALF_UP);
    }

    /** Change of the last five minutes in price: price - price / (1 + rate / 100). */
    public static BigDecimal fiveMinChangeValue(Map<String, String> row) {
        BigDecimal rate = num(row, "fiveMinChange");
        BigDecimal before = num(row, "price").multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(100).add(rate), 4, RoundingMode.HALF_UP);
        return num(row, "price").subtract(before);
    }

    /**
     * The quote fields of a row by the names the app reads (raw numbers; market values in 万):
     * marketId, marketName, type, newestValue, changeValue, changeRate, total (volume), amount, highest,
     * lowest, handoff (turnover %), priceEarning, totalValue, circulatedStockValue. A value a row lacks is null.
     */
    public static Map<String, BigDecimal> values(Map<String, String> row) {
        Map<String, BigDecimal> v = new LinkedHashMap<>();
        BigDecimal price = num(row, "price");
        BigDecimal shares = num(row, "totalShares");
        BigDecimal floating = num(row, "floatShares");
        BigDecimal eps = num(row, "eps");
        v.put("newestValue", price);
        v.put("changeRate", changeRate(row));
        v.put("changeValue", changeValue(row));
        v.put("total", num(row, "volume"));
        v.put("amount", num(row, "amount"));
        v.put("highest", num(row, "high"));
        v.put("lowest", num(row, "low"));
        v.put("handoff", floating == null ? null
                : num(row, "volume").divide(floating, 6, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(100)));
        v.put("priceEarning", eps == null ? null : price.divide(eps, 4, RoundingMode.HALF_UP));
        v.put("totalValue", shares == null ? null : price.multiply(shares));
        v.put("circulatedStockValue", floating == null ? null : price.multiply(floating));
        return v;
    }

    /** Rounded for an answer: two places, as plain text. */
    public static String text(BigDecimal value) {
        return value == null ? "--" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
