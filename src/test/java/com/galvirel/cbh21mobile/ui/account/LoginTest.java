package com.galvirel.cbh21mobile.ui.account;

import android.app.Activity;
import android.widget.EditText;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.xinwen.messagepush.MessagePushReceiver;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.ApiServer;
import stubserver.PicsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log in from the user menu of the news tab, against the stand-in's users. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class LoginTest {

    @Test
    public void logInStoresTheAccountAndPostsThePushIds() throws Exception {
        Activity news = Screens.news();
        // the host's part: the push service binds the app and hands its ids to the app's receiver
        new MessagePushReceiver().onBind(news, 0, "app", "bd-user-1", "bd-channel-1", "r1");
        final LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        int requests = ApiServer.LOG.size();

        // 空的输入不发请求
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入账号或密码", Screens.toast());
        assertEquals(requests, ApiServer.LOG.size());

        // 密码错误：显示服务器的说明
        type(login, "zhangsan", "000000");
        Waits.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "密码错误".equals(Screens.toast());
            }
        });
        assertFalse(login.isFinishing());

        type(login, "zhangsan", "123456");
        Waits.until("the log-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        SharedPreferencesUtil account = new SharedPreferencesUtil(login, "account_info");
        assertEquals("tk-u1001", account.getString("user_token", ""));
        assertEquals("u1001", account.getString("user_id", ""));
        assertTrue(account.getString("user_info", "").contains("张三"));
        Waits.until("the push ids", new Callable<Boolean>() {
            public Boolean call() {
                return PicsEndpoints.PUSH_INFO.containsKey("u1001");
            }
        });
        assertEquals("bd-channel-1", PicsEndpoints.PUSH_INFO.get("u1001").get("channelId"));
    }

    static void type(Activity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }
}
