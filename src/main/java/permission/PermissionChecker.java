/*
 * Three static entry points give the same answer: check and checkPermission both call
 * checkSelfPermission, which returns ContextCompat's result for the context and permission.
 */
package permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The platform permission check: 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED).
 */
public final class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int check(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
