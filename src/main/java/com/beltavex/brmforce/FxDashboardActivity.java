/*
 * Shows a three-column list built from a SOAP call that is made with the logged-in user's id.
 * onCreate reads the login from shared preferences, shows a cancelable progress dialog and starts
 * a worker thread that runs GetFxDashboard. That method fills the adapter and row-count fields,
 * then posts to HandlerCollection so the list is attached and a count toasted on the main thread.
 * Failures and empty replies go through MessageThread to objHandler as toasts. A row button opens
 * the ticket screen for the name in that row's first cell.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.SimpleAdapter;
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

public class FxDashboardActivity extends Activity {
	/**
	 * Kept in a field so onDestroy can dismiss the dialog if the activity ends while the worker
	 * thread still runs.
	 */
	ProgressDialog objProgress;
	
	ListView listView;
	SimpleAdapter adapter;
	String strLoginUserId,strBranchId;
	String strWebServiceURL;
	/**
	 * Set to 0 in onCreate and raised once per parsed row by the worker thread, then read by
	 * HandlerCollection on the main thread.
	 */
	Integer intNoofTickets;
	
	/**
	 * Runs on the main thread, where the list view may be touched, so the adapter built off the
	 * main thread is attached here; the message content is ignored and only signals that parsing
	 * finished.
	 */
	private final Handler HandlerCollection = new Handler()
	{          
	    public void handleMessage(Message msg)
	    {   
	        msg.getData();
	        listView.setAdapter(adapter);
	        // For example, three parsed rows give the toast "3 row(s) found.".
	        if(intNoofTickets==0)
	        	Toast.makeText(getApplicationContext(),"No data found", Toast.LENGTH_LONG).show();
	        else
	        	Toast.makeText(getApplicationContext(),intNoofTickets.toString()+" row(s) found.", Toast.LENGTH_LONG).show();
	   }
	};
	
	/**
	 * Shows whatever text MessageThread posted, such as a network error, as a long toast on the
	 * main thread.
	 */
	private final Handler objHandler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {   
	    	String strMsg =msg.getData().getString("mymsg");
	    	Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_fx_dashboard);
		if (ConstantVariables.IS_SCREEN_ROTATED){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// A null bundle means a fresh start, so GlobalClass.setContent runs only then and not when
		// the activity is recreated from saved state.
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
		strWebServiceURL = "https://webservice.example/mqservice/Service.asmx";
		listView = (ListView)findViewById(R.id.listview);
	    intNoofTickets=0;
	    
	    // Must run before the thread starts because GetFxDashboard sends strLoginUserId; a missing
	    // preference becomes an empty string.
	    GetPref();
	    final ProgressDialog progDailog = ProgressDialog.show(this, "Processing", "Please wait...", true);
	    objProgress = progDailog;
        progDailog.setCancelable(true);
        // Cancelling only closes the dialog; the worker thread keeps running and still posts its
        // result or error.
        progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	progDailog.cancel();
            	progDailog.dismiss();
            }
        });
        // The SOAP call blocks, so it runs off the main thread; the thread dismisses the dialog
        // itself once the call returns or fails.
        new Thread() {
            public void run() {
            	GetFxDashboard();
            	progDailog.dismiss();
            }}
        .start();
	}
	
	/**
	 * Calls GetNWFxDashboard with loginId and reads each child of the reply as one row whose first
	 * three properties fill rowid, col_1 and col_2, shown in item1 to item3 of grid_fx_dashboard;
	 * a reply with four children gives four rows and adds 4 to intNoofTickets.
	 */
	private void GetFxDashboard()
    {
		 final String NAMESPACE = "http://tempuri.org/";
		 final String URL = strWebServiceURL;
		 String SOAP_ACTION = "http://tempuri.org/GetNWFxDashboard";
		 
		SoapObject request = new SoapObject(NAMESPACE,"GetNWFxDashboard");
		
		request.addProperty("loginId",strLoginUserId);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 encode the request the way ASP.NET services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);                                     
		
		try {
			List<HeaderProperty> headerList=new ArrayList<HeaderProperty>();
			// Asks the server to close the socket after replying, so no connection is kept open
			// between calls.
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headerList);                
			SoapObject result = (SoapObject)envelope.getResponse();
			Integer intTemp = result.getPropertyCount();
			// An empty reply leaves the list without an adapter and only toasts "No data found".
			if(intTemp>0){
					String[] from = {"rowid", "col_1","col_2"};
					int[] to = {R.id.item1,R.id.item2,R.id.item3};
					List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
					
					for(Integer i=0;i<intTemp;i++)
					{
						// Each child must be a SoapObject with at least three properties,
						// otherwise the cast or index error lands in the generic catch and its
						// message is toasted.
						SoapObject sobTemp=(SoapObject) result.getProperty(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("rowid", sobTemp.getProperty(0).toString());
						map.put("col_1", sobTemp.getProperty(1).toString());
						map.put("col_2", sobTemp.getProperty(2).toString());

						fillMaps.add(map);
						intNoofTickets+=1;
					}
					adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_fx_dashboard,from, to);
					
					Message msg = HandlerCollection.obtainMessage();             
					Bundle bundle = new Bundle();               
					bundle.putString("clear", "");               
					msg.setData(bundle);
					HandlerCollection.sendMessage(msg);
			}else{
			   MessageThread("No data found");
			}
				
		} catch (ConnectException ce) {
			MessageThread("Internet connection not available");
		}
		catch (SocketTimeoutException | ConnectTimeoutException se) {
			MessageThread("Connection timed out. Please try again!");
		}
		catch (Exception e) {
			MessageThread(e.getMessage());
		} 									
    }
	
	void GetPref(){
		SharedPreferences settings;
		settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE); 
		strBranchId = settings.getString("branchcode","");
		strLoginUserId = settings.getString("loginusername","");
	}
	
	/**
	 * Lets the worker thread show a toast by handing the text to objHandler, which runs on the
	 * main thread.
	 */
	private void MessageThread(String msg){
	    	Message msgCommon = objHandler.obtainMessage();             
			Bundle bundle = new Bundle();               
			bundle.putString("mymsg", msg);               
			msgCommon.setData(bundle);
			objHandler.sendMessage(msgCommon);
	}
	
	public void btnC_click(View v) {
		// The button's parent must be the row's TableRow; its item1 cell holds the rowid value,
		// passed on as "fxname".
		TextView tvFxName=(TextView)((TableRow)v.getParent()).findViewById(R.id.item1);
		Intent intent = new Intent(this, FxWiseTroubleTicketActivity.class);
		intent.putExtra("fxname",tvFxName.getText().toString());
		startActivity(intent);
	}
	
	/**
	 * YES calls GlobalClass.closeAllContexts before dismissing; NO only dismisses.
	 */
	public void btnClose_Click(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Close the application?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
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
		
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.common_menu, menu);
	        return true;
	    }
	
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        int id = item.getItemId();
	        // Every selected id goes to MenuItems.Menu, and the default handling still runs
	        // afterwards.
	        MenuItems.Menu(this,id);
	        return super.onOptionsItemSelected(item);
	    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-showing dialog from outliving its window when the activity
		// is destroyed mid-load.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
