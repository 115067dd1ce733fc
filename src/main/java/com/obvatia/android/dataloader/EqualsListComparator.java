package com.obvatia.android.dataloader;

import java.util.List;

/**
 * The head has changed when the first items are not equal, or only one of the lists is empty.
 */
public class EqualsListComparator<T> implements ListComparator<T> {
    @Override
    public boolean hasHeadChanged(List<T> current, List<T> newData) {
        if (current.isEmpty() || newData.isEmpty())
            return current.isEmpty() != newData.isEmpty();
        T head = current.get(0);
        return head == null ? newData.get(0) != null : !head.equals(newData.get(0));
    }
}
