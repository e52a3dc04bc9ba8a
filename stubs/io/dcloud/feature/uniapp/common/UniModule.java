/*
 * Stand-in for DCloud uni-app's UniModule: the base of a native plug-in module. The runtime hands
 * each module its UniSDKInstance and forwards the page's lifecycle calls to it.
 */
package io.dcloud.feature.uniapp.common;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
