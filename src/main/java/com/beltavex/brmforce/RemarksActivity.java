/*
 * Fetches the remarks for one ticket, whose number arrives in the launching intent's ttno extra,
 * and lists them one per row. onCreate shows a cancelable progress dialog and starts a thread
 * running GetRemarks, which calls the GetTicketRemarks SOAP operation, turns each returned
 * property into a single-column row and builds the adapter. Because that thread must not touch
 * views, it signals HandlerCollection to attach the adapter on the main thread, and routes empty
 * results and failures to objHandler for a toast. onDestroy dismisses the dialog if the activity
 * ends before the request finishes.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class RemarksActivity extends Activity {
	/**
	 * Held so onDestroy can close the dialog if the activity is destroyed during loading.
	 */
	ProgressDialog objProgress;

	String strWebServiceURL,strTicketNo;
	SimpleAdapter adapter;  
	ListView listView;
	/**
	 * Rows added by GetRemarks; read on the main thread by HandlerCollection when deciding whether
	 * to toast that nothing was found.
	 */
	Integer intNoofTickets;
	String strLoginUserId,strBranchId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);		
		setContentView(R.layout.activity_remarks);
		if(ConstantVariables.IS_SCREEN_ROTATED)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}
		
		strWebServiceURL="https://actapp.example/mqservice/ACTService.asmx";
		
		// The ticket number feeds both the title and the ticketNo request parameter; without the
		// extra the title reads "REMARKS - null".
		strTicketNo=getIntent().getStringExtra("ttno");
		TextView objTitle=(TextView) findViewById(R.id.lblTitle);
		objTitle.setText("REMARKS - " + strTicketNo);
		
		listView = (ListView) findViewById(R.id.listview);
		intNoofTickets=0;
		
		final ProgressDialog progDailog = ProgressDialog.show(this, "Processing", "Please wait...",true);
		objProgress = progDailog;
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}
		}); 

		// The request runs off the main thread; the dialog closes after GetRemarks returns on any
		// path, because it catches every exception.
		new Thread() {
			public void run() {
				GetRemarks();
				progDailog.dismiss();
			}
		}.start();
	}
	
	/**
	 * Each top-level property of the response is taken as one remark through toString; for
	 * example, three properties give three maps keyed rowid, three list rows and intNoofTickets of
	 * 3.
	 */
	private void GetRemarks() {
		String NAMESPACE = "http://tempuri.org/"; 
		String URL = strWebServiceURL; 
		String SOAP_ACTION = "http://tempuri.org/GetTicketRemarks"; 
		SoapObject request = new SoapObject(NAMESPACE, "GetTicketRemarks"); 
		request.addProperty("ticketNo", this.strTicketNo);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		envelope.dotNet = true; 
		envelope.setOutputSoapObject(request); 

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,ConstantVariables.NETWORK_TIME_OUT);   

		try { 	
			List<HeaderProperty> headerList=new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headerList); 
			// The cast expects a complex response; any other reply type throws ClassCastException,
			// which lands in the generic handler and is toasted.
			SoapObject result =  (SoapObject) envelope.getResponse();
			
			Integer intTemp=result.getPropertyCount();
			
			if (intTemp > 0){
				// Binds each map's rowid value to the item1 view of the grid_single_column row
				// layout.
				String[] from={"rowid"};
				int[] to={R.id.item1};
				
				List<HashMap<String,String>> fillMaps=new ArrayList<HashMap<String,String>>();
				for(Integer i=0;i<intTemp;i++){					
					HashMap<String, String> map= new HashMap<String, String>();
					map.put("rowid", result.getProperty(i).toString());
					fillMaps.add(map);
					intNoofTickets++;
				}				
				// Built on the worker thread but attached to listView only on the main thread,
				// through the message sent to HandlerCollection below.
				adapter= new SimpleAdapter(this, fillMaps, R.layout.grid_single_column, from, to);
				Message msg = HandlerCollection.obtainMessage();					
				Bundle bundle= new Bundle();
				bundle.putString("clear", "");		
				msg.setData(bundle);
				HandlerCollection.sendMessage(msg);
			}else{
				// An empty response never reaches HandlerCollection, so the list gets no adapter
				// and only this toast appears.
				MessageThread("No data found");
			}			
		}
		catch (ConnectException ce){
			MessageThread("Internet connection not available");
		}
		catch (SocketTimeoutException | ConnectTimeoutException se) {
			MessageThread("Connection timed out. Please try again!");
		}
		catch (Exception e) { 
			MessageThread(e.getMessage());
		} 
	}
	
/**
 * Created on the main thread, so handleMessage may set the adapter on listView; the count check
 * toasts when no rows were added.
 */
private final Handler HandlerCollection = new Handler() {
		
		public void handleMessage(Message msg) {

			Bundle objBundle = msg.getData();			
			listView.setAdapter(adapter);			
			if(intNoofTickets==0)
				Toast.makeText(getApplicationContext(), "No data found", Toast.LENGTH_LONG).show();			
		}
	};
	
	/**
	 * Toasts whatever text MessageThread posts, covering empty results and network or parsing
	 * failures.
	 */
	private final Handler objHandler = new Handler() { 
		public void handleMessage(Message msg) { 
			Bundle objBundle = msg.getData();
			String strMsg = objBundle.getString("mymsg"); 
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show(); 
		} 
	}; 

	/**
	 * Callable from the worker thread, since it only queues a Message on objHandler.
	 */
	private void MessageThread(String strMsg) { 	
		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle(); 
		bundle.putString("mymsg", strMsg); 	
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.common_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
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
