// Part of the API stand-in (stubs/server): the endpoints of the optional area.
package stubserver;

import java.util.Map;

public class OptionalEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
