/*
 * Searches tickets by account number, phone number or ticket number through a SOAP call and lists
 * the returned rows, each with buttons that open other activities. btnSearch_Click reads the query
 * and the checked radio button, shows a progress dialog and runs GetSearchResult on a background
 * thread. That thread builds the adapter, then posts to HandlerCollection so the list is bound on
 * the main thread. Empty results and errors go through MessageThread to objHandler as toasts. The
 * branch code and login user come from shared preferences loaded in onCreate and are sent with
 * every search; opened as the start page, Back asks before closing the app.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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

public class SearchActivity extends Activity {
    ProgressDialog objProgress;

    MySimpleAdapter adapter;
    ListView listView;
    /**
     * Row count of the last response; btnSearch_Click resets it to 0 before each search and
     * HandlerCollection reads it to pick its toast.
     */
    Integer intNoofTickets;
    String strWebServiceURL, strBranchId, strLoginUserId;

    /**
     * 1 when the intent extra "startpage" is "1", otherwise 0; only onKeyDown reads it.
     */
    Integer intStartPage;


    /**
     * Runs on the main thread after GetSearchResult has built adapter on the worker thread, so the
     * ListView is only changed from the UI thread. The message bundle is not used; intNoofTickets,
     * set by the worker before sending, chooses the toast, e.g. 3 gives "3 row(s) found".
     */
    private final Handler HandlerCollection = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData();
            listView.setAdapter(adapter);

            if (intNoofTickets == 0) {
                Toast.makeText(getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        Integer.toString(intNoofTickets) + " row(s) found",
                        Toast.LENGTH_SHORT).show();
            }


        }

    };

    /**
     * Shows the "mymsg" text from MessageThread as a long toast, letting the worker thread report
     * results without touching views.
     */
    private final Handler objHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strMsg = msg.getData().getString("mymsg");
            Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        GlobalClass.setFontTheme(this);
        setContentView(R.layout.fragment_search);

        // When the shared flag is set, every screen is locked to landscape.
        if (ConstantVariables.IS_SCREEN_ROTATED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // GlobalClass.setContent is called only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            GlobalClass.setContent(this);
        }

        Intent in = getIntent();

        // The null check comes first because the extra may be absent; any value other than "1"
        // leaves intStartPage at 0.
        if (in.getStringExtra("startpage") != null && in.getStringExtra("startpage").equals("1")) {
            intStartPage = 1;
        } else {
            intStartPage = 0;
        }


        strWebServiceURL = "https://service.example/mqservice/MainService.asmx";

        // Must run before any search, because GetSearchResult sends strBranchId and
        // strLoginUserId; missing keys become empty strings.
        GetPref();
        listView = (ListView) findViewById(R.id.listview);


        new GPSService(this);
    }


    void GetPref() {
        SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
        strBranchId = settings.getString("branchcode", "");
        strLoginUserId = settings.getString("loginusername", "");
    }

    public void btnSearch_Click(View v) {
        EditText objSearch = (EditText) findViewById(R.id.txtSearch);
        final RadioButton objTTNumber = (RadioButton) findViewById(R.id.rdoTTNumber);
        final RadioButton objAccountNumber = (RadioButton) findViewById(R.id.rdoAccountNumber);
        final RadioButton objPhoneNumber = (RadioButton) findViewById(R.id.rdoPhoneNumber);

        // Only a zero-length entry is rejected; the text is not trimmed.
        if (objSearch.getText().toString().length() == 0) {
            MessageThread("Search criteria required");
            objSearch.requestFocus();
            return;
        }


        String strAccountNo = "";
        String strPhoneNo = "";
        String strTicketNo = "";
        intNoofTickets = 0;

        // Only the checked button's field receives the text and the other two stay empty, e.g.
        // phone checked and 12345 typed sends phoneNo=12345 with accountNo and ticketNo empty.
        if (objAccountNumber.isChecked()) {
            strAccountNo = objSearch.getText().toString();
        }
        if (objPhoneNumber.isChecked()) {
            strPhoneNo = objSearch.getText().toString();
        }
        if (objTTNumber.isChecked()) {
            strTicketNo = objSearch.getText().toString();
        }

        // Final copies so the anonymous Thread below can capture them.
        final String accountNo = strAccountNo;
        final String phoneNo = strPhoneNo;
        final String ticketNo = strTicketNo;

        // Kept in objProgress so onDestroy can dismiss it. Cancelling only closes the dialog; the
        // worker thread keeps running and still delivers its result.
        final ProgressDialog progDailog = ProgressDialog.show(this, "Processing", "Please wait...", true);
        objProgress = progDailog;
        progDailog.setCancelable(true);
        progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                progDailog.cancel();
                progDailog.dismiss();
            }
        });
        // The network call runs off the main thread. dismiss follows every outcome, because
        // GetSearchResult catches all exceptions and always returns.
        new Thread() {
            public void run() {
                GetSearchResult(accountNo, phoneNo, ticketNo);
                progDailog.dismiss();
            }
        }.start();
    }

    /**
     * Calls the GetSearchResult SOAP operation and turns each returned row into a map for
     * MySimpleAdapter. Every outcome ends in a message: rows go to HandlerCollection, while no
     * rows or any exception go through MessageThread.
     */
    private void GetSearchResult(String accountNo, String phoneNo, String ticketNo) {


        String NAMESPACE = "http://tempuri.org/";
        String URL = strWebServiceURL;
        String SOAP_ACTION = "http://tempuri.org/GetSearchResult";

        SoapObject request = new SoapObject(NAMESPACE, "GetSearchResult");
        request.addProperty("loginId", strLoginUserId);
        request.addProperty("branchId", strBranchId);
        request.addProperty("accountNo", accountNo);
        request.addProperty("phoneNo", phoneNo);
        request.addProperty("ticketNo", ticketNo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Puts ksoap2 in its .NET compatibility mode for the ASMX endpoint.
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);


        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
        try {
            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            // Connection: Close asks the server not to keep the connection open after this call.
            headerList.add(new HeaderProperty("Connection", "Close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // The response must be a SoapObject whose children are rows; any other shape throws,
            // and the generic catch turns that into a toast.
            SoapObject result = (SoapObject) envelope.getResponse();
            // Each child is one ticket row, so the child count is the ticket count.
            intNoofTickets = result.getPropertyCount();

            if (intNoofTickets > 0) {
                // from and to are parallel arrays: "rowid" fills R.id.item1, "col_1" fills item2,
                // and so on up to "col_5" into item6.
                String[] from = {"rowid", "col_1", "col_2", "col_3", "col_4", "col_5"};
                int[] to = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};

                List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

                HashMap<String, String> map;
                SoapObject sobTemp;
                for (Integer i = 0; i < intNoofTickets; i++) {
                    // Fields are read by position, 0 to 5, not by name, so the service must return
                    // them in this order.
                    sobTemp = (SoapObject) result.getProperty(i);
                    map = new HashMap<String, String>();
                    map.put("rowid", sobTemp.getProperty(0).toString());
                    map.put("col_1", sobTemp.getProperty(1).toString());
                    map.put("col_2", sobTemp.getProperty(2).toString());
                    map.put("col_3", sobTemp.getProperty(3).toString());
                    map.put("col_4", sobTemp.getProperty(4).toString());
                    map.put("col_5", sobTemp.getProperty(5).toString());
                    fillMaps.add(map);
                }
                // Assigned on the worker thread; it only reaches listView when HandlerCollection
                // handles the message sent below.
                adapter = new MySimpleAdapter(this, fillMaps, R.layout.grid_search_item, from, to);

                Message msg = HandlerCollection.obtainMessage();
                Bundle bundle = new Bundle();
                // HandlerCollection does not read the "clear" entry; the message arriving is the
                // signal.
                bundle.putString("clear", "");
                msg.setData(bundle);
                HandlerCollection.sendMessage(msg);


            } else {
                // With zero rows HandlerCollection is not called, so listView keeps whatever
                // adapter it already had.
                MessageThread("No data found");
            }


        } catch (ConnectException e1) {
            // Refused connections and the two timeout types get fixed texts; any other failure
            // shows the exception's own message.
            MessageThread("Internet connection not available");
        } catch (SocketTimeoutException | ConnectTimeoutException e2) {
            MessageThread("Connection timed out. Please try again!");
        } catch (Exception e3) {
            MessageThread(e3.getMessage());
        }


    }

    /**
     * Walks up from the clicked button (LinearLayout, then TableRow, then TableLayout) and takes
     * the third cell of the table's second row as the symptom text, so this depends on the row
     * layout's nesting. The button's tag holds the ticket number, passed as "ttno" to
     * CloseTicketActivity.
     */
    public void btnC_click(View v) {
        LinearLayout lLayout = (LinearLayout) v.getParent();
        TableRow masterTableRow = (TableRow) lLayout.getParent();
        TableLayout ttableLayout = (TableLayout) masterTableRow.getParent();
        TableRow trSymtom = (TableRow) ttableLayout.getChildAt(1);
        TextView tvSymtom = (TextView) trSymtom.getChildAt(2);
        Intent intent = new Intent(this, CloseTicketActivity.class);
        intent.putExtra("ttno", v.getTag().toString());
        intent.putExtra("symptom_name", tvSymtom.getText().toString());
        startActivity(intent);
    }

    /**
     * Same view walk as btnC_click, but opens PendingTicketActivity.
     */
    public void btnU_click(View v) {
        LinearLayout lLayout = (LinearLayout) v.getParent();
        TableRow masterTableRow = (TableRow) lLayout.getParent();
        TableLayout ttableLayout = (TableLayout) masterTableRow.getParent();
        TableRow trSymtom = (TableRow) ttableLayout.getChildAt(1);
        TextView tvSymtom = (TextView) trSymtom.getChildAt(2);

        Intent intent = new Intent(this, PendingTicketActivity.class);
        intent.putExtra("ttno", v.getTag().toString());
        intent.putExtra("symptom_name", tvSymtom.getText().toString());
        startActivity(intent);
    }

    /**
     * Row buttons carry the ticket number in their tag; it is passed on as "ttno".
     */
    public void btnTTDetails_click(View v) {
        Intent intent = new Intent(this, CustomerAddressActivity.class);
        intent.putExtra("ttno", v.getTag().toString());
        startActivity(intent);
    }

    public void btnVOC_Click(View v) {
        Intent intent = new Intent(this, VOCActivity.class);
        intent.putExtra("ttno", v.getTag().toString());
        startActivity(intent);
    }

    public void btnRemarks_Click(View v) {
        Intent intent = new Intent(this, RemarksActivity.class);
        intent.putExtra("ttno", v.getTag().toString());
        startActivity(intent);
    }

    /**
     * This button's tag is sent as "cxip" instead of a ticket number.
     */
    public void btnP_Click(View v) {
        Intent intent = new Intent(this, CXStatusActivity.class);
        intent.putExtra("cxip", v.getTag().toString());
        startActivity(intent);
    }

    /**
     * Can be called from the worker thread, because the toast itself is shown later by objHandler
     * on the main thread.
     */
    private void MessageThread(String msg) {
        Message msgCommon = objHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("mymsg", msg);
        msgCommon.setData(bundle);
        objHandler.sendMessage(msgCommon);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Check for home page return
        if ((keyCode == KeyEvent.KEYCODE_BACK) && intStartPage == 1) {

            // Only when opened as the start page does Back ask for confirmation. YES calls
            // GlobalClass.closeAllContexts, and returning true stops the normal Back handling; in
            // every other case the key goes to the superclass.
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
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

        // MenuItems.Menu acts on the shared common_menu choices; the superclass result is still
        // returned.
        MenuItems.Menu(this, id);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still open from btnSearch_Click so it is not left attached to a
        // destroyed window.
        if (objProgress != null) {
            objProgress.dismiss();
        }
    }
}
