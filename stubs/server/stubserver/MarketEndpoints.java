// Part of the API stand-in (stubs/server): the endpoints of the market area.
package stubserver;

import java.util.Map;

public class MarketEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
