/*
 * Drives the account screens reached from the news tab's user menu: log-in, register, third-party
 * authorization and share settings. Each test starts the app with Screens.news, moves on with
 * Screens.open, fills forms through type and fill, and reads results from the latest toast, the
 * started-activity queue, the account_info preferences and the stubserver records. accountRequests
 * is read before and after a form is used, so an unchanged count shows that the check happened on
 * the phone without asking the server.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.xinwen.messagepush.MessagePushReceiver;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Data;
import stubserver.PicsEndpoints;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in from the user menu of the news tab, against the stand-in's users. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class LoginTest {

    /**
     * One log-in screen goes through four outcomes in order: empty fields, a wrong password, an
     * unknown user and a good log-in, whose push ids must then reach the server.
     */
    @Test
    public void logInStoresTheAccountAndPostsThePushIds() throws Exception {
        Activity news = Screens.news();
        // the host's part: the push service binds the app and hands its ids to the app's receiver
        new MessagePushReceiver().onBind(news, 0, "app", "bd-user-1", "bd-channel-1", "r1");
        // Screens.open empties the started-activity queue before the tap, so the activity it
        // returns is the one the login button asked for.
        final LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        // Taken after the start and the menu, so only requests made from here on count.
        int requests = accountRequests();

        // 空的输入不发请求
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入账号或密码", Screens.toast());
        assertEquals(requests, accountRequests());

        // 密码错误：显示服务器的说明
        type(login, "zhangsan", "000000");
        // The refusal text comes from the server's answer, so it arrives later and must be waited
        // for.
        Waits.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "密码错误".equals(Screens.toast());
            }
        });
        assertFalse(login.isFinishing());

        // 没有这个用户（errno "4"）：去注册
        type(login, "wangwu", "123456");
        Waits.until("the register screen", new Callable<Boolean>() {
            public Boolean call() {
                // The peek guards the get, which returns null when nothing was started, so reading
                // .intent on it would fail; once found, the get also takes the intent off the
                // queue.
                Intent next = shadowOf(login).peekNextStartedActivityForResult() == null ? null
                        : shadowOf(login).getNextStartedActivityForResult().intent;
                return next != null && next.getComponent().getClassName().equals(RegisterActivity.class.getName());
            }
        });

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
        // The push ids are sent after the log-in, so the test waits until the server holds an
        // entry keyed by the new user id.
        Waits.until("the push ids", new Callable<Boolean>() {
            public Boolean call() {
                return PicsEndpoints.PUSH_INFO.containsKey("u1001");
            }
        });
        // bd-channel-1 is the channel id given to onBind at the start, which ties what the
        // receiver got to what the server stored.
        assertEquals("bd-channel-1", PicsEndpoints.PUSH_INFO.get("u1001").get("channelId"));
    }

    /**
     * Every entry here is refused on the phone: the account z and the five-character password
     * 12345, then bad register fields, so the request count must not move.
     */
    @Test
    public void theFormsCheckTheirFieldsBeforeAskingTheServer() throws Exception {
        Activity news = Screens.news();
        LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        int requests = accountRequests();
        type(login, "z", "123456");
        assertEquals("账号格式不正确", Screens.toast());
        type(login, "zhangsan", "12345");
        assertEquals("密码格式不正确", Screens.toast());

        RegisterActivity register = Screens.open(login, login.findViewById(R.id.sign_up));
        fill(register, "wang wu", "王五", "wangwu@example.com", "abc123", "abc123");
        assertEquals("用户名不正确", Screens.toast());
        fill(register, "wangwu", "王", "wangwu@example.com", "abc123", "abc123");
        assertEquals("昵称不正确", Screens.toast());
        fill(register, "wangwu", "王五", "wangwu@example", "abc123", "abc123");
        assertEquals("注册邮箱不正确", Screens.toast());
        fill(register, "wangwu", "王五", "wangwu@example.com", "abc 123", "abc 123");
        assertEquals("密码不正解", Screens.toast());
        fill(register, "wangwu", "王五", "wangwu@example.com", "abc123", "abc124");
        assertEquals("两次密码不一样", Screens.toast());
        assertEquals(requests, accountRequests());
    }

    /**
     * Registers a taken name and then a new one; the new user's token and uuid are read from the
     * server's users rather than written out here.
     */
    @Test
    public void registerCreatesTheUserAndSignsIn() throws Exception {
        Activity news = Screens.news();
        // 启动时的版本检查是另一个请求：先等它的提示，下面读的最新对话框才是注册的
        Waits.until("the start's update prompt", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        final RegisterActivity register = Screens.open(login, login.findViewById(R.id.sign_up));

        // 用户名已被注册（errno "2"）
        fill(register, "lisi", "李四", "lisi@example.com", "abc123", "abc123");
        Waits.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "注册失败".equals(Screens.toast());
            }
        });

        fill(register, "wangwu", "王五", "wangwu@example.com", "abc123", "abc123");
        final SharedPreferencesUtil account = new SharedPreferencesUtil(register, "account_info");
        // Either the screen finishes or a dialog other than the progress dialog shows; the latter
        // is the phone-check prompt asserted at the end.
        Waits.until("the new user", new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        // Data.find picks the wangwu record from the server's users after the register call.
        Map<String, String> user = Data.find(Users.all(), "userName", "wangwu");
        assertEquals(user.get("token"), account.getString("user_token", ""));
        assertEquals(user.get("uuid"), account.getString("uuid", ""));
        assertEquals("wangwu", account.getString("user_name", ""));
        assertEquals("王五", CBH21Application.getInstance().getUserInfo().nickName);
        // 新用户没有手机号：先验证手机
        assertEquals(register.getString(R.string.confirm_verify_phone_num),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The log-in grid's first platform and the share settings' second platform are both refused
     * with the same toast.
     */
    @Test
    public void aThirdPartyLogInAndTheShareSettingsShowTheCodesAnswerToARefusal() throws Exception {
        Activity news = Screens.news();
        LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        GridView platforms = (GridView) login.findViewById(R.id.auth_gridview);
        platforms.performItemClick(platforms.getAdapter().getView(0, null, platforms), 0, 0);
        // Runs what the tap posted to the main looper before the toast is read.
        Screens.idle();
        assertEquals("授权失败", Screens.toast());
        assertFalse(login.isFinishing());

        // 分享设置：平台都未授权，点一个去授权
        Activity settings = Screens.open(news, Screens.menu(news).findViewById(R.id.menu_setting_iv));
        Activity auth = Screens.open(settings, settings.findViewById(R.id.rl_shareSettings));
        ListView plats = (ListView) auth.findViewById(R.id.lvPlats);
        assertEquals("新浪微博 (尚未授权)\n", AppStart.texts(plats.getAdapter().getView(0, null, plats)));
        assertEquals("QQ空间 (尚未授权)\n", AppStart.texts(plats.getAdapter().getView(1, null, plats)));
        plats.performItemClick(plats.getAdapter().getView(1, null, plats), 1, 1);
        Screens.idle();
        assertEquals("授权失败", Screens.toast());
    }

    /**
     * Fills the five register fields and taps register last, so the checks see all five values
     * together.
     */
    static void fill(Activity register, String userName, String nickname, String email, String password, String again) {
        ((EditText) register.findViewById(R.id.user_name)).setText(userName);
        ((EditText) register.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((EditText) register.findViewById(R.id.password2)).setText(again);
        register.findViewById(R.id.register).performClick();
    }

    static void type(Activity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** The log-in and register requests so far (the main screen's timed polls aside). */
    private static int accountRequests() {
        // Sums both account endpoints, since a form that should stay on the phone must reach
        // neither.
        return AppStart.requests("login").size() + AppStart.requests("register").size();
    }
}
