/*
 * Loads the signed-in user's GART-wise complaint tickets from a SOAP service and lists them, with
 * row buttons that open other screens for one ticket. onCreate reads the saved login id through
 * GetPref, then RunMyThread shows a cancelable progress dialog and runs GetGartComplaints on a
 * worker thread. That method fills the adapter and intNoofTickets fields and posts to
 * HandlerCollection, which attaches the adapter on the UI thread. Empty results and errors go
 * through MessageThread to objHandler as toasts. GetPref must run before the worker starts,
 * because the request sends strLoginUserId.
 */
package com.beltavex.brmforce;

import android.annotation.SuppressLint;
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

public class GARTWiseTroubleTicketsActivity extends Activity {
	/**
	 * Kept so onDestroy can dismiss a dialog that is still showing when the activity goes away.
	 */
	ProgressDialog objProgress;
	
	String strWebServiceURL, strBranchId, strLoginUserId;
	/**
	 * intNoofTickets is written by the worker thread and read by HandlerCollection on the UI
	 * thread.
	 */
	Integer intNoofRows, intNoofTickets; 
	ListView listView ;
	/**
	 * Built on the worker thread and attached to listView only inside HandlerCollection.
	 */
	MySimpleAdapter adapter;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		setContentView(R.layout.fragment_gartwise_trouble_tickets);
		// The flag is loaded from preferences by MainActivity.GetPref and is shared statically, so
		// this screen follows the orientation chosen at login.
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Registers with GlobalClass only on a fresh start, not when the activity is recreated
		// from saved state.
		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}

		strWebServiceURL = "https://service.example/mqservice/Service.asmx";
		listView = (ListView)findViewById(R.id.listview);
		// Missing preference keys give an empty login id, which is still sent as is.
		GetPref();
		RunMyThread();
	}

	private void RunMyThread() {
		// Reset before each load; GetGartComplaints overwrites it with the response's child count.
		intNoofTickets = 0;

		final ProgressDialog progDailog = ProgressDialog.show(this,
				"Processing", "Please wait...", true);
		objProgress = progDailog;
		// Cancelling only closes the dialog; the worker thread keeps running and its result still
		// reaches the handlers.
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}

		});
		// The network call stays off the UI thread; the dialog is dismissed after
		// GetGartComplaints returns, whatever the outcome, because that method catches every
		// exception itself.
		new Thread() {
			public void run() {
				GetGartComplaints();
				progDailog.dismiss();
			}

		}.start();
	}

	private void GetGartComplaints() {

		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/"
				+ "GetGartWiseComplaints";
		SoapObject request = new SoapObject(NAMESPACE, "GetGartWiseComplaints");
		// The only parameter is loginId, taken from the saved "loginusername".
		request.addProperty("loginId", strLoginUserId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Makes ksoap2 serialize the request in the .NET style that an .asmx service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
				ConstantVariables.NETWORK_TIME_OUT);

		try {
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			// Asks the server to close the connection after this call, so no socket is reused
			// between calls.
			headerList.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
			// Each child of the response is read as one ticket with at least six properties in
			// fixed order; any other shape throws and lands in the general catch below.
			SoapObject result = (SoapObject) envelope.getResponse();
			intNoofTickets = result.getPropertyCount();
			if (intNoofTickets > 0) {
				SoapObject sobTemp;
				// from[k] fills the view to[k], so "rowid" goes to item1 and "col_5" goes to
				// item6.
				String[] from = { "rowid", "col_1", "col_2",
						"col_3", "col_4", "col_5" };
				int[] to = { R.id.item1, R.id.item2, R.id.item3, R.id.item4,
						R.id.item5,R.id.item6 };
				List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

				// A ticket whose properties are (T1, a, b, c, d, e) becomes {rowid=T1, col_1=a,
				// col_2=b, col_3=c, col_4=d, col_5=e}.
				for (Integer i = 0; i < intNoofTickets; i++) {
					sobTemp = (SoapObject) result.getProperty(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("rowid", sobTemp.getProperty(0).toString());
					map.put("col_1", sobTemp.getProperty(1).toString());
					map.put("col_2", sobTemp.getProperty(2).toString());
					map.put("col_3", sobTemp.getProperty(3).toString());
					map.put("col_4", sobTemp.getProperty(4).toString());
					map.put("col_5", sobTemp.getProperty(5).toString());
					fillMaps.add(map);
				}
				// Keys used in Hashmap
				// Ids of views in listview_layout
				adapter = new MySimpleAdapter(this, fillMaps,
						R.layout.grid_search_item, from, to);

				// Views may only be touched on the UI thread, so this only signals
				// HandlerCollection, which reads adapter and intNoofTickets instead of the bundle.
				Message msg = HandlerCollection.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("clear", "");
				msg.setData(bundle);
				HandlerCollection.sendMessage(msg);
			} else {
				// With zero tickets no adapter is built and the list is left as it was.
				MessageThread("No data found");
			}
		} catch (ConnectException ex) {
			// The two timeout catches sit before the general Exception catch so they get their own
			// message.
			MessageThread("Internet connection not available");
		} catch (SocketTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		} catch (ConnectTimeoutException ex) {
			MessageThread("Connection timed out. Please try again!");
		} catch (Exception e) {
			// Any other failure, such as a bad cast or a missing property, shows the exception's
			// own message.
			MessageThread(e.getMessage());
		}
	}

	/**
	 * Created without a Looper argument while the activity is being built, so handleMessage runs
	 * on the main thread.
	 */
	private final Handler HandlerCollection = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listView.setAdapter(adapter);
			
			if (intNoofTickets == 0) {
				Toast.makeText(
						getApplicationContext(),
						"No data found.",
						Toast.LENGTH_SHORT).show();
			} else {
				TextView objTitle = (TextView) findViewById(R.id.lblTitle);
				// With 4 tickets the title reads "GART COMPLAINTS-4 Tickets".
				objTitle.setText("GART COMPLAINTS-" + intNoofTickets.toString()+" Tickets");
				Toast.makeText(
						getApplicationContext(),
						intNoofTickets.toString() + " row(s) found",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@SuppressLint("NewApi")
	public void btnC_click(View v) {

		// Walks up from the button through LinearLayout, TableRow and TableLayout, then reads the
		// third view of the table's second row as the symptom; this depends on the exact nesting
		// in grid_search_item, and any other nesting makes a cast fail.
		LinearLayout lLayout = (LinearLayout) v.getParent(); // This is linear
																// layout in
																// listview
		TableRow masterTableRow = (TableRow) lLayout.getParent(); // This is
																	// tablerow
																	// in
																	// listview
		TableLayout tableLayout = (TableLayout) masterTableRow.getParent(); // this
																				// is
																				// listview
																				// table

		TableRow tr = (TableRow) tableLayout.getChildAt(1);
		TextView tvSymtom = (TextView) tr.getChildAt(2); // symptom textview

		Intent intent = new Intent(GARTWiseTroubleTicketsActivity.this,
				CloseTicketActivity.class);
		// The button's tag carries the ticket number; a button without a tag throws a
		// NullPointerException here.
		intent.putExtra("ttno", v.getTag().toString());
		intent.putExtra("symptom_name", tvSymtom.getText().toString());
		startActivity(intent);
	}

	/**
	 * Same layout walk as btnC_click, but opens PendingTicketActivity.
	 */
	@SuppressLint("NewApi")
	public void btnU_click(View v) {
		LinearLayout lLayout = (LinearLayout) v.getParent(); // This is linear
																// layout in
																// listview
		TableRow masterTableRow = (TableRow) lLayout.getParent(); // This is
																	// tablerow
																	// in
																	// listview
		TableLayout tableLayout = (TableLayout) masterTableRow.getParent(); // this
																				// is
																				// listview
																				// table

		TableRow tr = (TableRow) tableLayout.getChildAt(1);
		TextView tvSymtom = (TextView) tr.getChildAt(2); // symptom textview

		Intent intent = new Intent(GARTWiseTroubleTicketsActivity.this,
				PendingTicketActivity.class);

		intent.putExtra("ttno", v.getTag().toString());
		intent.putExtra("symptom_name", tvSymtom.getText().toString());
		startActivity(intent);
	}

	/**
	 * This and the next three handlers only forward the button's tag to the target screen.
	 */
	public void btnTTDetails_click(View v) {
		Intent intent = new Intent(
				GARTWiseTroubleTicketsActivity.this,
				CustomerAddressActivity.class);
		intent.putExtra("ttno", v.getTag().toString());
		startActivity(intent);
	}

	public void btnVOC_Click(View v) {
		Intent intent = new Intent(GARTWiseTroubleTicketsActivity.this,
				VOCActivity.class);
		intent.putExtra("ttno", v.getTag().toString());
		startActivity(intent);
	}

	public void btnRemarks_Click(View v) {
		Intent intent = new Intent(GARTWiseTroubleTicketsActivity.this,
				RemarksActivity.class);
		intent.putExtra("ttno", v.getTag().toString());
		startActivity(intent);
	}

	public void btnP_Click(View v) {
		Intent intent = new Intent(GARTWiseTroubleTicketsActivity.this,
				CXStatusActivity.class);
		// The tag is sent under "cxip" here, not "ttno".
		intent.putExtra("cxip", v.getTag().toString());
		startActivity(intent);
	}

	/**
	 * Reads the same "ACT_BRM_FORCE_PREF" file that MainActivity writes on a successful login;
	 * missing keys default to "" and 10.
	 */
	void GetPref() {
		SharedPreferences settings = getSharedPreferences(
				"ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		strBranchId = settings.getString("branchcode", "");
		strLoginUserId = settings.getString("loginusername", "");
		intNoofRows = settings.getInt("pagesize", 10);
	}

	/**
	 * Shows the "mymsg" text as a long toast on the main thread, so worker code can report through
	 * MessageThread.
	 */
	private final Handler objHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strMsg = msg.getData().getString("mymsg");
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
		}
	};

	private void MessageThread(String msg) {
		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}
	
	//Overflow
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Every item id goes to MenuItems.Menu first, then to the default handling, whose result
		// is returned.
		MenuItems.Menu(this, id); // Common menu when overflow key is pressed

		return super.onOptionsItemSelected(item);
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
