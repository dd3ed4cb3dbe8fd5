/*
 * Passes straight through: it opens UpdateDialogActivity and finishes itself in onCreate, so it
 * does not stay on the back stack.
 */
package com.belvetra.updater.recovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvetra.updater.ui.UpdateDialogActivity;

/**
 * Opened for a verified download; it hands on to the install confirmation.
 */
public class PrepareUpdateActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, UpdateDialogActivity.class));
        finish();
    }
}
