/*
 * Shows the recent trouble tickets for the account number passed in the starting intent under the
 * extra "ano". onCreate labels the screen, loads branch and login values from shared preferences,
 * shows a cancelable progress dialog and starts a worker thread that runs GetLastComplaints. That
 * method calls a SOAP service, turns each returned child object into a row map, builds the
 * SimpleAdapter off the main thread and signals HandlerCollection to attach it to the list.
 * Failures and an empty reply go through MessageThread to objHandler, which shows them as a toast.
 * The adapter and ticket count are fields shared between the worker thread and the handlers.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TTDetailsActivity extends Activity {
    ProgressDialog objProgress;

    /**
     * Built on the worker thread and attached to listView only inside HandlerCollection.
     */
    SimpleAdapter adapter;
    ListView listView;
    /**
     * Counts the rows added by GetLastComplaints; it is reset to 0 in onCreate before the worker
     * starts.
     */
    Integer intNoofTickets;
    String strAccountNo;
    String strWebServiceURL, strBranchId, strLoginUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalClass.setFontTheme(this);
        setContentView(R.layout.fragment_ttdetails);

        if (ConstantVariables.IS_SCREEN_ROTATED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (savedInstanceState == null) {
            GlobalClass.setContent(this);
        }

        strWebServiceURL = "https://soap.example/service/Service.asmx";

        listView = (ListView) findViewById(R.id.listview);
        // Null if the intent has no "ano" extra, in which case the label reads "ACCOUNT NO :
        // null".
        strAccountNo = getIntent().getStringExtra("ano");

        TextView tempAccountNo = (TextView) findViewById(R.id.lblAccountNo);
        tempAccountNo.setText("ACCOUNT NO : " + strAccountNo);

        intNoofTickets = 0;

        this.GetPref();

        // The request starts as soon as the screen is created, with no user action needed.
        final ProgressDialog progDailog = ProgressDialog.show(TTDetailsActivity.this, "Processing","Please wait...", true);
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
                GetLastComplaints();
                // Dismissed from the worker thread after GetLastComplaints returns, on success or
                // failure, because that method catches all exceptions.
                progDailog.dismiss();
            }
        }.start();
    }

    /**
     * Sends accountNo to the GetCustomerLastComplaints operation and expects a SoapObject whose
     * children are ticket records with at least five properties each. A reply with no children
     * produces the "No data found" toast. Anything unexpected, such as a child that is not a
     * SoapObject or one with fewer than five properties, throws and ends in the generic catch,
     * which shows the exception message.
     */
    private void GetLastComplaints(){
        String NAMESPACE = "http://tempuri.org/";
        String URL = strWebServiceURL;
        String METHOD_NAME = "GetCustomerLastComplaints";
        String SOAP_ACTION = "http://tempuri.org/GetCustomerLastComplaints";
        SoapObject objRequest = new SoapObject(NAMESPACE, METHOD_NAME);
        objRequest.addProperty("accountNo",strAccountNo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(objRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
        try {
            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "Close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapObject objResponse = (SoapObject) envelope.getResponse();
            Integer intTotalTickets = objResponse.getPropertyCount();

            if(intTotalTickets>0) {
                // Keys in from pair by position with view ids in to: rowid fills item1, col_1
                // fills item2, and so on up to col_4 in item5.
                String[] from = {"rowid", "col_1", "col_2", "col_3", "col_4"};
                int[] to = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5};
                List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

                // Example: a response with three ticket objects gives three maps in fillMaps and
                // raises intNoofTickets from 0 to 3. Each map takes properties 0 to 4 of its
                // ticket by position, so the service's field order decides which column each value
                // lands in.
                for (Integer i = 0; i < intTotalTickets; i++) {

                    SoapObject sobTemp = (SoapObject) objResponse.getProperty(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("rowid", sobTemp.getProperty(0).toString());
                    map.put("col_1", sobTemp.getProperty(1).toString());
                    map.put("col_2", sobTemp.getProperty(2).toString());
                    map.put("col_3", sobTemp.getProperty(3).toString());
                    map.put("col_4", sobTemp.getProperty(4).toString());
                    fillMaps.add(map);

                    intNoofTickets = intNoofTickets + 1;
                }

                // The adapter is only created here; it reaches the ListView when HandlerCollection
                // runs on the main thread.
                adapter = new SimpleAdapter(this, fillMaps, R.layout.grid_tt_details_item, from, to);

                // The message acts only as a signal; the handler takes the rows from the adapter
                // field rather than from the bundle.
                Message msg = HandlerCollection.obtainMessage();
                Bundle data = new Bundle();
                data.putString("clear", "");
                msg.setData(data);
                HandlerCollection.sendMessage(msg);
            }
            else {
                MessageThread("No data found");
            }
        } catch (ConnectException e) {
            MessageThread("Internet connection not available");
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            MessageThread("Connection timed out. Please try again!");
        } catch (Exception e) {
            // Other failures forward the exception's own message to the toast, and that message
            // may be null.
            MessageThread(e.getMessage());
        }
    }

    /**
     * Created on the main thread during construction, so setting the adapter here happens on the
     * UI thread.
     */
    private final Handler HandlerCollection = new Handler() {
        public void handleMessage(Message msg)
        {
            Bundle objBundle = msg.getData();
            listView.setAdapter(adapter);
            if(intNoofTickets == 0) {
                Toast.makeText(TTDetailsActivity.this.getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Missing preferences fall back to empty strings.
     */
    void GetPref() {
        SharedPreferences settings = this.getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE);
        strBranchId = settings.getString("branchcode","");
        strLoginUserId = settings.getString("loginusername","");
    }

    /**
     * Shows every message from MessageThread as a long toast on the main thread.
     */
    private final Handler objHandler = new Handler() {
        public void handleMessage(Message msg) {
            String strMsg = msg.getData().getString("mymsg");
            Toast.makeText(TTDetailsActivity.this.getApplication(), strMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Called from the worker thread to queue a toast message without touching views directly.
     */
    private void MessageThread(String msg) {
        Message msgCommon = objHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("mymsg", msg);
        msgCommon.setData(data);
        objHandler.sendMessage(msgCommon);
    }

    /**
     * Asks for confirmation before calling GlobalClass.closeAllContexts; choosing NO only
     * dismisses the dialog.
     */
    public void btnClose_Click(View v) {
        AlertDialog.Builder builder=new AlertDialog.Builder(TTDetailsActivity.this);
        builder.setTitle("Confirm");
        builder.setMessage("Close the application?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                GlobalClass.closeAllContexts();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert=builder.create();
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Every selected item id is passed to MenuItems.Menu before the default handling.
        MenuItems.Menu(TTDetailsActivity.this, id);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity if it is destroyed while
        // the request is still running.
        if (objProgress != null) {
            objProgress.dismiss();
        }
    }
}
