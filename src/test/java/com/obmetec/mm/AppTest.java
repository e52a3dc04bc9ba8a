/*
 * Robolectric checks of two app-level contracts: WXEntryActivity can be built through its whole
 * start-up to the resumed stage and is exported in the package manifest, and the ApiModelOutline
 * factories return platform objects holding exactly the locales, id and name passed in.
 */
package com.obmetec.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannelGroup;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.LocaleList;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import api.compat.ApiModelOutline;
import com.obmetec.mm.wxapi.WXEntryActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void weChatCallbackActivityOpensAsDeclared() throws Exception {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        // getActivityInfo reads the merged manifest entry; exported must be true so that code
        // outside this package can start the activity.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(activity, WXEntryActivity.class), 0);
        assertTrue(info.exported);
    }

    @Test
    public void compatWrappersReturnWhatTheyWrap() {
        LocaleList locales = ApiModelOutline.createLocaleList(new Locale[] {Locale.CHINA, Locale.US});
        // toLanguageTags joins the tags with commas in array order, so CHINA then US gives zh-CN
        // then en-US.
        assertEquals("zh-CN,en-US", locales.toLanguageTags());

        NotificationChannelGroup group = ApiModelOutline.createNotificationChannelGroup("devices", "设备");
        assertEquals("devices", group.getId());
        assertEquals("设备", group.getName());
    }
}
