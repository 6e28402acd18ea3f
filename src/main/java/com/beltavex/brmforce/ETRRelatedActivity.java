/*
 * Shows a menu screen whose three buttons open the ETR updated, not updated and crossed ticket
 * lists, and offers the shared options menu.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class ETRRelatedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_etrrelated);
		// Landscape is forced only when the shared flag is set.
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// GlobalClass.setContent runs only on a fresh start, not on recreation from saved state.
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
	}

	/**
	 * Each button starts its list screen with no extras; the updated and not-updated screens read
	 * the account from preferences themselves.
	 */
	public void btnETRUpdated_Click(View v) {
		Intent intent = new Intent(ETRRelatedActivity.this,
				ETRUpdatedTicketsActivity.class);
		startActivity(intent);
	}

	public void btnETRNotUpdated_Click(View v) {
		Intent intent = new Intent(ETRRelatedActivity.this,
				ETRNotUpdatedTicketsActivity.class);
		startActivity(intent);
	}

	public void btnETRCrossed_Click(View v) {
		Intent intent = new Intent(ETRRelatedActivity.this,
				ETRCrossedTicketsActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// MenuItems.Menu receives the activity and the chosen id before the default handling.
		MenuItems.Menu(this, id);
		return super.onOptionsItemSelected(item);
	}
}
