/*
 * Menu screen for device checks. After the shared theme, orientation and first-start setup, each
 * of seven buttons starts one check screen without passing any extras. The options menu is
 * inflated and routed through MenuItems.Menu like on the other screens.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class DeviceCheckActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.activity_device_check);
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (savedInstanceState == null)
		{
			GlobalClass.setContent(this);
		}
	}

	/**
	 * Each handler is public, returns void and takes the clicked View, the form Android requires
	 * for methods named in a layout's onClick attribute.
	 */
	public void btnPingDevice_Click(View v) {
		// PingDeviceActivity
    	Intent intent = new Intent(this, PingDeviceActivity.class);
    	startActivity(intent);
	}
	
	public void btnPortStatusCheck_Click(View v) {
		// PortStatusActivity
    	Intent intent = new Intent(this, PortStatusActivity.class);
    	startActivity(intent);
	}
	
	public void btnFiberPowerCheck_Click(View v) {
		// FiberPowerCheckActivity
    	Intent intent = new Intent(this, FiberPowerCheckActivity.class);
    	startActivity(intent);
	}
	
	public void btnFXPortAvailabiliry_Click(View v) {
		// FXPortAvailabilityActivity
    	Intent intent = new Intent(this, FXPortAvailabilityActivity.class);
    	startActivity(intent);
	}
	
	public void btnCXPortAvailabiliry_Click(View v) {
		// CXPortAvailabilityActivity
    	Intent intent = new Intent(this, CXPortAvailabilityActivity.class);
    	startActivity(intent);
	}
	
	public void btnSplicingPortWiseCheck_Click(View v) {
		// SplicingPortWiseCheckActivity
    	Intent intent = new Intent(this, SplicingPortWiseCheckActivity.class);
    	startActivity(intent);
	}
	
	public void btnSplicingFXCheck_Click(View v) {
		// SplicingFXCheckActivity
    	Intent intent = new Intent(this, SplicingFXCheckActivity.class);
    	startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	/**
	 * The selected id goes to MenuItems.Menu, and the superclass result is still returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		MenuItems.Menu(DeviceCheckActivity.this, id);
		return super.onOptionsItemSelected(item);
	}
}
