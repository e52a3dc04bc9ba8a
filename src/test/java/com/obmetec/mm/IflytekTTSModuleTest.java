/*
 * Exercises IflytekTTSModule where the engine refuses the licence. setUp calls init with three
 * credentials, which copies the bundled engine files under the app's files directory and answers a
 * failure once. After that, startTTS answers a start and then an error for the refused start,
 * stopTTS ends the session a single time, and onActivityDestroy lets the audio thread finish.
 */
package com.obmetec.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.jalreza.qingqiaolibrary.IflytekTTSModule;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IflytekTTSModuleTest {

    private Activity activity;
    private JsPage page;
    private IflytekTTSModule module;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new JsPage(activity);
        module = new IflytekTTSModule();
        module.mUniSDKInstance = page;
        JSONObject keys = new JSONObject();
        keys.put("appId", "app");
        keys.put("apiKey", "key");
        keys.put("apiSecret", "secret");
        module.init(keys, page.callback("init"));
    }

    /**
     * Takes the init answer first, so that page.lines later holds only the tts answers whose count
     * the tests check.
     */
    private void speak() throws Exception {
        page.take("init");
        JSONObject text = new JSONObject();
        text.put("text", "你好");
        module.startTTS(text, page.callback("tts"));
    }

    @Test
    public void initCopiesTheAssetsThenAnswersTheLicenceRefusalOnce() throws Exception {
        JSONObject answer = page.take("init");
        assertEquals("授权失败", answer.getString("msg"));
        assertNotEquals(0, answer.getIntValue("code"));
        assertTrue(new File(activity.getFilesDir(), "iflytek/engine.txt").isFile());
        // The pause lets any late second init answer arrive before the emptiness check.
        Thread.sleep(300);
        assertTrue(page.lines.isEmpty());
    }

    @Test
    public void startTTSStopsAtTheRefusedStart() throws Exception {
        speak();
        // Collected into a set because the two answers may come in either order; start carries no
        // msg, hence the text null.
        Set<String> statuses = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject status = page.take("tts");
            statuses.add(status.getString("status") + " " + status.getString("msg"));
        }
        assertEquals(Set.of("start null", "error start失败:1"), statuses);
    }

    @Test
    public void stopTTSEndsOnceAndDestroyCleansUp() throws Exception {
        speak();
        page.take("tts");
        page.take("tts");

        module.stopTTS();
        assertEquals("end", page.take("tts").getString("status"));
        // A second stopTTS must add no answer, which the final emptiness check confirms.
        module.stopTTS();
        module.onActivityDestroy();
        // Reads the audio thread by field name and waits up to two seconds for it to end after
        // destroy.
        Thread player = ReflectionHelpers.getField(module, "mAudioPlayThread");
        player.join(2000);
        assertFalse(player.isAlive());
        assertTrue(page.lines.isEmpty());
    }
}
