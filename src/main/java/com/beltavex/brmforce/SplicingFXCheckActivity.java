/*
 * Sends an IP address and the stored branch code to the GetSplicingFXCheck SOAP operation and
 * shows the reply. btnPing_Click checks the input, shows a progress dialog and runs GetResponse on
 * a background thread. GetResponse hands its outcome to MessageThread, which adds an error code
 * and posts both to objHandler on the main thread. Depending on that code, objHandler shows the
 * text either in lblMessage or as a toast.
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
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SplicingFXCheckActivity extends Activity {
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    ProgressDialog objProgress;

    EditText etIpAddress;
    /**
     * The branch code is read once in onCreate and sent with every request.
     */
    String strWebServiceURL, strBranchId;

    //Handler to update UI.
    private final Handler objHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The bundle carries "mymsg" and "errorcode", both put there by MessageThread.
            Bundle objBundle = msg.getData();
            TextView objResp = (TextView) findViewById(R.id.lblMessage);

            String strMsg = objBundle.getString("mymsg");
            if (objBundle.getString("errorcode") == "1") {
                Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
            } else {
                objResp.setText(strMsg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        GlobalClass.setFontTheme(this);
        setContentView(R.layout.activity_splicing_fxcheck);

        if (ConstantVariables.IS_SCREEN_ROTATED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (savedInstanceState == null) {
            GlobalClass.setContent(this);
        }


        strWebServiceURL = "https://service.example/mqservice/MainService.asmx";
        etIpAddress = (EditText) findViewById(R.id.txtIPAddress);
        // A missing branch code becomes an empty string, which is still sent.
        strBranchId = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE).getString("branchcode", "");
    }


    public void btnPing_Click(View v) {

        // Whitespace-only input is rejected because the text is trimmed here; GetResponse still
        // sends the untrimmed text.
        if (etIpAddress.getText().toString().trim().length() == 0) {
            Toast.makeText(getApplication(), "IP Address required.", Toast.LENGTH_LONG).show();
            etIpAddress.requestFocus();
            return;
        }
        // Cancelling only hides the dialog; the request thread keeps running and still posts its
        // result.
        final ProgressDialog progDailog = ProgressDialog.show(this, "Processing", "Please wait...", true);
        objProgress = progDailog;
        progDailog.setCancelable(true);
        progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                progDailog.cancel();
                progDailog.dismiss();
            }
        });
        // The SOAP call runs off the main thread. The dialog is dismissed after GetResponse
        // returns, which also covers failures because GetResponse catches every exception.
        new Thread() {
            public void run() {
                GetResponse();
                progDailog.dismiss();
            }
        }.start();

    }

    /**
     * Builds the request, makes the call and reports through MessageThread: "0" with the reply
     * text on success, "1" with an error text on failure.
     */
    private void GetResponse() {

        String NAMESPACE = "http://tempuri.org/";
        String URL = strWebServiceURL;
        String SOAP_ACTION = "http://tempuri.org/GetSplicingFXCheck";

        SoapObject request = new SoapObject(NAMESPACE, "GetSplicingFXCheck");
        request.addProperty("ipAddress", etIpAddress.getText().toString());
        // The service parameter is named "brandId"; it must match the operation's signature
        // exactly.
        request.addProperty("brandId", strBranchId);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
        try {
            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "Close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // getResponse returns the first body value, whatever its type, and toString below
            // turns it into the text that is shown.
            Object result = envelope.getResponse();


            MessageThread(result.toString(), "0");

        } catch (ConnectException e1) {
            // Refused connections and the two timeout types get fixed texts; any other failure
            // shows the exception's own message.
            MessageThread("Internet connection not available", "1");
        } catch (SocketTimeoutException | ConnectTimeoutException e2) {
            MessageThread("Connection timed out. Please try again!", "1");
        } catch (Exception e3) {
            MessageThread(e3.getMessage(), "1");
        }

    }


    /**
     * Both values travel as strings in the bundle: "0" marks a normal reply and "1" an error.
     */
    private void MessageThread(String msg, String errorCode) {
        Message msgCommon = objHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("mymsg", msg);
        bundle.putString("errorcode", errorCode);
        msgCommon.setData(bundle);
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
        int id = item.getItemId();

        MenuItems.Menu(this, id);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still open from btnPing_Click so it is not left attached to a
        // destroyed window.
        if (objProgress != null) {
            objProgress.dismiss();
        }
    }
}
