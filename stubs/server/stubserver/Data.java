// Part of the API stand-in (stubs/server): reads its data, tab-separated files under stubs/server/data
// whose first line ("# name<TAB>name...") names the columns; rows keep their order.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {

    public static List<Map<String, String>> table(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(ApiServer.DATA, name).toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).substring(2).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The first row whose column equals value, or null. */
    public static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(column).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** A copy of the row with only the named columns, for an answer. */
    public static Map<String, Object> pick(Map<String, String> row, String... columns) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String c : columns) {
            out.put(c, row.get(c));
        }
        return out;
    }
}
