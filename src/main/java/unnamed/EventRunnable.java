/*
 * Work posted to UpdateManager.mainHandler. Kind 1 opens the installer's confirmation screen
 * (the Intent it carries) from the app's activity, releasing the pinned screen first when the
 * install needs it; kind 2 sends its state map to the app.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import com.eltano.eltano_pdv.MainActivity;

import java.lang.ref.Reference;
import java.util.Map;

public final class EventRunnable implements Runnable {
    private final int kind;
    private final Object value;

    public EventRunnable(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 2) {
            UpdateManager.sendState((Map) value);
            return;
        }
        Reference ref = UpdateManager.activityRef;
        MainActivity activity = ref == null ? null : (MainActivity) ref.get();
        if (activity == null) {
            return;
        }
        try {
            if (UpdateManager.isInstallBlockedByLockTask(activity)) {
                activity.stopLockTask();
                UpdateManager.lockRetryPending = true;
            }
            activity.startActivity((Intent) value);
        } catch (Exception ex) {
            Log.w("VendasApp", "atualização: abrir a confirmação do instalador falhou", ex);
        }
    }
}
