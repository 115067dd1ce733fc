/*
 * Lists email address strings as an ArrayAdapter, inflating one row per position and putting the
 * address in its text view.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellevo.recarga.R;

import java.util.List;

public class MyEmailsAdapter extends ArrayAdapter<String> {

    private final int resource;
    private final LayoutInflater inflater;

    public MyEmailsAdapter(Context context, int resource, List<String> emails) {
        super(context, resource, emails);
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored; the resource must
        // contain email_item_text, or the setText call below fails on null.
        View view = inflater.inflate(resource, parent, false);
        TextView emailField = (TextView) view.findViewById(R.id.email_item_text);
        emailField.setText(getItem(position));

        return view;
    }
}
