/*
 * A contact row holder that always passes selectable=true to its base. It mirrors its selected
 * flag in an optional checkbox and reports every toggle to the shared MultiSelector.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.CheckBox;

import com.vellevo.recarga.R;

public class SelectableItemViewHolder<I> extends ContactItemViewHolder<I> implements SelectableHolder<I> {

    public final MultiSelector<I> multiSelector;

    /**
     * Optional: a layout without android.R.id.checkbox leaves this null, and every use of it is
     * guarded.
     */
    private CheckBox checkbox;

    protected final View checkboxContainer;

    private boolean isSelected;

    public SelectableItemViewHolder(View view, MultiSelector<I> multiSelector) {
        super(view, true);
        this.multiSelector = multiSelector;
        checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
        checkboxContainer = view.findViewById(R.id.checkbox_container);

        if (checkbox != null) {
            checkbox.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The local flag is flipped first, so the MultiSelector receives the new state before the
        // base handles the click.
        setSelected(!isSelected());
        multiSelector.setSelected(this, isSelected());
        super.onClick(view);
    }

    @Override
    public void setSelectable(boolean selectable) {
        if (checkbox != null) {
            checkbox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        if (checkbox != null) {
            checkbox.setChecked(selected);
            // Visibility follows the selector's mode, not setSelectable. As a result, setSelected
            // also hides the checkbox and its container whenever selection mode is off.
            checkbox.setVisibility(multiSelector.isSelectable() ? View.VISIBLE : View.GONE);
            checkboxContainer.setVisibility(multiSelector.isSelectable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }
}
