/*
 * Binds each row map of a list to a grid_address_item row, filling four text views and tagging a
 * button with the row's id. It relies on SimpleAdapter for storage and getItem, and only overrides
 * how a row view is built and filled.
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

public class AddressSimpleAdapter extends SimpleAdapter {

	private String[] from;
	private int[] to;
	private List<Map<String, Object>> data;
	private int resource;
	private final Context context;

	public AddressSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context=context;
	    this.data = (List<Map<String, Object>>) data;
	    this.resource = resource;
	    this.from=from;
	    this.to=to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null){
            convertView = mInflater.inflate(R.layout.grid_address_item, null);
        }
		final Button btnTempC = (Button) convertView.findViewById(R.id.btnComplaints);

        final TextView tvItem1 = (TextView) convertView.findViewById(R.id.item1);
        final TextView tvItem2 = (TextView) convertView.findViewById(R.id.item2);
        final TextView tvItem3 = (TextView) convertView.findViewById(R.id.item3);
        final TextView tvItem4= (TextView) convertView.findViewById(R.id.item4);

        HashMap<String, String> rowItem = (HashMap<String, String>) getItem(position);

// The button's tag is set to rowid as text, the same value shown in item1.
btnTempC.setTag(rowItem.get("rowid").toString());
        tvItem1.setText(rowItem.get("rowid").toString());
        tvItem2.setText(rowItem.get("col_1").toString());
        tvItem3.setText(rowItem.get("col_2").toString());
        tvItem4.setText(rowItem.get("col_3").toString());

		return convertView;
	}

}
