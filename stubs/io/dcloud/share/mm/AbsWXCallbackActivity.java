/*
 * Stand-in for DCloud's AbsWXCallbackActivity, the WeChat SDK's callback screen: a plain Activity
 * here, as the WeChat SDK it answers is not part of this build.
 */
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
