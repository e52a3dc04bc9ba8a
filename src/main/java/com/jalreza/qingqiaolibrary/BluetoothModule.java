/*
 * Exposes classic Bluetooth serial (SPP) to the uni-app JS side: it lists bonded devices, scans
 * for nearby ones through a broadcast receiver, opens an RFCOMM socket on a background thread,
 * sends Base64 payloads in timed chunks, and streams incoming bytes back as global events. The
 * socket, its two streams, the connected address and the reader thread are shared fields.
 * connectDevice fills them, sendData and isDeviceConnected read them, and disconnectDevice and
 * connectionLost clear them. When permissions are missing, discoverDevices only requests them and
 * answers through onRequestPermissionsResult, so JS must call it again.
 */
package com.jalreza.qingqiaolibrary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothModule extends UniModule {

    private static final String TAG = "BluetoothModule";
    /**
     * The Serial Port Profile service UUID that createRfcommSocketToServiceRecord looks up on the
     * remote device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Fetched lazily by initAdapter and kept for the module's lifetime.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written by the connecting thread and closed or cleared from JS calls and from the reader
     * thread.
     */
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Null means no receiver is registered; discoverDevices registers it once and
     * unregisterReceiver resets it.
     */
    private BroadcastReceiver mReceiver;
    
    // 缓存当前已连接设备的蓝牙地址
    private String mConnectedDeviceAddress = null;

    /**
     * Reader for the current socket; replaced on every successful connect.
     */
    private ConnectedThread mConnectedThread;
    /**
     * The thread running the latest connect attempt, kept so a newer connectDevice call can
     * interrupt it.
     */
    private Thread mConnectingThread;
    /**
     * Receives every found/finished scan event; each discoverDevices call replaces it, redirecting
     * the events of the shared receiver.
     */
    private UniJSCallback mDiscoveryCallback;
    /**
     * Holds the discoverDevices callback whose call triggered a permission dialog; it is answered
     * once in onRequestPermissionsResult.
     */
    private UniJSCallback mPermissionCallback;
    
    /**
     * Separate request codes for the Android 12+ permission set and the location-only set; both
     * are handled the same way.
     */
    private static final int REQUEST_CODE_PERMISSION_S = 100;
    private static final int REQUEST_CODE_PERMISSION_Q = 101;

    /**
     * On "destroy" the socket is closed and the scan receiver released, passing null so no
     * callback is invoked.
     */
    public void onUniAppEvent(String eventName, Object... data) {
        if ("destroy".equals(eventName)) {
            disconnectDevice(null, null);
            unregisterReceiver();
        }
    }

    @Override
    public void onActivityDestroy() {
        onUniAppEvent("destroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this module's request codes are answered here; every result still goes on to super.
        if (requestCode == REQUEST_CODE_PERMISSION_S || requestCode == REQUEST_CODE_PERMISSION_Q) {
            // Starts false so an empty grantResults array, as delivered when the dialog is
            // dismissed, counts as a denial.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            if (mPermissionCallback != null) {
                // Both outcomes reply with code -1, so JS has to look at msg to tell a grant from
                // a refusal.
                if (allGranted) {
                    // 返回提示，由用户重新发起扫描
                    mPermissionCallback.invoke(createResult(false, "权限已授予，请重新点击扫描"));
                } else {
                    mPermissionCallback.invoke(createResult(false, "用户拒绝了蓝牙权限，无法扫描"));
                }
                // Cleared so a later permission result cannot invoke an already used callback.
                mPermissionCallback = null;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, so any failure is swallowed and
        // the field is still reset.
        if (mReceiver != null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            try {
                mUniSDKInstance.getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                // 忽略注销异常
            }
            mReceiver = null;
        }
    }

    /**
     * Returns false only when the device has no Bluetooth adapter.
     */
    private boolean initAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Replies {code:0, devices:[{name, address, status:"bonded"}]}; the list is empty when nothing
     * is paired.
     */
    @UniJSMethod(uiThread = false)
    public void getBondedDevices(UniJSCallback callback) {
        if (!initAdapter()) {
            callback.invoke(createResult(false, "设备不支持蓝牙"));
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            callback.invoke(createResult(false, "请先打开手机蓝牙"));
            return;
        }

        JSONArray deviceList = new JSONArray();
        try {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", device.getName());
                    obj.put("address", device.getAddress());
                    obj.put("status", "bonded");
                    deviceList.add(obj);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            callback.invoke(createResult(false, "缺少蓝牙连接权限: " + e.getMessage()));
            return;
        }
        
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("devices", deviceList);
        callback.invoke(res);
    }

    /**
     * Runs on the UI thread and casts the instance context to Activity, which the permission calls
     * below need.
     */
    @UniJSMethod(uiThread = true)
    public void discoverDevices(JSONObject options, UniJSCallback callback) {
        if (!initAdapter()) {
            callback.invoke(createResult(false, "设备不支持蓝牙"));
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            callback.invoke(createResult(false, "请先打开手机蓝牙"));
            return;
        }

        // On Android 12+ scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT as well as fine
        // location; older versions check only location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != 
                PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != 
                PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
                
                // All three are requested even if only one is missing; the scan does not start,
                // and the callback waits for the permission result.
                activity.requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                }, REQUEST_CODE_PERMISSION_S);
                
                mPermissionCallback = callback;
                return;
            }
        } else {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
                
                activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
                }, REQUEST_CODE_PERMISSION_Q);
                
                mPermissionCallback = callback;
                return;
            }
        }

        // Set before the receiver exists because the receiver reads this field at each event, not
        // at registration time.
        mDiscoveryCallback = callback;

        // Registered only once; later scans reuse it until stopDiscover or destroy unregisters it.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            try {
                                // Devices without a name are skipped; a named one yields {code:0,
                                // type:"found", device:{name, address}}.
                                if (device.getName() != null) {
                                    JSONObject devInfo = new JSONObject();
                                    devInfo.put("code", 0);
                                    devInfo.put("type", "found");
                                    JSONObject deviceData = new JSONObject();
                                    deviceData.put("name", device.getName());
                                    deviceData.put("address", device.getAddress());
                                    devInfo.put("device", deviceData);

                                    if (mDiscoveryCallback != null) {
                                        // invokeAndKeepAlive keeps the JS callback usable, so one
                                        // scan can deliver many found events and the final
                                        // finished event.
                                        mDiscoveryCallback.invokeAndKeepAlive(devInfo);
                                    }
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        JSONObject finishInfo = new JSONObject();
                        finishInfo.put("code", 0);
                        finishInfo.put("type", "finished");
                        if (mDiscoveryCallback != null) {
                            mDiscoveryCallback.invokeAndKeepAlive(finishInfo);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mUniSDKInstance.getContext().registerReceiver(mReceiver, filter);
        }

        try {
            // A running scan is cancelled first so startDiscovery begins a fresh one; the boolean
            // it returns is not checked, and no failure reaches JS.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter.startDiscovery();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the scan and unregisters the receiver, so the finished event for this cancellation
     * is never delivered.
     */
    @UniJSMethod(uiThread = false)
    public void stopDiscover() {
        if (initAdapter()) {
            try {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver();
    }

    @UniJSMethod(uiThread = false)
    public void connectDevice(JSONObject options, UniJSCallback callback) {
        // A malformed address makes getRemoteDevice throw inside the thread; the fallback calls it
        // again, fails again, and JS gets "连接失败" with the first exception's message.
        String address = options.getString("address");
        if (address == null || address.isEmpty()) {
            callback.invoke(createResult(false, "MAC地址不能为空"));
            return;
        }
        if (!initAdapter()) {
            callback.invoke(createResult(false, "蓝牙未初始化"));
            return;
        }

        // 清理旧的连接线程
        if (mConnectingThread != null && mConnectingThread.isAlive()) {
            mConnectingThread.interrupt();
            // Closing its socket aborts a blocking connect; the old attempt then ends before the
            // lines below tear down what it left.
            if (mSocket != null) {
                try { mSocket.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            try { mConnectingThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            mConnectingThread = null;
        }
        
        // cancel only lowers the reader's flag; the socket close below is what unblocks its
        // pending read.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The stream fields are left set here; a new connect overwrites them on success and nulls
        // them on failure.
        if (mSocket != null) {
            try { mSocket.close(); } catch (IOException e) { e.printStackTrace(); }
            mSocket = null;
        }

        mConnectingThread = new Thread(() -> {
            BluetoothDevice targetDevice = null;
            try {
                // Discovery is stopped first because a running scan slows down or disrupts RFCOMM
                // connection setup.
                mBluetoothAdapter.cancelDiscovery();
                targetDevice = mBluetoothAdapter.getRemoteDevice(address);
                
                mSocket = targetDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or throws, which sends control to the fallback path.
                mSocket.connect();

                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();

                // 连接成功，记录设备地址
                mConnectedDeviceAddress = address;

                // A reader left over from an earlier connection is stopped before the new one
                // starts, so only one thread forwards data.
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                mConnectedThread = new ConnectedThread(mInputStream);
                mConnectedThread.start();
                
                // Invoked from the background thread; JS gets exactly one reply per attempt unless
                // the attempt is superseded.
                callback.invoke(createResult(true, "连接成功"));
                
            } catch (Exception e) {
                // An interrupted attempt was replaced by a newer connectDevice call, so it returns
                // without any reply to its caller.
                if (Thread.currentThread().isInterrupted()) return;

                e.printStackTrace();
                // Fallback: discard the failed socket and fetch the device again if the first
                // getRemoteDevice call threw.
                try {
                    if (mSocket != null) {
                        try { mSocket.close(); } catch (Exception ex) {}
                        mSocket = null;
                    }
                    if (targetDevice == null) {
                        targetDevice = mBluetoothAdapter.getRemoteDevice(address);
                    }
                    
                    // 通过反射创建通道 1 的 RFCOMM 套接字作为备用方案
                    if (mSocket == null || !mSocket.isConnected()) {
                        // The reflective lookup throws if the method is absent, which ends up in
                        // the e2 handler and then in the failure reply.
                        Method m = targetDevice.getClass().getMethod("createRfcommSocket", int.class);
                        mSocket = (BluetoothSocket) m.invoke(targetDevice, 1);
                        mSocket.connect();

                        mOutputStream = mSocket.getOutputStream();
                        mInputStream = mSocket.getInputStream();
                        
                        mConnectedDeviceAddress = address;

                        if (mConnectedThread != null) {
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                        mConnectedThread = new ConnectedThread(mInputStream);
                        mConnectedThread.start();

                        // The "(fallback)" suffix lets JS tell which path made the connection.
                        callback.invoke(createResult(true, "连接成功(fallback)"));
                        return;
                    }
                } catch (Exception e2) {
                    if (Thread.currentThread().isInterrupted()) return;

                    e2.printStackTrace();
                }
                // Reached when both paths fail: shared state is reset, and the message reports the
                // first exception, not e2.
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mSocket = null;
                mOutputStream = null;
                mInputStream = null;
                mConnectedDeviceAddress = null;
                callback.invoke(createResult(false, "连接失败: " + e.getMessage()));
            }
        });
        mConnectingThread.start();
    }

    /**
     * 供 JS 查询当前连接状态
     */
    @UniJSMethod(uiThread = false)
    public void isDeviceConnected(UniJSCallback callback) {
        // Connected means a socket exists and reports isConnected; the address is added only in
        // that case.
        boolean connected = (mSocket != null && mSocket.isConnected());
        JSONObject res = new JSONObject();
        res.put("connected", connected);
        if (connected) {
            res.put("address", mConnectedDeviceAddress);
        }
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = false)
    public void sendData(JSONObject options, UniJSCallback callback) {
        // All three must hold; after disconnectDevice or connectionLost the socket is null, so
        // sends are refused.
        if (mSocket == null || !mSocket.isConnected() || mOutputStream == null) {
            callback.invoke(createResult(false, "设备未连接"));
            return;
        }

        String dataBase64 = options.getString("data");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            callback.invoke(createResult(false, "数据不能为空"));
            return;
        }
        
        // 仅在参数存在时读取，否则使用默认值
        int chunkSize = 512;
        // The key is checked first because getInteger returns null for a missing key, and unboxing
        // that would throw; a value of 0 or less keeps 512, which also prevents division by zero
        // later.
        if (options.containsKey("chunkSize")) {
            int val = options.getInteger("chunkSize");
            if (val > 0) chunkSize = val;
        }
        
        // Milliseconds to sleep after each full chunk; negative values become 0, which skips
        // sleeping.
        int delay = 20;
        if (options.containsKey("delay")) {
            int val = options.getInteger("delay");
            delay = val >= 0 ? val : 0;
        }

        try {
            // Invalid Base64 throws IllegalArgumentException and is reported as "数据解析错误".
            byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
            // Runs on the calling worker thread and blocks it for every write and delay.
            boolean success = sendDataWithFragment(data, chunkSize, delay);
            if (success) {
                callback.invoke(createResult(true, "发送成功"));
            } else {
                callback.invoke(createResult(false, "发送失败，连接可能已断开"));
            }
        } catch (Exception e) {
            callback.invoke(createResult(false, "数据解析错误: " + e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void disconnectDevice(JSONObject options, UniJSCallback callback) {
        // The reader's flag is lowered first, so the IOException its read gets when the socket
        // closes is treated as a deliberate stop and not reported as connection lost.
        try {
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if (mOutputStream != null)
                mOutputStream.close();
            if (mInputStream != null)
                mInputStream.close();
            if (mSocket != null)
                mSocket.close();
            
            mSocket = null;
            mOutputStream = null;
            mInputStream = null;
            mConnectedDeviceAddress = null;

            if (callback != null) {
                callback.invoke(createResult(true, "已断开连接"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(createResult(false, "断开失败: " + e.getMessage()));
            }
        }
    }

    /**
     * Writes count full chunks, sleeping after each one, then the remainder: 1300 bytes with chunk
     * 512 gives count 2 and rem 276, so the writes are 512, 512 and 276. Empty data writes nothing
     * and returns true.
     */
    private boolean sendDataWithFragment(byte[] data, int chunkSize, int delayMs) {
        int len = data.length;
        int offset = 0;
        int count = len / chunkSize;
        int rem = len % chunkSize;

        try {
            for (int i = 0; i < count; i++) {
                byte[] buffer = Arrays.copyOfRange(data, offset, offset + chunkSize);
                mOutputStream.write(buffer);
                mOutputStream.flush();
                offset += chunkSize;
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep is only logged, and the next chunk is sent without
                        // waiting.
                        ex.printStackTrace();
                    }
                }
            }
            if (rem > 0) {
                byte[] buffer = Arrays.copyOfRange(data, offset, offset + rem);
                mOutputStream.write(buffer);
                mOutputStream.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shared reply shape: {code: 0 on success or -1 on failure, msg}.
     */
    private JSONObject createResult(boolean success, String msg) {
        JSONObject response = new JSONObject();
        response.put("code", success ? 0 : -1);
        response.put("msg", msg);
        return response;
    }

    /**
     * Forwards every read to JS until cancel is called, the stream ends or a read fails.
     */
    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        /**
         * Volatile so a cancel from a JS-call thread is seen by the reading loop.
         */
        private volatile boolean isRunning = true;
        
        public ConnectedThread(InputStream inputStream) {
            mmInStream = inputStream;
        }
        
        @Override
        public void run() {
            // Each read is sent as its own event, so one device message may arrive split across
            // events, or several may arrive merged into one, depending on timing.
            byte[] buffer = new byte[1024];
            while (isRunning) {
                try {
                    if (mmInStream == null) continue;
                    
                    int bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        // NO_WRAP keeps the Base64 on one line with no trailing newline.
                        String receivedData = Base64.encodeToString(Arrays.copyOf(buffer, bytes), Base64.NO_WRAP);
                        JSONObject eventData = new JSONObject();
                        eventData.put("data", receivedData);
                        // The address is read from the shared field at send time, so it is null
                        // once a disconnect has cleared it.
                        eventData.put("deviceId", mConnectedDeviceAddress);

                        if (mUniSDKInstance != null) {
                            // 通过全局事件将数据通知前端
                            mUniSDKInstance.fireGlobalEventCallback("onDataReceived", eventData);
                        }
                    } else if (bytes == -1) {
                        // -1 is end of stream (the remote side closed); it is reported only if the
                        // thread was not cancelled.
                        if (isRunning) {
                            connectionLost();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // After cancel, the IOException comes from this module closing the socket, so
                    // it is neither logged nor reported; the loop ends in both cases.
                    if (isRunning) {
                        e.printStackTrace();
                        connectionLost();
                    }
                    break;
                }
            }
        }
        
        /**
         * Only lowers the flag; the loop stops after the current blocking read returns or throws.
         */
        public void cancel() {
            isRunning = false;
        }
    }
    
    /**
     * Runs on the reader thread. The event is built before the fields are cleared so it can still
     * carry the lost device's address; afterwards the socket, streams, address and reader
     * reference are all reset.
     */
    private void connectionLost() {
        if (mUniSDKInstance != null) {
             JSONObject eventData = new JSONObject();
             eventData.put("msg", "连接已断开");
             if (mConnectedDeviceAddress != null) {
                 eventData.put("deviceId", mConnectedDeviceAddress);
             }
             
             // 通过全局事件通知前端连接已断开
             mUniSDKInstance.fireGlobalEventCallback("onConnectionLost", eventData);
        }
        try {
            if (mSocket != null) mSocket.close();
            if (mOutputStream != null) mOutputStream.close();
            if (mInputStream != null) mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mOutputStream = null;
        mInputStream = null;
        mConnectedDeviceAddress = null;
        mConnectedThread = null;
    }
}
