/*
 * The whole version code of a package (API 28).
 */
package unnamed;

import android.content.pm.PackageInfo;

public final class VersionUtils {
    public static long versionCodeOf(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
