/*
 * Before each test it writes an empty property file for getprop, installs the Play services
 * package, makes AsyncTasks run on the calling thread and resets the check-in statics. Helpers
 * then drive the app as a device would: launch through the launcher intent, run the activity last
 * started, drain the main looper and read back the texts a list row shows.
 */
package com.belvetra.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A device with Play services and no properties set, where AsyncTasks run in line. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected Preferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new Preferences(app);
        setProperties("");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Runnable::run executes each AsyncTask on the calling thread, so its result is in place
        // when the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // UpdaterPublic fields are static and can outlive one test, so each test starts from a
        // failed, update-free check-in and the expected handshake code.
        UpdaterPublic.checkInSuccess = false;
        UpdaterPublic.updateAvailable = false;
        UpdaterPublic.clientHandshakeCode = "CLIENT_HANDSHAKE_CODE";
    }

    /** What getprop answers: lines of NAME=VALUE. */
    protected static void setProperties(String lines) throws Exception {
        // The path comes from the GETPROP_FILE environment variable, and the whole file is
        // overwritten, so each call replaces every property set before.
        Files.write(Paths.get(System.getenv("GETPROP_FILE")), lines.getBytes());
    }

    /** Starts what the launcher starts: the LauncherMain alias's activity. */
    protected Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // targetActivity names the activity behind the launcher alias, so the test starts the
        // class the launcher would.
        return start(app.getPackageManager().resolveActivity(launcher, 0).activityInfo.targetActivity, launcher);
    }

    /** Runs the activity that the app last started, as the device would. */
    protected Activity openStarted() throws Exception {
        // Takes the next intent off the app's started-activity queue, so each call uses up one
        // start; with none queued this throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        return start(started.getComponent().getClassName(), started);
    }

    private static Activity start(String className, Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a list row shows. */
    protected static String row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        StringBuilder texts = new StringBuilder();
        // Asks the adapter for a new view with no convertView, so the texts show the adapter's
        // current data; each text ends with a newline.
        for (TextView text : textViews(list.getAdapter().getView(position, null, list))) {
            texts.append(text.getText()).append('\n');
        }
        return texts.toString();
    }

    /** Every text view in a view tree, in drawing order. */
    protected static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
