/*
 * Loads a dashboard of ticket counts for the stored login user from a SOAP service on a background
 * thread and writes them into eight labels. onCreate reads preferences, underlines the two
 * reopened-count labels, shows a cancellable progress dialog and starts the worker. GetScoreCard
 * puts the values in a bundle and posts it to HandlerScoreCard, which sets the label texts on the
 * main thread, while failures reach a toast through MessageThread. The two reopened labels open
 * their ticket lists only when the count the handler wrote is above zero, and the other buttons
 * open related screens or close the app after confirmation.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class ScoreCardActivity extends Activity {
	ProgressDialog objProgress;
	/**
	 * Bundle keys must match those GetScoreCard writes; a missing key yields null text for its
	 * label.
	 */
	private final Handler HandlerScoreCard = new Handler() {
		public void handleMessage(Message msg) {
			Bundle objBundle = msg.getData();
			TextView objOpening = (TextView) findViewById(R.id.lblOpening);
			TextView objInflow = (TextView) findViewById(R.id.lblInflow);
			TextView objClosed = (TextView) findViewById(R.id.lblClosed);
			TextView objOpen = (TextView) findViewById(R.id.lblOpen);
			TextView objOpenGard = (TextView) findViewById(R.id.lblOpenGart);
			TextView objClosedGard = (TextView) findViewById(R.id.lblClosedGart);
			TextView objReopenFTD = (TextView) findViewById(R.id.lblReopenFTD);
			TextView objReopenMTD = (TextView) findViewById(R.id.lblReopenMTD);
			objOpening.setText(objBundle.getString("objOpening"));
			objInflow.setText(objBundle.getString("objInflow"));
			objClosed.setText(objBundle.getString("objClosed"));
			objOpen.setText(objBundle.getString("objOpen"));
			objOpenGard.setText(objBundle.getString("objOpenGard"));
			objClosedGard.setText(objBundle.getString("objClosedGard"));
			objReopenFTD.setText(objBundle.getString("objReopenFTD"));
			objReopenMTD.setText(objBundle.getString("objReopenMTD"));
		}
	};

	String strBranchId;
	String strLoginUserId;
	String strWebServiceURL;
	/**
	 * Kept so the click handlers can read back the counts HandlerScoreCard writes into these same
	 * labels.
	 */
	TextView objFTD;
	TextView objMTD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(ScoreCardActivity.this);
		setContentView(R.layout.fragment_score_card);
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (savedInstanceState == null) {
			GlobalClass.setContent(ScoreCardActivity.this);
		}
		strWebServiceURL = "https://fieldapp.example/mqservice/ACTService.asmx";
		GetPref();
		objFTD = (TextView) findViewById(R.id.lblReopenFTD);
		objMTD = (TextView) findViewById(R.id.lblReopenMTD);
		// OR-ing in the underline flag keeps whatever paint flags the label already had.
		objFTD.setPaintFlags(objFTD.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		objMTD.setPaintFlags(objMTD.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		final ProgressDialog progDailog = ProgressDialog.show(this,
				"Processing", "Please wait...", true);
		objProgress = progDailog;
		// Cancelling closes only the dialog; the worker still fills the labels once the response
		// arrives.
		progDailog.setCancelable(true);
		progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				progDailog.cancel();
				progDailog.dismiss();
			}
		});
		// Runs the blocking call off the main thread; the dialog is dismissed afterwards because
		// GetScoreCard catches every exception.
		new Thread() {
			public void run() {
				GetScoreCard();
				progDailog.dismiss();
			}
		}.start();
	}

	/**
	 * Calls GetNWEngDashboard and copies the first eight response properties, read by position,
	 * into a bundle for HandlerScoreCard.
	 */
	private void GetScoreCard() {
		final String NAMESPACE = "http://tempuri.org/";
		final String URL = strWebServiceURL;
		final String SOAP_ACTION = "http://tempuri.org/GetNWEngDashboard";
		final String METHOD_NAME = "GetNWEngDashboard";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Sends the login user name here, not an account id.
		request.addProperty("loginId", strLoginUserId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
				ConstantVariables.NETWORK_TIME_OUT);
		List<HeaderProperty> header;
		Message msgProfile;
		Bundle budleProfile;
		try {
			header = new ArrayList<HeaderProperty>();
			header.add(new HeaderProperty("Connection", "Close"));
			androidHttpTransport.call(SOAP_ACTION, envelope, header);
			SoapObject result = (SoapObject) envelope.getResponse();
			// Positions are fixed by the response: 0 open, 1 inflow, 2 closed, 3 open gard, 4
			// closed gard, 5 opening, 6 reopened FTD and 7 reopened MTD, which is why they are
			// read out of sequence.
			if (result.getPropertyCount() > 0) {
				msgProfile = HandlerScoreCard.obtainMessage();
				budleProfile = new Bundle();
				budleProfile.putString("objOpening", result.getProperty(5)
						.toString());
				budleProfile.putString("objInflow", result.getProperty(1)
						.toString());
				budleProfile.putString("objClosed", result.getProperty(2)
						.toString());
				budleProfile.putString("objOpen", result.getProperty(0)
						.toString());
				budleProfile.putString("objOpenGard", result.getProperty(3)
						.toString());
				budleProfile.putString("objClosedGard", result.getProperty(4)
						.toString());
				budleProfile.putString("objReopenFTD", result.getProperty(6)
						.toString());
				budleProfile.putString("objReopenMTD", result.getProperty(7)
						.toString());
				msgProfile.setData(budleProfile);
				HandlerScoreCard.sendMessage(msgProfile);
			} else
				MessageThread("Score card could not be fetched");
		} catch (ConnectException e) {
			MessageThread("Internet connection not available");
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			MessageThread("Connection timed out. Please try again!");
		} catch (Exception e) {
			// Other failures, including a response with fewer than eight properties, all show this
			// one fixed text instead of the exception's message.
			MessageThread("Score card could not be fetched");
		}
	}

	/**
	 * Missing keys yield empty strings.
	 */
	void GetPref() {
		SharedPreferences settings = getSharedPreferences(
				"ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		strBranchId = settings.getString("branchcode", "");
		strLoginUserId = settings.getString("loginusername", "");
	}

	public void btnSearch_Click(View view) {
		Intent intent = new Intent(ScoreCardActivity.this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Created on the main thread with the activity, so toasts posted from the worker are shown
	 * safely there.
	 */
	private final Handler objHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle objBundle = msg.getData();
			String strMsg = objBundle.getString("mymsg");
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Wraps the text under "mymsg" and posts it to objHandler, so the worker thread never touches
	 * the UI.
	 */
	private void MessageThread(String msg) {
		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}

	public void btnFxWiseDetails_Click(View view) {
		Intent intent = new Intent(ScoreCardActivity.this,
				FxDashboardActivity.class);
		startActivity(intent);
	}

	public void btnGartWiseTickets_Click(View view) {
		Intent intent = new Intent(ScoreCardActivity.this,
				GARTWiseTroubleTicketsActivity.class);
		startActivity(intent);
	}

	/**
	 * YES calls GlobalClass.closeAllContexts before dismissing the dialog; NO only dismisses it.
	 */
	public void btnClose_Click(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ScoreCardActivity.this);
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

	/**
	 * The empty check short-circuits before parsing, so a label not yet filled toasts "No data
	 * found". A count of "0" toasts as well, while "4" opens ReopenedFTDActivity.
	 */
	public void lblReopenFTD_Click(View v) {
		String strTemp = objFTD.getText().toString();
		if (strTemp.length() > 0 && Integer.parseInt(strTemp) > 0) {
			Intent intent = new Intent(ScoreCardActivity.this,
					ReopenedFTDActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "No data found",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same rule as lblReopenFTD_Click, but reads the MTD label and opens ReopenedMTDActivity.
	 */
	public void lblReopenMTD_Click(View v) {
		String strTemp = objMTD.getText().toString();
		if (strTemp.length() > 0 && Integer.parseInt(strTemp) > 0) {
			Intent intent = new Intent(ScoreCardActivity.this,
					ReopenedMTDActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "No data found",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are handled by the shared menu helper.
		int id = item.getItemId();
		MenuItems.Menu(this, id);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog if it is still open, so it does not outlive the activity's window.
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
