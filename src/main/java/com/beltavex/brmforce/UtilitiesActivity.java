package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Downloads three reference lists from the SOAP service into local tables of the DB_ACT_UTILITIES
 * database. Each download runs on its own worker thread and reports back through toasts.
 */
public class UtilitiesActivity extends Activity {
	ProgressDialog objProgress;
	
	String strWebServiceURL, strBranchId;
	SQLiteDatabase myDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_utilities);
		
		// lock to landscape when screen rotation is set
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Registers this activity with GlobalClass only on first creation, not when it is
		// recreated from saved state.
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
		
		// webservice url
		strWebServiceURL = "https://service.example/mqservice/Service.asmx";
		
		// Creating DB_ACT_UTILITIES database
		myDB = openOrCreateDatabase("DB_ACT_UTILITIES",MODE_PRIVATE, null);
		
		// Call for GetPref method
		GetPref();
		
	}
	
	void GetPref() {
		// Retrieve data from Preference
		SharedPreferences preferences = getSharedPreferences(
				"ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		// Falls back to "0" when no branch code has been stored. GetMaterials sends this value as
		// brandId.
		strBranchId = preferences.getString("branchcode", "0");
	}
	
	public void btnResolutions_Click(View v) {
		final ProgressDialog progDailog = ProgressDialog.show(this,
				"Processing", "Please wait...", true);
		objProgress = progDailog;
		// Cancelling only hides the dialog. The worker thread keeps running and still posts its
		// result message.
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}
		});
		new Thread() {
			public void run() {
				// GetResolutions catches every exception itself, so the dialog is always dismissed
				// once it returns.
				GetResolutions(); // Method for getting Resolutions from web
									// service
				progDailog.dismiss();
			}
		}.start();
	}
	
	// Method for getting Resolutions from web service method.
	private void GetResolutions() {
		try {
			// creating TBL_RESOLUTION table
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "TBL_RESOLUTION"
					+ " (RESOLUTION_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CATEGORY VARCHAR(512), RESOLUTION VARCHAR(512), RESOLUTION_CODE VARCHAR(512));");
			// DELETE TBL_RESOLUTION if any
			StringBuilder sbr = new StringBuilder();
			sbr.append("DELETE FROM ")
					.append("TBL_RESOLUTION").append(";");
			// The table is emptied only once the service has answered, so a failed call keeps the
			// rows of the last download.
			
			// starting webservice code
			String NAMESPACE = "http://tempuri.org/";
			String URL = strWebServiceURL;
			String SOAP_ACTION = "http://tempuri.org/GetResolutions";
			SoapObject request = new SoapObject(NAMESPACE, "GetResolutions");
			// request to response
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// Makes ksoap2 encode the request the way a .NET ASMX service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Disable HttpConnection Keep-Alive
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					ConstantVariables.NETWORK_TIME_OUT);
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			// The header list is passed per call, so each download method builds its own.
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);		
			SoapObject result = (SoapObject) envelope.getResponse();
			myDB.execSQL(sbr.toString());
			// finding response count
			Integer intTotal = result.getPropertyCount();
			// Each property is a row object whose first three fields are read as category,
			// resolution and code, in that order. A row with fewer fields throws, which the
			// general catch reports. Rows already inserted stay, because the inserts are not
			// wrapped in a transaction.
			for (Integer i = 0; i < intTotal; i++) {
				SoapObject sobTemp = (SoapObject) result.getProperty(i);
				StringBuilder sbr1 = new StringBuilder();
				sbr1.append("INSERT INTO ")
						.append("TBL_RESOLUTION")
						.append(" (CATEGORY, RESOLUTION, RESOLUTION_CODE) VALUES(?,?,?);");
				myDB.execSQL(sbr1.toString(), new Object[] {
						sobTemp.getProperty(0).toString(),
						sobTemp.getProperty(1).toString(),
						sobTemp.getProperty(2).toString() });
			}
			// ending webservice code
			MessageThread("Resolution downloaded successfully");
		} catch (SQLiteException sqlE) {
			// On a database error the table is dropped. The CREATE IF NOT EXISTS at the start of
			// the next download restores it.
			myDB.execSQL("DROP TABLE IF EXISTS "
					+ "TBL_RESOLUTION");
			MessageThread(sqlE.getMessage() + " Please try again!");
		} catch (ConnectException ce) {
			MessageThread("Internet connection not available");
		} catch (SocketTimeoutException | ConnectTimeoutException ste) {
			MessageThread("Connection timed out. Please try again!");
		} catch (Exception e) {
			MessageThread(e.getMessage());
		}
	}
	//resolution handling method ended
	
	public void btnComments_Click(View v) {
		final ProgressDialog progDailog = ProgressDialog.show(this,
				"Processing", "Please wait...", true);
		objProgress = progDailog;
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}
		});
		new Thread() {
			public void run() {
				// Same flow as resolutions: GetComments catches everything, so the dismiss always
				// runs.
				GetComments(); // Method for getting comments from web
								// service
				progDailog.dismiss();
			}
		}.start();
	}
	
	// Method for getting Comments from web service.
	private void GetComments() {
		try {
			// creating TBL_COMMENTS table
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "TBL_COMMENTS"
					+ " (COMMENT_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CATEGORY VARCHAR(512), COMMENTS VARCHAR(512), COMMENT_CODE VARCHAR(512));");
			// DELETE TBL_COMMENTS if any
			StringBuilder sbr = new StringBuilder();
			sbr.append("DELETE FROM ")
					.append("TBL_COMMENTS").append(";");
			
			// starting webservice code
			String NAMESPACE = "http://tempuri.org/";
			String URL = strWebServiceURL;
			String SOAP_ACTION = "http://tempuri.org/GetComments";
			SoapObject request = new SoapObject(NAMESPACE, "GetComments");
			// request to response
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Disable HttpConnection Keep-Alive
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					ConstantVariables.NETWORK_TIME_OUT);
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);		
			SoapObject result = (SoapObject) envelope.getResponse();
			myDB.execSQL(sbr.toString());
			// finding response count
			Integer intTotal = result.getPropertyCount();
			// Rows are read as category, comment and code, in that order.
			for (Integer i = 0; i < intTotal; i++) {
				SoapObject sobTemp = (SoapObject) result.getProperty(i);
				StringBuilder sbr1 = new StringBuilder();
				sbr1.append("INSERT INTO ")
						.append("TBL_COMMENTS")
						.append(" (CATEGORY, COMMENTS, COMMENT_CODE) VALUES(?,?,?);");
				myDB.execSQL(sbr1.toString(), new Object[] {
						sobTemp.getProperty(0).toString(),
						sobTemp.getProperty(1).toString(),
						sobTemp.getProperty(2).toString() });
			}
			// ending webservice code
			MessageThread("Comments downloaded successfully");
		} catch (SQLiteException sqlE) {
			myDB.execSQL("DROP TABLE IF EXISTS "
					+ "TBL_COMMENTS");
			MessageThread(sqlE.getMessage() + " Please try again!");
		} catch (ConnectException ce) {
			MessageThread("Internet connection not available");
		} catch (SocketTimeoutException | ConnectTimeoutException ste) {
			MessageThread("Connection timed out. Please try again!");
		} catch (Exception e) {
			MessageThread(e.getMessage());
		}
	}
	//comments handling method ended
	
	public void btnGetMaterials_Click(View v) {
		final ProgressDialog progDailog = ProgressDialog.show(this,
				"Processing", "Please wait...", true);
		objProgress = progDailog;
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}
		});
		new Thread() {
			public void run() {
				GetMaterials(); // Method for getting materials from web
								// service
				progDailog.dismiss();
			}
		}.start();
	}
	
	// Method for getting materials from web service.
	private void GetMaterials() {
		// The outer catch covers failures while creating the table. The inner try covers the
		// service call, the clearing and the inserts. No table is dropped here on a database error.
		try {
			// creating table
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "TBL_MATERIALS"
					+ " (MATERIAL_DESC VARCHAR(512));");
			// DELETE table if any
			StringBuilder sbr = new StringBuilder();
			sbr.append("DELETE FROM ")
					.append("TBL_MATERIALS").append(";");
			
			// starting webservice code
			String NAMESPACE = "http://tempuri.org/";
			String URL = strWebServiceURL;
			String SOAP_ACTION = "http://tempuri.org/GetMaterials";
			SoapObject request = new SoapObject(NAMESPACE, "GetMaterials");
			request.addProperty("brandId", strBranchId);
			// request to response
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Disable HttpConnection Keep-Alive
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					ConstantVariables.NETWORK_TIME_OUT);
			try {
				List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
				headerList.add(new HeaderProperty("Connection", "Close"));
				androidHttpTransport.call(SOAP_ACTION, envelope, headerList);		
				SoapObject result = (SoapObject) envelope.getResponse();
				myDB.execSQL(sbr.toString());
				// finding response count
				Integer intTotal = result.getPropertyCount();
				// Unlike the other lists, each property is a plain value, stored as its text form.
				for (Integer i = 0; i < intTotal; i++) {
					StringBuilder sbr1 = new StringBuilder();
					sbr1.append("INSERT INTO ")
							.append("TBL_MATERIALS")
							.append(" (MATERIAL_DESC) VALUES(?);");
					myDB.execSQL(sbr1.toString(), new Object[] {
							result.getProperty(i).toString() });
				}
				// ending webservice code
				MessageThread("Materials downloaded successfully");
			} catch (ConnectException ce) {
				MessageThread("Internet connection not available");
			} catch (SocketTimeoutException | ConnectTimeoutException ste) {
				MessageThread("Connection timed out. Please try again!");
			} catch (Exception e) {
				MessageThread(e.getMessage());
			}
		} catch (Exception e) {
			MessageThread(e.getMessage());
		}
	}
	//materials handling method ended
	
	// shows posted messages as toast
	private final Handler objHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The key must match the one MessageThread puts, "mymsg".
			String strMsg = msg.getData().getString("mymsg");
			Toast.makeText(getApplicationContext(), strMsg,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * This method will display message as toast
	 *
	 */
	// Code for handling errors by showing a message using message thread
	private void MessageThread(String msgText) {
		// Called from worker threads. The handler was created with the activity on the main
		// thread, so the toast is shown on the UI thread.
		Message msg = objHandler.obtainMessage();
		Bundle objBundle = new Bundle();
		objBundle.putString("mymsg", msgText);
		msg.setData(objBundle);
		objHandler.sendMessage(msg);
	}

	// close button click event: confirm before closing the application
	public void btnClose_Click(View view) {

		// Nothing is closed until YES is chosen. NO only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Close the application?");
		builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GlobalClass.closeAllContexts();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Every item id is passed to MenuItems.Menu. The base class result is still returned
		// afterwards.
		MenuItems.Menu(this, id);
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
