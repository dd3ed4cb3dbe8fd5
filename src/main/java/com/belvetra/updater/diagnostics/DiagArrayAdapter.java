/*
 * Shows each diagnostic test's name in a diag_row and colors that row's diag_result view from a
 * parallel array of outcomes, which callers fill by list position through setButtonState.
 */
package com.belvetra.updater.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belvetra.updater.R;

/**
 * The diagnostics rows: each test's name with an indicator, green when it passed, red when it
 * failed, and none before it has run.
 */
public class DiagArrayAdapter extends ArrayAdapter<String> {

	/**
	 * Holds one entry per value, by position; null means the test has not run, so a new adapter
	 * shows every indicator clear.
	 */
	private final Boolean[] results;

	public DiagArrayAdapter(Context context, String[] values) {
		super(context, R.layout.diag_row, R.id.diag_name, values);
		results = new Boolean[values.length];
	}

	/**
	 * Only stores the outcome; the row takes the new color the next time getView draws it.
	 */
	public void setButtonState(int position, boolean passed) {
		results[position] = passed;
	}

	/** True only when the test has run and passed. */
	public boolean getButtonState(int position) {
		return Boolean.TRUE.equals(results[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// Transparent is set even for untested rows because a recycled convertView would otherwise
		// keep the color of the row it last showed.
		int color = Color.TRANSPARENT;
		if (results[position] != null) {
			color = results[position] ? Color.rgb(0x2e, 0x7d, 0x32) : Color.rgb(0xc6, 0x28, 0x28);
		}
		row.findViewById(R.id.diag_result).setBackgroundColor(color);
		return row;
	}
}
