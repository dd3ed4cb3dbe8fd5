/*
 * Checks that the internet check gives an answer when the mobile network info is null, as on a
 * device without a mobile radio, by going on WiFi state alone. Also checks that setting the
 * default install location returns instead of failing when its command can't start.
 */
package com.belvetra.updater.util;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.belvetra.updater.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UtilsTest extends AppTestBase {

    @Test
    public void internetCheckOnADeviceWithoutAMobileRadio() {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Null mobile info must not throw; the result then follows only the WiFi state.
        cm.setNetworkInfo(TYPE_MOBILE, null);
        cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(
                DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED));
        assertTrue(Utils.isInternetOnAndConnected(app));
        cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(
                DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, State.DISCONNECTED));
        assertFalse(Utils.isInternetOnAndConnected(app));
    }

    @Test
    public void installLocationCommandThatCannotStartReturns() {
        // This machine has no pm command, so starting it fails; the test process must go on.
        Utils.setDefaultInstallToSdCard();
    }
}
