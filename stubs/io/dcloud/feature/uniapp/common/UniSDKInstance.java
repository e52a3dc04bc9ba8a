/*
 * Stand-in for DCloud uni-app's UniSDKInstance: the page a module runs in. Global events go to the
 * JS page, which the host (here the host example or a test) receives by overriding
 * fireGlobalEventCallback.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
