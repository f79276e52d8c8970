package lib.permissions.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the permissions library's check: true when every permission is granted.
 */
public class PermissionUtils {

	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions)
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}
}
