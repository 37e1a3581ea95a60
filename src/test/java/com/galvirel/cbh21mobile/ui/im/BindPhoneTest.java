/*
 * Drives phone binding from the chat tab for an account that is signed in but has no bound phone.
 * It confirms the prompt, enters a number, asks the stub server for a code, and types a wrong code
 * and then the texted one. It then checks that the number is stored and that the chat service
 * comes online. The setup and teardown reset the stub server's static state and drop the one
 * shared service instance, so each test starts clean.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.content.DialogInterface;
import android.widget.EditText;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.ImEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BindPhoneTest {

    @Before
    public void setUp() {
        // Clears the stub chat server's request log, contacts, remarks and rooms, which live in
        // static collections and would otherwise carry over from earlier tests.
        Chat.resetServer();
    }

    @After
    public void tearDown() {
        // Destroys the shared service and nulls it, so the next test's Chat.service() builds a
        // fresh instance.
        Chat.stop();
    }

    /** Logged in without a bound phone, the chat tab asks for the phone, its code, then opens the chat. */
    @Test
    public void bindsPhoneWithTextedCodeThenChats() throws Exception {
        MainActivity main = AppStart.main();
        // Passing false leaves the uuid key in account_info unset; that missing phone is what
        // makes the chat tab prompt for binding.
        Chat.signIn(main, "u1001", false);
        // The service has to exist before the click, so that the app's bindService reaches its
        // binder.
        Chat.service();
        main.findViewById(R.id.main_chat_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final GetAuthCodeActivity getCode = Chat.next(main);
        ((EditText) getCode.findViewById(R.id.et_phone_number)).setText("13800000001");
        getCode.findViewById(R.id.bt_get_verifycode).performClick();
        // The code screen opens the binding screen only after the server answers, so waitStarted
        // must come before next.
        final BindPhonActivity bind = Chat.next(Chat.waitStarted(getCode));
        // The code the stub server recorded for this number when the code was requested.
        String code = ImEndpoints.CODES.get("13800000001");

        // a wrong code: the server's answer is shown, the phone stays unbound
        ((EditText) bind.findViewById(R.id.et_verify_code)).setText(code.equals("000000") ? "111111" : "000000");
        // The code typed above always differs from the texted one: 000000, or 111111 when the
        // texted code is itself 000000.
        bind.findViewById(R.id.bt_next).performClick();
        Waits.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The binding screen must stay open after the refusal.
        assertFalse(bind.isFinishing());

        ((EditText) bind.findViewById(R.id.et_verify_code)).setText(code);
        bind.findViewById(R.id.bt_next).performClick();
        // With the right code, the binding screen opens the contacts screen once the server
        // answers.
        ContactsActivity contacts = Chat.next(Chat.waitStarted(bind));
        assertEquals("13800000001", CBH21Application.getInstance().getPhoneNum());
        // The binding asks for the chat service by intent; runStarts delivers those intents to the
        // one instance, and online then polls until it is connected.
        Chat.runStarts();
        Chat.online();
        assertEquals("u1001@" + System.getProperty("cbh21.xmpp.host"), Chat.xmpp().getCurrentJID());
        contacts.finish();
    }
}
