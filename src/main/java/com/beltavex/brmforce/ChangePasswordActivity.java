/*
 * Lets the signed-in user change their password through a SOAP web service. onCreate binds the
 * three password fields and loads the stored login name from shared preferences. btnSave_Click
 * validates the fields on the UI thread, then shows a cancelable progress dialog and runs
 * ChangePassword on a background thread. ChangePassword sends the user name with the old and new
 * passwords and reports the reply text or a network error through MessageThread. MessageThread's
 * Handler shows that text on the message label and as a toast on the main thread.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePasswordActivity extends Activity {
	/**
	 * Keeps the last progress dialog shown by btnSave_Click so onDestroy can dismiss it if the
	 * background call is still running.
	 */
	ProgressDialog objProgress;

	TextView objView;
	EditText objOldPwd, objNewPwd, objConfirm;
	
	String strLoginUserId,strAccountId;
	
	String strWebServiceURL;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper;
	 * background threads post status text here because views may only be changed from that thread.
	 * Every message is shown the same way, in yellow, whatever its "error" value.
	 */
	private final Handler objHandler = new Handler() {
		 public void handleMessage(Message msg) {
			// Extract data included in the Message
			Bundle objBundle = msg.getData();
			String strMsg = objBundle.getString("mymsg");
			String strError = objBundle.getString("error");
			objView.setTextColor(Color.YELLOW);
			objView.setText(strMsg);
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_SHORT)
					.show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		
		setContentView(R.layout.activity_change_password);
		
		// Landscape is forced only when the shared flag is set; otherwise the system chooses the
		// orientation.
		if (ConstantVariables.IS_SCREEN_ROTATED) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
		
		// Runs only on a first launch, not when the activity is recreated with saved state.
		if(savedInstanceState == null) {
			GlobalClass.setContent(this);
		}	
		
		strWebServiceURL = "https://service.example/mqservice/Service.asmx";
		
		objView = (TextView) findViewById(R.id.lblMessage);
		objOldPwd = (EditText) findViewById(R.id.txtOldPassword);
		objNewPwd = (EditText) findViewById(R.id.txtNewPassword);
		objConfirm = (EditText) findViewById(R.id.txtConfirmPassword);
		
		// Must run before any save so strLoginUserId is set; a missing preference yields an empty
		// string, which is then sent as the user name.
		GetPref();

	}

	
	/**
	 * Checks run in order and stop at the first failure, putting focus on the offending field. For
	 * example, with old password filled, new "abc" and confirm "abd", the mismatch message is
	 * shown and focus goes to the confirm field; only when all checks pass is the request sent.
	 */
	public void btnSave_Click(View v) {

		if (objOldPwd.getText().toString().length() == 0) {
			MessageThread("Old password required", "1");
			objOldPwd.requestFocus();
		} else if (objNewPwd.getText().toString().length() == 0) {
			MessageThread("New password required", "1");
			objNewPwd.requestFocus();
		} else if (objConfirm.getText().toString().length() == 0) {
			MessageThread("Confirm password required", "1");
			objConfirm.requestFocus();
		} else if (!objNewPwd.getText().toString().equals(objConfirm.getText().toString())) {
			MessageThread("Confirm password was not matched", "1");
			objConfirm.requestFocus();
		} else {
			final ProgressDialog progDailog = ProgressDialog.show(this, "Processing",
					"Please wait...", true);
			objProgress = progDailog;
			// Cancelling only closes the dialog; the background thread keeps running and its
			// result is still posted.
			progDailog.setCancelable(true);
			progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progDailog.cancel();
					progDailog.dismiss();
				}
			});

			// The network call must stay off the main thread; ChangePassword catches every
			// exception, so the dismiss below always runs.
			new Thread() {
				public void run() {
					 
					ChangePassword();
					 
					progDailog.dismiss();

				}
			}.start();

		} // end of save change password

	}

	/**
	 * Runs on the worker thread. If the reply has properties and the first equals "success"
	 * ignoring case, a fixed success text is shown; any other first property is shown as it is; a
	 * reply with no properties gives a generic failure text.
	 */
	private void ChangePassword() {

		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/ChangePassword";

		SoapObject request = new SoapObject(NAMESPACE, "ChangePassword");

		request.addProperty("userName", strLoginUserId);
		request.addProperty("oldPassword", objOldPwd.getText().toString());
		request.addProperty("newPassword", objNewPwd.getText().toString());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
			try {

				List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
				// Asks the server to close the connection after replying, so the connection is not
				// kept for reuse.
				headerList.add(new HeaderProperty("Connection", "Close"));

				androidHttpTransport.call(SOAP_ACTION, envelope ,headerList);
				// The cast expects a complex reply object; any other reply type throws and is
				// reported by the generic catch below.
				SoapObject result = (SoapObject) envelope.getResponse(); 

				if (result.getPropertyCount() > 0) {

					if (result.getProperty(0).toString().equalsIgnoreCase("success")) {

						MessageThread("Password was changed successfully.", "0");
					} else {
						MessageThread(result.getProperty(0).toString(), "0");
					}
				} else {
					MessageThread("Password could not be changed", "0");
				}

			}catch (java.net.ConnectException e) {
				MessageThread("Internet connection not available", "1");
			} 
			catch (SocketTimeoutException | ConnectTimeoutException e) {
				MessageThread("Connection timed out. Please try again!", "1");
			}catch (Exception e) {
				MessageThread(e.getMessage(), "1");
			}
		
	}
	
	void GetPref()
	{
		SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
        strLoginUserId = settings.getString("loginusername", "");
        strAccountId = settings.getString("accountid", "");
	}

	/**
	 * Safe to call from any thread: the message is queued and handled on the Handler's thread.
	 */
	private void MessageThread(String msg, String errorCode) {

		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		bundle.putString("error", errorCode);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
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

		MenuItems.Menu(this, id);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismissing here keeps a still-open dialog from outliving its window when the activity is
	 * destroyed mid-call.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
