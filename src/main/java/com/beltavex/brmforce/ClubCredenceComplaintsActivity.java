/*
 * Shows the list of Club Credence complaint tickets for the logged-in account. onCreate reads the
 * account id from preferences, shows a cancellable progress dialog and starts a worker thread that
 * runs GetData. GetData calls the GetClubCredenceTickets SOAP operation, turns each returned row
 * into a map, builds the adapter and posts to HandlerCollection. HandlerCollection attaches the
 * adapter and updates the title on the UI thread, while failures and empty replies go through
 * MessageThread to objHandler as toasts. Row buttons read the ticket number from their view tag
 * and open follow-up screens.
 */
package com.beltavex.brmforce;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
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

public class ClubCredenceComplaintsActivity extends Activity {
	ProgressDialog objProgress;
	
	String strLoginUserId,strBranchId,strWebServiceURL;
	String strAccountId;
	/**
	 * Row counter, set to zero in onCreate and raised once per row by GetData on the worker
	 * thread; HandlerCollection reads it afterwards for the toast and the title.
	 */
	Integer intNoofTickets;
	ListView listView;
	/**
	 * Built on the worker thread by GetData and attached to listView only inside
	 * HandlerCollection, because views may only be touched on the UI thread.
	 */
	MySimpleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.activity_club_credence_complaints);
		// IS_SCREEN_ROTATED is a shared static flag; when it is true every screen locks itself to
		// landscape.
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// A null bundle means a fresh start rather than a recreation, so GlobalClass.setContent
		// runs once per new instance.
		if (savedInstanceState == null)
		{
			GlobalClass.setContent(this);
		}
		
		// WebService URL
      	strWebServiceURL = ConstantVariables.ACT_SERVICE_URL;
      						
      	// Must run before the worker thread starts, since GetData sends strAccountId as the
      	// loginId parameter.
      	GetPref();
      	
      	listView = (ListView) findViewById(R.id.listview);
      	
      	intNoofTickets = 0;
      	
      	final ProgressDialog progDailog = ProgressDialog.show(ClubCredenceComplaintsActivity.this, "Processing", "Please wait...", true);
      	objProgress = progDailog;
      	// Cancelling only closes the dialog; the worker thread keeps running and still posts its
      	// result or error when the call returns.
      	progDailog.setCancelable(true);
      	progDailog.setOnCancelListener(new OnCancelListener()
      	{
      		public void onCancel(DialogInterface dialog) 
      		{
      			progDailog.cancel();
      			progDailog.dismiss();
      			}
      		});
			
      	// The SOAP call blocks, so it runs off the UI thread; the dialog is dismissed when GetData
      	// returns, whichever path it took.
      	new Thread() {
      		@Override public void run() {
      		GetData();
      		progDailog.dismiss();
      		}
      		}.start();
      	}        
			
	/**
	 * Created as a field initializer while the activity is built on the main thread, so this
	 * handler runs on the UI thread. The message carries no data it uses; it only signals that
	 * adapter is ready.
	 */
	private final Handler HandlerCollection= new Handler() {
	     @Override
         public void handleMessage(Message msg) {
        
        	msg.getData();
        	
        	listView.setAdapter(adapter);
        	
        	// Example: a reply with three rows leaves intNoofTickets at 3, giving the toast "3
        	// row(s) found." and the title "CLUB CREDENCE COMPLAINTS-3".
        	if (intNoofTickets == 0)
            {
                Toast.makeText(getApplicationContext(), "No data found", Toast.LENGTH_LONG).show();
            } 
            else
            {
                Toast.makeText(getApplicationContext(), intNoofTickets.toString() + " row(s) found.", Toast.LENGTH_LONG).show();
            }
        	
        	TextView objTitle = (TextView) findViewById(R.id.lblTitle);
        	objTitle.setText("CLUB CREDENCE COMPLAINTS-" + intNoofTickets.toString());
	     }
	 };
	 
	/**
	 * Runs on the worker thread, so it never touches views; results go to the UI thread through
	 * HandlerCollection, errors and empty replies through MessageThread.
	 */
	private void GetData()
	{
      	//  Create request
		String NAMESPACE = "http://tempuri.org/";
		String URL= strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/GetClubCredenceTickets";
	        	   
	    SoapObject request = new SoapObject(NAMESPACE, "GetClubCredenceTickets");
	    request.addProperty("loginId",strAccountId);
	   
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    // Makes ksoap2 encode the request in the form ASP.NET web services expect.
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(request);

      	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);

      	try {
      		//return value from web service request
      		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            // Asks the server to close the connection after the reply instead of keeping it open
            // for reuse.
            headerList.add(new HeaderProperty("Connection", "Close"));

      		androidHttpTransport.call(SOAP_ACTION, envelope, headerList);   	        	    	
      		// If the reply body is not a SoapObject, the cast throws and the generic catch shows
      		// the exception message.
      		SoapObject result = (SoapObject)envelope.getResponse();
        
      		Integer intTemp =  result.getPropertyCount();
        
      		if (intTemp > 0)   
      		{                    	
      			// Keys and view ids pair by position: rowid fills item1, col_1 fills item2, and so
      			// on up to col_5 in item6.
      			String[] from = {"rowid", "col_1", "col_2", "col_3", "col_4", "col_5"};
      			int[] to = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
      			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

      			for (Integer i = 0; i < intTemp; i ++)
      			{
      				// Each child of the result is one ticket row whose properties are read by
      				// position 0 to 5; a row with fewer than six throws and lands in the generic
      				// catch.
      				SoapObject sobTemp = (SoapObject) result.getProperty(i);

      				HashMap<String, String> map = new HashMap<String, String>();
      				map.put("rowid", sobTemp.getProperty(0).toString());
      				map.put("col_1", sobTemp.getProperty(1).toString());
      				map.put("col_2", sobTemp.getProperty(2).toString());
      				map.put("col_3", sobTemp.getProperty(3).toString());
      				map.put("col_4", sobTemp.getProperty(4).toString());
      				map.put("col_5", sobTemp.getProperty(5).toString());
      				fillMaps.add(map);
      				intNoofTickets = intNoofTickets + 1;
      				}
      			
      			adapter = new MySimpleAdapter(ClubCredenceComplaintsActivity.this, fillMaps, R.layout.grid_search_item, from, to);
      			// Posting a message instead of calling setAdapter here moves the view update onto
      			// the UI thread.
      			Message msg = HandlerCollection.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("clear", ""); 
                msg.setData(bundle);
                HandlerCollection.sendMessage(msg);  
      		} 
      		else 
      		{                 
      			// An empty reply only shows a toast; HandlerCollection is not sent, so the list
      			// and the title stay as laid out.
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
	 * Posts s to objHandler so the toast is shown on the UI thread even when called from the
	 * worker thread.
	 */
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
	
	/**
	 * Missing keys fall back to empty strings; only strAccountId is used by this screen's request.
	 */
	void GetPref()
    {
    	SharedPreferences settings = getSharedPreferences(ConstantVariables.ACT_PREFS_NAME, MODE_PRIVATE);
    	strBranchId = settings.getString("branchcode","");
    	strLoginUserId = settings.getString("loginusername","");
    	strAccountId = settings.getString("accountid","");
    	}
	
	public void btnC_click(View v) 
	{
	    // Climbs from the clicked button to its LinearLayout, TableRow and TableLayout; the
	    // layout's second row holds the symptom text in its third child, and the button's tag
	    // holds the ticket number.
	    LinearLayout lLayout = (LinearLayout)v.getParent();
		TableRow masterTableRow = (TableRow) lLayout.getParent();
		TableLayout parent = (TableLayout) masterTableRow.getParent();
		TableRow row = (TableRow)parent.getChildAt(1);
		TextView tvSymtom = (TextView)row.getChildAt(2);

		// CloseTicketActivity
		Intent intent = new Intent(this, CloseTicketActivity.class);
	    intent.putExtra("ttno", v.getTag().toString());
	    intent.putExtra("symptom_name",tvSymtom.getText().toString());
	    startActivity(intent);
	}
	
	/**
	 * Same layout walk as btnC_click, but opens PendingTicketActivity with the same two extras.
	 */
	public void btnU_click(View v) 
	{
	    LinearLayout lLayout = (LinearLayout)v.getParent();
		TableRow masterTableRow = (TableRow) lLayout.getParent();
		TableLayout parent = (TableLayout) masterTableRow.getParent();
		TableRow row = (TableRow)parent.getChildAt(1);
		TextView tvSymtom = (TextView)row.getChildAt(2);
			
	    // PendingTicketActivity
	    Intent intent = new Intent(this, PendingTicketActivity.class);
	    intent.putExtra("ttno", v.getTag().toString());
	    intent.putExtra("symptom_name",tvSymtom.getText().toString());
        startActivity(intent);
	}
	
	/**
	 * CustomerAddressActivity reads this "ttno" extra as the ticket number for its own SOAP
	 * request.
	 */
	public void btnTTDetails_click(View v) 
	{
		// CustomerAddressActivity
		Intent intent = new Intent(this, CustomerAddressActivity.class);
	    intent.putExtra("ttno", v.getTag().toString());
	    startActivity(intent);
	}
	
	public void btnVOC_Click(View v) 
	{
		// VOCActivity
		Intent intent = new Intent(this, VOCActivity.class);
	    intent.putExtra("ttno", v.getTag().toString());
	    startActivity(intent);
	}
	
	public void btnRemarks_Click(View v) 
	{
		// RemarksActivity
		Intent intent = new Intent(this, RemarksActivity.class);
	    intent.putExtra("ttno", v.getTag().toString());
	    startActivity(intent);
	}
	
	public void btnP_Click(View v) 
	{
		// CXStatusActivity
		Intent intent = new Intent(this, CXStatusActivity.class);
	    intent.putExtra("cxip", v.getTag().toString());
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
		MenuItems.Menu(ClubCredenceComplaintsActivity.this, id);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismissing the dialog here keeps it from staying attached to a destroyed window when the
	 * screen closes before the worker thread finishes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
