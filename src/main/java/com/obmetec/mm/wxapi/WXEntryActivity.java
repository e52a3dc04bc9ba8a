/*
 * Inherits all behavior from AbsWXCallbackActivity and adds no members.
 */
package com.obmetec.mm.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
