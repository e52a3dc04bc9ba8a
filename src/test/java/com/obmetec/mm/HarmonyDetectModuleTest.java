/*
 * Checks how HarmonyDetectModule sorts the device's OS by overriding Build.MANUFACTURER and system
 * properties through Robolectric shadows. detectHarmonyOS returns its result directly, while
 * isHarmonyOSNEXT and getRawProperties answer through a JsPage callback. Within a test the
 * override order matters, since each later case relies on clearing the property that an earlier
 * one set.
 */
package com.obmetec.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.jalreza.qingqiaolibrary.HarmonyDetectModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HarmonyDetectModuleTest {

    private JsPage page;
    private HarmonyDetectModule module;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new JsPage(activity);
        module = new HarmonyDetectModule();
        module.mUniSDKInstance = page;
    }

    /**
     * Sets the manufacturer to HUAWEI and one property; properties set by earlier calls in the
     * same test stay in place.
     */
    private static void huawei(String property, String value) {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowSystemProperties.override(property, value);
    }

    @Test
    public void detectsPlainAndroidAndHarmonyOsNext() {
        // With no overrides the module reports plain Android and not a HUAWEI device.
        JSONObject plain = module.detectHarmonyOS();
        assertEquals("Android", plain.getString("osType"));
        assertFalse(plain.getBooleanValue("isHuaweiDevice"));

        // A harmonyos version of 5.0.0 classifies as HarmonyOS_NEXT, and the version is echoed
        // back.
        huawei("ro.build.version.harmonyos", "5.0.0");
        JSONObject next = module.detectHarmonyOS();
        assertEquals("HarmonyOS_NEXT", next.getString("osType"));
        assertEquals("5.0.0", next.getString("harmonyosVersion"));
        assertTrue(next.getBooleanValue("isHarmonyOSNEXT"));
    }

    @Test
    public void tellsHarmonyOsNextApart() throws Exception {
        module.isHarmonyOSNEXT(page.callback("plain"));
        assertFalse(page.take("plain").getBooleanValue("isHarmonyOSNEXT"));

        huawei("ro.build.version.harmonyos", "5.0.0");
        module.isHarmonyOSNEXT(page.callback("next"));
        JSONObject next = page.take("next");
        assertTrue(next.getBooleanValue("isHarmonyOSNEXT"));
        // The callback answer nests the full detection result under details.
        assertEquals("HarmonyOS_NEXT", next.getJSONObject("details").getString("osType"));
    }

    @Test
    public void reportsTheRawProperties() throws Exception {
        module.getRawProperties(page.callback("plain"));
        JSONObject plain = page.take("plain").getJSONObject("data").getJSONObject("rawProperties");
        // An unset property is reported as an empty string, and keys appear with their dots turned
        // into underscores.
        assertEquals("", plain.getString("ro_build_version_harmonyos"));

        huawei("ro.build.version.harmonyos", "5.0.0");
        module.getRawProperties(page.callback("next"));
        JSONObject answer = page.take("next");
        assertEquals(0, answer.getIntValue("code"));
        JSONObject raw = answer.getJSONObject("data").getJSONObject("rawProperties");
        assertEquals("5.0.0", raw.getString("ro_build_version_harmonyos"));
        // Build fields are grouped under their own Build object.
        assertEquals("HUAWEI", raw.getJSONObject("Build").getString("MANUFACTURER"));
    }

    @Test
    public void olderHuaweiSystemsAreNotNext() {
        // Version 4.2.0 stays HarmonyOS, not NEXT, so the version decides between the two.
        huawei("ro.build.version.harmonyos", "4.2.0");
        JSONObject harmony = module.detectHarmonyOS();
        assertEquals("HarmonyOS", harmony.getString("osType"));
        assertFalse(harmony.getBooleanValue("isHarmonyOSNEXT"));

        // With harmonyos blanked and an emui value set, the answer falls to EMUI.
        ShadowSystemProperties.override("ro.build.version.harmonyos", "");
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_12.0.0");
        JSONObject emui = module.detectHarmonyOS();
        assertEquals("EMUI", emui.getString("osType"));
        assertFalse(emui.getBooleanValue("isHarmonyOSNEXT"));

        // With both blank but hmct set, the OS type is Android_Huawei while the NEXT flag is still
        // true.
        ShadowSystemProperties.override("ro.build.version.emui", "");
        ShadowSystemProperties.override("ro.build.version.hmct", "1.0");
        JSONObject huawei = module.detectHarmonyOS();
        assertEquals("Android_Huawei", huawei.getString("osType"));
        assertTrue("hmct marks NEXT without a version", huawei.getBooleanValue("isHarmonyOSNEXT"));
    }
}
