/*
 * Sends a user-entered IP address and the saved branch code to the GetFXPortAvailability operation
 * of a SOAP web service, then shows the reply. The button handler checks the field, shows a
 * cancelable progress dialog and starts a worker thread that runs GetResponse. GetResponse passes
 * either the reply text with code "0" or an error text with code "1" to MessageThread.
 * MessageThread posts both to objHandler, which handles them on the main thread, where views may
 * be changed.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FXPortAvailabilityActivity extends Activity {
	/**
	 * Holds the latest progress dialog so that onDestroy can dismiss it. It stays null until the
	 * button has started a call.
	 */
	ProgressDialog objProgress;
	EditText etIpAddress;
	String strBranchId, strWebServiceURL;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.activity_fxport_availability);

		// When the shared flag is set, this screen is locked to landscape.
		if (ConstantVariables.IS_SCREEN_ROTATED){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		// Runs only on a fresh start, not when the system recreates the activity from saved state.
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
		
		strWebServiceURL = "https://soap.example/mqservice/Service.asmx";
		etIpAddress = (EditText) findViewById(R.id.txtIPAddress);
		SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		// The branch code is read once here, defaults to empty when none was saved, and goes with
		// every request.
		strBranchId = settings.getString("branchcode", "");
	}
	
	public void btnCheckPortAvailabiliry_Click(View v) {
		// The text is trimmed, so input of only spaces counts as empty. In that case no request is
		// sent and focus returns to the field.
		if(etIpAddress.getText().toString().trim().length()==0){
			Toast.makeText(getApplication(),"IP Address required.", Toast.LENGTH_LONG).show();	
			etIpAddress.requestFocus();
		}else{
			final ProgressDialog progDailog = ProgressDialog.show(this, "Processing","Please wait...", true);
			objProgress = progDailog;
		    progDailog.setCancelable(true);
		    // Cancelling only closes the dialog. The worker thread keeps running and still posts
		    // its result.
		    progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			        progDailog.cancel();
			        progDailog.dismiss();
			    }
		    });
		    // The SOAP call blocks on network I/O, so it runs off the main thread. GetResponse
		    // catches exceptions itself, so the dismiss that follows it is reached after both
		    // success and failure.
		    new Thread() {
		        public void run() {
		        	GetResponse();
		    		progDailog.dismiss();
		        }           
		    }.start();
		}
			
	}
	
	private void GetResponse(){
		 String NAMESPACE = "http://tempuri.org/"; 
		 String URL = strWebServiceURL;
         String SOAP_ACTION = "http://tempuri.org/GetFXPortAvailability";
         String METHOD_NAME = "GetFXPortAvailability";
         
         SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
         request.addProperty("ipAddress",etIpAddress.getText().toString());
         request.addProperty("brandId",strBranchId);
  
         SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
         envelope.setOutputSoapObject(request);
        
         // Makes ksoap2 write the request in the form that .NET ASMX services expect.
         envelope.dotNet = true;
         HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);
         
         try { 
        	 List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        	 // Asks the server to close the connection after it replies, rather than keeping it
        	 // alive.
        	 headerList.add(new HeaderProperty("Connection", "Close"));
        	 androidHttpTransport.call(SOAP_ACTION, envelope,headerList);
        	 
        	 // getResponse gives the body's result, and its string form becomes the text sent with
        	 // code "0".
        	 Object result = (Object)envelope.getResponse();
        	 MessageThread(result.toString(),"0");
             
        } 
        catch(ConnectException e){
        	MessageThread("Internet connection not available","1");
        }
        catch(SocketTimeoutException | org.apache.http.conn.ConnectTimeoutException e){
        	MessageThread("Connection timed out. Please try again!","1");
        }
        catch (Exception e) 
        { 
        	MessageThread(e.getMessage(),"1");
        }         
        
	}
	
	 /**
	  * Built with no Looper argument, so it is bound to the thread that creates the activity,
	  * which is the main thread. The worker's messages are handled there.
	  */
	 private final Handler objHandler = new Handler(){
		 public void handleMessage(Message msg){
			 Bundle objBundle = msg.getData();
			 TextView objResp = (TextView) findViewById(R.id.lblMessage);
			 String strMsg = objBundle.getString("mymsg");
			 if(objBundle.getString("errorcode") == "1"){
				 Toast.makeText(getApplication(),strMsg, Toast.LENGTH_LONG).show();
			 }
			 else{
				 objResp.setText(strMsg);
			 }
		 }
	 };
	 
	 /**
	  * Can be called from the worker thread, because it only builds a Message whose Bundle carries
	  * the text and the code, and queues it.
	  */
	 private void MessageThread(String strMsg, String strErrorCode){
		 Message msgCommon = objHandler.obtainMessage();
		 Bundle bundle = new Bundle();
		 bundle.putString("mymsg", strMsg);
		 bundle.putString("errorcode", strErrorCode);
		 msgCommon.setData(bundle);
		 objHandler.sendMessage(msgCommon);
	 }


	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Menu actions are handed to MenuItems along with this activity and the item id. The super
		// call's result is returned.
		MenuItems.Menu(this,id);
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-showing dialog from leaking its window when the activity
		// is destroyed during a call.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
