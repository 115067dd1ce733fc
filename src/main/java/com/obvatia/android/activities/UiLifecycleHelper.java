package com.obvatia.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.obvatia.android.R;

/**
 * Helper class to provide a handler for the app's UI elements and display a simple progress
 * dialog.
 */
@Singleton
public class UiLifecycleHelper implements LoadingIndicator {

    public enum ProgressDialogType {
        NOT_MODAL,
        MODAL_DEFAULT,
        MODAL_CUSTOM
    }

    private Handler handler;

    private boolean onForeground;

    public FragmentActivity activity;

    private Dialog progress;

    /**
     * Nesting counters. An indicator stays up until every start has a matching stop, and 0 means
     * hidden.
     */
    private int modalCount;
    private int noModalCount;

    @Inject
    public UiLifecycleHelper() {
    }

    public void onCreate(FragmentActivity activity, Bundle instanceState) {
        // Both counters start at 1 because each stopProgress below decrements one of them once, so
        // 1 - 1 = 0 once the posted stops run.
        this.modalCount = 1;
        this.noModalCount = 1;
        // reset both counters and hide any indicator
        stopProgress(true);
        stopProgress(false);
        this.activity = activity;
        onForeground = true;
        getHandler();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result releases one modal start.
        stopProgress();
    }

    public void onResume(FragmentActivity activity) {
        onForeground = true;
        this.activity = activity;
    }

    public FragmentActivity currentActivity() {
        return activity;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy(FragmentActivity activity) {
        stopProgress();
        // The reference is cleared only when the destroyed activity is the current one. A newer
        // activity set by onResume keeps its reference.
        if (this.activity == activity) {
            this.activity = null;
        }
        onForeground = false;
    }

    public void onPause() {
        onForeground = false;
    }

    /**
     * Start modal progress bar.
     */
    public void startProgress() {
        startProgress(true);
    }

    /**
     * Start progress indicator (bar)
     *
     * @param modal true for modal dialog indicator
     */
    @Override
    public void startProgress(boolean modal) {
        startProgress(modal ? ProgressDialogType.MODAL_DEFAULT : ProgressDialogType.NOT_MODAL, null);
    }

    /**
     * Show progress indicator (modal or not)
     *
     * @param type  can be used to know if the progress needs to be shown in an alert dialog of simply shown as a progress bar.
     * @param title can be used to customize the progress text when displayed on an alert dialog as opposed to the generic one.
     */
    public void startProgress(final ProgressDialogType type, final String title) {
        if (activity != null) {
            synchronized (this) {
                // Checked again under the lock because onDestroy can clear the activity in
                // between.
                if (activity != null) {
                    boolean showDialog = false;
                    try {
                        boolean modal = ProgressDialogType.MODAL_DEFAULT.equals(type) || ProgressDialogType.MODAL_CUSTOM.equals(type);
                        // Post-increment means only the 0 -> 1 step blocks touches and schedules
                        // the dialog. Later modal starts only count up.
                        if (modal && modalCount++ == 0) {
                            // no need to show progress bar, Dialog will be displayed later
                            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            showDialog = true;
                        } else if (!modal && noModalCount++ == 0) {
                            // delay showing the progress bar if loading is short
                            try {
                                // The bar appears after 300 ms, and only if the count is still
                                // above 0, so short loads never flash it.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (UiLifecycleHelper.this) {
                                            if (noModalCount > 0) {
                                                toggleProgressBar(true);
                                            }
                                        }
                                    }
                                }, 300);
                            } catch (Exception exc) {
                            }
                        }
                    } catch (Exception exc) {
                        // Errors are logged and swallowed so that a progress call never throws to
                        // the caller.
                        Log.e("UI", exc.getMessage(), exc);
                    }
                    if (showDialog) {
                        try {
                            // show the progress dialog if still needed after the delay
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (UiLifecycleHelper.this) {
                                        // These conditions are checked again when the runnable
                                        // runs. A stop within 300 ms, a finishing activity or a
                                        // dialog already showing all skip the dialog.
                                        if (modalCount > 0 && activity != null && !activity.isFinishing() && (progress == null || !progress.isShowing())) {
                                            try {
                                                String defTitle = activity.getString(R.string.progress_msg);
                                                // A null or empty title falls back to the
                                                // progress_msg string.
                                                if (TextUtils.isEmpty(title)) {
                                                    progress = showProgressDialog(defTitle, type);
                                                } else {
                                                    progress = showProgressDialog(title, type);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            };
                            // getHandler returns null only if creating the main Handler threw. In
                            // that case the dialog is shown at once, with no delay.
                            if (getHandler() == null) {
                                // If handler is null, just run the runnable.
                                runnable.run();
                            } else {
                                getHandler().postDelayed(runnable, 300);
                            }
                        } catch (Exception exc) {
                        }
                    }
                }
            }
        }
    }

    protected Dialog showProgressDialog(String message, ProgressDialogType type) {
        // Shows an indeterminate dialog that the user cannot cancel. Subclasses can override this
        // to vary the dialog by type.
        return ProgressDialog.show(activity, null, message, true, false);
    }

    /**
     * Stop progress indicator.
     *
     * @param modal true for modal dialog indicator
     */
    @Override
    public void stopProgress(final boolean modal) {
        // The counting and dismissal are posted to the main-looper handler, because the dialog and
        // window flags belong to the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (UiLifecycleHelper.this) {
                        // update the flags
                        if (modal && --modalCount <= 0) {
                            // Clamped to 0 so that extra stops cannot push the count below zero.
                            // The next start shows the dialog only from 0.
                            modalCount = 0;
                            if (progress != null) {
                                synchronized (this) {
                                    progress.dismiss();
                                    progress = null;
                                }
                            }
                            if (activity != null) {
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                // The progress bar is hidden here only when no non-modal start is
                                // still pending.
                                if (noModalCount <= 0) {
                                    // we have to remove the progress bar too
                                    toggleProgressBar(false);
                                }
                            }
                        } else if (!modal && --noModalCount <= 0 && modalCount <= 0) {
                            // A non-modal stop hides the bar only if no modal progress is active,
                            // e.g. counts 1 and 0 become 0 and 0.
                            noModalCount = 0;
                            toggleProgressBar(false);
                        }
                    }
                } catch (Exception exc) {
                    Log.e("UI", exc.getMessage(), exc);
                }
            }
        };
        if (getHandler() == null) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    /**
     * Toggle the progress bar.
     *
     * @param visible true to display the progress bar, false to hide it
     */
    private void toggleProgressBar(boolean visible) {
        if (activity != null) {
            // Activities of type f use the support progress bar call. All others use the platform
            // one.
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).setSupportProgressBarVisibility(visible);
            } else {
                activity.setProgressBarVisibility(visible);
            }
        }
    }

    /**
     * Stop modal progress.
     */
    public void stopProgress() {
        stopProgress(true);
    }

    /**
     * Check whether the app's activity is on foreground.
     *
     * @return true if the activity is on foreground, false otherwise.
     */
    public boolean appIsOnForeground() {
        // Set to true by onCreate and onResume, and to false by onPause and onDestroy.
        return onForeground;
    }

    /**
     * Get handler instance.
     *
     * @return main handler instance.
     */
    protected Handler getHandler() {
        if (handler == null) {
            try {
                // Created lazily and bound to the main looper, so posted runnables run on the UI
                // thread whichever thread calls.
                handler = new Handler(Looper.getMainLooper());

            } catch (Exception e) {
            }
        }

        return handler;
    }
}
