/*
 * A uni-app module that classifies the device as HarmonyOS NEXT, HarmonyOS, EMUI, other Huawei
 * Android or plain Android. detectHarmonyOS combines Build fields, a keyword scan of
 * /proc/self/cgroup and system properties into one JSONObject. Properties come from readProperty,
 * which tries reflection, then a getprop process, then a build.prop file. isHarmonyOSNEXT and
 * getRawProperties each run a full detection and pass a wrapped result to the JS callback. The
 * reflected SystemProperties method is resolved once in the static initializer, and the cgroup
 * verdict is cached in a static field after the first check.
 */
package com.jalreza.qingqiaolibrary;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * 鸿蒙HarmonyOS及NEXT版本检测模块
 * 通过系统属性、cgroup信息和Build字段，检测设备是否为HarmonyOS及NEXT版本
 *
 * 系统属性读取采用多层fallback策略：
 * 1. 优先通过SystemProperties反射
 * 2. 失败后通过 getprop 命令读取
 * 3. 最后读取 /system/build.prop 或 /product/build.prop 文件
 */
public class HarmonyDetectModule extends UniModule {

    private static final String TAG = "HarmonyDetect";

    // 缓存卓易通容器检测结果
    private static Boolean sCgroupResult = null;

    /**
     * Matched as substrings of the lowercased cgroup text, so every keyword must itself be
     * lowercase to ever match.
     */
    private static final String[] CGROUP_KEYWORDS = {
        "isulad", "lxc", "zhuoyi", "com.huawei.zhuoyitong", "com.huawei.outtravel"
    };

    /**
     * detectHarmonyOS reads these by index: entry 0 is compared to "true" as a flag, and entry 1
     * counts as EMUI when it is non-empty, so the order matters.
     */
    private static final String[] EMUI_PROPERTIES = {
        "ro.huawei.build.is_emui",
        "ro.build.version.emui",
    };

    /**
     * Existence of any one of these paths sets hasHarmonyDir in the non-EMUI fallback branch of
     * detectHarmonyOS.
     */
    private static final String[] HARMONY_FILES = {
        "/version", "/patch_hw", "/hw_product"
    };

    /**
     * Stays null when the static lookup fails, and getSystemProperty then returns its default
     * without trying.
     */
    private static Method sGetMethod;

    static {
        try {
            // SystemProperties is not public SDK API, so it is reached by name through reflection.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            sGetMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
        } catch (Exception e) {
            Log.w(TAG, "SystemProperties reflection failed", e);
        }
    }

    /**
     * Returns the file with a newline after each line; if reading throws, whatever was collected
     * so far is returned, possibly an empty string.
     */
    private static String readCgroupInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cgroup"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * The first verdict is cached in sCgroupResult, so later calls never rescan; an empty cgroup
     * read is cached as false too.
     */
    private static boolean isInZhuoyitongContainer() {
        if (sCgroupResult != null) {
            return sCgroupResult;
        }

        String cgroupInfo = readCgroupInfo();
        if (TextUtils.isEmpty(cgroupInfo)) {
            sCgroupResult = false;
            return false;
        }

        String lower = cgroupInfo.toLowerCase();
        for (String keyword : CGROUP_KEYWORDS) {
            if (lower.contains(keyword)) {
                Log.i(TAG, "Zhuoyitong container detected via cgroup keyword: " + keyword);
                sCgroupResult = true;
                return true;
            }
        }

        sCgroupResult = false;
        return false;
    }

    /**
     * Falls back to defValue both when the reflected method is missing and when invoking it
     * throws.
     */
    private static String getSystemProperty(String key, String defValue) {
        // 反射调用
        if (sGetMethod != null) {
            try {
                return (String) sGetMethod.invoke(null, key, defValue);
            } catch (Exception e) {
            }
        }
        return defValue;
    }

