/*
 * Checks a splicing port by sending the typed IP address and port, along with the branch code
 * saved in shared preferences, to a SOAP web service and showing the reply. A button click
 * validates both fields, shows a cancelable progress dialog and starts a worker thread that runs
 * GetResponse. GetResponse reports every outcome through MessageThread, which posts a bundle to
 * objHandler so the label or a toast is updated on the main thread. The dialog reference is kept
 * in objProgress so onDestroy can dismiss it if the activity ends while a call is running.
 */
package com.beltavex.brmforce;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SplicingPortWiseCheckActivity extends Activity {
    /**
     * Holds the most recent progress dialog so onDestroy can dismiss it; each ping click replaces
     * it with a new one.
     */
    ProgressDialog objProgress;

    String strWebServiceURL, strBranchId;
    EditText etIpAddress, etPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalClass.setFontTheme(this);
        setContentView(R.layout.activity_splicing_port_wise_check);

        // The orientation lock depends on a global flag and is applied before any views are looked
        // up.
        if (ConstantVariables.IS_SCREEN_ROTATED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            GlobalClass.setContent(this);
        }

        strWebServiceURL = "https://soap.example/service/Service.asmx";

        etIpAddress = (EditText) findViewById(R.id.txtIPAddress);
        etPort = (EditText) findViewById(R.id.txtPort);

        SharedPreferences sharedPreferences = this.getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE);
        // Falls back to an empty string when no branch code has been saved, and that value is
        // still sent to the service.
        strBranchId = sharedPreferences.getString("branchcode", "");
    }

    /**
     * Click handler for the ping button. Blank or whitespace-only input in either field stops the
     * request with a toast and moves focus to that field. The IP address is checked first, so when
     * both fields are empty only its message shows.
     */
    public void btnPing_Click(View view)
    {
        if (etIpAddress.getText().toString().trim().length() == 0) {
            Toast.makeText(SplicingPortWiseCheckActivity.this.getApplication(), "IP Address required.", Toast.LENGTH_LONG).show();
            etIpAddress.requestFocus();
            return;
        }
        else if(etPort.getText().toString().trim().length() == 0){
            Toast.makeText(SplicingPortWiseCheckActivity.this.getApplication(), "Port required.", Toast.LENGTH_LONG).show();
            etPort.requestFocus();
            return;
        }

        final ProgressDialog progDailog = ProgressDialog.show(this, "Processing","Please wait...", true);
        objProgress = progDailog;
        // Cancelling with back only closes the dialog; the worker thread keeps running and its
        // result still reaches the handler.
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
                GetResponse();
                // Dismissed from the worker thread once GetResponse returns, whatever the outcome,
                // because GetResponse catches every exception itself.
                progDailog.dismiss();
            }
        }.start();
    }

    /**
     * Builds a SOAP 1.1 request carrying ipAddress, port and brandId and calls the service
     * synchronously on the calling thread. The field text is sent untrimmed, so spaces around a
     * value that passed validation still reach the service.
     */
    private void GetResponse(){
        String NAMESPACE = "http://tempuri.org/";
        String URL = strWebServiceURL;
        String METHOD_NAME = "GetSplicingPortWiseCheck";
        String SOAP_ACTION = "http://tempuri.org/GetSplicingPortWiseCheck";
        SoapObject objRequest = new SoapObject(NAMESPACE, METHOD_NAME);
        objRequest.addProperty("ipAddress",etIpAddress.getText().toString());
        objRequest.addProperty("port",etPort.getText().toString());
        objRequest.addProperty("brandId",strBranchId);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // dotNet mode makes ksoap2 serialize the request in the form an ASP.NET service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(objRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
        try
        {
            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            // Asks the server to close the connection after this call instead of keeping it open.
            headerList.add(new HeaderProperty("Connection", "Close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Object objResponse = envelope.getResponse();
            // The reply's string form is passed on with error code 0, which sends it to the label
            // rather than a toast.
            MessageThread(objResponse.toString(), "0");
        }
        catch (ConnectException e) {
            // Known network failures map to fixed messages with error code 1; any other exception
            // forwards its own message, which may be null.
            MessageThread("Internet connection not available", "1");
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            MessageThread("Connection timed out. Please try again!", "1");
        } catch (Exception e) {
            MessageThread(e.getMessage(), "1");
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views with the text and code that MessageThread packed.
     */
    private final Handler objHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle objBundle = msg.getData();
            TextView objResp = (TextView) findViewById(R.id.lblMessage);
            String strMsg = objBundle.getString("mymsg");
            if (objBundle.getString("errorcode") == "1") {
                Toast.makeText(SplicingPortWiseCheckActivity.this.getApplication(), strMsg, Toast.LENGTH_LONG).show();
            } else {
                objResp.setText(strMsg);
            }
        }
    };

    /**
     * Called from the worker thread; packs the text and code into a bundle and queues it on
     * objHandler instead of touching views directly.
     */
    private void MessageThread(String msg, String errorcode) {
        Message msgCommon = objHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("mymsg", msg);
        data.putString("errorcode", errorcode);
        msgCommon.setData(data);
        objHandler.sendMessage(msgCommon);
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
        // Every selected item id is handed to MenuItems.Menu before the default handling.
        MenuItems.Menu(SplicingPortWiseCheckActivity.this, id);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until the first ping; dismissing here keeps the dialog from outliving the
        // activity's window.
        if (objProgress != null) {
            objProgress.dismiss();
        }
    }
}
