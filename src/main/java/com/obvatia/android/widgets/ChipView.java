/*
 * Shows a horizontal row of plain text views, one for each string given to setChipList, and
 * reports taps to a single listener with a Chip carrying the tapped text.
 */
package com.obvatia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of tappable text chips.
 */
public class ChipView extends LinearLayout {

    public interface OnChipClickListener {
        void onChipClick(Chip chip);
    }

    public static class Chip {
        private final String text;

        public Chip(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private OnChipClickListener onChipClickListener;

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setChipList(List<String> chips) {
        // Old chips are removed first, so each call replaces the whole row; an empty list leaves
        // the view empty.
        removeAllViews();
        for (String text : chips) {
            final Chip chip = new Chip(text);
            TextView chipView = new TextView(getContext());
            chipView.setText(text);
            // setPadding takes pixels, so this spacing does not scale with screen density.
            chipView.setPadding(16, 8, 16, 8);
            chipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at tap time, so one set after setChipList still gets
                    // taps, and taps are ignored while it is null.
                    if (onChipClickListener != null) onChipClickListener.onChipClick(chip);
                }
            });
            addView(chipView);
        }
    }

    public void setOnChipClickListener(OnChipClickListener onChipClickListener) {
        this.onChipClickListener = onChipClickListener;
    }
}
