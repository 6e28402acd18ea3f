/*
 * Loads rows from the GetCustomerAddressAndPhone SOAP operation as soon as the screen opens and
 * lists them in a ListView. onCreate reads preferences, shows a cancelable progress dialog and
 * starts a worker thread running GetCusomerAddress. That method turns each returned row into a map
 * of six strings, builds a SimpleAdapter and posts to HandlerCollection, which attaches the
 * adapter on the main thread. An empty result and any failure go through MessageThread to
 * objHandler, which shows them as a toast. The worker writes adapter and intNoofTickets before it
 * posts, so the handler sees them when it runs.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FXWiseTTDetailsActivity extends Activity {
	/**
	 * Holds the dialog started in onCreate so that onDestroy can dismiss it.
	 */
	ProgressDialog objProgress;
	String strWebServiceURL, strLoginUserId, strBranchId;
	/**
	 * Created on the worker thread and given to listView only inside HandlerCollection.
	 */
	SimpleAdapter adapter;
	ListView listView;
	/**
	 * Counts the rows added by the worker. It starts at 0 and only grows.
	 */
	Integer intNoofTickets = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_fxwise_ttdetails);

		if (ConstantVariables.IS_SCREEN_ROTATED){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}

		strWebServiceURL = "https://soap.example/mqservice/Service.asmx";
		listView = (ListView) findViewById(R.id.listview);
		// Preferences are read before the worker starts.
		GetPref();
		
		final ProgressDialog progDailog = ProgressDialog.show(this, "Processing","Please wait...", true);
		objProgress = progDailog;
	    progDailog.setCancelable(true);
	    // Cancelling only closes the dialog. The load keeps running and still fills the list.
	    progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		        progDailog.cancel();
		        progDailog.dismiss();
		    }
	    });
	    // The SOAP call blocks on the network, so it runs here instead of on the main thread. The
	    // dialog is dismissed once GetCusomerAddress returns, whether it succeeded or failed,
	    // because that method catches its own exceptions.
	    new Thread() {
	        public void run() {
	        	GetCusomerAddress();
	    		progDailog.dismiss();
	        }           
	    }.start();
	}
	
	
	private void GetCusomerAddress(){
		 String NAMESPACE = "http://tempuri.org/"; 
		 String URL = strWebServiceURL;
         String SOAP_ACTION = "http://tempuri.org/GetCustomerAddressAndPhone";
         String METHOD_NAME = "GetCustomerAddressAndPhone";
         
         SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
         request.addProperty("ticketNo","");
         SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
         envelope.setOutputSoapObject(request);
        
         // Makes ksoap2 write the request in the form that .NET ASMX services expect.
         envelope.dotNet = true;
         HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);
         
         try { 
        	 List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        	 // Asks the server to close the connection after it replies.
        	 headerList.add(new HeaderProperty("Connection", "Close"));
        	 androidHttpTransport.call(SOAP_ACTION, envelope,headerList);
        	 
        	 SoapObject result = (SoapObject)envelope.getResponse();
        	 // Each top-level property of the response is one row, so a count of zero means no
        	 // rows.
        	 Integer intTotalTickets = result.getPropertyCount();
        	 
        	 if(intTotalTickets > 0){
        		 // from and to pair up by position: "rowid" fills item1, "col_1" fills item2, and
        		 // so on through "col_5", which fills item6.
        		 String[] from = { "rowid", "col_1", "col_2", "col_3", "col_4", "col_5" };
        		 int[] to = { R.id.item1, R.id.item2, R.id.item3, R.id.item4,R.id.item5,R.id.item6 };
        		 List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        		 for (Integer i = 0; i < intTotalTickets; i++ ) {		        			
	        		 // Values are read by position, not by name. For a row whose properties are A,
	        		 // B, C, D, E and F, the map gets rowid=A and col_1 to col_5 = B to F, so the
	        		 // server's field order decides which view shows what.
	        		 SoapObject sobTemp = (SoapObject) result.getProperty(i);
        			 HashMap<String, String> map = new HashMap<String, String>();		 	      
        			 map.put("rowid", sobTemp.getProperty(0).toString());
        			 map.put("col_1", sobTemp.getProperty(1).toString());
        			 map.put("col_2", sobTemp.getProperty(2).toString());
        			 map.put("col_3", sobTemp.getProperty(3).toString());
        			 map.put("col_4", sobTemp.getProperty(4).toString());
        			 map.put("col_5", sobTemp.getProperty(5).toString());
        			 fillMaps.add(map);
        			 intNoofTickets ++;
	             }	        		        		 	   
        		 // Only the adapter is built on this thread. No view is touched here.
        		 adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_search_item, from, to);
        		 
        		 // The handler does not read this Bundle. The message's arrival is the signal to
        		 // attach the adapter on the main thread.
        		 Message msg = HandlerCollection.obtainMessage();
	    		 Bundle bundle = new Bundle();
	    		 bundle.putString("clear", "");
	    		 msg.setData(bundle);
	    		 HandlerCollection.sendMessage(msg);
        	 }
        	 else{
        		 // With no rows the list gets no adapter, and the message is shown as a toast.
        		 MessageThread("No data found");
        	 }
         }
         catch(ConnectException e){
         	MessageThread("Internet connection not available");
         }
         catch(SocketTimeoutException | org.apache.http.conn.ConnectTimeoutException e){
         	MessageThread("Connection timed out. Please try again!");
         }
         catch (Exception e) 
         { 
         	MessageThread(e.getMessage());
         }         
	}
	
	/**
	 * Both values default to empty when nothing was saved.
	 */
	void GetPref(){
		 SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		 strBranchId = settings.getString("branchcode", "");
		 strLoginUserId = settings.getString("loginusername", "");
	}
	
	/**
	 * Bound to the main thread because it is created along with the activity. This is the only
	 * place the list view receives the adapter.
	 */
	private final Handler HandlerCollection = new Handler(){
		 public void handleMessage(Message msg){
			 Bundle objBundle = msg.getData();
			 listView.setAdapter(adapter);
			 if(intNoofTickets == 0){
				 Toast.makeText(getApplicationContext(),"No data found.", Toast.LENGTH_SHORT).show();
			 }
		 }
	 };
	 
	 /**
	  * Shows every text from MessageThread as a long toast.
	  */
	 private final Handler objHandler = new Handler(){
		 public void handleMessage(Message msg){
			 Bundle objBundle = msg.getData();
			 String strMsg = objBundle.getString("mymsg");				 
			 Toast.makeText(getApplication(),strMsg, Toast.LENGTH_LONG).show();	
		 }
	 };
	 
	 /**
	  * Can be called from the worker thread, because it only queues a Message on objHandler.
	  */
	 private void MessageThread(String strMsg){
		 Message msgCommon = objHandler.obtainMessage();
		 Bundle bundle = new Bundle();
		 bundle.putString("mymsg", strMsg);
		 msgCommon.setData(bundle);
		 objHandler.sendMessage(msgCommon);
	 }
	 
	 /**
	  * YES hands the closing to GlobalClass.closeAllContexts and then dismisses the dialog. NO
	  * only dismisses it.
	  */
	 public void btnClose_Click(View view) {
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
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
			 }
		 });
		 AlertDialog alert = builder.create();
		 alert.show();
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
		// Menu actions go to MenuItems with this activity and the item id, and the super call's
		// result is returned.
		MenuItems.Menu(this,id);
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-showing dialog from leaking its window if the activity is
		// destroyed during the load.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
