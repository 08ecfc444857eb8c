/*
 * Checks that Robolectric's application is MainApplication, and that starting it still initialises
 * BaiduAction after the logged failure to load msaoaidsec: log printing on, the application
 * itself, app id 0 and the configured secret key.
 */
package com.brinodex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.mobads.action.BaiduAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void appStartInitsBaiduActionDespiteNativeLibraryFailure() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof MainApplication);
        // get(0) requires this failure to be the first log under the MainApplication tag.
        assertEquals("load msaoaidsec failed", ShadowLog.getLogsForTag("MainApplication").get(0).msg);
        assertTrue(BaiduAction.printLog);
        assertSame(app, BaiduAction.application);
        assertEquals(0L, BaiduAction.appId);
        assertEquals("YOUR_BAIDU_APP_SECRET_KEY", BaiduAction.secretKey);
    }
}
