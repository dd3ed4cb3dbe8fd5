/*
 * Robolectric tests of the install step: each test starts the main screen with update state 3 and
 * a stored download path, taps the update row to reach the install dialog, then presses one dialog
 * button. The positive button must show a toast, reset the state to 0, remove the update row,
 * write the recovery command file and request a reboot with reason recovery. The negative button
 * must only finish the dialog. Both tests use the same command file, so setup deletes it first.
 */
package com.belvetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class InstallTest extends AppTestBase {

    /**
     * The install writes this file, and the cancel test asserts that it stays absent.
     */
    private final File command = new File(Environment.getDownloadCacheDirectory(), "recovery/command");
    private Activity main;

    @Before
    public void downloaded() throws Exception {
        // Without this delete, a file left by an earlier test would make the cancel test's absence
        // check fail.
        command.delete();
        prefs.setUpdateState(3);
        prefs.setUpdateDownloadPath("/sdcard/ota/update.zip");
        main = launch();
    }

    /** Taps the update row and opens the install dialog that it leads to. */
    private Activity installDialog() throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Position 1 is the update row; row 0 is the last-checked row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        openStarted();
        return openStarted();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void updateWritesRecoveryCommandAndReboots() throws Exception {
        Activity dialog = installDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Preparing to install update", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getUpdateState());
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("--update_package=/sdcard/ota/update.zip", Files.readAllLines(command.toPath()).get(0));
        assertEquals("recovery", shadowOf(dialog.getSystemService(PowerManager.class)).getRebootReasons().get(0));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancelClosesWithoutInstalling() throws Exception {
        Activity dialog = installDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isFinishing());
        assertFalse(command.exists());
        assertTrue(shadowOf(dialog.getSystemService(PowerManager.class)).getRebootReasons().isEmpty());
    }
}
