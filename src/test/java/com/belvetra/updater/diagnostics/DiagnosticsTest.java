/*
 * Robolectric tests of the diagnostics screen, which runs data, WiFi, Bluetooth, camera and audio
 * tests in turn and then offers to send a text report. A loopback socket, set as the JVM's HTTP
 * proxy, answers every request with the code held in status. The data test therefore passes on 200
 * and fails on 500 or when the socket is closed. report() walks one whole run, answering each
 * dialog and started activity in order and checking the six row colours after every step. The
 * socket thread and proxy properties live from @Before to @After.
 */
package com.belvetra.updater.diagnostics;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.belvetra.updater.AppTestBase;
import com.belvetra.updater.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DiagnosticsTest extends AppTestBase {

    private ServerSocket server;
    /**
     * Volatile because the test thread sets it and the answering thread reads it on each request.
     */
    private volatile int status = 200;

    @Before
    public void setUpNetwork() throws Exception {
        // HttpServer can't match the empty path of "GET http://www.google.com", so a raw socket
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Request headers are read up to the blank line and dropped; the reply never
                    // depends on what was asked.
                    for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) { }
                    // Connection: close matches the socket being closed after each reply.
                    s.getOutputStream().write(("HTTP/1.1 " + status
                            + " X\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok").getBytes());
                } catch (IOException e) {
                    // accept fails once the socket is closed, in @After or at the start of the
                    // reset test, and that ends the thread.
                    return;
                }
            }
        });
        // As a daemon, the thread can't keep the JVM alive.
        answering.setDaemon(true);
        answering.start();
        // These JVM-wide settings route plain-http URL connections to the local socket. @After
        // clears them so other tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setNetworkInfo(TYPE_MOBILE, network(TYPE_MOBILE, State.CONNECTED));
        cm.setNetworkInfo(TYPE_WIFI, network(TYPE_WIFI, State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 512, 256);
    }

    private static NetworkInfo network(int type, State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                DetailedState.valueOf(state.name()), type, 0, true, state);
        // The type name is set by reflection so that getTypeName returns WIFI or MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", type == TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    @After
    public void stopNetwork() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    /** Each row's indicator: P green, F red, . none. */
    private static String marks(DiagMainActivity a) {
        ListView list = a.findViewById(R.id.listView1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int c = ((ColorDrawable) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.diag_result).getBackground()).getColor();
            // Colours are compared exactly. Any other colour gives '?', which no expected pattern
            // contains, so the assertion fails.
            s.append(c == Color.TRANSPARENT ? '.' : c == Color.rgb(0x2e, 0x7d, 0x32) ? 'P'
                    : c == Color.rgb(0xc6, 0x28, 0x28) ? 'F' : '?');
        }
        return s.toString();
    }

    private static void press(String title, int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the dialog being answered belongs to the expected step.
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        idle();
    }

    private static void answer(ShadowActivity sa, String action, int result) {
        Intent asked = sa.getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // The result goes back to the activity as if the started screen had returned it.
        sa.receiveResult(asked, result, null);
        idle();
    }

    private static DiagMainActivity run(boolean pass) {
        DiagMainActivity a = Robolectric.buildActivity(DiagMainActivity.class).setup().get();
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("35123");
        WifiManager wifi = a.getSystemService(WifiManager.class);
        // WiFi and Bluetooth start on when pass is true and off otherwise, which decides whether
        // later steps must switch them on or ask.
        wifi.setWifiEnabled(pass);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(pass);
        // The click starts the sequence. After idle() only the data test has run, so only the
        // first mark is set.
        a.findViewById(R.id.button1).performClick();
        idle();
        return a;
    }

    private String report(boolean pass) throws Exception {
        // The proxy status decides the data test's outcome. It is set back to 200 after that step,
        // and the failing run still reports WiFi as SUCCESS.
        status = pass ? 200 : 500;
        DiagMainActivity a = run(pass);
        ShadowActivity sa = shadowOf(a);
        String p = pass ? "P" : "F";
        assertEquals(p + ".....", marks(a));
        status = 200;
        press("WiFi Test", BUTTON_POSITIVE);
        // Confirming the WiFi dialog turns WiFi on, even in the failing run.
        assertTrue(a.getSystemService(WifiManager.class).isWifiEnabled());
        answer(sa, "android.net.wifi.PICK_WIFI_NETWORK", RESULT_OK);
        // Only the failing run, whose Bluetooth started off, gets an enable request; cancelling it
        // marks Bluetooth F.
        if (!pass) {
            assertEquals("FP....", marks(a));
            answer(sa, BluetoothAdapter.ACTION_REQUEST_ENABLE, RESULT_CANCELED);
        }
        assertEquals(p + "P" + p + "...", marks(a));
        // Bluetooth ends off in both runs.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        press("Camera Test", BUTTON_POSITIVE);
        answer(sa, MediaStore.ACTION_IMAGE_CAPTURE, pass ? RESULT_OK : RESULT_CANCELED);
        assertEquals(p + "P" + p + p + "..", marks(a));
        press("Audio Test", BUTTON_POSITIVE);
        // sPool is the activity's private SoundPool, read by reflection to check that the alert
        // sound was played.
        SoundPool pool = ReflectionHelpers.getField(a, "sPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alert));
        // The second Audio Test dialog is answered positive for P or negative for F, and the sixth
        // row turns P either way.
        press("Audio Test", pass ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
        assertEquals(p + "P" + p + p + p + "P", marks(a));
        // WiFi is left as it was before the run: on for pass, off for fail.
        assertEquals(pass, a.getSystemService(WifiManager.class).isWifiEnabled());
        press("Send Diagnostics Results", BUTTON_POSITIVE);
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The report travels as the text of an ACTION_SEND intent wrapped in a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String tail() throws Exception {
        // Expected RAM is the number on the host's first /proc/meminfo line, in kB, divided by
        // 1024; for example, 16384000 gives 16000. This needs a Linux host.
        String mem = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        return "RAM == " + Long.parseLong(mem) / 1024 + "\nDATA == 1.0\nIMEI == 35123\n";
    }

    @Test
    public void everyTestPassesInOrderAndIsReported() throws Exception {
        assertEquals("DATA == SUCCESS\nWIFI == SUCCESS\nBLUETOOTH == SUCCESS\nCAMERA == SUCCESS\n"
                + "AUDIO == SUCCESS\n" + tail(), report(true));
    }

    @Test
    public void failuresAreMarkedAndReported() throws Exception {
        assertEquals("DATA == FAIL\nWIFI == SUCCESS\nBLUETOOTH == FAIL\nCAMERA == FAIL\n"
                + "AUDIO == FAIL\n" + tail(), report(false));
    }

    @Test
    public void resetRestartsWithResultsCleared() throws Exception {
        // With the proxy socket closed, the data request can't connect, so even a passing run's
        // data test fails.
        server.close();
        DiagMainActivity a = run(true);
        assertEquals("F.....", marks(a));
        a.findViewById(R.id.reset).performClick();
        idle();
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(DiagMainActivity.class.getName(), again.getComponent().getClassName());
        // The restart intent builds a new instance whose rows show no marks, so results don't
        // carry over.
        DiagMainActivity b = Robolectric.buildActivity(DiagMainActivity.class, again).setup().get();
        assertEquals("......", marks(b));
    }

    @Test
    public void wifiThatConnectsWhileTheTestWaitsPasses() throws Exception {
        DiagMainActivity a = run(true);
        ShadowConnectivityManager cm = shadowOf(a.getSystemService(ConnectivityManager.class));
        // WiFi is reported disconnected when the dialog is confirmed, and the thread reconnects it
        // after one second. The step passes only if it waits for the connection rather than
        // checking once.
        cm.setNetworkInfo(TYPE_WIFI, network(TYPE_WIFI, State.DISCONNECTED));
        press("WiFi Test", BUTTON_POSITIVE);
        new Thread(() -> {
            DiagMainActivity.sleep(1000);
            cm.setNetworkInfo(TYPE_WIFI, network(TYPE_WIFI, State.CONNECTED));
        }).start();
        answer(shadowOf(a), "android.net.wifi.PICK_WIFI_NETWORK", RESULT_OK);
        assertEquals("PPP...", marks(a));
    }
}
