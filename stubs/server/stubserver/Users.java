// Part of the API stand-in (stubs/server): the accounts, read from data/users.tsv once and kept in
// memory with those that register while the server runs, and the avatars users upload.
package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Users {

    /** Uploaded avatars by the name their avatar address ends in (avatar_<uuid>.jpg). */
    public static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<>();

    private static List<Map<String, String>> users;

    public static synchronized List<Map<String, String>> all() throws IOException {
        if (users == null) {
            users = new CopyOnWriteArrayList<>(Data.table("users.tsv"));
        }
        return users;
    }

    /** The user holding this token, or null. */
    public static Map<String, String> byToken(String token) throws IOException {
        return token == null || token.isEmpty() ? null : Data.find(all(), "token", token);
    }

    /** The userInfo object the app reads after log-in and register (userId is the uuid). */
    public static Map<String, Object> info(Map<String, String> user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", user.get("uuid"));
        info.put("uuid", user.get("uuid"));
        info.put("userName", user.get("userName"));
        info.put("nickName", user.get("nickName"));
        info.put("phoneNum", user.get("phone"));
        info.put("picUrl", user.get("avatar"));
        return info;
    }
}
