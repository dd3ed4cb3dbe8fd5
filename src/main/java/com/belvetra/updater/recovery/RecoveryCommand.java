/*
 * installUpdate writes the command file line by line, closes it, and only then asks PowerManager
 * to reboot into recovery, so recovery finds a complete file.
 */
package com.belvetra.updater.recovery;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the recovery command file on the cache partition and reboots into recovery, which then
 * installs the update package.
 */
public class RecoveryCommand {

    private final Context context;

    public RecoveryCommand(Context context) {
        this.context = context;
    }

    public void installUpdate(String updatePath, boolean wipeData, boolean wipeCache) {
        File recoveryDir = new File(Environment.getDownloadCacheDirectory(), "recovery");
        // The mkdirs result is not checked; if the folder cannot be made, the FileWriter below
        // throws and the method returns before rebooting.
        recoveryDir.mkdirs();
        try {
            FileWriter command = new FileWriter(new File(recoveryDir, "command"));
            try {
                // For a path P with both wipes, the file reads --update_package=P, then
                // --wipe_data, then --wipe_cache, one per line.
                command.write("--update_package=" + updatePath + "\n");
                if (wipeData) {
                    command.write("--wipe_data\n");
                }
                if (wipeCache) {
                    command.write("--wipe_cache\n");
                }
            } finally {
                command.close();
            }
        } catch (IOException e) {
            // A failed write skips the reboot, so the device never restarts without a command
            // file.
            e.printStackTrace();
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Rebooting needs the REBOOT permission.
        pm.reboot("recovery");
    }
}
