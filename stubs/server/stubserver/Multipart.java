// Part of the API stand-in (stubs/server): reads a multipart/form-data body; text parts become params,
// a file part becomes a param holding its size and is kept in UPLOADS under its field name.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Multipart {

    public static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    static void parse(byte[] body, String contentType, Map<String, String> params) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            int next = text.indexOf(boundary, start);
            if (next < 0 || text.startsWith("--", start)) {
                break;
            }
            String part = text.substring(start + 2, next - 2);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] value = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"") + 6;
            String name = headers.substring(n, headers.indexOf('"', n));
            if (headers.contains("filename=")) {
                UPLOADS.put(name, value);
                params.put(name, String.valueOf(value.length));
            } else {
                params.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }
}
