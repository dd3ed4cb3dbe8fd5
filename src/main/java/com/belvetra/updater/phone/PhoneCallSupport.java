/*
 * Places a call at once to the number in UpdaterPublic.updateCallNum, which is read at call time,
 * through the activity it was built with.
 */
package com.belvetra.updater.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belvetra.updater.util.UpdaterPublic;

/**
 * Calls the customer-service number.
 */
public class PhoneCallSupport {

    private final Activity activity;

    public PhoneCallSupport(Activity activity) {
        this.activity = activity;
    }

    public void makePhoneCall() {
        // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + UpdaterPublic.updateCallNum)));
    }
}
