/*
 * Robolectric tests of the main screen. The stored check date and update state decide which rows
 * the list shows and what tapping the update row or the flash_update button does. The options
 * menu, the support and diagnostics buttons, and a battery broadcast each get their own test.
 * Preferences are written before launch, or before a UI-update broadcast, so that the screen reads
 * them when it builds its rows.
 */
package com.belvetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Menu;
import android.widget.ListView;

import com.belvetra.updater.diagnostics.DiagMainActivity;
import com.belvetra.updater.receivers.DownloadReceiver;
import com.belvetra.updater.ui.MainUpdaterActivity;
import com.belvetra.updater.ui.UpdaterAbout;
import com.belvetra.updater.util.Singleton;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

public class MainScreenTest extends AppTestBase {

    private static int rowCount(Activity main) {
        return ((ListView) main.findViewById(R.id.list)).getAdapter().getCount();
    }

    @Test
    public void launcherOpensTheMainScreenNeverChecked() throws Exception {
        Activity main = launch();
        // With nothing stored, the first row reads Never checked and no update row is shown.
        assertEquals("Last checked:\nNever checked\n", row(main, R.id.list, 0));
        assertEquals(1, rowCount(main));
    }

    @Test
    public void rowsShowTheStoredCheckAndState() throws Exception {
        // The expected text uses the same default date-time format, so the assertion holds in any
        // locale and time zone.
        Date checked = new Date(1700000000000L);
        prefs.setLastUpdateCheck(checked);
        prefs.setUpdateState(7);
        prefs.setDlConnectionOption("3G");
        Activity main = launch();
        assertEquals("Last checked:\n" + DateFormat.getDateTimeInstance().format(checked) + "\n",
                row(main, R.id.list, 0));
        assertEquals("System update available\nDownload option: 3G only\n"
                + "Status: Update complete!\nTap to dismiss\n", row(main, R.id.list, 1));

        prefs.setDlConnectionOption("ANY");
        // This broadcast, delivered by idle(), is what refreshes the row text after the download
        // option changes.
        app.sendBroadcast(new Intent(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION));
        idle();
        assertTrue(row(main, R.id.list, 1).contains("Download option: Any data connection\n"));
    }

    @Test
    public void updateRowAndCheckButtonActOnTheState() throws Exception {
        Activity main = launch();
        ListView list = main.findViewById(R.id.list);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each state is tried once through the row tap and once through the flash_update button,
        // and both paths must behave the same.
        for (boolean onRow : new boolean[] { true, false }) {
            Runnable tap = () -> {
                if (onRow) {
                    list.performItemClick(null, 1, 1);
                } else {
                    main.findViewById(R.id.flash_update).performClick();
                }
                idle();
            };
            // States 2 and 8 only explain themselves in a toast and leave the state as it is.
            prefs.setUpdateState(2);
            tap.run();
            assertEquals("Update download in progress. Please wait for the download to finish.",
                    ShadowToast.getTextOfLatestToast());
            prefs.setUpdateState(8);
            tap.run();
            assertEquals("Validating update package. Please wait", ShadowToast.getTextOfLatestToast());

            // The tap dismisses state 7: the state becomes 0 and the update row goes away, leaving
            // one row.
            prefs.setUpdateState(7);
            tap.run();
            assertEquals(0, prefs.getUpdateState());
            assertEquals(1, rowCount(main));

            // For states 9 and 5, a download notification is posted and the rows are rebuilt
            // first, so the tap must cancel that notification. State 5 survives the tap and keeps
            // two rows, as checked after the loop.
            for (int state : new int[] { 9, 5 }) {
                notifications.notify(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID, new Notification());
                prefs.setUpdateState(state);
                app.sendBroadcast(new Intent(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION));
                idle();
                tap.run();
                assertNull(shadowOf(notifications).getNotification(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID));
            }
            assertEquals(5, prefs.getUpdateState());
            assertEquals(2, rowCount(main));
        }
        // getNextStartedActivity returns the earliest start still queued, which must be the
        // download dialog.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("DownloadDialogActivity"));

        // In state 6 the row tap clears the state to 0 without starting a service, and the row
        // count stays 2. The button below starts UpdaterService instead.
        prefs.setUpdateState(6);
        list.performItemClick(null, 1, 1);
        assertEquals(0, prefs.getUpdateState());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, rowCount(main));
        prefs.setUpdateState(6);
        main.findViewById(R.id.flash_update).performClick();
        assertEquals("com.belvetra.updater.services.UpdaterService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuShowsAboutAndTheToolkitWhereItIs() throws Exception {
        Activity main = launch();
        // RoboMenu stands in for the framework's menu. The create and prepare calls are made by
        // hand, in the order Android makes them.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.main_menu_umtk).isVisible());
        // The toolkit item appears only once this system property is true, and it is read again on
        // each prepare.
        setProperties("ro.belvetra.umtk=true\n");
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.main_menu_umtk).isVisible());
        shadowOf(main).clickMenuItem(R.id.main_menu_umtk);
        assertEquals("com.belvetra.toolkit.SPCCheckActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.main_menu_about);
        Activity about = openStarted();
        assertTrue(about instanceof UpdaterAbout);
        // The about message is the app name, the version, a blank line and the about_message
        // string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ulti-Mobile System Updates\nVersion: 1.0\n\n" + app.getString(R.string.about_message),
                shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(about.isFinishing());
    }

    @Test
    public void supportCallDiagnosticsAndBattery() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.call_support).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:611", call.getDataString());
        main.findViewById(R.id.diagnostics).performClick();
        assertEquals(DiagMainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The percent is level times 100 over scale: 30 of 200 gives 15, which is kept as a string
        // in Singleton.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        idle();
        assertEquals("15", Singleton.getInstance().getBatteryPercent());
    }
}
