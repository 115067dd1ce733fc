/*
 * Keeps the set of selected items and a selectable mode, and pushes both onto the row holders it
 * tracks whenever either changes. Holders register through bindHolder, and the tracker finds a
 * holder by its item. Changing one item refreshes only that item's row, while switching the mode
 * or clearing refreshes every tracked row. Selection uses item equality in a HashSet, so items
 * need consistent equals and hashCode.
 */
package com.vellevo.recarga.widget;

import java.util.HashSet;
import java.util.Set;

public class MultiSelector<I> {

    private static final String SELECTIONS_STATE = "state";
    private static final String SELECTION_POSITIONS = "position";

    private Set<I> selections = new HashSet<>();
    private WeakHolderTracker<I> tracker = new WeakHolderTracker<>();

    private boolean isSelectable;

    public MultiSelector() {
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        refreshAllHolders();
    }

    public void setSelected(SelectableHolder<I> holder, boolean selected) {
        setSelected(holder.getItem(), selected);
    }

    public void setSelected(I item, boolean selected) {
        if (selected) {
            selections.add(item);
        } else {
            selections.remove(item);
        }
        // refreshHolder skips a null holder, so selecting an item that has no tracked row only
        // changes the set.
        refreshHolder(tracker.getHolder(item));
    }

    public boolean isSelected(I item) {
        return selections.contains(item);
    }

    public void clearSelections() {
        selections.clear();
        refreshAllHolders();
    }

    public Set<I> getSelectedItems() {
        // Returns the live set itself; changes made through it bypass the holder refresh.
        return selections;
    }

    public void bindHolder(SelectableHolder<I> holder) {
        tracker.bindHolder(holder);
        // Refreshing right after binding makes a reused holder show the state of its new item.
        refreshHolder(holder);
    }

    private void refreshAllHolders() {
        for (SelectableHolder<I> holder : tracker.getTrackedHolders()) {
            refreshHolder(holder);
        }
    }

    private void refreshHolder(SelectableHolder<I> holder) {
        if (holder != null) {
            holder.setSelectable(isSelectable);
            holder.setSelected(selections.contains(holder.getItem()));
        }
    }
}
