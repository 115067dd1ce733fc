package com.vellevo.recarga.widget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Remembers which holder shows which item, without keeping recycled holders alive. A holder is
 * tracked under the item it was last bound to.
 */
public class WeakHolderTracker<I> {

    private final List<WeakReference<SelectableHolder<I>>> holders = new ArrayList<>();

    /**
     * Call on every bind. The holder is tracked once, under its current item.
     */
    public void bindHolder(SelectableHolder<I> holder) {
        for (Iterator<WeakReference<SelectableHolder<I>>> it = holders.iterator(); it.hasNext(); ) {
            SelectableHolder<I> tracked = it.next().get();
            // Collected holders are dropped on the way.
            if (tracked == null) {
                it.remove();
            } else if (tracked == holder) {
                return;
            }
        }
        holders.add(new WeakReference<>(holder));
    }

    /**
     * @return the holder now bound to the item, or null when none is.
     */
    public SelectableHolder<I> getHolder(I item) {
        for (SelectableHolder<I> holder : getTrackedHolders()) {
            I bound = holder.getItem();
            if (bound == null ? item == null : bound.equals(item)) {
                return holder;
            }
        }
        return null;
    }

    public List<SelectableHolder<I>> getTrackedHolders() {
        List<SelectableHolder<I>> result = new ArrayList<>();
        for (WeakReference<SelectableHolder<I>> reference : holders) {
            SelectableHolder<I> holder = reference.get();
            if (holder != null) {
                result.add(holder);
            }
        }
        return result;
    }
}
