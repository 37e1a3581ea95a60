/*
 * Sends feedback from the settings screen and checks what the server stored and the request's
 * parameters, then that a text of only blanks is stopped with a toast and never sent. The request
 * log is cleared before each test, so the log reads see only this test's requests.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.widget.EditText;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.ApiServer;
import stubserver.SettingEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Feedback (settings → 意见反馈): the text is sent and stored by the server; an empty one is not sent. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class FeedbackTest {

    @Before
    public void clearLog() {
        ApiServer.LOG.clear();
    }

    @Test
    public void feedbackIsSentAndStored() throws Exception {
        final Activity feedback = SettingScreens.open(SettingScreens.settings(), R.id.rl_commentFeedback);
        SettingScreens.hasAppFont(feedback, R.id.title_text);
        // The trailing space is part of the text the server must hold.
        final String text = "希望增加港股行情 ";
        ((EditText) feedback.findViewById(R.id.et_comment)).setText(text);
        feedback.findViewById(R.id.title_reply_text).performClick();
        Waits.until("the feedback to be stored and the screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return SettingEndpoints.FEEDBACK.contains(text) && feedback.isFinishing();
            }
        });
        assertEquals("反馈意见发送成功！", ShadowToast.getTextOfLatestToast());
        String params = SettingScreens.request("feedback");
        // The params string is the assertion's message, so a failure shows what was sent.
        assertTrue(params, params.contains("systemVersion=") && params.contains("version=2.1.1"));
    }

    @Test
    public void blankFeedbackIsNotSent() throws Exception {
        Activity feedback = SettingScreens.open(SettingScreens.settings(), R.id.rl_commentFeedback);
        ((EditText) feedback.findViewById(R.id.et_comment)).setText("  \n ");
        feedback.findViewById(R.id.title_reply_text).performClick();
        assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        // Gives any request the tap started time to reach the log before the check.
        Thread.sleep(300);
        assertTrue(AppStart.requests("feedback").isEmpty());
    }
}
