// Part of the API stand-in (stubs/server): the endpoints of the im area.
package stubserver;

import java.util.Map;

public class ImEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
