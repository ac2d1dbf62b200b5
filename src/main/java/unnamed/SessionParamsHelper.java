/*
 * Install session settings of API 31: the update asks to need no user action.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionParamsHelper {
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
