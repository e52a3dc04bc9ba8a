/*
 * Stand-in for XXPermissions' PermissionFragment: the platform Fragment through which it asks for
 * permissions.
 */
package com.hjq.permissions;

import android.app.Fragment;

public class PermissionFragment extends Fragment {
}
