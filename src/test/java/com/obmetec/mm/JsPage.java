package com.obmetec.mm;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app JS page for the host example and the tests: every callback answer and global
 * event is kept as a line "name json", in the order it arrives.
 */
public class JsPage extends UniSDKInstance {

    public final List<String> lines = new ArrayList<>();

    public JsPage(Context context) {
        super(context);
    }

    public UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                add(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                add(name, data);
            }
        };
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        add(eventName, params);
    }

    synchronized void add(String name, Object data) {
        lines.add(name + " " + JSON.toJSONString(data));
        notifyAll();
    }

    /**
     * Takes the first line under name, waiting up to five seconds for it; null if none came.
     */
    public synchronized JSONObject take(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(name + " ")) {
                    it.remove();
                    return JSON.parseObject(line.substring(name.length() + 1));
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }
}
