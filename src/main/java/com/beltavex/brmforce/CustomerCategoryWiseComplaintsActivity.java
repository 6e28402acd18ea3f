/*
 * Menu screen for complaint categories. After the shared theme, orientation and first-start setup
 * that every screen performs, each of three buttons opens one complaint list screen without
 * extras. The options menu is handled the same way as on the other screens.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CustomerCategoryWiseComplaintsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.activity_customer_category_wise_complaints);
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (savedInstanceState == null)
		{
			GlobalClass.setContent(this);
		}
	}

	/**
	 * No extra is needed because ClubCredenceComplaintsActivity takes the account id from shared
	 * preferences.
	 */
	public void btnCCComplaints_Click(View v) 
	{
		// ClubCredenceComplaintsActivity
		Intent intent = new Intent(this, ClubCredenceComplaintsActivity.class);
	    startActivity(intent);
	}
	
	public void btnP1Complaints_Click(View v) 
	{
		// P1ComplaintsActivity
		Intent intent = new Intent(this, P1ComplaintsActivity.class);
	    startActivity(intent);
	}
	
	public void btnCXDownComplaints_Click(View v) 
	{
		// CXDownComplaintsActivity
		Intent intent = new Intent(this, CXDownComplaintsActivity.class);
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
		MenuItems.Menu(CustomerCategoryWiseComplaintsActivity.this, id);
		return super.onOptionsItemSelected(item);
	}
}
