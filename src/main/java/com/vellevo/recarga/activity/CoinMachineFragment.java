/*
 * Runs a slot-machine style game screen whose state is a CoinMachine read as JSON from the host
 * activity's intent. onCreateView binds views and animations, builds one attempt dot per allowed
 * play, then loadInitialData shows one of three panels (play, timer or disabled) and fills it with
 * texts and call-to-action buttons. In the play panel a click first gets a current machine state,
 * then spins three reels; the third reel's animation start sends the play request and its end
 * applies the result. The shared coinMachine field is replaced after each play, timer expiry or
 * reload, and every panel choice reads it. Win and lose sounds are created once and released in
 * onDestroy.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CallToAction;
import com.vellevo.recarga.entities.CoinMachine;
import com.vellevo.recarga.entities.CoinMachineResult;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.DotIndicatorView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;

public class CoinMachineFragment extends AbstractRecargaFragment {
    ImageView machine;
    ImageView machine2;

    ImageView simbolsA;
    ImageView simbolsB;
    ImageView simbolsC;

    Animation animMoveA;
    Animation animMoveB;
    Animation animMoveC;

    Animation fadeOut;
    Animation fadeIn;

    Animation fadeOutQuick;
    Animation fadeInQuick;

    Button btnPlay;

    private TextView resultTitle;
    private TextView resultNotice;
    private TextView resultMessage;
    private View timerView;
    private View playView;
    private View disabledView;
    private View resultView;
    ImageView resultIcon;

    private TextView playTitle;
    private TextView playMessage;
    private TextView playNotice;

    /**
     * Current game state; loadInitialData, the play callbacks and the timer all read it, and it is
     * reassigned by a play result, a timer refetch or getPlayableCoinMachine.
     */
    private CoinMachine coinMachine;
    /**
     * Target read from the "coinMachineTarget" intent extra and passed to the play request and to
     * the refetch in getPlayableCoinMachine.
     */
    private String gameName;

    private View rootView;
    /**
     * One dot per allowed play, indexed by the 1-based play counter minus one; a dot is turned off
     * once its play is used.
     */
    private DotIndicatorView[] attempts;

    private MediaPlayer winSound;
    private MediaPlayer loseSound;

    @Override
    protected String getViewName() {
        return "CoinMachine";
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.coin_machine_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Sounds are released before the superclass teardown so both players are freed whenever
        // the fragment is destroyed.
        releaseSounds();
        super.onDestroy();
    }

    /**
     * Nulls each field after release, so addPlayListeners creates new players if it runs again.
     */
    private void releaseSounds() {
        if (winSound != null) {
            winSound.release();
            winSound = null;
        }
        if (loseSound != null) {
            loseSound.release();
            loseSound = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.wrapLayout(inflater, R.layout.activity_coin_machine, container);

        machine = (ImageView) rootView.findViewById(R.id.machine);
        machine2 = (ImageView) rootView.findViewById(R.id.machine2);

        resultIcon = (ImageView) rootView.findViewById(R.id.resultIcon);

        simbolsA = (ImageView) rootView.findViewById(R.id.simbolsA);
        simbolsB = (ImageView) rootView.findViewById(R.id.simbolsB);
        simbolsC = (ImageView) rootView.findViewById(R.id.simbolsC);

        animMoveA = AnimationUtils.loadAnimation(getContext(), R.anim.move_a);
        animMoveB = AnimationUtils.loadAnimation(getContext(), R.anim.move_b);
        animMoveC = AnimationUtils.loadAnimation(getContext(), R.anim.move_c);

        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOutQuick = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_quick);
        fadeInQuick = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_quick);
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        resultTitle = (TextView) rootView.findViewById(R.id.result_title);
        resultMessage = (TextView) rootView.findViewById(R.id.result_message);
        resultNotice = (TextView) rootView.findViewById(R.id.result_notice);

        timerView = rootView.findViewById(R.id.timer);
        disabledView = rootView.findViewById(R.id.disabled);
        playView = rootView.findViewById(R.id.play);
        resultView = rootView.findViewById(R.id.result);
        playTitle = (TextView) rootView.findViewById(R.id.play_title);
        playMessage = (TextView) rootView.findViewById(R.id.play_message);
        playNotice = (TextView) rootView.findViewById(R.id.play_notice);

        btnPlay = (Button) rootView.findViewById(R.id.btnPlay);

        Intent intent = getActivity().getIntent();
        // The machine is parsed from the extra keyed by the CoinMachine class name;
        // setupPlayAttempts and loadInitialData dereference it right away, so the activity must
        // supply this extra.
        coinMachine = preferencesService.fromJson(intent.getStringExtra(CoinMachine.class.getName()), CoinMachine.class);
        gameName = intent.getStringExtra("coinMachineTarget");

        // Dots are built before any panel is shown because the play callback indexes the attempts
        // array.
        setupPlayAttempts();

        loadInitialData();

        return rootView;
    }

    /**
     * The array and dots are sized from getMaxPlays; with zero plays the array is empty and the
     * container keeps its layout visibility.
     */
    private void setupPlayAttempts() {
        int maxPlays = coinMachine.getMaxPlays();
        attempts = new DotIndicatorView[maxPlays];

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.attempts_container);
        if (maxPlays > 0) {
            for (int i = 0; i < maxPlays; i++) {
                DotIndicatorView dot = new DotIndicatorView(getActivity());
                attempts[i] = dot;
                layout.addView(dot);
                // Dots before the current play are turned off: with counter 3 and max 5, indices 0
                // and 1 go off and 2 to 4 stay on; a counter of 0 or 1 turns none off.
                if (i < coinMachine.getCounter() - 1) {
                    dot.turnOff();
                }
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    private void loadInitialData() {
        // The result panel is hidden on every call, including the reloads after a failed play and
        // after the timer finishes.
        resultView.setVisibility(View.INVISIBLE);

        // canPlay takes precedence over hasTimer; only the play and timer views post stats, and
        // their tracking labels carry the current counter.
        if (coinMachine.canPlay()) {
            loadPlayData();
            addPlayListeners();
            setCallToActions((ViewGroup) rootView.findViewById(R.id.calltoactions_play), coinMachine.getCallToActions());

            track("ViewPlay-" + coinMachine.getCounter(), true);
        } else if (coinMachine.hasTimer()) {
            loadTimerData();
            setCallToActions((ViewGroup) rootView.findViewById(R.id.calltoactions_timer), coinMachine.getCallToActions());

            track("ViewTimer-" + coinMachine.getCounter(), true);
        } else {
            loadDisabledData();
            setCallToActions((ViewGroup) rootView.findViewById(R.id.calltoactions_disabled), coinMachine.getCallToActions());

            track("ViewDisabled", false);
        }
    }

    /**
     * Every call sends a "Nav"/"CoinMachine" event; postStats additionally posts "coinmachine"
     * stats through userService.
     */
    private void track(String target, boolean postStats) {
        trackingService.event("Nav", "CoinMachine", target);
        if (postStats) {
            userService.postStats("coinmachine");
        }
    }

    private void loadPlayData() {
        playView.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.GONE);
        disabledView.setVisibility(View.GONE);

        // The play button shows playText as HTML and is hidden when it is empty; loadTexts repeats
        // this same step.
        if (!TextUtils.isEmpty(coinMachine.getPlayText())) {
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setText(Html.fromHtml(coinMachine.getPlayText()));
        } else {
            btnPlay.setVisibility(View.GONE);
        }

        loadTexts(coinMachine, playTitle, playMessage, playNotice);
    }

    private void loadTimerData() {
        playView.setVisibility(View.GONE);
        timerView.setVisibility(View.VISIBLE);
        disabledView.setVisibility(View.GONE);

        // These locals shadow the result-panel fields, so the timer panel's own views are filled
        // while the fields keep pointing at the result panel.
        TextView resultTitle = (TextView) rootView.findViewById(R.id.timer_title);
        TextView resultMessage = (TextView) rootView.findViewById(R.id.timer_message);
        TextView resultNotice = (TextView) rootView.findViewById(R.id.timer_notice);
        final TextView resultCounter = (TextView) rootView.findViewById(R.id.timer_counter);

        if (!coinMachine.timerNotReady()) {
            // Milliseconds remaining until the next play date, measured against the device clock.
            long timeDiff = coinMachine.getNextDate() - System.currentTimeMillis();
            // The extra second makes onFinish fire about one second after the next date, and the
            // first tick shows one second more than the raw difference (65000 ms shows 00:01:06).
            CountDownTimer cd = new CountDownTimer(timeDiff + 1000L, 1000L) {
                public void onTick(long millisUntilFinished) {
                    // Once the fragment is detached or the activity is finishing the timer keeps
                    // running, but its ticks and finish touch no views.
                    if (CoinMachineFragment.this.isAdded() && CoinMachineFragment.this.getActivity() != null && !CoinMachineFragment.this.getActivity().isFinishing()) {
                        // Hours are taken modulo a day, minutes modulo an hour, seconds modulo a
                        // minute: 90061000 ms (1 day, 1 h, 1 min, 1 s) gives 25-24, 1501-1500,
                        // 90061-90060, shown as "01:01:01", so days are dropped.
                        String hms = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        resultCounter.setText(hms);
                    }
                }

                public void onFinish() {
                    if (CoinMachineFragment.this.isAdded() && CoinMachineFragment.this.getActivity() != null && !CoinMachineFragment.this.getActivity().isFinishing()) {
                        // When the countdown ends the machine is refetched and loadInitialData
                        // runs again, which can switch to the play panel if the new state allows a
                        // play.
                        userService.coinMachine(true).then(new DoneCallback<CoinMachine>() {
                            @Override
                            public void onDone(CoinMachine coinMachine) {
                                CoinMachineFragment.this.coinMachine = coinMachine;
                                loadInitialData();
                            }
                        });
                    }
                }
            };
            cd.start();
        }

        // loadTexts also sets the play button from playText even though the play panel is hidden
        // here.
        loadTexts(coinMachine, resultTitle, resultMessage, resultNotice);
    }

    private void loadDisabledData() {
        playView.setVisibility(View.GONE);
        timerView.setVisibility(View.GONE);
        disabledView.setVisibility(View.VISIBLE);

        TextView resultTitle = (TextView) rootView.findViewById(R.id.disabled_title);
        TextView resultMessage = (TextView) rootView.findViewById(R.id.disabled_message);
        TextView resultNotice = (TextView) rootView.findViewById(R.id.disabled_notice);

        loadTexts(coinMachine, resultTitle, resultMessage, resultNotice);
    }

    /**
     * Each text is shown as HTML when non-empty and set to GONE otherwise; visibility is set in
     * both branches so views reused across reloads never keep an earlier state.
     */
    private void loadTexts(CoinMachine coinMachine, TextView title, TextView message, TextView notice) {
        if (!TextUtils.isEmpty(coinMachine.getPlayText())) {
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setText(Html.fromHtml(coinMachine.getPlayText()));
        } else {
            btnPlay.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(coinMachine.getTitle())) {
            title.setVisibility(View.VISIBLE);
            title.setText(Html.fromHtml(coinMachine.getTitle()));
        } else {
            title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(coinMachine.getMessage())) {
            message.setVisibility(View.VISIBLE);
            message.setText(Html.fromHtml(coinMachine.getMessage()));
        } else {
            message.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(coinMachine.getNotice())) {
            notice.setVisibility(View.VISIBLE);
            notice.setText(Html.fromHtml(coinMachine.getNotice()));
        } else {
            notice.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the result panel; the win or lose icon comes from coinMachine, which by the time this
     * runs has already been replaced with the next state from the result.
     */
    private void loadResultData(CoinMachineResult result) {
        if (coinMachine.isLose()) {
            resultIcon.setImageResource(R.drawable.lose_icon);
        } else {
            resultIcon.setImageResource(R.drawable.win_icon);
        }

        if (!TextUtils.isEmpty(result.getTitle())) {
            resultTitle.setVisibility(View.VISIBLE);
            resultTitle.setText(Html.fromHtml(result.getTitle()));
        } else {
            resultTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.getMessage())) {
            resultMessage.setVisibility(View.VISIBLE);
            resultMessage.setText(Html.fromHtml(result.getMessage()));
        } else {
            resultMessage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.getNotice())) {
            resultNotice.setVisibility(View.VISIBLE);
            resultNotice.setText(Html.fromHtml(result.getNotice()));
        } else {
            resultNotice.setVisibility(View.GONE);
        }

        // Its only call is in the no-plays-left branch, so there the condition holds and the
        // result panel is always faded in.
        if (coinMachine.isDisabled() || !coinMachine.hasPlays()) {
            showResultView();
        }
    }

    /**
     * Updates the play panel in place for the next attempt; unlike loadTexts these are set as
     * plain text, and empty result texts leave the earlier text unchanged.
     */
    private void loadPlayResultTexts(CoinMachineResult result) {
        if (!TextUtils.isEmpty(result.getMessage())) {
            playMessage.startAnimation(fadeIn);
            playMessage.setText(result.getMessage());
        }

        if (!TextUtils.isEmpty(result.getNotice())) {
            playNotice.startAnimation(fadeIn);
            playNotice.setText(result.getNotice());
        }

        if (!TextUtils.isEmpty(result.getTitle())) {
            playTitle.startAnimation(fadeIn);
            playTitle.setText(result.getTitle());
        }

        // The button is re-enabled and faded in even if playText is empty, since this path never
        // hides it.
        btnPlay.setText(result.getPlayText());
        btnPlay.setEnabled(true);
        btnPlay.startAnimation(fadeIn);
    }

    /**
     * Builds the buttons through Utils, with routerService and the activity to handle their
     * actions.
     */
    private void setCallToActions(ViewGroup container, List<CallToAction> callToActions) {
        Utils.addCallToActions(container, callToActions, routerService, getActivity());
    }

    /**
     * Runs every time the play panel is loaded, so listeners set on the shared players, button and
     * animation replace the ones set by an earlier call.
     */
    @SuppressWarnings("unchecked")
    private void addPlayListeners() {
        // The sounds are made once and reused, so a sound still playing is not cut off.
        if (winSound == null) {
            winSound = MediaPlayer.create(getContext(), R.raw.sound_machine);
            loseSound = MediaPlayer.create(getContext(), R.raw.lose_sound);
        }
        // Final locals let the anonymous callbacks below capture the players created or reused
        // above.
        final MediaPlayer win = winSound;
        final MediaPlayer lose = loseSound;

        // After a sound finishes the button is re-enabled only if the machine still has plays.
        MediaPlayer.OnCompletionListener playCallback = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (coinMachine.hasPlays()) {
                    btnPlay.setEnabled(true);
                }
            }
        };

        lose.setOnCompletionListener(playCallback);

        win.setOnCompletionListener(playCallback);

        // Spins the reels; the play request itself starts with the last reel's animation
        final DoneCallback donePlayCallback = new DoneCallback<CoinMachine>() {
            @Override
            public void onDone(CoinMachine c) {
                simbolsA.startAnimation(animMoveA);
                simbolsB.startAnimation(animMoveB);
                simbolsC.startAnimation(animMoveC);

                // The reel images are chosen from the coinMachine field as it stands before the
                // play request, that is, the state from getPlayableCoinMachine.
                if (coinMachine.isLose()) {
                    simbolsA.setImageResource(R.drawable.simbols_c);
                    simbolsB.setImageResource(R.drawable.simbols_c);
                    simbolsC.setImageResource(R.drawable.simbols_d);

                    lose.start();
                } else {
                    simbolsA.setImageResource(R.drawable.simbols_c);
                    simbolsB.setImageResource(R.drawable.simbols_c);
                    simbolsC.setImageResource(R.drawable.simbols_c);

                    win.start();
                }

                // The counter is the 1-based number of the play in progress: with counter 2 and
                // max 3, attempts[1] turns off; a counter above max turns nothing off.
                if (coinMachine.getCounter() <= coinMachine.getMaxPlays()) {
                    attempts[coinMachine.getCounter() - 1].turnOff();
                }
            }
        };

        // The texts fade out and the button is disabled, so a second tap cannot start another play
        // until a result, sound completion or failure enables it again.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playTitle.startAnimation(fadeOutQuick);
                playMessage.startAnimation(fadeOutQuick);
                playNotice.startAnimation(fadeOutQuick);
                btnPlay.startAnimation(fadeOutQuick);

                btnPlay.setEnabled(false);

                // If getting the machine fails, the reels never spin and the panel texts and
                // button are restored.
                getPlayableCoinMachine().then(donePlayCallback, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        errorService.onError(result);
                        playTitle.startAnimation(fadeIn);
                        playMessage.startAnimation(fadeIn);
                        playNotice.startAnimation(fadeIn);
                        btnPlay.setEnabled(true);
                        btnPlay.startAnimation(fadeIn);
                        trackingService.error("CoinMachine", result);
                    }
                });
            }
        });

        // The listener sits on the third reel's animation, so the request runs while the reels
        // spin and the result is applied only after they stop.
        animMoveC.setAnimationListener(new Animation.AnimationListener() {
            // Holds the request from animation start until animation end; onAnimationEnd assumes
            // onAnimationStart has already set it.
            Promise<CoinMachineResult, Throwable, Void> playPromise;

            @Override
            public void onAnimationStart(Animation anim) {
                playPromise = userService.playCoinMachine(coinMachine, gameName);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                playPromise.then(new DoneCallback<CoinMachineResult>() {
                        @Override
                        public void onDone(CoinMachineResult result) {
                            // The result carries the machine's next state, which becomes the
                            // shared state before tracking and panel updates read it.
                            coinMachine = result.getNext();
                            track("Play-" + coinMachine.getCounter(), false);

                            if (coinMachine.hasPlays()) {
                                loadPlayResultTexts(result);
                            } else {
                                loadResultData(result);
                            }

                            // Result call-to-actions are added whether or not plays remain.
                            setCallToActions((ViewGroup) rootView.findViewById(R.id.calltoactions_result), result.getCallToActions());

                        }
                    },
                    new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            errorService.onError(result);

                            // On failure the panels are rebuilt from the unchanged coinMachine,
                            // which resets the play panel and its listeners.
                            loadInitialData();
                            trackingService.error("CoinMachine", result);
                        }
                    });
            }
        });
    }

    // Reloads the machine from the server once it has been played before
    private Promise<CoinMachine, Throwable, Void> getPlayableCoinMachine() {
        // A non-null played date triggers a refetch whose result is stored in the field and passed
        // on; otherwise an already resolved promise carries the current state, so no request is
        // made.
        if (coinMachine.getPlayedDate() != null) {
            return userService.coinMachine(true, gameName).then(new DonePipe<CoinMachine, CoinMachine, Throwable, Void>() {
                @Override
                public Promise<CoinMachine, Throwable, Void> pipeDone(CoinMachine result) {
                    CoinMachineFragment.this.coinMachine = result;
                    return new DeferredObject<CoinMachine, Throwable, Void>().resolve(result);
                }
            });
        } else {
            return new DeferredObject<CoinMachine, Throwable, Void>().resolve(coinMachine);
        }

    }

    /**
     * Crossfades by animation only: the play panel fades out and the result panel fades in.
     */
    private void showResultView() {
        playView.startAnimation(fadeOut);
        resultView.startAnimation(fadeIn);
    }

    /**
     * Sends four fixed events in a row under the same "Nav"/"CoinMachine" pair that track uses.
     */
    private void save() {
        trackingService.event("Nav", "CoinMachine", "View-Ready");
        trackingService.event("Nav", "CoinMachine", "View-NotReady");
        trackingService.event("Nav", "CoinMachine", "Play-Win");
        trackingService.event("Nav", "CoinMachine", "Play-Lose");
    }
}
