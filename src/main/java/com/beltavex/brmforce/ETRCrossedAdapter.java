/*
 * Renders each row of a list of string maps into the grid_etr_crossed row layout, filling six text
 * views and tagging five buttons so that click handlers in the hosting activity can tell which row
 * was pressed. The constructor hands the list to SimpleAdapter, and getView reads rows back
 * through getItem, so the list passed in is the one the rows are drawn from. Every row map must
 * hold the keys rowid and col_1 to col_5. Each value is read with toString, so a missing key ends
 * in a NullPointerException while that row is drawn.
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

/**
 * Replaces SimpleAdapter's getView, so binding here is fixed to the keys and view ids written in
 * getView rather than driven by the from and to arrays.
 */
public class ETRCrossedAdapter extends SimpleAdapter

{
    /**
     * Used to obtain the LayoutInflater when no recycled row view is supplied.
     */
    private final Context context;
    private List<Map<String, Object>> data;
    private int resource;
    private int[] to;
    private String[] from;

    public ETRCrossedAdapter(Context context, List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = (List<Map<String, Object>>) data;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    /**
     * Builds or reuses the row view for position. A null convertView means no recycled row is
     * available, so the layout is inflated. Otherwise the recycled view already has this layout
     * and only its contents are replaced. Both paths bind the same data, which matters because a
     * recycled view still shows the previous row's text and tags until they are overwritten.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HashMap rowItem;
        Button btnTempC;
        Button btnTempU;
        Button btnTempA;
        Button btnTempVOC;
        Button btnTempP;
        TextView tvItem1;
        TextView tvItem2;
        TextView tvItem3;
        TextView tvItem4;
        TextView tvItem5;
        TextView tvItem6;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_etr_crossed, null);
            btnTempC = (Button) convertView.findViewById(R.id.btnC);
            btnTempU = (Button) convertView.findViewById(R.id.btnU);
            btnTempA = (Button) convertView.findViewById(R.id.btnTTDetails);
            btnTempVOC = (Button) convertView.findViewById(R.id.btnVOC);
            btnTempP = (Button)convertView.findViewById(R.id.btnP);
            tvItem1 = (TextView) convertView.findViewById(R.id.item1);
            tvItem2 = (TextView) convertView.findViewById(R.id.item2);
            tvItem3 = (TextView) convertView.findViewById(R.id.item3);
            tvItem4 = (TextView) convertView.findViewById(R.id.item4);
            tvItem5 = (TextView) convertView.findViewById(R.id.item5);
            tvItem6 = (TextView) convertView.findViewById(R.id.item6);
            // getItem returns the map at position from the list given to the constructor; the cast
            // holds because ETRCrossedTicketsActivity fills that list with HashMap instances.
            rowItem = (HashMap) getItem(position);
            // The C, U, TTDetails and VOC buttons carry rowid as their tag, which the activity's
            // click handlers pass on as the ttno extra.
            btnTempC.setTag(rowItem.get("rowid").toString());
            btnTempU.setTag(rowItem.get("rowid").toString());
            btnTempA.setTag(rowItem.get("rowid").toString());
            btnTempVOC.setTag(rowItem.get("rowid").toString());
            // The P button is tagged with col_2 rather than rowid, and btnP_Click passes this
            // value on as the cxip extra.
            btnTempP.setTag(rowItem.get("col_2").toString());
            tvItem1.setText(rowItem.get("rowid").toString());
            tvItem2.setText(rowItem.get("col_1").toString());
            tvItem3.setText(rowItem.get("col_2").toString());
            tvItem4.setText(rowItem.get("col_3").toString());
            tvItem5.setText(rowItem.get("col_4").toString());
            tvItem6.setText(rowItem.get("col_5").toString());
        }
        else
        {
            btnTempC = (Button) convertView.findViewById(R.id.btnC);
            btnTempU = (Button) convertView.findViewById(R.id.btnU);
            btnTempA = (Button) convertView.findViewById(R.id.btnTTDetails);
            btnTempVOC = (Button) convertView.findViewById(R.id.btnVOC);
            btnTempP = (Button)convertView.findViewById(R.id.btnP);
            tvItem1 = (TextView) convertView.findViewById(R.id.item1);
            tvItem2 = (TextView) convertView.findViewById(R.id.item2);
            tvItem3 = (TextView) convertView.findViewById(R.id.item3);
            tvItem4 = (TextView) convertView.findViewById(R.id.item4);
            tvItem5 = (TextView) convertView.findViewById(R.id.item5);
            tvItem6 = (TextView) convertView.findViewById(R.id.item6);
            // Same lookups and binding as the new-view path. Every call must overwrite all six
            // texts and five tags, or a row scrolled into view would keep the values of the row
            // this view showed before.
            rowItem = (HashMap) getItem(position);
            btnTempC.setTag(rowItem.get("rowid").toString());
            btnTempU.setTag(rowItem.get("rowid").toString());
            btnTempA.setTag(rowItem.get("rowid").toString());
            btnTempVOC.setTag(rowItem.get("rowid").toString());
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
