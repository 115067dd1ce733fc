/*
 * Contract for showing and hiding a progress indicator, modal or not.
 */
package com.obvatia.android.activities;

public interface LoadingIndicator {

    void startProgress(boolean modal);

    void stopProgress(boolean modal);
}
