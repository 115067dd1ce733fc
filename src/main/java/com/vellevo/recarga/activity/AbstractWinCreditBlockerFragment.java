/*
 * Shows a win-credit blocker screen that counts down and reloads itself while the user is blocked.
 * Each resume calls loadData, which reads the block delta and blocked flag from preferences. While
 * blocked, it schedules a reload after the delta, starts one CountDownTimer that writes HH:MM:SS
 * text, and asks for a coupon before passing hasCoupon to the subclass's loadData(boolean). If not
 * blocked, it passes false straight away. onPause cancels the pending reload and the timer, so
 * nothing fires while the fragment is paused.
 */
package com.vellevo.recarga.activity;

import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.RafContext;

import java.util.concurrent.TimeUnit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public abstract class AbstractWinCreditBlockerFragment extends AbstractWinCreditDetailFragment {

    /**
     * 24 hours expressed in milliseconds, which is 86,400,000.
     */
    public static final long DEFAULT_BLOCK_DELAY = TimeUnit.HOURS.toMillis(24);
    /**
     * Null whenever no countdown has been built since the last pause.
     */
    private CountDownTimer countDownTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment; it posts the delayed reload.
     */
    private final Handler reloadHandler = new Handler();

    @Override
    protected String getWinCreditDetailViewName() {
        return "WinCreditBlocker";
    }

    @Override
    protected String getWinCreditDetailVersion() {
        return "3_blocker";
    }

    @Override
    protected String getWinCreditDetailVersionName() {
        return RafContext.VERSION3;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; onPause clears the pending reload and the timer.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler.
        reloadHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    // While blocked, shows a countdown and reloads once the blocking time has passed
    private void loadData() {
        final long blockingTime = preferencesService.getWinCreditBlockerDeltaMillis();

        // A delta of zero or less counts as not blocked even if the flag is set, and takes the
        // loadData(false) branch.
        if (blockingTime > 0 && preferencesService.isWinCreditBlocked()) {
            // Any earlier pending reload is cleared, so at most one reload is queued at a time.
            reloadHandler.removeCallbacksAndMessages(null);
            reloadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached or its activity finishing by the time this
                    // fires, so the reload is skipped then.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        loadData();
                    }
                }
            }, blockingTime);

            // Only one timer is built per resume, so later calls keep it
            // even if the delta has changed.
            if (countDownTimer == null) {
                // Runs for the delta plus one second and ticks each second; for example, a delta
                // of 90,000 gives 91,000, and the first tick shows about 00:01:31.
                countDownTimer = new CountDownTimer(blockingTime + 1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            // Hours wrap at a full day: 3,725,000 ms gives 1 h, 62−60=2 min and
                            // 3725−3720=5 s, so the text is "01:02:05", while 25 hours shows as
                            // "01:00:00".
                            String diff = String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished) -
                                            TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                            setTimer(diff);
                        }
                    }

                    public void onFinish() {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            loadData();
                        }
                    }
                }.start();
            }

            // always runs whether the promise resolves or rejects; on rejection resolved is null,
            // so hasCoupon is false, and a coupon counts only if its title is non-empty.
            userService.getCouponDiscount().always(new AlwaysCallback<CouponInfo, Throwable>() {
                @Override
                public void onAlways(Promise.State state, CouponInfo resolved, Throwable rejected) {
                    boolean hasCoupon = resolved != null && !TextUtils.isEmpty(resolved.getTitle());
                    loadData(hasCoupon);
                }
            });
        } else {
            loadData(false);
        }
    }

    protected void setTimer(String diff) {
        // Needs an attached activity whose layout has cancel_timer, or this fails; onTick checks
        // the attachment before calling it.
        TextView timer = (TextView) getActivity().findViewById(R.id.cancel_timer);
        timer.setText(diff);
    }

    /**
     * Subclasses render the screen here; hasCoupon can be true only on the blocked path.
     */
    protected abstract void loadData(boolean hasCoupon);
}