    /**
     * Only the first output line is used, trimmed; no output or any exception gives an empty
     * string.
     */
    private static String execGetProp(String key) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", key});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            // The output is read before waiting, so the child process is not left blocked on a
            // full output pipe while this thread waits.
            process.waitFor();
            // Closes the process's remaining pipes.
            process.destroy();
            if (line != null) {
                return line.trim();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The first source that yields a non-empty value wins, so a property that is set but empty
     * looks the same as a missing one and falls through to the next source.
     */
    private static String readProperty(String key) {
        // 方法1：通过反射读取 SystemProperties
        String value = getSystemProperty(key, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        // 方法2：通过Shell命令 getprop
        value = execGetProp(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        // 方法3：尝试读取 /system/build.prop 文件
        try {
            File buildFile = new File("/system/build.prop");
            // /product/build.prop is tried only when the /system file does not exist, not when the
            // key is absent from it.
            if (!buildFile.exists()) {
                buildFile = new File("/product/build.prop");
            }
            if (buildFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(buildFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Appending "=" stops a longer key that shares the prefix from matching; for
                    // key "a.b", the line "a.b=1" returns "1" but "a.bc=1" is skipped.
                    if (line.startsWith(key + "=")) {
                        reader.close();
                        return line.substring(key.length() + 1).trim();
                    }
                }
                reader.close();
            }
        } catch (Exception ignored) {}

        return "";
    }

    /**
     * 检查是否为华为设备
     */
    private static boolean isHuaweiDevice() {
        // MANUFACTURER, BRAND and FINGERPRINT are lowercased without a null check, unlike HARDWARE
        // and MODEL below.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String fingerprint = Build.FINGERPRINT.toLowerCase();
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";

        // A single substring hit in any field is enough; for example, a model containing "nova" or
        // "p-" counts as a Huawei device.
        return manufacturer.contains("huawei") ||
               brand.contains("huawei") ||
               manufacturer.contains("honor") ||
               fingerprint.contains("huawei") ||
               hardware.contains("huawei") ||
               hardware.contains("kirin") ||
               model.contains("huawei") ||
               model.contains("mate") ||
               model.contains("pura") ||
               model.contains("p-") ||
               model.contains("nova");
    }

    /**
     * 检测 HarmonyOS NEXT
     * 采用多层检测策略：反射 -> Shell命令 -> 文件读取 -> 系统API判断
     *
     * @return 检测结果JSONObject
     */
    @UniJSMethod(uiThread = false)
    public JSONObject detectHarmonyOS() {
        JSONObject result = new JSONObject();

        boolean isHwDevice = isHuaweiDevice();
        result.put("isHuaweiDevice", isHwDevice);

        // 卓易通容器检测
        boolean isZhuoyitong = isInZhuoyitongContainer();
        result.put("inZhuoyitongContainer", isZhuoyitong);
        // The cgroup file is read again here for the report, independent of the cached container
        // verdict.
        result.put("cgroupInfo", readCgroupInfo());

        // 检测HarmonyOS系统属性
        String harmonyVersion = readProperty("ro.build.version.harmonyos");
        result.put("harmonyosVersion", harmonyVersion);

        String emuiFlag = readProperty(EMUI_PROPERTIES[0]);
        String emuiVersion = readProperty(EMUI_PROPERTIES[1]);
        result.put("isEmui", emuiFlag);
        result.put("emuiVersion", emuiVersion);

        // EMUI is assumed when the is_emui flag equals "true" ignoring case, or when any EMUI
        // version string is present.
        boolean isEmui = "true".equalsIgnoreCase(emuiFlag) || !TextUtils.isEmpty(emuiVersion);

        // 综合判断：处于卓易通容器中时直接判定为 HarmonyOS NEXT
        boolean isHarmonyOS = isZhuoyitong;

        // The major version is the text before the first dot: "5.0.0" gives 5 and NEXT, "4.2.0"
        // gives 4 and not NEXT, and a non-numeric "abc" leaves -1 and not NEXT.
        if (!isZhuoyitong) {
            if (isHwDevice) {
                if (!TextUtils.isEmpty(harmonyVersion)) {
                    String[] parts = harmonyVersion.split("\\.");
                    int major = -1;
                    try {
                        if (parts.length > 0) major = Integer.parseInt(parts[0]);
                    } catch (NumberFormatException ignored) {}
                    isHarmonyOS = major >= 5;
                } else if (!isEmui) {
                    // This fallback runs only for a Huawei device with no HarmonyOS version
                    // property and no EMUI markers.
                    boolean hasHmctVersion = false;
                    boolean harmonyInFingerprint = false;
                    boolean hasHarmonyDir = false;

                    String fingerprint = Build.FINGERPRINT.toLowerCase();
                    String display = Build.DISPLAY != null ? Build.DISPLAY.toLowerCase() : "";
                    // This queries getprop directly for the same key readProperty already found
                    // empty, so a later non-empty answer there is parsed for its major version.
                    String getpropHarmonyVersion = execGetProp("ro.build.version.harmonyos");
                    String displayId = execGetProp("ro.build.display.id");
                    // The word harmony in the fingerprint, in Build.DISPLAY or in the display id
                    // from getprop marks the system as Harmony.
                    if (fingerprint.contains("harmony") || display.contains("harmony") || displayId.toLowerCase().contains("harmony")) {
                        harmonyInFingerprint = true;
                    }

                    // A non-empty value in any of these four properties sets hasHmctVersion.
                    if (!TextUtils.isEmpty(readProperty("ro.build.version.hw_sc.build")) ||
                        !TextUtils.isEmpty(readProperty("hw_sc.build.platform.version")) ||
                        !TextUtils.isEmpty(readProperty("ro.hmct.build.version")) ||
                        !TextUtils.isEmpty(readProperty("ro.build.version.hmct"))) {
                        hasHmctVersion = true;
                    }

                    for (String file : HARMONY_FILES) {
                        if (new File(file).exists()) {
                            hasHarmonyDir = true;
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(getpropHarmonyVersion)) {
                        String[] parts = getpropHarmonyVersion.split("\\.");
                        int major = -1;
                        try {
                            if (parts.length > 0) major = Integer.parseInt(parts[0]);
                        } catch (NumberFormatException ignored) {}
                        isHarmonyOS = major >= 5;
                    } else {
                        // Without a version number, the verdict rests only on the hmct properties
                        // or the fingerprint and display text.
                        isHarmonyOS = hasHmctVersion || harmonyInFingerprint;
                    }
                }
            }
        }
        // Outside the container, a non-Huawei device or an EMUI device without a HarmonyOS version
        // keeps false here.
        result.put("isHarmonyOSNEXT", isHarmonyOS);

        // 返回操作系统类型
        String osType = "HarmonyOS_NEXT";
        // osType starts as "HarmonyOS_NEXT" and keeps it inside the container; otherwise it
        // depends only on the version property and the EMUI flag, not on the fingerprint or hmct
        // fallback used for isHarmonyOSNEXT.
        if (!isZhuoyitong) {
            if (isHwDevice) {
                if (!TextUtils.isEmpty(harmonyVersion)) {
                    String[] parts = harmonyVersion.split("\\.");
                    int major = -1;
                    try {
                        if (parts.length > 0) major = Integer.parseInt(parts[0]);
                    } catch (NumberFormatException ignored) {}
                    osType = major >= 5 ? "HarmonyOS_NEXT" : "HarmonyOS";
                } else {
                    osType = isEmui ? "EMUI" : "Android_Huawei";
                }
            } else {
                osType = "Android";
            }
        }
        result.put("osType", osType);

        return result;
    }

    /**
     * 是否为 HarmonyOS NEXT
     * @param callback JS回调函数
     */
    @UniJSMethod(uiThread = false)
    public void isHarmonyOSNEXT(UniJSCallback callback) {
        // Each call repeats the full detection, including the cgroup read, the property lookups
        // and any getprop processes.
        JSONObject result = detectHarmonyOS();
        boolean isHMNEXT = result.getBooleanValue("isHarmonyOSNEXT");

        JSONObject finalResult = new JSONObject();
        finalResult.put("isHarmonyOSNEXT", isHMNEXT);
        finalResult.put("osType", result.getString("osType"));
        // details nests the complete detection result, so callers can inspect every field behind
        // the verdict.
        finalResult.put("details", result);

        // With a null callback the detection still runs, but its result is discarded.
        if (callback != null) {
            callback.invoke(finalResult);
        }
    }

    /**
     * 获取所有原始系统属性
     * @param callback JS回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getRawProperties(UniJSCallback callback) {
        // The raw properties are added to a full detection result, so the data carries both the
        // verdict fields and the raw values.
        JSONObject result = detectHarmonyOS();

        JSONObject rawProps = new JSONObject();
        String[] keys = {
                "ro.build.version.harmonyos",
                "ro.build.version.hw_sc.build",
                "hw_sc.build.platform.version",
                "ro.hmct.build.version",
                "ro.build.version.hmct",
                "ro.build.hmct",
                "sys.hmct.version",
                "persist.sys.hmct.enable",
                "ro.huawei.build.version",
                "ro.huawei.build.is_emui",
                "ro.build.version.emui",
                "ro.huawei.build.fingerprint",
                "ro.build.version.sdk",
                "ro.huawei.build.product",
                "ro.build.display.id",
                "ro.build.fingerprint",
                "ro.serialno",
                "ro.build.version.release",
        };

        for (String key : keys) {
            // Dots become underscores in the output keys, so "ro.build.version.sdk" is stored as
            // "ro_build_version_sdk"; keys no source can read map to an empty string.
            rawProps.put(key.replace('.', '_'), readProperty(key));
        }

        JSONObject buildInfo = new JSONObject();
        buildInfo.put("BRAND", Build.BRAND);
        buildInfo.put("MANUFACTURER", Build.MANUFACTURER);
        buildInfo.put("MODEL", Build.MODEL);
        buildInfo.put("PRODUCT", Build.PRODUCT);
        buildInfo.put("DEVICE", Build.DEVICE);
        buildInfo.put("DISPLAY", Build.DISPLAY);
        buildInfo.put("HARDWARE", Build.HARDWARE);
        buildInfo.put("FINGERPRINT", Build.FINGERPRINT);
        buildInfo.put("SDK_INT", Build.VERSION.SDK_INT);
        buildInfo.put("RELEASE", Build.VERSION.RELEASE);
        rawProps.put("Build", buildInfo);

        result.put("rawProperties", rawProps);

        JSONObject wrapper = new JSONObject();
        // The code is always 0 and the message always "success", because failed reads become empty
        // values rather than errors.
        wrapper.put("code", 0);
        wrapper.put("message", "success");
        wrapper.put("data", result);

        if (callback != null) {
            callback.invoke(wrapper);
        }
    }
}
