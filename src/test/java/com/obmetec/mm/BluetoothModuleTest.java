/*
 * Drives BluetoothModule against Robolectric's shadow Bluetooth adapter, devices and sockets, with
 * a JsPage as its page. Each test gets a fresh activity, page and module with the adapter switched
 * on. Answers are read back with page.take under the callback name given, and global events under
 * the event name. An empty page.lines at the end proves that no extra answer or event came. The
 * live socket is read from the module's private mSocket field by reflection, so these tests depend
 * on that field name.
 */
package com.obmetec.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jalreza.qingqiaolibrary.BluetoothModule;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {

    /**
     * MAC of the device that is paired with or connected to; the scan tests use other addresses.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";

    private Activity activity;
    private JsPage page;
    private BluetoothAdapter adapter;
    private BluetoothModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new JsPage(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Switched on here because an adapter that is off gets only a refusal message, as
        // answersMissingOrOffAdapter shows.
        shadowOf(adapter).setEnabled(true);
        module = newModule();
    }

    /**
     * Wires a module to the page through mUniSDKInstance; answersMissingOrOffAdapter builds a
     * second one after marking Bluetooth unsupported.
     */
    private BluetoothModule newModule() {
        BluetoothModule created = new BluetoothModule();
        created.mUniSDKInstance = page;
        return created;
    }

    /**
     * Builds the options object that connectDevice reads its MAC from, under the key address.
     */
    private static JSONObject address(String address) {
        JSONObject options = new JSONObject();
        options.put("address", address);
        return options;
    }

    /**
     * Connects to ADDRESS, asserts code 0 and returns the socket the module now holds, whose
     * shadow streams the tests write into and read from.
     */
    private BluetoothSocket connect() throws Exception {
        module.connectDevice(address(ADDRESS), page.callback("connect"));
        assertEquals(0, page.take("connect").getIntValue("code"));
        return ReflectionHelpers.getField(module, "mSocket");
    }

    /**
     * Grants the scan permissions up front so that discoverDevices starts discovery instead of
     * asking for them.
     */
    private void grantScanPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void broadcastFound(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the queued broadcast to the module's receiver before the caller checks the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPairedDevices() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        module.getBondedDevices(page.callback("bonded"));

        JSONObject answer = page.take("bonded");
        assertEquals(0, answer.getIntValue("code"));
        JSONObject listed = answer.getJSONArray("devices").getJSONObject(0);
        assertEquals("Printer", listed.getString("name"));
        assertEquals(ADDRESS, listed.getString("address"));
        // A paired device is listed with status bonded next to its name and address.
        assertEquals("bonded", listed.getString("status"));

        // With name reads throwing SecurityException and BLUETOOTH_CONNECT denied, the listing
        // answers code -1.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        module.getBondedDevices(page.callback("denied"));
        assertEquals(-1, page.take("denied").getIntValue("code"));
    }

    @Test
    public void answersMissingOrOffAdapter() throws Exception {
        shadowOf(adapter).setEnabled(false);
        module.getBondedDevices(page.callback("off"));
        assertEquals("请先打开手机蓝牙", page.take("off").getString("msg"));

        // Marks Bluetooth unsupported on the shadow adapter; a module made after that answers with
        // the unsupported message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        newModule().discoverDevices(new JSONObject(), page.callback("missing"));
        assertEquals("设备不支持蓝牙", page.take("missing").getString("msg"));
    }

    @Test
    public void scanWithoutPermissionsAsksAndAnswersTheResult() throws Exception {
        module.discoverDevices(new JSONObject(), page.callback("scan"));
        // Without granted permissions the module asks for three of them and leaves discovery off
        // until they are answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        assertFalse(adapter.isDiscovering());

        // A dismissed dialog delivers empty results, which count as a denial.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals("用户拒绝了蓝牙权限，无法扫描", page.take("scan").getString("msg"));

        module.discoverDevices(new JSONObject(), page.callback("scan"));
        // new int[3] is three zeros, which is PERMISSION_GRANTED for each, and the first request's
        // code is still accepted for the second request.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertEquals("权限已授予，请重新点击扫描", page.take("scan").getString("msg"));
        assertTrue(page.lines.isEmpty());
    }

    @Test
    public void scanReportsNamedDevicesThenFinishes() throws Exception {
        grantScanPermissions();
        module.discoverDevices(new JSONObject(), page.callback("scan"));
        assertTrue(adapter.isDiscovering());

        // A device with a null name is broadcast first, to show that it is dropped rather than
        // reported as found.
        broadcastFound("00:11:22:33:44:03", null);
        broadcastFound("00:11:22:33:44:04", "Thermometer");
        // Ending discovery sends a finished answer through the same scan callback, after the found
        // one.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject found = page.take("scan");
        assertEquals("found", found.getString("type"));
        assertEquals("Thermometer", found.getJSONObject("device").getString("name"));
        assertEquals("finished", page.take("scan").getString("type"));
        assertTrue("the unnamed device is skipped", page.lines.isEmpty());
    }

    @Test
    public void stopDiscoverCancelsTheScanAndItsEvents() throws Exception {
        grantScanPermissions();
        module.discoverDevices(new JSONObject(), page.callback("scan"));

        // stopDiscover both cancels discovery and stops listening, so a later found broadcast
        // reaches no callback.
        module.stopDiscover();

        assertFalse(adapter.isDiscovering());
        broadcastFound("00:11:22:33:44:04", "Thermometer");
        assertTrue(page.lines.isEmpty());
    }

    @Test
    public void connectsAndReportsTheConnection() throws Exception {
        // An empty MAC is answered with a message of its own.
        module.connectDevice(address(""), page.callback("empty"));
        assertEquals("MAC地址不能为空", page.take("empty").getString("msg"));

        module.connectDevice(address(ADDRESS), page.callback("connect"));
        assertEquals("连接成功", page.take("connect").getString("msg"));

        // The status answer carries the connected flag and the MAC of the linked device.
        module.isDeviceConnected(page.callback("status"));
        JSONObject status = page.take("status");
        assertTrue(status.getBooleanValue("connected"));
        assertEquals(ADDRESS, status.getString("address"));
    }

    @Test
    public void connectFallsBackToTheReflectiveSocket() throws Exception {
        // Closing this socket ahead of time makes the module's first connect fail, which the
        // success message marked fallback then confirms.
        BluetoothSocket first = adapter.getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The shadow hands out one socket per device; once closed, its connect fails.
        first.close();

        module.connectDevice(address(ADDRESS), page.callback("connect"));

        assertEquals("连接成功(fallback)", page.take("connect").getString("msg"));
        BluetoothSocket fallback = ReflectionHelpers.getField(module, "mSocket");
        // The fallback path opens a different, connected socket and stores it in mSocket.
        assertTrue(fallback != first && fallback.isConnected());
    }

    @Test
    public void connectToMalformedAddressFailsOnBothPaths() throws Exception {
        // A malformed MAC fails on both the normal and the fallback path; the failure message
        // contains the address and no socket is kept.
        module.connectDevice(address("not-an-address"), page.callback("connect"));

        JSONObject answer = page.take("connect");
        assertEquals(-1, answer.getIntValue("code"));
        assertTrue(answer.getString("msg"), answer.getString("msg").startsWith("连接失败: "));
        assertTrue(answer.getString("msg").contains("not-an-address"));
        assertEquals(null, ReflectionHelpers.getField(module, "mSocket"));
    }

    @Test
    public void sendDataWritesEveryChunkInOrder() throws Exception {
        // The sink yields every byte the module wrote to the socket.
        InputStream sink = shadowOf(connect()).getOutputStreamSink();
        JSONObject options = new JSONObject();
        // Base64 for the ten bytes 0 to 9; the assertions below check only the joined bytes and
        // their order, not where chunks were cut.
        options.put("data", "AAECAwQFBgcICQ==");
        options.put("chunkSize", 4);
        options.put("delay", 0);

        module.sendData(options, page.callback("send"));

        assertEquals("发送成功", page.take("send").getString("msg"));
        byte[] received = new byte[10];
        // read may return fewer bytes than asked for, so it loops until all ten are in.
        for (int n = 0; n < received.length; ) {
            n += sink.read(received, n, received.length - n);
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", java.util.Arrays.toString(received));
        // Nothing beyond the ten bytes was written.
        assertEquals(0, sink.available());
    }

    @Test
    public void sendDataRefusesWithoutLinkOrData() throws Exception {
        JSONObject options = new JSONObject();
        options.put("data", "AAEC");
        // The checks run in order: with no link, then linked but without data, then with data that
        // is not valid Base64.
        module.sendData(options, page.callback("send"));
        assertEquals("设备未连接", page.take("send").getString("msg"));

        connect();
        module.sendData(new JSONObject(), page.callback("send"));
        assertEquals("数据不能为空", page.take("send").getString("msg"));

        options.put("data", "A");
        module.sendData(options, page.callback("send"));
        assertTrue(page.take("send").getString("msg").startsWith("数据解析错误: "));
    }

    @Test
    public void receivesDataThenLearnsOfTheLostLink() throws Exception {
        BluetoothSocket socket = connect();

        // Bytes fed into the socket's input reach the module's reading side, which fires
        // onDataReceived with them Base64-encoded along with the device MAC.
        shadowOf(socket).getInputStreamFeeder().write("Hello".getBytes());
        JSONObject received = page.take("onDataReceived");
        assertEquals("SGVsbG8=", received.getString("data"));
        assertEquals(ADDRESS, received.getString("deviceId"));

        // Closing the feeder ends the input stream, which the module reports as onConnectionLost.
        shadowOf(socket).getInputStreamFeeder().close();
        JSONObject lost = page.take("onConnectionLost");
        assertEquals("连接已断开", lost.getString("msg"));
        assertEquals(ADDRESS, lost.getString("deviceId"));
        Thread.sleep(300); // the event is fired before the link's fields are cleared
        module.isDeviceConnected(page.callback("status"));
        assertFalse(page.take("status").getBooleanValue("connected"));
    }

    @Test
    public void disconnectClosesTheLinkQuietly() throws Exception {
        BluetoothSocket socket = connect();

        // Null options are accepted here.
        module.disconnectDevice(null, page.callback("disconnect"));

        assertEquals("已断开连接", page.take("disconnect").getString("msg"));
        assertFalse(socket.isConnected());
        // Gives the module's reading side time to notice the closed socket; a disconnect the
        // module made itself fires no lost event.
        Thread.sleep(300);
        assertTrue("no connection-lost event", page.lines.isEmpty());
    }

    @Test
    public void activityDestroyClosesTheLinkAndTheScan() throws Exception {
        BluetoothSocket socket = connect();
        grantScanPermissions();
        module.discoverDevices(new JSONObject(), page.callback("scan"));

        // Destroy both closes the socket and stops the scan, so the later found broadcast reaches
        // nothing.
        module.onActivityDestroy();

        assertFalse(socket.isConnected());
        broadcastFound("00:11:22:33:44:04", "Thermometer");
        assertTrue(page.lines.isEmpty());
    }
}
