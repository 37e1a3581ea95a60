// Part of the API stand-in (stubs/server): the endpoints of the news area.
package stubserver;

import java.util.Map;

public class NewsEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
