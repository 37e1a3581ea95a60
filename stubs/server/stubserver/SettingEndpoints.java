// Part of the API stand-in (stubs/server): the endpoints of the setting area.
package stubserver;

import java.util.Map;

public class SettingEndpoints {

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
    }
}
