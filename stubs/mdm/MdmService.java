/*
 * STAND-IN for the M11PRO (HM-1005) device's "mdmservice" system service. Core.Utils finds its
 * setters by reflection; each keeps and logs its flag. Whoever plays the device registers it as
 * the "mdmservice" system service.
 */
package mdm;

import android.util.Log;

public class MdmService {
    private static final String TAG = "MdmService_Simulado";
    public boolean statusBarExpandPanelDisabled;
    public boolean powerKeyDisabled;
    public boolean backButtonDisabled;
    public boolean homeButtonDisabled;
    public boolean taskButtonDisabled;

    public void setStatusBarExpandPanelDisabled(boolean disabled) {
        statusBarExpandPanelDisabled = disabled;
        Log.i(TAG, "statusBarExpandPanelDisabled = " + disabled);
    }

    public void setPowerKeyDisabled(boolean disabled) {
        powerKeyDisabled = disabled;
        Log.i(TAG, "powerKeyDisabled = " + disabled);
    }

    public void setBackButtonDisabled(boolean disabled) {
        backButtonDisabled = disabled;
        Log.i(TAG, "backButtonDisabled = " + disabled);
    }

    public void setHomeButtonDisabled(boolean disabled) {
        homeButtonDisabled = disabled;
        Log.i(TAG, "homeButtonDisabled = " + disabled);
    }

    public void setTaskButtonDisabled(boolean disabled) {
        taskButtonDisabled = disabled;
        Log.i(TAG, "taskButtonDisabled = " + disabled);
    }
}
