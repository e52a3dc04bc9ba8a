/*
 * Runs a scripted uni-app session under Robolectric. run builds the modules listed in the plugin
 * registry asset, then feeds each script line to step and waits in settle before the next line.
 * step either invokes a module method reflectively through call or changes shadow state, and after
 * any line that leaves discovery on it plays out a whole scan. settle drains the main looper,
 * follows any newly connected module socket with a reader thread, and prints what the page
 * recorded. The fields carry state from line to line: paired and in-range devices, the linked
 * socket and the bytes written to it.
 */
package com.obmetec.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, and no more: loads the modules that dcloud_uniplugins.json registers, hands
 * them a page on an Activity, and runs the calls file named by -Dcalls line by line, printing
 * every answer and event. Without -Dcalls it does nothing. The line kinds:
 * <pre>
 * call MODULE METHOD [JSON]         a JS call; JSON fills the method's JSONObject parameter
 * adapter on|off                    the Bluetooth adapter
 * device ADDRESS paired|inrange [NAME]   a device; no name makes it unnamed
 * incoming BASE64 | drop | written  the linked device sends, drops the link, or the bytes the
 *                                   module wrote to it are printed
 * prop KEY VALUE | build FIELD VALUE     a system property or Build field
 * grant | deny                      answers the last permission request
 * destroy                           the activity is destroyed
 * </pre>
 * A scan that a call starts finds every device in range, then finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    /**
     * Keyed by plugin name in registration order, which is the order in which grant, deny and
     * destroy reach the modules; a repeated name replaces the earlier module.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Kept across lines because setBondedDevices replaces the adapter's whole bonded set each
     * time.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    /**
     * Found again by every scan; paired devices are not added here.
     */
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    /**
     * Filled by the reader thread and emptied by the written line, so every access holds its lock.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private Activity activity;
    private JsPage page;
    /**
     * The socket last seen connected in a module's mSocket; incoming and drop act on it, so they
     * need a connect earlier in the script.
     */
    private BluetoothSocket linked;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // With no script named, the test passes at once, so ordinary test runs skip it.
        if (calls == null) {
            return;
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new JsPage(activity);
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // The asset holds nativePlugins groups, each with a plugins array whose entries give a
            // class and a name; each class needs a no-argument constructor.
            JSONArray groups = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins");
            for (int i = 0; i < groups.size(); i++) {
                JSONArray plugins = groups.getJSONObject(i).getJSONArray("plugins");
                for (int j = 0; j < plugins.size(); j++) {
                    JSONObject plugin = plugins.getJSONObject(j);
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = page;
                    modules.put(plugin.getString("name"), module);
                }
            }
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits once, so for call MODULE METHOD {...} the kind is call and the rest keeps
            // everything after it.
            String[] words = line.split(" ", 2);
            step(words[0], words.length > 1 ? words[1] : "");
            settle();
        }
    }

    private void step(String kind, String rest) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A limit of three keeps JSON with spaces whole: the rest MODULE connectDevice {"address":
        // "x"} yields MODULE, connectDevice and the JSON.
        String[] words = rest.split(" ", 3);
        switch (kind) {
            case "call":
                call(words[0], words[1], words.length > 2 ? words[2] : null);
                break;
            case "adapter":
                shadowOf(adapter).setEnabled("on".equals(rest));
                break;
            case "device":
                BluetoothDevice device = adapter.getRemoteDevice(words[0]);
                shadowOf(device).setName(words.length > 2 ? words[2] : null);
                // Only paired devices get bonded; any other status word puts the device in range
                // for scans instead.
                if ("paired".equals(words[1])) {
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                    bonded.add(device);
                    shadowOf(adapter).setBondedDevices(bonded);
                } else {
                    inRange.add(device);
                }
                break;
            case "incoming":
                shadowOf(linked).getInputStreamFeeder().write(Base64.getDecoder().decode(rest));
                shadowOf(linked).getInputStreamFeeder().flush();
                break;
            case "drop":
                shadowOf(linked).getInputStreamFeeder().close();
                break;
            case "written":
                synchronized (written) {
                    // Prints the bytes written since the last written line, then resets so that
                    // the next one starts empty.
                    page.add("written", Base64.getEncoder().encodeToString(written.toByteArray()));
                    written.reset();
                }
                break;
            case "prop":
                ShadowSystemProperties.override(words[0], words[1]);
                break;
            case "build":
                // Values are always strings, so only String fields of Build can be set this way.
                ReflectionHelpers.setStaticField(Build.class, words[0], words[1]);
                break;
            case "grant":
            case "deny":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A new int array is all zeros, which is PERMISSION_GRANTED; a grant also marks
                // the permissions as granted in the app so later checks pass, while deny
                // overwrites each slot.
                int[] results = new int[request.requestedPermissions.length];
                if ("grant".equals(kind)) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // Every module gets the result, whichever of them made the request.
                for (UniModule module : modules.values()) {
                    module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
                break;
            case "destroy":
                for (UniModule module : modules.values()) {
                    module.onActivityDestroy();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown line kind: " + kind);
        }
        // A line that left discovery on gets a complete scan: every in-range device is reported,
        // then discovery is cancelled before the finished broadcast, and settle's looper idling
        // delivers all of these.
        if (adapter.isDiscovering()) {
            for (BluetoothDevice found : inRange) {
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            }
            adapter.cancelDiscovery();
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    private void call(String moduleName, String methodName, String json) throws Exception {
        UniModule module = modules.get(moduleName);
        String name = moduleName + "." + methodName;
        // Takes the first public method of this name that carries UniJSMethod; with overloads,
        // which one comes first is not fixed.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each callback parameter answers under MODULE.METHOD; any other parameter
                    // gets the parsed JSON, or an empty object when the line had none.
                    args[i] = types[i] == UniJSCallback.class ? page.callback(name)
                            : json == null ? new JSONObject() : JSON.parseObject(json);
                }
                Object result = method.invoke(module, args);
                // A method that returns its answer directly is recorded under the same name, as if
                // it had called back.
                if (result != null) {
                    page.add(name, result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /**
     * Runs the main looper until no answer or event has come for a while, takes up the link the
     * Bluetooth module holds, and prints what came.
     */
    private void settle() throws InterruptedException {
        // seen starts at -1 so the loop runs at least once; it stops after a 300 ms pass in which
        // no line arrived, for example 0 lines before and after a single pass.
        int seen = -1;
        while (seen != count()) {
            seen = count();
            ShadowLooper.idleMainLooper();
            Thread.sleep(300);
        }
        for (UniModule module : modules.values()) {
            // Modules without an mSocket field are skipped.
            BluetoothSocket socket = ReflectionHelpers.hasField(module.getClass(), "mSocket")
                    ? ReflectionHelpers.getField(module, "mSocket") : null;
            // Only a connected socket that is not already followed gets a reader, so each link is
            // read by one thread.
            if (socket != null && socket != linked && socket.isConnected()) {
                linked = socket;
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                Thread reader = new Thread(() -> {
                    byte[] buffer = new byte[1024];
                    try {
                        // Stops when read returns -1 at the end of the stream; the daemon flag
                        // keeps the thread from holding the JVM open.
                        for (int n; (n = sink.read(buffer)) > 0; ) {
                            synchronized (written) {
                                written.write(buffer, 0, n);
                            }
                        }
                    } catch (Exception ignored) {
                        // The link's writer is gone.
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
        }
        // Locks the page because JsPage.add runs on module threads under the same monitor.
        synchronized (page) {
            page.lines.forEach(System.out::println);
            page.lines.clear();
        }
    }

    private int count() {
        synchronized (page) {
            return page.lines.size();
        }
    }
}
