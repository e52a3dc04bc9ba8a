/*
 * Gathers static one-call helpers: most methods forward their arguments unchanged to one platform
 * or library method or constructor and return its result when there is one. The class holds no
 * state, so calls need no particular order, and callers pass the target activity, fragment or edit
 * text explicitly.
 */
package api.compat;

/**
 * Static wrappers around platform calls that need newer API levels.
 */
public final class ApiModelOutline {
    public static void doNothing() {
    }

    public static android.app.NotificationChannelGroup createNotificationChannelGroup(java.lang.String id,
            java.lang.CharSequence name) {
        return new android.app.NotificationChannelGroup(id, name);
    }

    /**
     * Returns whatever Intent the activity's own registerReceiver call returns, with the flags
     * passed through unmodified.
     */
    public static android.content.Intent registerReceiver(androidx.appcompat.app.AppCompatActivity activity,
            android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Works like registerReceiver but also passes the broadcast permission and the Handler the
     * receiver runs on.
     */
    public static android.content.Intent registerReceiverWithPermission(
            androidx.appcompat.app.AppCompatActivity activity, android.content.BroadcastReceiver receiver,
            android.content.IntentFilter filter, java.lang.String permission, android.os.Handler scheduler,
            int flags) {
        return activity.registerReceiver(receiver, filter, permission, scheduler, flags);
    }

    public static void requestPermissionsFrom(com.hjq.permissions.PermissionFragment fragment,
            java.lang.String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static void setInsertionActionModeCallback(
            io.dcloud.common.core.ui.keyboard.DCEditText editText,
            android.view.ActionMode.Callback callback) {
        editText.setCustomInsertionActionModeCallback(callback);
    }

    /**
     * The array order becomes the list's order of preference.
     */
    public static android.os.LocaleList createLocaleList(java.util.Locale[] locales) {
        return new android.os.LocaleList(locales);
    }

    public static void doNothing1() {
    }

    public static void doNothing2() {
    }

    public static void doNothing3() {
    }
}
