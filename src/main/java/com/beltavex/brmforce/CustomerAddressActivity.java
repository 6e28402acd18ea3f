/*
 * Shows the customer address and phone details for one ticket, whose number arrives as the "ttno"
 * extra. onCreate stores that number and starts a worker thread running GetCusomerAddress. That
 * method calls the GetCustomerAddressAndPhone SOAP operation, turns each returned row into a
 * four-column map and posts to HandlerCollection, which attaches the adapter on the UI thread.
 * Errors and empty replies reach objHandler through MessageThread as toasts. Row buttons open
 * ticket details, and a close button asks for confirmation before calling
 * GlobalClass.closeAllContexts.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CustomerAddressActivity extends Activity {
	ProgressDialog objProgress;
	
	String strLoginUserId,strBranchId,strWebServiceURL,strTicketNo;
	/**
	 * Set in one step from the reply's property count rather than counted row by row.
	 */
	Integer intNoofTickets;
	ListView listView;
	AddressSimpleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_customer_address);
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (savedInstanceState == null)
		{
			GlobalClass.setContent(this);
		}
			
		
		// WebService URL
      	strWebServiceURL = ConstantVariables.ACT_SERVICE_URL;
      	listView = (ListView) findViewById(R.id.listview);
      	
      	// Read before the worker thread starts because GetCusomerAddress sends it as the ticketNo
      	// parameter; it is null when the extra is absent.
      	strTicketNo = getIntent().getStringExtra("ttno");
      	
      	intNoofTickets = 0;
      						
      	 GetPref();
      	 
      	final ProgressDialog progDailog = ProgressDialog.show(CustomerAddressActivity.this, "Processing", "Please wait...", true);
      	objProgress = progDailog;
      	// Cancelling only closes the dialog; the worker thread keeps running and still posts its
      	// result.
      	progDailog.setCancelable(true);
      	progDailog.setOnCancelListener(new OnCancelListener()
      	{
      		public void onCancel(DialogInterface dialog) 
      		{
      			progDailog.cancel();
      			progDailog.dismiss();
      		}
      	 });
			
      	// The blocking SOAP call runs off the UI thread, and the dialog is dismissed whichever way
      	// the call ends.
      	new Thread() {
      		@Override public void run() {
      		GetCusomerAddress();
      		progDailog.dismiss();
      		}
      	 }.start();
	}
	
	/**
	 * Built during construction on the main thread, so setAdapter runs on the UI thread; the
	 * message only signals that adapter is ready.
	 */
	private final Handler HandlerCollection= new Handler() {
	     @Override
         public void handleMessage(Message msg) {
        
        	msg.getData();
        	
        	listView.setAdapter(adapter);
        	
        	// Only warns on zero; no row count is shown or written to a title on this screen.
        	if (intNoofTickets == 0)
            {
                Toast.makeText(getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
            }
        	
	     }
	 };
	 
	/**
	 * Runs on the worker thread, so views are updated only through HandlerCollection and messages
	 * only through MessageThread.
	 */
	private void GetCusomerAddress()
	{
      	//  Create request
		String NAMESPACE = "http://tempuri.org/";
		String URL= strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/GetCustomerAddressAndPhone";
	        	   
	    SoapObject request = new SoapObject(NAMESPACE, "GetCustomerAddressAndPhone");
	    request.addProperty("ticketNo",strTicketNo);
	   
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request);

      	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);

      	try {
      		//return value from web service request
      		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "Close"));

      		androidHttpTransport.call(SOAP_ACTION, envelope, headerList);   	        	    	
      		SoapObject result = (SoapObject)envelope.getResponse();
        
      		// Example: three children in the reply give intNoofTickets 3, three maps and three
      		// list rows.
      		intNoofTickets =  result.getPropertyCount();
        
      		if (intNoofTickets > 0)   
      		{                    	
      			// Keys and view ids pair by position: rowid fills item1, col_1 item2, col_2 item3
      			// and col_3 item4.
      			String[] from = {"rowid", "col_1", "col_2", "col_3"};
      			int[] to = {R.id.item1, R.id.item2, R.id.item3, R.id.item4};
      			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

      			for (Integer i = 0; i < intNoofTickets; i ++)
      			{
      				// Properties are read by position 0 to 3; a row with fewer than four throws
      				// and lands in the generic catch.
      				SoapObject sobTemp = (SoapObject) result.getProperty(i);

      				HashMap<String, String> map = new HashMap<String, String>();
      				map.put("rowid", sobTemp.getProperty(0).toString());
      				map.put("col_1", sobTemp.getProperty(1).toString());
      				map.put("col_2", sobTemp.getProperty(2).toString());
      				map.put("col_3", sobTemp.getProperty(3).toString());
      				
      				fillMaps.add(map);
      				}
      			
      			adapter = new AddressSimpleAdapter(CustomerAddressActivity.this, fillMaps, R.layout.grid_address_item, from, to);
      			Message msg = HandlerCollection.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("clear", ""); 
                msg.setData(bundle);
                HandlerCollection.sendMessage(msg);  
      		} 
      		else 
      		{                 
      			// An empty reply only shows a toast and the list is left without an adapter.
      			MessageThread("No data found");
      		}
      	}
      	catch( ConnectException e)
      	{
      		MessageThread("Internet connection not available");
      	}
      	catch( SocketTimeoutException e)
      	{
      		MessageThread("Connection timed out. Please try again!");
      	}
      	catch ( ConnectTimeoutException e)
      	{
      		MessageThread("Connection timed out. Please try again!");
      	}
      	catch (Exception e)
      	{
      		MessageThread(e.getMessage());
      	}
      	
    }	
	
	/**
	 * No account id is read here; the request is keyed by ticket number alone. Missing keys fall
	 * back to empty strings.
	 */
	void GetPref()
    {
    	SharedPreferences settings = getSharedPreferences(ConstantVariables.ACT_PREFS_NAME, MODE_PRIVATE);
    	strBranchId = settings.getString("branchcode","");
    	strLoginUserId = settings.getString("loginusername","");
    }
	
	private void MessageThread(String s)
    {
    	Message msgCommon = objHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("mymsg", s);
        msgCommon.setData(bundle);
        objHandler.sendMessage(msgCommon); 
	}
	
	private final Handler objHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{ 	
			String strResult = msg.getData().getString("mymsg");
			Toast.makeText(getApplication(), strResult, Toast.LENGTH_LONG).show();
		}
	};
	 
	public void btnC_click(View v) 
	{
		// TTDetailsActivity
		Intent intent = new Intent(this, TTDetailsActivity.class);
	    // The button's tag is passed on under "ano".
	    intent.putExtra("ano", v.getTag().toString());
	    startActivity(intent);
	}
	
	/**
	 * Only YES calls GlobalClass.closeAllContexts; NO just closes the dialog and leaves the screen
	 * as it was.
	 */
	public void btnClose_Click (View view)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Close the application?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	GlobalClass.closeAllContexts();
            	dialog.dismiss();
            }
		 });
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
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
		int id = item.getItemId();
		MenuItems.Menu(CustomerAddressActivity.this, id);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window when the screen
		// closes before the worker thread ends.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
