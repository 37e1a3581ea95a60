// Part of the stand-ins (stubs/server): a module of the chat server (ChatServer) answering the app's own IQ,
// <iq type="get"><query xmlns="jabber:iq:chbapi"><method>JSON</method></query></iq>, with
// <query xmlns="jabber:iq:chbapi"><result>{"error":"0","data":...,"msg":""}</result></query>.
// Friends, rooms and search are kept here, in memory: a user's contacts are those he added; adding back
// answers another's request, deleting removes the pair both ways (a friend removed, or a request refused).
// A room is made on conference.<domain>; added members get a system invitation, a groupchat message.
package stubserver;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatApi extends DefaultModule {

    public static final String NS = "jabber:iq:chbapi";
    /** Each request's method and JSON, in order, for tests to read. */
    public static final List<String[]> LOG = new CopyOnWriteArrayList<String[]>();
    /** uuid -> the uuids he added, in order. */
    public static final Map<String, Set<String>> CONTACTS = new ConcurrentHashMap<String, Set<String>>();
    /** uuid -> (friend's uuid -> remark). */
    public static final Map<String, Map<String, String>> REMARKS = new ConcurrentHashMap<String, Map<String, String>>();
    /** room jid -> room. */
    public static final Map<String, Room> ROOMS = new ConcurrentHashMap<String, Room>();
    private static final AtomicInteger ROOM_SEQ = new AtomicInteger(100);
    private ServerRuntimeContext context;

    public static class Room {
        public String roomJid, roomName, owner;
        public final Set<String> members = new LinkedHashSet<String>();
    }

    public String getName() {
        return "chbapi";
    }

    public String getVersion() {
        return "1";
    }

    @Override
    public void initialize(ServerRuntimeContext context) {
        super.initialize(context);
        this.context = context;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
        dictionaries.add(new NamespaceHandlerDictionary(NS, new DefaultIQHandler() {
            @Override
            protected boolean verifyNamespace(Stanza stanza) {
                return verifyInnerNamespace(stanza, NS);
            }

            @Override
            protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
                String request = stanza.getFirstInnerElement().getFirstInnerElement().getInnerText().getText();
                String result;
                try {
                    result = Json.write(answer(session.getInitiatingEntity(), request));
                } catch (Exception e) {
                    result = Json.write(reply("1", null, String.valueOf(e)));
                }
                return StanzaBuilder.createIQStanza(null, stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
                        .startInnerElement("query", NS).startInnerElement("result", NS).addText(result)
                        .endInnerElement().endInnerElement().build();
            }
        }));
    }

    private static Map<String, Object> reply(String error, Object data, String msg) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("error", error);
        out.put("data", data == null ? "" : data);
        out.put("msg", msg);
        return out;
    }

    private static Map<String, Object> list(List<Object> items) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("list", items);
        return data;
    }

    /** The answer to one request from the signed-in user. */
    Map<String, Object> answer(Entity from, String request) throws IOException {
        Map<String, Object> p = JsonReader.object(request);
        String method = String.valueOf(p.get("method"));
        LOG.add(new String[] {method, request});
        String me = from.getNode();
        String uuid = p.containsKey("uuid") ? String.valueOf(p.get("uuid")) : me;
        if (!me.equals(uuid)) {
            return reply("2", null, "无权操作");
        }
        if (method.equals("user/rosterGetUsers")) {
            List<Object> items = new ArrayList<Object>();
            for (String f : contacts(me)) {
                items.add(friend(me, f));
            }
            return reply("0", list(items), "");
        } else if (method.equals("user/search")) {
            String keyword = String.valueOf(p.get("keyword")).trim();
            for (Map<String, String> u : Users.all()) {
                if (keyword.equals(u.get("userName")) || keyword.equals(u.get("phone")) || keyword.equals(u.get("uuid"))) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(friend(me, u.get("uuid")));
                    return reply("0", list(items), "");
                }
            }
            return reply("1", null, "用户不存在");
        } else if (method.equals("user/rosterCreateUser")) {
            String f = String.valueOf(p.get("fuuid"));
            if (ChatServer.Accounts.user(f) == null || f.equals(me)) {
                return reply("1", null, "用户不存在");
            }
            contacts(me).add(f);
            return reply("0", friend(me, f), "");
        } else if (method.equals("user/rosterUpdateUser")) {
            String f = String.valueOf(p.get("fuuid"));
            if (!contacts(me).contains(f)) {
                return reply("1", null, "不是好友");
            }
            remarks(me).put(f, String.valueOf(p.get("nickName")));
            return reply("0", friend(me, f), "");
        } else if (method.equals("user/rosterDeleteUser")) {
            String f = String.valueOf(p.get("fuuid"));
            boolean known = contacts(me).remove(f) | contacts(f).remove(me);
            remarks(me).remove(f);
            remarks(f).remove(me);
            return known ? reply("0", friend(me, f), "") : reply("1", null, "不是好友");
        } else if (method.equals("room/createRoom")) {
            Room room = new Room();
            room.roomJid = "room" + ROOM_SEQ.incrementAndGet() + "@" + ChatServer.MUC + "." + ChatServer.domain;
            room.roomName = String.valueOf(p.get("roomName"));
            room.owner = me;
            room.members.add(me);
            ChatServer.conference.createRoom(EntityImpl.parseUnchecked(room.roomJid), room.roomName,
                    RoomType.Persistent, RoomType.Open, RoomType.NonAnonymous, RoomType.Public);
            ROOMS.put(room.roomJid, room);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("roomJid", room.roomJid);
            return reply("0", data, "");
        } else if (method.equals("room/addRoomUser")) {
            Room room = ROOMS.get(String.valueOf(p.get("roomJid")));
            if (room == null || !room.members.contains(me)) {
                return reply("2", status("群不存在"), "群不存在");
            }
            List<String> added = new ArrayList<String>();
            for (Object u : (List<?>) p.get("uuids")) {
                if (ChatServer.Accounts.user(String.valueOf(u)) != null && room.members.add(String.valueOf(u))) {
                    added.add(String.valueOf(u));
                }
            }
            for (String u : added) {
                invite(room, me, u);
            }
            return reply("0", members(room), "");
        } else if (method.equals("room/getJoinRooms")) {
            List<Object> items = new ArrayList<Object>();
            for (Room room : ROOMS.values()) {
                if (room.members.contains(me)) {
                    Map<String, Object> r = new LinkedHashMap<String, Object>();
                    r.put("roomJid", room.roomJid);
                    r.put("roomName", room.roomName);
                    r.put("roomDesc", "");
                    items.add(r);
                }
            }
            return reply("0", list(items), "");
        } else if (method.equals("room/getRoomUsers")) {
            Room room = ROOMS.get(String.valueOf(p.get("roomJid")));
            if (room == null || !room.members.contains(me)) {
                return reply("2", null, "群不存在或您已不在群中");
            }
            return reply("0", members(room), "");
        } else if (method.equals("room/quitRoom")) {
            Room room = ROOMS.get(String.valueOf(p.get("roomJid")));
            if (room == null || !room.members.remove(me)) {
                return reply("2", null, "您已不在群中");
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("roomJid", room.roomJid);
            return reply("0", data, "");
        }
        return reply("1", null, "未知方法 " + method);
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("status", status);
        return data;
    }

    static Set<String> contacts(String uuid) {
        Set<String> set = CONTACTS.get(uuid);
        if (set == null) {
            CONTACTS.putIfAbsent(uuid, java.util.Collections.synchronizedSet(new LinkedHashSet<String>()));
            set = CONTACTS.get(uuid);
        }
        return set;
    }

    static Map<String, String> remarks(String uuid) {
        Map<String, String> map = REMARKS.get(uuid);
        if (map == null) {
            REMARKS.putIfAbsent(uuid, new ConcurrentHashMap<String, String>());
            map = REMARKS.get(uuid);
        }
        return map;
    }

    /** A user as the app reads a friend: uuid, userJid, userName, nickName (his remark if given), picurl. */
    static Map<String, Object> friend(String me, String uuid) throws IOException {
        Map<String, String> u = ChatServer.Accounts.user(uuid);
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("uuid", uuid);
        f.put("userJid", uuid + "@" + ChatServer.domain);
        f.put("userName", u.get("userName"));
        String remark = remarks(me).get(uuid);
        f.put("nickName", remark != null ? remark : u.get("nickName"));
        f.put("picurl", u.get("avatar"));
        return f;
    }

    static Map<String, Object> members(Room room) throws IOException {
        List<Object> items = new ArrayList<Object>();
        for (String m : room.members) {
            items.add(friend("", m));
        }
        return list(items);
    }

    /** The system invitation the app joins on: a groupchat message from the room, isSys 1, messageType 99. */
    private void invite(Room room, String inviter, String uuid) throws IOException {
        List<Object> members = new ArrayList<Object>();
        for (String m : room.members) {
            Map<String, Object> member = new LinkedHashMap<String, Object>();
            member.put("nickName", ChatServer.Accounts.user(m).get("nickName"));
            member.put("jid", m + "@" + ChatServer.domain);
            members.add(member);
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("isSys", "1");
        body.put("messageType", "99");
        body.put("content", ChatServer.Accounts.user(inviter).get("nickName") + "邀请你加入了群聊");
        body.put("invite", room.roomName);
        body.put("data", Json.write(members));
        // to each of his connected resources: a groupchat message to a bare JID is not delivered
        Entity user = EntityImpl.parseUnchecked(uuid + "@" + ChatServer.domain);
        for (SessionContext session : context.getResourceRegistry().getSessions(user)) {
            for (String resource : context.getResourceRegistry().getResourcesForSession(session)) {
                Entity to = new EntityImpl(user, resource);
                Stanza message = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(room.roomJid), to,
                        MessageStanzaType.GROUPCHAT, null, Json.write(body)).build();
                try {
                    context.getStanzaRelay().relay(to, message, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** Reads the request JSON: objects, arrays, strings, numbers, true/false/null. */
    static class JsonReader {
        private final String s;
        private int i;

        private JsonReader(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String json) {
            return (Map<String, Object>) new JsonReader(json).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return map;
                    }
                }
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return list;
                    }
                }
            } else if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++; // '"'
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
