/*
 * Runs the login screen. On start it tries to switch mobile data on, checks for an active network,
 * then reads the device id and saved preferences. btnLogin_Click checks the two fields and runs
 * checkAuthentication on a worker thread, which makes a SOAP Login call. On success it stores
 * user, branch and account in the preferences file that other screens read and opens
 * SearchActivity; every other outcome goes through MessageThread to objHandler on the UI thread.
 * The overflow menu toggles orientation, kept in ConstantVariables.IS_SCREEN_ROTATED and saved on
 * exit.
 */
package com.beltavex.brmforce;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class MainActivity extends Activity {
	ProgressDialog objProgress;
	/**
	 * Sent as the "IMEI" login parameter; it is an empty string when the device returns no id.
	 */
	private String strIMEINumber;
	String strWebServiceURL;
	EditText objUserName,objPassword;
	/**
	 * Loaded from "saveusername" with a default of true; decides whether a successful login stores
	 * "lastuserid".
	 */
	Boolean blnIsSaveUserName;
	// Message types handled by the printer handler
		public static final int MESSAGE_STATE_CHANGE = 1;
		public static final int MESSAGE_READ = 2;
		public static final int MESSAGE_WRITE = 3;
		public static final int MESSAGE_DEVICE_NAME = 4;
		/**
		 * printerHandler acts only on MESSAGE_TOAST, and reads its text from the TOAST key.
		 */
		public static final int MESSAGE_TOAST = 5;
		// Key names read by the printer handler
		public static final String TOAST = "toast";

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_main);
		strWebServiceURL = "https://service.example/mqservice/Service.asmx";

		TextView objView = (TextView) findViewById(R.id.lblConnType);
		// The label reads "Testing..." only when the URL contains "mqservicetest"; otherwise it
		// keeps its layout text.
		if (strWebServiceURL.contains("mqservicetest")) {
			objView.setText("Testing...");
		}

		// Runs before the connectivity check, so a network switched on here can be counted; it may
		// block onCreate for 10 seconds.
		activateMobileData();
		if (connectionAvailable() == false) {
			Intent intent = new Intent(MainActivity.this, ErrorActivity.class);
			intent.putExtra("error", "Internet connection not available");
			startActivity(intent);
			this.finish();
			// The return skips the view lookups, so objUserName and objPassword stay null in an
			// instance that is already finishing.
			return;
		} else {
			objUserName = (EditText)findViewById(R.id.txtUserName);
			objPassword = (EditText)findViewById(R.id.txtPassword);
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    		strIMEINumber = telephonyManager.getDeviceId();
			if(strIMEINumber==null){
				strIMEINumber="";
			}
			// Called after the views are found because it may fill in the user name field.
			GetPref();
		}
	} 

	public void btnLogin_Click(View v) {
		Message msg = objHandler.obtainMessage();
		Bundle objBundle = new Bundle();

		// An empty field is reported right away through objHandler, and no network call is made.
		if (objUserName.getText().toString().length() == 0) {
			objBundle.putString("mymsg", "User Name required.");
			msg.setData(objBundle);
			objHandler.sendMessage(msg);
			objUserName.setFocusable(true);
		} else if (objPassword.getText().toString().length() == 0) {
			objBundle.putString("mymsg", "Password required.");
			msg.setData(objBundle);
			objHandler.sendMessage(msg);
		} else {
			final ProgressDialog progDailog = ProgressDialog.show(this,
					"Processing", "Please wait...", true);
			objProgress = progDailog;
			progDailog.setCancelable(true);
			// Cancelling only hides the dialog; checkAuthentication keeps running and may still
			// open SearchActivity.
			progDailog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progDailog.cancel();
					progDailog.dismiss();
				}
			});
			new Thread() {
				public void run() {
					checkAuthentication();
					progDailog.dismiss();
					// Runs after every login attempt, success or not, and turns the system-wide
					// auto-rotate setting off.
					android.provider.Settings.System.putInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
				}
			}.start();
		}
	}

	public void checkAuthentication() {
		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/" + "Login";
		SoapObject request = new SoapObject(NAMESPACE, "Login");
		// The request carries opCode, userName, password and IMEI, in that order.
		request.addProperty("opCode", ConstantVariables.LOGIN_ID);
		request.addProperty("userName", objUserName.getText().toString());
		request.addProperty("password", objPassword.getText().toString());
		request.addProperty("IMEI", strIMEINumber);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);
		try {
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
			SoapObject result = (SoapObject) envelope.getResponse();
			// Property 0 is a status word; on "success", property 1 is the account id and property
			// 2 is the branch code.
			Integer intCount = Integer.valueOf(result.getPropertyCount());
			
			if (intCount > 0) {
				if (result.getProperty(0).toString().equals("success")) {
					String strAccountId = result.getProperty(1).toString();
					String strBranchCode = result.getProperty(2).toString();
					
					SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("loginusername",objUserName.getText().toString());
					editor.putString("branchcode",strBranchCode);
					editor.putString("accountid",strAccountId);
					// When saving is off the earlier "lastuserid" is left untouched, not cleared.
					if(blnIsSaveUserName){
						editor.putString("lastuserid",objUserName.getText().toString());
					}
					// commit writes synchronously, so SearchActivity and later screens read the
					// new values.
					editor.commit(); // Very important
					Intent intent = new Intent(MainActivity.this,SearchActivity.class);
					intent.putExtra("startpage", "1");
					startActivity(intent);
					// Finishing removes the login screen from the back stack.
					finish();
				} else if (result.getProperty(0).toString().equals("failed")) {
					MessageThread(result.getProperty(1).toString());
				} else if (result.getProperty(0).toString().equals("error")) {
					MessageThread(result.getProperty(1).toString());
				} else if (result.getProperty(0).toString().equals("unknown")) {
					// Shows the device id that was sent with the request.
					MessageThread("Unknown mobile: "+ strIMEINumber);
				}else if (result.getProperty(0).toString().equals("code_error")) {
					MessageThread("Invalid opcode");
				}  else
					MessageThread(result.getProperty(0).toString());
			} else {
				// An empty response is treated as a failed login.
				MessageThread("Security information failed");
			}
		} catch (ConnectException ex) {
			MessageThread("Internet connection not available");
		}catch (SocketTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		}catch (ConnectTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		}catch (Exception e) {
			// Any other failure shows a fixed message rather than the exception text.
			MessageThread("Error occured while validating security information");
		}
	}

	/**
	 * Sends GetLocation with no parameters and reads the reply as a String; errors are reported
	 * through MessageThread.
	 */
	public void getWebserviceLocation() {
		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/" + "GetLocation";
		SoapObject request = new SoapObject(NAMESPACE, "GetLocation");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);
		try {
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
			String response = (String) envelope.getResponse();
		} catch (ConnectException ex) {
			MessageThread("Internet connection not available");
		}catch (SocketTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		}catch (ConnectTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		}catch (Exception e) {
			MessageThread("Unable to connect the webservice");
		}
	}

	/**
	 * Wraps the text under "mymsg" and posts it to objHandler, so it can be called from the worker
	 * thread.
	 */
	private void MessageThread(String msgValue) {
		Message msg2 = objHandler.obtainMessage();
		Bundle objTemp2 = new Bundle();
		objTemp2.putString("mymsg", msgValue);
		msg2.setData(objTemp2);
		objHandler.sendMessage(msg2);
	}

	/**
	 * Every message is shown twice: as yellow text in lblMessage and in an alert titled "ACT".
	 */
	private final Handler objHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle objBundle = msg.getData();
			TextView objView = null;
			String strMsg = null;

			objView = (TextView) findViewById(R.id.lblMessage);
			strMsg = objBundle.getString("mymsg");
			objView.setTextColor(Color.YELLOW);
			objView.setText(strMsg);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);  
	    	alert.setTitle("ACT");  
	    	alert.setMessage(strMsg);  
	    	alert.setPositiveButton("OK" , null);  
	    	alert.show();
		}
	};

	/**
	 * Shows a short toast only for MESSAGE_TOAST; other message types are ignored.
	 */
	private final Handler printerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	public void btnClose_Click(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Close the application?");
		builder.setPositiveButton("YES",

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// YES finishes this activity; NO only closes the dialog.
				finish();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("NO",

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Uses reflection to reach ConnectivityManager's getMobileDataEnabled and
	 * setMobileDataEnabled, which are not public API; if they are missing or refuse access, the
	 * listed exceptions are printed and startup continues.
	 */
	private void activateMobileData() {
		ConnectivityManager dataManager;
		dataManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class<?> cmClass = Class.forName(dataManager.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			if (method != null) {
				method.setAccessible(true);
				Boolean dataStatus = (Boolean) method.invoke(dataManager);
				// If data is already on, nothing is changed and there is no wait.
				if (dataStatus == false) {
					Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",boolean.class);
					if (dataMtd != null) {
						dataMtd.setAccessible(true);
						dataMtd.invoke(dataManager, true);
						// Waits 10000 ms on the calling thread so the mobile connection has time
						// to come up before connectionAvailable runs.
						Thread.sleep(10000);
					}
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; an exception
	 * shows a toast and returns false.
	 */
	private boolean connectionAvailable() {
		boolean blnConnected = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
			if (nInfo != null) {
				blnConnected = nInfo.isConnected();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		return blnConnected;
	}

	void GetPref() {
		SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		String strLastUserId = settings.getString("lastuserid", "");
		// Missing keys give an empty last id, saving on, and is_screen_rotated false.
		blnIsSaveUserName = settings.getBoolean("saveusername",true);
		
		// Get the screen rotate status
		ConstantVariables.IS_SCREEN_ROTATED = settings.getBoolean("is_screen_rotated", false);
		
		// Pre-fills only when saving is on and an id was stored, then moves focus to the password
		// field.
		if(blnIsSaveUserName && strLastUserId.length()>0){
			objUserName.setText(strLastUserId);
			objPassword.requestFocus();
		}
		
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	//Overflow
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.login, menu);
			return true;
		}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret_val = true;
			int id = item.getItemId();
		
			//noinspection SimplifiableIfStatement
			if (id == R.id.action_exit) {
				SharedPreferences settings = getSharedPreferences(
						"ACT_BRM_FORCE_PREF", MODE_PRIVATE);
				
				SharedPreferences.Editor editor = settings.edit();
				// Saving the flag on exit lets the next GetPref restore it.
				editor.putBoolean("is_screen_rotated", ConstantVariables.IS_SCREEN_ROTATED);
				editor.commit(); // Very important
				
				this.finish();
			} else if (id == R.id.action_screen_rotate) {
				// Flips whatever orientation is current; any other orientation value returns true
				// with nothing changed.
				switch (this.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					ConstantVariables.IS_SCREEN_ROTATED = true;
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					ConstantVariables.IS_SCREEN_ROTATED = false;
					break;
				default:
					return true;
				}
			} else {
				ret_val = super.onOptionsItemSelected(item);
			}
	
			return ret_val;
		}
		//END

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-visible dialog from outliving the activity window.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
