/*
 * Maps each row's UPDATE_NAME and UPDATE_DESCRIPTION entries onto the two text views of the
 * platform's two-line list item.
 */
package com.belvetra.updater.ui.adapters;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.belvetra.updater.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen's rows: each map's name over its description. It reads the list it is given,
 * so a list refilled in place shows after notifyDataSetChanged.
 */
public class UpdatListAdapter extends SimpleAdapter {

    public UpdatListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        // A map that lacks either key shows that text view empty; other keys in the map are
        // ignored.
        super(activity, data, android.R.layout.simple_list_item_2,
                new String[] { Constants.UPDATE_NAME, Constants.UPDATE_DESCRIPTION },
                new int[] { android.R.id.text1, android.R.id.text2 });
    }
}
