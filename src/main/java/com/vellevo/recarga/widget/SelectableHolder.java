/*
 * Contract for row holders that track selection and expose their item.
 */
package com.vellevo.recarga.widget;

public interface SelectableHolder<I> {

    public void setSelectable(boolean selectable);

    public void setSelected(boolean selected);

    public boolean isSelected();

    public I getItem();
}
