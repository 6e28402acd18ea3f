/*
 * A screen that only shows a message: it applies the app font theme, inflates its layout and puts
 * the launching intent's "error" extra into lblMessage, with no further input.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows why the app cannot go on, such as no connection at start. The text comes in the "error"
 * extra.
 */
public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_error);

		TextView objView = (TextView) findViewById(R.id.lblMessage);
		objView.setText(getIntent().getStringExtra("error"));
	}
}
