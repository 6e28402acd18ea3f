/*
 * Binds one search result row: on a fresh view it inflates grid_search_item, then on fresh and
 * recycled views alike it fills six text fields and tags six buttons from the row map. Five
 * buttons carry the "rowid" value and the P button carries "col_2", so a click handler can tell
 * from the tag alone which record it belongs to. Each row map must hold "rowid" and "col_1"
 * through "col_5".
 */
package com.beltavex.brmforce;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
    private final Context context;
    private List<Map<String, Object>> data;
    private int resource;
    private String[] from;
    private int[] to;

    /**
     * Passes everything to SimpleAdapter, whose getItem later returns the row maps that getView
     * reads.
     */
    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = (List<Map<String, Object>>) data;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated only when the list has none to reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_search_item, null);
            Button btnTempC = convertView.findViewById(R.id.btnC);
            Button btnTempU = convertView.findViewById(R.id.btnU);
            Button btnTempA = convertView.findViewById(R.id.btnTTDetails);
            Button btnTempVOC = convertView.findViewById(R.id.btnVOC);
            Button btnTempRemarks = convertView.findViewById(R.id.btnRemarks);
            Button btnTempP = convertView.findViewById(R.id.btnP);
            TextView tvItem1 = convertView.findViewById(R.id.item1);
            TextView tvItem2 = convertView.findViewById(R.id.item2);
            TextView tvItem3 = convertView.findViewById(R.id.item3);
            TextView tvItem4 = convertView.findViewById(R.id.item4);
            TextView tvItem5 = convertView.findViewById(R.id.item5);
            TextView tvItem6 = convertView.findViewById(R.id.item6);
            // The cast works only when the caller's list holds HashMap instances.
            HashMap<String, String> rowItem = (HashMap<String, String>) getItem(position);
            btnTempC.setTag(rowItem.get("rowid").toString());
            btnTempU.setTag(rowItem.get("rowid").toString());
            btnTempA.setTag(rowItem.get("rowid").toString());
            btnTempVOC.setTag(rowItem.get("rowid").toString());
            btnTempRemarks.setTag(rowItem.get("rowid").toString());
            // The P button differs from the other five: its tag is the "col_2" value, the same
            // value shown in item3.
            btnTempP.setTag(rowItem.get("col_2").toString());
            tvItem1.setText(rowItem.get("rowid").toString());
            tvItem2.setText(rowItem.get("col_1").toString());
            tvItem3.setText(rowItem.get("col_2").toString());
            tvItem4.setText(rowItem.get("col_3").toString());
            tvItem5.setText(rowItem.get("col_4").toString());
            tvItem6.setText(rowItem.get("col_5").toString());
        }
        else {
            Button btnTempC = convertView.findViewById(R.id.btnC);
            Button btnTempU = convertView.findViewById(R.id.btnU);
            Button btnTempA = convertView.findViewById(R.id.btnTTDetails);
            Button btnTempVOC = convertView.findViewById(R.id.btnVOC);
            Button btnTempRemarks = convertView.findViewById(R.id.btnRemarks);
            Button btnTempP = convertView.findViewById(R.id.btnP);
            TextView tvItem1 = convertView.findViewById(R.id.item1);
            TextView tvItem2 = convertView.findViewById(R.id.item2);
            TextView tvItem3 = convertView.findViewById(R.id.item3);
            TextView tvItem4 = convertView.findViewById(R.id.item4);
            TextView tvItem5 = convertView.findViewById(R.id.item5);
            TextView tvItem6 = convertView.findViewById(R.id.item6);
            HashMap<String, String> rowItem = (HashMap<String, String>) getItem(position);
            btnTempC.setTag(rowItem.get("rowid").toString());
            btnTempU.setTag(rowItem.get("rowid").toString());
            btnTempA.setTag(rowItem.get("rowid").toString());
            btnTempVOC.setTag(rowItem.get("rowid").toString());
            btnTempRemarks.setTag(rowItem.get("rowid").toString());
            btnTempP.setTag(rowItem.get("col_2").toString());
            tvItem1.setText(rowItem.get("rowid").toString());
            tvItem2.setText(rowItem.get("col_1").toString());
            tvItem3.setText(rowItem.get("col_2").toString());
            tvItem4.setText(rowItem.get("col_3").toString());
            tvItem5.setText(rowItem.get("col_4").toString());
            tvItem6.setText(rowItem.get("col_5").toString());
        }
        return convertView;
    }
}
