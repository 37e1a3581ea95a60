// Part of the API stand-in (stubs/server): the accounts, read from data/users.tsv once and kept in
// memory with those that register while the server runs.
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Users {

    private static List<Map<String, String>> users;

    public static synchronized List<Map<String, String>> all() throws IOException {
        if (users == null) {
            users = new CopyOnWriteArrayList<>(Data.table("users.tsv"));
        }
        return users;
    }
}
