/*
 * Lets the user pick materials from a local SQLite table shown in a spinner, pair each with a
 * quantity, and collect the pairs in a hashtable keyed by material description. onCreate opens the
 * database, fills the spinner through GetMaterials, and takes the table from
 * GlobalClass.getHashTable(); if one is there it is rendered at once, otherwise an empty table is
 * started. btnAdd_Click and btnDelete_click change the table and rebuild the list through
 * ViewMaterials. btnApply_Click hands the table and a status flag back to GlobalClass and finishes
 * with result code 2; the back key is consumed, so that finish is the exit this class offers.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MaterialActivity extends Activity {
    /**
     * Opened in onCreate, queried by GetMaterials and closed in onDestroy.
     */
    SQLiteDatabase myDB;
    Spinner spnMaterial;
    EditText objQty;
    /**
     * Maps material description to quantity text, so adding a material that is already present
     * replaces its quantity instead of adding a second row.
     */
    Hashtable<String, String> htData;
    ListView listView;
    /**
     * Replaced by a new adapter on every ViewMaterials call.
     */
    MaterialAdapter adapter;

    /**
     * Built while the activity is constructed, so MessageThread's toasts are shown on that
     * thread's looper; only the "mymsg" text is read and the "error" code is ignored here.
     */
    private final Handler objHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String strMsg = msg.getData().getString("mymsg");
            Toast.makeText(getApplication(), strMsg, Toast.LENGTH_SHORT).show();
        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalClass.setFontTheme(this);
        setContentView(R.layout.activity_material);
        // The same flag the screen-rotate menu item sets, so a rotated session keeps this screen
        // in landscape.
        if (ConstantVariables.IS_SCREEN_ROTATED){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        myDB = openOrCreateDatabase("DB_ACT_UTILITIES", MODE_PRIVATE, null);
        spnMaterial = findViewById(R.id.cboMaterial);
        objQty = findViewById(R.id.etxQty);
        listView = findViewById(R.id.listview);
        GetMaterials();
        // A table handed back by an earlier visit is shown again straight away so earlier entries
        // stay visible.
        htData = GlobalClass.getHashTable();
        if (htData == null) {
            htData = new Hashtable<String, String>();
        }
        else {
            ViewMaterials();
        }
        spnMaterial.setFocusable(true);
        spnMaterial.setFocusableInTouchMode(true);
        spnMaterial.requestFocus();
    }

    /**
     * Creates the table if it is missing, so a new database gives a spinner holding only the
     * placeholder. rowid is aliased to _id because cursor adapters need that column. For example,
     * rows "Cable" and "Bolt" give spinner positions 0 "< Select >", 1 "Bolt" and 2 "Cable".
     */
    private void GetMaterials(){
        try {
            myDB.execSQL("CREATE TABLE IF NOT EXISTS TBL_MATERIALS (" +
                    "MATERIAL_DESC VARCHAR(512)" +
                    ");");

            StringBuilder sbr;
            sbr = new StringBuilder();
            sbr.append("SELECT rowid as _id, MATERIAL_DESC FROM ");
            sbr.append("TBL_MATERIALS").append(" ORDER BY MATERIAL_DESC;");

            // The cursor stays open because the spinner adapter reads from it for as long as it is
            // attached; onDestroy closes it.
            final Cursor cursor = myDB.rawQuery(sbr.toString(), new String[]{});

            // Leading placeholder row so position 0 means "nothing selected"
            MatrixCursor extras = new MatrixCursor(new String[] { "_id", "MATERIAL_DESC"});
            extras.addRow(new String[] { "0", "< Select >" });

            // The placeholder cursor comes first so it sits at position 0, which btnAdd_Click
            // treats as no selection.
            final Cursor[] cursors = { extras, cursor };
            final Cursor extendedCursor = new MergeCursor(cursors);
            final String[] from = {"MATERIAL_DESC"};

            final int[] to = {android.R.id.text1};

            final SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, from, to);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnMaterial.setAdapter(mAdapter);
        } catch (Exception ex){
            // Any failure is shown as a toast, and the spinner is then left without an adapter.
            MessageThread(ex.getMessage(), "1");
        }
    }

    /**
     * Wraps the text in a Bundle and queues it on objHandler, so the toast appears once the
     * handler's looper processes it, not during this call.
     */
    private void MessageThread(String msg, String errorCode){
        Message msgCommon = objHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("mymsg", msg);
        bundle.putString("error", errorCode);
        msgCommon.setData(bundle);
        objHandler.sendMessage(msgCommon);
    }

    /**
     * Position below 1 means the placeholder is selected. Quantity is refused only when empty or
     * exactly "0", so "00" passes. The key is read from the selected view's text, not from the
     * cursor; selecting "Bolt" with 5 stores {"Bolt"="5"}, and adding "Bolt" with 3 later turns it
     * into {"Bolt"="3"}.
     */
    public void btnAdd_Click(View v){
        if (spnMaterial.getSelectedItemPosition() < 1){
            MessageThread("Material selection required", "1");
            spnMaterial.requestFocus();
        } else {
            if (objQty.getText().length() < 1 || "0".equals(objQty.getText().toString())){
                MessageThread("Quantity required", "1");
                objQty.requestFocus();
            } else {
                TextView tvMat = (TextView) spnMaterial.getSelectedView();
                htData.put(tvMat.getText().toString(), objQty.getText().toString());
                ViewMaterials();
                // Clears the inputs and returns to the placeholder, ready for the next entry.
                objQty.setText("");
                spnMaterial.setSelection(0);
                spnMaterial.requestFocus();
            }
        }
    }

    /**
     * Copies each table entry into a map with the description under "rowid" and the quantity under
     * "col_1", the keys MaterialAdapter reads. Rows follow Hashtable iteration order, not the
     * order they were added.
     */
    private void ViewMaterials(){
        String[] from = { "rowid", "col_1" };
        int[] to = { R.id.item1, R.id.item2 };

        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

        Set<Map.Entry<String, String>> set = htData.entrySet();
        Iterator<Map.Entry<String, String>> iter = set.iterator();
        while (iter.hasNext()){
            Map.Entry<String, String> entry = iter.next();
            HashMap<String, String> map1 = new HashMap<>();
            map1.put("rowid", entry.getKey().toString());
            map1.put("col_1", entry.getValue().toString());
            fillMaps.add(map1);
        }

        adapter = new MaterialAdapter(this, fillMaps, R.layout.grid_material, from, to);
        listView.setAdapter(adapter);
    }

    /**
     * Stores the table in GlobalClass even when empty. The status is true when there is at least
     * one entry; otherwise it follows the "no material used" checkbox.
     */
    public void btnApply_Click(View v){
        CheckBox chkStatus = findViewById(R.id.chkNoMaterialUsed);
        GlobalClass.setHashTable(htData);
        if (htData != null && htData.size()>0) {
            GlobalClass.setMaterialStatus(true);
        }
        else
            GlobalClass.setMaterialStatus(chkStatus.isChecked());
        Intent intent = new Intent();
        setResult(2, intent);
        finish();
    }

    public void btnDelete_click(View v){
        // The tag is the description key that MaterialAdapter put on the row's delete button.
        htData.remove(v.getTag().toString());
        ViewMaterials();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it does not close this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this activity adds nothing to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is missing when GetMaterials failed; otherwise closing the MergeCursor also
        // closes the query cursor and the placeholder.
        if (spnMaterial.getAdapter() != null) {
            ((SimpleCursorAdapter) spnMaterial.getAdapter()).getCursor().close();
        }
        // Closed last, once the cursor that reads from it is closed.
        myDB.close();
    }
}
