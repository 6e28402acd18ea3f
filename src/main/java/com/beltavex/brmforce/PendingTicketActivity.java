/*
 * Lets the user set a new ETR for one ticket and send it to a SOAP service. onCreate fills the
 * reason spinner from the local TBL_COMMENTS rows whose category is the ticket's symptom. calETR
 * is the one time value that both the interval spinner and the date and time pickers write into,
 * and ShowETR copies it into the ETR field. Saving checks the form, then runs UpdateETR on a
 * worker thread. Every result or error comes back through objHandler as a toast, and success also
 * finishes the screen.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Updates the ETR of a pending ticket: a reason from the downloaded comments of the ticket's
 * symptom, a comment, and the ETR as an interval from now or as a date and time.
 */
public class PendingTicketActivity extends Activity {
	/**
	 * Kept so onDestroy can dismiss the progress dialog if the screen is destroyed while a save is
	 * still running.
	 */
	ProgressDialog objProgress;

	EditText objTicketNumber, objComment, objETR;
	Spinner spnReason, spnInterval;
	RadioButton rbnInterval, rbnAbsoluteTime;

	String strAccountId;
	String strSymptomName;
	String strWebServiceURL;

	SQLiteDatabase myDB;
	/**
	 * Starts at the moment the activity is built. An interval pick replaces it, while date and
	 * time picks change only their own fields.
	 */
	Calendar calETR = Calendar.getInstance();

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there. The
	 * worker thread can then show toasts by posting messages instead of touching the UI itself.
	 */
	private final Handler objHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strMsg = msg.getData().getString("mymsg");
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);

		setContentView(R.layout.fragment_pending_ticket);

		// Follows the app-wide rotation flag, so once it is on every screen opens in landscape.
		if (ConstantVariables.IS_SCREEN_ROTATED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (savedInstanceState == null) {
			GlobalClass.setContent(this);
		}

		strWebServiceURL = "https://service.example/mqservice/Service.asmx";

		objTicketNumber = (EditText) findViewById(R.id.txtTTNumber);
		objTicketNumber.setText(getIntent().getStringExtra("ttno"));
		strSymptomName = getIntent().getStringExtra("symptom_name");

		spnReason = (Spinner) findViewById(R.id.cboReason);
		objComment = (EditText) findViewById(R.id.txtCommentNotes);
		objETR = (EditText) findViewById(R.id.txtETR);
		spnInterval = (Spinner) findViewById(R.id.cboInterval);
		rbnInterval = (RadioButton) findViewById(R.id.rbnInterval);
		rbnAbsoluteTime = (RadioButton) findViewById(R.id.rbnAbsoluteTime);

		myDB = openOrCreateDatabase("DB_ACT_UTILITIES", MODE_PRIVATE, null);

		GetPref();
		GetReason();

		spnInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is "< Select >"
				if (position > 0) {
					// Reset to now first so that picks don't stack: choosing 4 at 10:15 gives
					// 14:15, and choosing 2 after that gives 12:15, not 16:15.
					calETR = Calendar.getInstance();
					// Spinner entries are read as whole hours, and Calendar rolls the date over,
					// so 6 hours from 22:00 is 04:00 the next day.
					calETR.add(Calendar.HOUR_OF_DAY,
							Integer.parseInt(parent.getItemAtPosition(position).toString()));
					rbnInterval.setChecked(true);
					ShowETR();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void GetReason() {
		try {
			// Creating the table if it is missing lets the query run before any comments have been
			// downloaded; the spinner then holds only the placeholder.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "TBL_COMMENTS"
					+ " (COMMENT_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CATEGORY VARCHAR(512), COMMENTS VARCHAR(512), COMMENT_CODE VARCHAR(512));");

			// COMMENT_ID is aliased to _id because SimpleCursorAdapter needs that column, and that
			// id is what getSelectedItemId returns later. String.valueOf turns a missing symptom
			// extra into the four-letter text null, so rawQuery never receives a null bind
			// argument.
			Cursor cursor = myDB.rawQuery("SELECT COMMENT_ID as _id, COMMENTS FROM TBL_COMMENTS"
					+ " WHERE CATEGORY = ? ORDER BY COMMENTS;", new String[] { String.valueOf(strSymptomName) });

			MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "COMMENTS" });
			matrixCursor.addRow(new Object[] { "0", "< Select >" });
			// The one-row MatrixCursor comes first, so position 0 is always the placeholder and
			// real comments start at 1; the save check depends on this.
			Cursor extendedCursor = new MergeCursor(new Cursor[] { matrixCursor, cursor });

			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, extendedCursor,
					new String[] { "COMMENTS" }, new int[] { android.R.id.text1 });
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnReason.setAdapter(mAdapter);
		} catch (Exception e) {
			MessageThread(e.getMessage());
		}
	}

	/**
	 * Maps the spinner's selected _id back to the code the service expects. It reads only the
	 * first row and closes the cursor before returning.
	 */
	private String GetReasonCode(String commentId) {
		Cursor cursor = myDB.rawQuery("SELECT COMMENT_CODE FROM TBL_COMMENTS WHERE COMMENT_ID = ?",
				new String[] { commentId });
		cursor.moveToFirst();
		String strReturn = cursor.getString(0);
		cursor.close();
		return strReturn;
	}

	private void ShowETR() {
		// Writes year, month, day, 24-hour hour and minute with Locale.US digits. Any seconds in
		// calETR are dropped, and this text is exactly what gets sent as etr.
		objETR.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calETR.getTime()));
	}

	public void btnDate_Click(View v) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months count from zero, as Calendar's do, so they pass straight
				// through; the hour and minute are kept.
				calETR.set(year, month, dayOfMonth);
				rbnAbsoluteTime.setChecked(true);
				ShowETR();
			}
		}, calETR.get(Calendar.YEAR), calETR.get(Calendar.MONTH),
				calETR.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void btnTime_Click(View v) {
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calETR.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calETR.set(Calendar.MINUTE, minute);
				rbnAbsoluteTime.setChecked(true);
				ShowETR();
			}
		}, calETR.get(Calendar.HOUR_OF_DAY), calETR.get(Calendar.MINUTE), true).show();
	}

	public void btnSave_Click(View v) {
		// The checks run in order and stop at the first failure. A position below 1 means the
		// placeholder or no selection. Only the ETR text is checked, not which radio button is on.
		if (spnReason.getSelectedItemPosition() < 1) {
			MessageThread("Reason required");
			spnReason.requestFocus();
		} else if (objComment.getText().toString().length() == 0) {
			MessageThread("Comment required");
			objComment.requestFocus();
		} else if (objETR.getText().toString().length() == 0) {
			MessageThread("ETR required");
		} else {
			final ProgressDialog progDailog = ProgressDialog.show(this, "Processing",
					"Please wait...", true);
			objProgress = progDailog;
			// Cancelling only closes the dialog. The worker thread still finishes the call, and
			// its toast still appears.
			progDailog.setCancelable(true);
			progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progDailog.cancel();
					progDailog.dismiss();
				}
			});

			// The SOAP call runs off the main thread because Android rejects network access there.
			// The dialog is dismissed when UpdateETR returns, whatever the result.
			new Thread() {
				public void run() {
					UpdateETR();
					progDailog.dismiss();
				}
			}.start();
		}
	}

	private void UpdateETR() {
		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/UpdateETR";

		SoapObject request = new SoapObject(NAMESPACE, "UpdateETR");
		request.addProperty("opCode", ConstantVariables.ETR_UPDATE);
		request.addProperty("loginId", strAccountId);
		request.addProperty("ticketNo", objTicketNumber.getText().toString());
		request.addProperty("reasonCode", GetReasonCode(Long.toString(spnReason.getSelectedItemId())));
		request.addProperty("comments", objComment.getText().toString());
		request.addProperty("etr", objETR.getText().toString());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 encode the request in the style ASP.NET services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
		try {
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			headerList.add(new HeaderProperty("Connection", "Close"));

			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
			SoapObject result = (SoapObject) envelope.getResponse();

			// The save counts as done, and the screen closes, only when the first property equals
			// success in any letter case. Any other first property is shown as it is, and an empty
			// answer gets a fixed failure text.
			if (result.getPropertyCount() > 0
					&& result.getProperty(0).toString().equalsIgnoreCase("success")) {
				MessageThread("ETR updated successfully.");
				finish();
			} else if (result.getPropertyCount() > 0) {
				MessageThread(result.getProperty(0).toString());
			} else {
				MessageThread("ETR could not be updated");
			}
		} catch (java.net.ConnectException e) {
			MessageThread("Internet connection not available");
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			MessageThread("Connection timed out. Please try again!");
		} catch (Exception e) {
			MessageThread(e.getMessage());
		}
	}

	void GetPref() {
		SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		strAccountId = settings.getString("accountid", "");
	}

	/**
	 * Wraps the text in a message for objHandler, so any thread can call it.
	 */
	private void MessageThread(String msg) {
		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// MenuItems.Menu handles every item id, and the platform's own handling still runs
		// afterwards.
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
