/*
 * Closes a trouble ticket by sending a resolution, remarks, materials used, two location answers
 * and the device's coordinates to a SOAP service. onCreate takes the ticket number and symptom
 * from the launching intent, opens the local database and lists that symptom's resolutions behind
 * a "< Select >" row. When Play services are available it also builds a location client whose
 * callbacks keep latitude and longitude current while the activity is visible. btnMaterial_Click
 * and onActivityResult exchange the material table with MaterialActivity through GlobalClass.
 * btnSave_Click requires every field, a material choice and a non-zero latitude, then runs
 * SaveTTClosure on a worker thread, which finishes the activity on success.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CloseTicketActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener{
	/**
	 * Keeps the last progress dialog shown by btnSave_Click so onDestroy can dismiss it while the
	 * worker thread is still running.
	 */
	ProgressDialog objProgress;

	TextView objView;
	EditText objTicketNumber, objRemarks;
	Spinner spnResolution, spnIsCustLocation, spnIsCXLocation;
	Button objMaterial;
	
	String strLoginUserId, strAccountId, strBranchId;
	String strSymptomName;
	String strWebServiceURL;
	
	/**
	 * Opened in onCreate; GetResolution reads it on the main thread and GetResolutionCode reads it
	 * from the worker thread during a save.
	 */
	SQLiteDatabase myDB;
	
	/**
	 * Key/value pairs returned by MaterialActivity through GlobalClass; null until that activity
	 * returns with result code 2, and serialised by SaveTTClosure.
	 */
	Hashtable<String, String> htData;
	/**
	 * Starts false in onCreate and is refreshed from GlobalClass after MaterialActivity returns;
	 * saving is refused while it is false.
	 */
	Boolean blnNoMaterialUsed;
	
	private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    
    private boolean mRequestingLocationUpdates = false;
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    
    // Location updates intervals in ms
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FATEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 2; // 2 meters
    
    // Current location co-ordinates
    double latitude=0;
    /**
     * Zero means no fix yet; btnSave_Click tests latitude against 0 to block saving until
     * displayLocation has stored a location.
     */
    double longitude=0;
    
    // UI elements
    TextView tvGeocoordinates;
	
	/**
	 * Bound to the main thread's looper, so status text posted from the worker thread can update
	 * the label and show a toast.
	 */
	private final Handler objHandler = new Handler() {
		 public void handleMessage(Message msg) {
			// Extract data included in the Message
			Bundle objBundle = msg.getData();
			String strMsg = objBundle.getString("mymsg");
			objView.setTextColor(Color.YELLOW);
			objView.setText(strMsg);
			Toast.makeText(getApplication(), strMsg, Toast.LENGTH_SHORT)
					.show();

		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalClass.setFontTheme(this);
		
		setContentView(R.layout.fragment_close_ticket);
		
		blnNoMaterialUsed= false;
		
		if (ConstantVariables.IS_SCREEN_ROTATED) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
		
		if(savedInstanceState == null) {
			GlobalClass.setContent(this);
		}	
		
		strWebServiceURL = "https://service.example/mqservice/Service.asmx";
		
		objView = (TextView) findViewById(R.id.lblMessage2);
		objTicketNumber = (EditText) findViewById(R.id.txtTTNumber);
		// Prefilled from the intent's "ttno" extra; the value sent is whatever the field holds at
		// save time.
		objTicketNumber.setText(getIntent().getStringExtra("ttno"));
		
		// Chooses which resolution category GetResolution lists; if the extra is absent,
		// String.valueOf turns null into the text "null", which is then used as the category.
		strSymptomName = getIntent().getStringExtra("symptom_name");
		
		spnResolution = (Spinner) findViewById(R.id.cboResolution);
		objMaterial = (Button) findViewById(R.id.btnMaterial);
		objRemarks = (EditText) findViewById(R.id.txtRemarks);
		
		spnIsCustLocation = (Spinner) findViewById(R.id.cboIsCustomerLocation);
		spnIsCXLocation = (Spinner) findViewById(R.id.cboIsCXLocation);
		tvGeocoordinates = (TextView) findViewById(R.id.lblGeocoordinates);
		
		// Creates the database file if it does not exist; GetResolution creates the table inside
		// it.
		myDB = openOrCreateDatabase("DB_ACT_UTILITIES", MODE_PRIVATE, null);
		
		GetPref();
		

		// A spinner reports a selection for its initial position when an adapter is attached; this
		// listener only records that adapter on that first call and takes no other action.
		spnResolution
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			protected Adapter initializedAdapter = null;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The first call after an adapter is set only records that adapter
				if (initializedAdapter != parent.getAdapter()) {
					initializedAdapter = parent.getAdapter();
					return;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	
		});
		
		
		// Must follow the assignment of strSymptomName above, since the query filters on it.
		GetResolution();
		
		// When Play services are missing, no client is built, the location methods skip their
		// work, latitude stays 0 and every save is refused.
		if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();
            createLocationRequest();
        }

	}
	
	/**
	 * resolutionId is the RESOLUTION_ID of the selected spinner row, so a matching row is
	 * expected; the method returns the RESOLUTION_CODE of the first row found.
	 */
	private String GetResolutionCode(String resolutionId) {
		StringBuilder sbr = new StringBuilder();
		sbr.append("SELECT RESOLUTION_CODE FROM ");
		sbr.append("TBL_RESOLUTION");
		sbr.append(" WHERE RESOLUTION_ID = " + resolutionId);

		Cursor cursor = myDB.rawQuery(sbr.toString(), new String[] {});
		cursor.moveToFirst();
		
		String strReturn = cursor.getString(0);
		
		cursor.close();
		
		return strReturn;
	}

	/**
	 * Creates the table if missing so the first query works on an empty table, and aliases
	 * RESOLUTION_ID as _id because SimpleCursorAdapter needs that column. A one-row MatrixCursor
	 * is merged in front of the results, so with two matching resolutions the spinner shows the
	 * placeholder at position 0 and the real rows at positions 1 and 2, each with its
	 * RESOLUTION_ID as item id.
	 */
	private void GetResolution() {

		
		try {
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "TBL_RESOLUTION"
					+ " (RESOLUTION_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CATEGORY VARCHAR(512), RESOLUTION VARCHAR(512), RESOLUTION_CODE VARCHAR(512));");
			
			StringBuilder sbr = new StringBuilder();
			sbr.append("SELECT RESOLUTION_ID as _id, RESOLUTION FROM ");
			sbr.append("TBL_RESOLUTION");
			sbr.append(" WHERE CATEGORY = ? ORDER BY RESOLUTION;");

			Cursor cursor = myDB.rawQuery(sbr.toString(), new String[] { String.valueOf(strSymptomName) });

			MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id",
			        "RESOLUTION" });
			// The placeholder sits at position 0, which btnSave_Click rejects by requiring a
			// position of at least 1.
			matrixCursor.addRow(new Object[] { "0", "< Select >" });
			Cursor[] cursors={matrixCursor, cursor};
			Cursor extendedCursor=new MergeCursor(cursors);
			
			String[] from = { "RESOLUTION" };
			int[] to = { android.R.id.text1 };
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, extendedCursor, from, to);

			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnResolution.setAdapter(mAdapter);
			
		} catch (Exception e) {
			MessageThread(e.getMessage(), "1");
		}
	}
	
	private void MessageThread(String msg, String errorCode) {

		Message msgCommon = objHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("mymsg", msg);
		bundle.putString("error", errorCode);
		msgCommon.setData(bundle);
		objHandler.sendMessage(msgCommon);
	}

	/**
	 * Checks run in order and stop at the first failure. The two location spinners are rejected
	 * when their text is empty or "<Select>"; material status and a non-zero latitude are checked
	 * last, and only then does the request run on a worker thread.
	 */
	public void btnSave_Click(View v) {

		if (spnResolution.getSelectedItemPosition() < 1) {
			MessageThread("Resolution required", "1");
			spnResolution.requestFocus();
		} else if (objRemarks.getText().toString().length() == 0) {
			MessageThread("Remarks required", "1");
			objRemarks.setFocusable(true);
		} else if (spnIsCustLocation.getSelectedItem().toString().equals("")
				|| spnIsCustLocation.getSelectedItem().toString().equals("<Select>")) {

			MessageThread("Is this Customer Location required", "1");
			spnIsCustLocation.requestFocus();
		} else if (spnIsCXLocation.getSelectedItem().toString().equals("")
				|| spnIsCXLocation.getSelectedItem().toString().equals("<Select>")) {

			MessageThread("Is this CX Location required", "1");
			spnIsCXLocation.requestFocus();
		} else if (blnNoMaterialUsed == false) {
			
			MessageThread("No Material you have selected.", "1");
		} else if (latitude == 0) {
			GPSService objGps = new GPSService(CloseTicketActivity.this);
			MessageThread("Could not get the Location, Make sure Location is enabled and try in Outdoor area.", "1");
		} else 	{
			
			final ProgressDialog progDailog = ProgressDialog.show(this, "Processing",
					"Please wait...", true);
			objProgress = progDailog;
			progDailog.setCancelable(true);
			progDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progDailog.cancel();
					progDailog.dismiss();
				}
			});

			// Keeps the network call off the main thread; SaveTTClosure catches exceptions around
			// the call, and the dialog is dismissed when it returns.
			new Thread() {
				public void run() {
					 
					SaveTTClosure();
					 
					progDailog.dismiss();

				}
			}.start();

		}

	}

	private void SaveTTClosure() {

		// The item id at the selected position is the _id column of the merged cursor, that is the
		// row's RESOLUTION_ID.
		Long lngResolution = spnResolution.getItemIdAtPosition(spnResolution
				.getSelectedItemPosition());
		
		String strMaterialUtilisation="";
		
		
		if (htData !=null) {
			if (htData.size() > 0) {
				Set<Entry<String,String>> set = htData.entrySet();
				Iterator<Entry<String,String>> iterator = set.iterator();
		      while(iterator.hasNext()){
		         Map.Entry mentry = iterator.next();
		         
		         // The separator is added only before the second and later entries, so the string
		         // never starts with "$$".
		         if (strMaterialUtilisation.length() > 0) {
		        	 strMaterialUtilisation+= "$$" + mentry.getKey().toString() + "@@" + mentry.getValue().toString();
		         } 
		         else {
		        	strMaterialUtilisation+= mentry.getKey().toString() + "@@" + mentry.getValue().toString(); 
		         }
		         
		         
		      }
			}
		}
		
		if (strMaterialUtilisation.length() == 0)
			strMaterialUtilisation="n";

		String NAMESPACE = "http://tempuri.org/";
		String URL = strWebServiceURL;
		String SOAP_ACTION = "http://tempuri.org/InsertTTClosure";

		SoapObject request = new SoapObject(NAMESPACE, "InsertTTClosure");
		
		request.addProperty("opCode", ConstantVariables.CLOSE_TICKET);
		request.addProperty("loginId", strAccountId);
		request.addProperty("ticketNo", objTicketNumber.getText().toString());
		request.addProperty("resolutionCode", GetResolutionCode(lngResolution.toString()));
		request.addProperty("remakrs", objRemarks.getText().toString());
		request.addProperty("materialValue", strMaterialUtilisation);
		// Coordinates are sent as Double.toString text, for example 12.5 becomes "12.5".
		request.addProperty("latitude", Double.toString(latitude));
		request.addProperty("longitude", Double.toString(longitude));
		request.addProperty("isCustomerLocation", spnIsCustLocation.getSelectedItem().toString());
		request.addProperty("isCXLocation", spnIsCXLocation.getSelectedItem().toString());
		

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, ConstantVariables.NETWORK_TIME_OUT);
			try {

				List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
				headerList.add(new HeaderProperty("Connection", "Close"));

				androidHttpTransport.call(SOAP_ACTION, envelope ,headerList);
				SoapObject result = (SoapObject) envelope.getResponse(); 

				if (result.getPropertyCount() > 0) {

					if (result.getProperty(0).toString().equalsIgnoreCase("success")) {

						// The toast uses the application context and is queued before finish, so
						// the message still appears after the activity closes.
						MessageThread("Ticket closed successfully.", "1");
						 
						finish();
						
					} else {
						MessageThread(result.getProperty(0).toString(), "1");
					}
				} else {
					MessageThread("Ticket could not be closed", "0");
				}

			} catch (java.net.ConnectException e) {
				MessageThread("Internet connection not available", "1");
			} 
			catch (SocketTimeoutException | ConnectTimeoutException e) {
				MessageThread("Connection timed out. Please try again!", "1");
			}catch (Exception e) {
				MessageThread(e.getMessage(), "1");
			}
		
	}
	
	
	/**
	 * Loads branch, login name and account id; the account id is what SaveTTClosure sends as
	 * loginId.
	 */
	void GetPref()
	{
		SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
		strBranchId = settings.getString("branchcode", "");
        strLoginUserId = settings.getString("loginusername", "");
        strAccountId = settings.getString("accountid", "");
	}
	
	/**
	 * Passes the current table to MaterialActivity through GlobalClass's static state and resets
	 * the material status to false, so the save check depends only on what MaterialActivity sets
	 * before returning.
	 */
	public void btnMaterial_Click(View v) {
		
		GlobalClass.setHashTable(htData);
		GlobalClass.setMaterialStatus(false);
		
		Intent intent = new Intent(this, MaterialActivity.class);
		intent.setFlags(0);
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts to result code 2 rather than the request code. The material status is always
		// taken; the button text is rebuilt only for a non-null table, one "key (value)" line per
		// entry, for example "A (2)\nB (1)\n".
		if (resultCode == 2) {
			htData = GlobalClass.getHashTable();
			blnNoMaterialUsed = GlobalClass.getMaterialStatus();
			if (htData != null) {
				String strTemp="";
				Set<Entry<String,String>> set = htData.entrySet();
				Iterator<Entry<String,String>> iterator = set.iterator();
		      while(iterator.hasNext()){
		         Map.Entry mentry = iterator.next();
		         strTemp +=  mentry.getKey().toString() + " (" + mentry.getValue().toString() + ")\n";
		      }
		      objMaterial.setText(strTemp);
			}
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
		// Handle action bar item clicks here.
		int id = item.getItemId();

		MenuItems.Menu(this, id);

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * displayLocation reads the client's last known location again, which replaces the location
	 * just assigned.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Assign the new location
        mLastLocation = location;
        
        // Only update location on change
        displayLocation();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	/**
	 * Reads a first fix immediately, then starts periodic updates now that the client is
	 * connected.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		// Once connected with google api, get the location
        displayLocation();

        startLocationUpdates();
		
	}

	/**
	 * Reconnecting triggers onConnected again, which restarts updates.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// Connect client to google play service 
        mGoogleApiClient.connect();
		
	}
	
	/**
	 * When no fix is available, latitude and longitude keep their previous values (0 until the
	 * first fix), so saving stays blocked.
	 */
	private void displayLocation() {

        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();

            tvGeocoordinates.setText(latitude + ", " + longitude);

        } else {

            tvGeocoordinates.setText("(Couldn't get the location. Make sure location is enabled on the device)");
			Toast.makeText(getApplicationContext(),"Couldn't get the location. Make sure location is enabled on the device",Toast.LENGTH_SHORT).show();
			GPSService objGps=new GPSService(this);
        }
    }

	/**
	 * Does nothing until the client is connected; when onResume runs before the connection
	 * completes, onConnected starts the updates instead.
	 */
	protected void startLocationUpdates() {

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mGoogleApiClient, mLocationRequest, this);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
    }
    
    /**
     * Returns true only when Play services report success. A recoverable error shows the
     * platform's error dialog with request code 1000; an unrecoverable one closes the activity; an
     * exception shows a toast. In all these cases it returns false.
     */
    private boolean checkPlayServices() {
    	
		boolean status = false;
		try {
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();

				} else {
					Toast.makeText(getApplicationContext(),
							"This device is not supported.", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			} else {
				status = true;
			}
		} catch (Exception e) {
			
			Toast.makeText(getApplicationContext(),
					e.getMessage().toString(), Toast.LENGTH_LONG)
					.show();
		}

		return status;
    }
    
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }
    
    /**
     * Asks for high-accuracy updates every UPDATE_INTERVAL ms, no faster than FATEST_INTERVAL ms,
     * and only after a move of at least DISPLACEMENT metres.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }
    
    /**
     * Paired with startLocationUpdates: updates stop in onPause and restart in onResume.
     */
    protected void stopLocationUpdates() {
    	 

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
    }
    
    /**
     * Connecting here leads to onConnected; onStop disconnects, so the client is connected only
     * while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();    
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
       }

	/**
	 * Dismissing here keeps a still-open dialog from outliving its window when the activity is
	 * destroyed during a save.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (objProgress != null) {
			objProgress.dismiss();
		}
	}
}
