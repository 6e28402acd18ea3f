/*
 * Binds one material row per list item: on a fresh view it inflates grid_material, then on fresh
 * and recycled views alike it writes the description into item1, the quantity into item2, and tags
 * the delete button with the description. MaterialActivity.btnDelete_click reads that tag to know
 * which entry to remove.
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

public class MaterialAdapter extends SimpleAdapter {
    private final Context context;
    private List<Map<String, Object>> data;
    private int resource;
    private String[] from;
    private int[] to;

    public MaterialAdapter(Context context, List<? extends Map<String, ?>> data,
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
        // Both branches bind the same way; a recycled view only skips inflation, so every row's
        // tag and text are rewritten for its new position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_material, null);
            Button btnTempDel = convertView.findViewById(R.id.btnDelete);
            TextView tvItem1 = convertView.findViewById(R.id.item1);
            TextView tvItem2 = convertView.findViewById(R.id.item2);
            // Each row map must hold "rowid" and "col_1", as built by
            // MaterialActivity.ViewMaterials.
            HashMap<String, String> rowItem = (HashMap<String, String>) getItem(position);
            btnTempDel.setTag(rowItem.get("rowid").toString());
            tvItem1.setText(rowItem.get("rowid").toString());
            tvItem2.setText(rowItem.get("col_1").toString());
        }
        else {
            Button btnTempDel = convertView.findViewById(R.id.btnDelete);
            TextView tvItem1 = convertView.findViewById(R.id.item1);
            TextView tvItem2 = convertView.findViewById(R.id.item2);
            HashMap<String, String> rowItem = (HashMap<String, String>) getItem(position);
            btnTempDel.setTag(rowItem.get("rowid").toString());
            tvItem1.setText(rowItem.get("rowid").toString());
            tvItem2.setText(rowItem.get("col_1").toString());
        }
        return convertView;
    }
}
