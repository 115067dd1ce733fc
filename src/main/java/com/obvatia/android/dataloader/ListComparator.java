package com.obvatia.android.dataloader;

import java.util.List;

/**
 * Compares the list that is shown with freshly loaded data.
 */
public interface ListComparator<T> {
    /**
     * @return true when the new data starts with another item than the current list
     */
    boolean hasHeadChanged(List<T> current, List<T> newData);
}
