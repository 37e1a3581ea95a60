// Stand-in for the app's HTTP API (every host the code names, path /api.php?m=<key>, POST form params).
// JDK only; started once per test JVM on port 80 of the address that stubs/hosts gives the hosts (127.0.0.1).
// It routes on the key of m and ignores the host; every answer is computed from the files under
// stubs/server/data and the request, and is {"errno":"0","msg":"","data":{...}} unless an endpoint says otherwise.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {

    /** An endpoint: computes the reply from the request's params. */
    public interface Endpoint {
        Object answer(Map<String, String> params) throws Exception;
    }

    /** Thrown by an endpoint to answer with another errno. */
    public static class Refusal extends Exception {
        final String errno;

        public Refusal(String errno, String msg) {
            super(msg);
            this.errno = errno;
        }
    }

    /** An endpoint's answer that is a web page: sent as text/html, out of the JSON envelope. */
    public static class Html {
        final String page;

        public Html(String page) {
            this.page = page;
        }
    }

    public static final File DATA = new File("stubs/server/data");
    private static final Map<String, Endpoint> ENDPOINTS = new LinkedHashMap<>();
    /** Every request's key and params, in order, for tests to read. */
    public static final List<String[]> LOG = Collections.synchronizedList(new ArrayList<String[]>());
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Endpoints.register(ENDPOINTS);
        try {
            server = HttpServer.create(new InetSocketAddress(address(), 80), 50);
        } catch (BindException e) {
            return; // another class loader of this JVM already serves it
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address stubs/hosts gives the app's hosts. */
    public static String address() throws IOException {
        return Files.readAllLines(new File("stubs/hosts").toPath()).get(0).split(" ")[0];
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File f = new File(DATA, path.substring(1));
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            reply(exchange, f.isFile() ? 200 : 404, "application/octet-stream", body);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = readAll(exchange.getRequestBody());
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(raw, type, params);
        } else {
            parseForm(new String(raw, StandardCharsets.UTF_8), params);
        }
        String m = params.get("m") == null ? "" : params.get("m");
        String key = m.contains("/") ? m.substring(0, m.indexOf('/')) : m;
        LOG.add(new String[] {key, params.toString()});
        Map<String, Object> answer = new LinkedHashMap<>();
        Endpoint endpoint = ENDPOINTS.get(key);
        try {
            if (endpoint == null) {
                throw new Refusal("1", "unknown m: " + m);
            }
            Object data = endpoint.answer(params);
            if (data instanceof Html) {
                reply(exchange, 200, "text/html; charset=UTF-8", ((Html) data).page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.put("errno", "0");
            answer.put("msg", "");
            answer.put("data", data);
        } catch (Refusal r) {
            answer.put("errno", r.errno);
            answer.put("msg", r.getMessage());
            answer.put("data", new LinkedHashMap<String, Object>());
        } catch (Exception e) {
            answer.put("errno", "1");
            answer.put("msg", String.valueOf(e));
            answer.put("data", new LinkedHashMap<String, Object>());
        }
        reply(exchange, 200, "application/json; charset=UTF-8",
                Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
