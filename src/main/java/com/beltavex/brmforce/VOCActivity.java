package com.beltavex.brmforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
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
 * Shows the VOC text for one ticket, fetched from the service as soon as the screen opens.
 */
public class VOCActivity extends Activity {
	ProgressDialog objProgress;
	
	String strWebServiceURL, strTicketNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_voc);
		
		// lock to landscape when screen rotation is set
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
		
		//Webservice url
		strWebServiceURL = "https://service.example/mqservice/Service.asmx";
		
		// retrieve ticket number from extras
		Intent objIntent = getIntent();
		// Null when the "ttno" extra is absent. The title then reads "VOC - null".
		strTicketNo = objIntent.getStringExtra("ttno");
		
		// pass ticket number to title
		TextView objTitle = (TextView) findViewById(R.id.lblTitle);
		objTitle.setText("VOC - " + strTicketNo);
		
		//Method for processing details and getting VOC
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
				// Runs on each creation, so a recreated activity fetches the VOC again.
				GetVOC();
				progDailog.dismiss();
			}
		}.start();
	}
	
	// Code starts for getting VOC
	private void GetVOC() {
		// web service operation starts
		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/GetTicketVOC";
		SoapObject request = new SoapObject(NAMESPACE, "GetTicketVOC");
		request.addProperty("ticketNo", strTicketNo);
		//request to response
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		//Disable HttpConnection Keep-Alive
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);
		try {
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);		
			Object result = envelope.getResponse();
			// A successful response is sent with code "0" and shown in the VOC label. Failures are
			// sent with "1" and shown as a toast.
			MessageThread(result.toString(),"0");
		} catch (ConnectException ce) {
			MessageThread("Internet connection not available","1");
		} catch (SocketTimeoutException | ConnectTimeoutException ste) {
			MessageThread("Connection timed out. Please try again!","1");
		} catch (Exception e) {
			MessageThread(e.getMessage(),"1");
		}
		//web service operation ends here
	}

	/**
	 * This method will display message as toast or as VOC text
	 * 
	 * @param msg
	 * @param errorCode "1" for an error, "0" otherwise
	 */
	// Code for handling errors by showing a message using messagethread
	private void MessageThread(String msg, String errorCode) {
		// Both the text and the code travel in the bundle, under "mymsg" and "errorcode". The
		// handler reads the same keys.
		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		bundle.putString("errorcode", errorCode);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}

	// error code handel
	private final Handler objHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle objBundle = msg.getData();
			// The handler runs on the main thread, so the label can be updated here.
			TextView objVOC = (TextView) findViewById(R.id.lblVOC);
			String strMsg = objBundle.getString("mymsg");
			if (objBundle.getString("errorcode") == "1") {
				Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
			} else {
				objVOC.setText(strMsg);
			}
		}
	};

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
