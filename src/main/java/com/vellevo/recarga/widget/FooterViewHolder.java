package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;

/**
 * Footer row: a summary, an optional message and two buttons. Only the first button reports a
 * click to the adapter's item listener; the second is wired by the adapter.
 */
public class FooterViewHolder<I> extends SimpleItemViewHolder<I> {

    public final TextView message;

    public final Button button1;

    public final Button button2;

    public FooterViewHolder(View view) {
        super(view, false);
        message = (TextView) view.findViewById(android.R.id.message);
        button1 = (Button) view.findViewById(android.R.id.button1);
        button2 = (Button) view.findViewById(android.R.id.button2);
        button1.setOnClickListener(this);
    }
}
