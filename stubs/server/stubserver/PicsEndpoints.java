// Part of the API stand-in (stubs/server): the endpoints of the pics area.
package stubserver;

import java.util.Map;

public class PicsEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
