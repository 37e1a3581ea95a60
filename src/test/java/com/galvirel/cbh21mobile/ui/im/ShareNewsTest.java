/*
 * Shares a news article into a one-to-one chat. The test stores an article as read, opens the chat
 * with lisi, picks the article on the recent news screen, checks the preview and sends it. The
 * card is then read from lisi's inbox. setUp resets the server, makes u1001 and u1002 contacts and
 * opens lisi's connection with a message collector, and tearDown closes it and stops the chat
 * setup.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;

import stubserver.Data;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class, PhoneRingtones.class, PhoneRingtones.Silent.class},
        application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareNewsTest {

    private XMPPConnection lisi;
    private PacketCollector lisiInbox;

    @Before
    public void setUp() throws Exception {
        Chat.resetServer();
        Chat.contacts("u1001", "u1002");
        lisi = Chat.peer("u1002");
        lisiInbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    @After
    public void tearDown() {
        Chat.bye(lisi);
        Chat.stop();
    }

    /** An article read before is picked among the recent news, previewed in the chat and sent to lisi as a card. */
    @Test
    public void sharesRecentlyReadArticleAsNewsCard() throws Exception {
        // Row 0 of the stub's article table supplies the ids and text, so the card is checked
        // against the values the stub holds.
        Map<String, String> article = Data.table("articles.tsv").get(0);
        NewsEntity read = new NewsEntity();
        for (java.lang.reflect.Field f : NewsEntity.class.getDeclaredFields()) {
            // All non-static String fields are reached by reflection, including any without
            // setters; static ones are skipped.
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(read, ""); // every column of a news list row, empty unless given below
            }
        }
        read.setArticleId(article.get("articleId"));
        read.setProgramId(article.get("programId"));
        read.setTitle(article.get("title"));
        read.setType(article.get("type"));
        read.setDesc(article.get("summary"));
        read.setAddtime(article.get("addtime"));
        // The remaining fields are set from the article row. Only the follow count and read time
        // are fixed here, the read time being now in milliseconds.
        read.setFollowNum("0");
        read.setNewsReadtime(String.valueOf(System.currentTimeMillis()));
        // as the news list does when the article is opened
        ReadListDAO.getInstance(CBH21Application.getInstance()).saveReadNewsList(read);

        // Opens the chat room with the friend.
        ChatRoomActivity room = Chat.chatWithFriend();

        room.findViewById(R.id.more_action_btn).performClick();
        // The more-actions panel must be opened before its news item can be clicked.
        room.findViewById(R.id.add_more_zi_xun_layout).performClick();
        RecentNewsActivity recent = Chat.next(room);
        ListView news = (ListView) recent.findViewById(R.id.news_headline_listview);
        // Clicks position 1 with id 1, passing a row view built by the adapter.
        news.performItemClick(news.getAdapter().getView(1, null, news), 1, 1);
        // Delivers the picked article to the chat, which shows the preview bar with its title.
        Chat.returnResult(recent, room);
        assertEquals(View.VISIBLE, room.findViewById(R.id.chat_room_news_layout).getVisibility());
        assertEquals(article.get("title"), ((TextView) room.findViewById(R.id.chat_room_news_title)).getText().toString());

        room.findViewById(R.id.chat_room_news_send).performClick();
        JSONObject card = new JSONObject(((Message) Chat.receive(lisiInbox)).getBody());
        // The card has messageType 4, carries the article id, and puts the title in content.
        assertEquals("4", card.getString("messageType"));
        assertEquals(article.get("articleId"), card.getString("articleId"));
        assertEquals(article.get("title"), card.getString("content"));
        // Sending hides the preview bar again.
        assertEquals(View.GONE, room.findViewById(R.id.chat_room_news_layout).getVisibility());
    }
}
