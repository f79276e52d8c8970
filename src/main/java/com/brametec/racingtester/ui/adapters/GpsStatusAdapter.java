/*
 * Shows GPS status entries as rows of a title and a value taken from each StringPair, reusing a
 * recycled row when the list offers one.
 */
package com.brametec.racingtester.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brametec.racingtester.R;
import com.brametec.racingtester.c.StringPair;

public class GpsStatusAdapter extends ArrayAdapter<StringPair>{

    private Context context = null;
    /**
     * Replaced by the constructor argument, so the rows follow the array passed in.
     */
    private StringPair[] items = new StringPair[7];

    public GpsStatusAdapter(Context context, StringPair[] items) {
        super(context, R.layout.gps_status_item, items);

        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        if(convertView==null){
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.gps_status_item, parent, false);
        } else {
            rowView = convertView;
        }

        // Child views are looked up on every call, since no holder is cached.
        TextView title = (TextView) rowView.findViewById(R.id.lGpsItemTitle);
        TextView content = (TextView) rowView.findViewById(R.id.lGpsItemContent);

        title.setText(items[position].getFirst());
        content.setText(items[position].getSecond());

        return rowView;
    }
}
