/*
 * Reads the installer's confirmation Intent the API 33 way.
 */
package unnamed;

import android.content.Intent;

public final class IntentApi33 {
    public static Intent getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
