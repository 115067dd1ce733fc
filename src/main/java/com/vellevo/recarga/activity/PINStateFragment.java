/*
 * Shows whether the user's PIN is activated, blocked or off, reloading the state from userService
 * every time the screen resumes. When activated, the button either just closes the screen after
 * setup or reset, or deletes the PIN and closes. When blocked, the description includes the
 * connected email and the forgot view is shown. Any other state, and any failed load, shows the
 * off view, whose button sets dualEntry and opens PIN entry. Returning from that entry resumes
 * this screen and reloads it.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.PINState;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.widget.ForgotPinView;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PINStateFragment extends AbstractRecargaFragment {

	public static final String PIN_FAQ_ID = "168";
	public static final String ACTION_RESET = "PINStateFragment.actionreset";

	/**
	 * Becomes true once the user taps activate. After the PIN is set and the state reloads, the
	 * activated view then offers to close instead of deactivate.
	 */
	private boolean dualEntry = false;

	private TextView title;
	private TextView subtitle;
	private TextView description;
	private TextView footnote;
	private TextView help;
	private ForgotPinView forgotMyPin;
	private ImageView img;
	private Button actionButton;

	@Override
	protected int getActionBarMenuId() {
		return R.menu.action_bar_empty;
	}

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.pin_flow_title);
	}

	@Override
	protected String getViewName() {
		return "PINState";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = super.wrapLayout(inflater, R.layout.activity_pin_state, container);
		title = (TextView) v.findViewById(R.id.pin_state_title);
		subtitle = (TextView) v.findViewById(R.id.pin_state_subtitle);
		description = (TextView) v.findViewById(R.id.pin_state_description);
		footnote = (TextView) v.findViewById(R.id.pin_state_footnote);
		help = (TextView) v.findViewById(R.id.pin_help);
		forgotMyPin = (ForgotPinView) v.findViewById(R.id.pin_forgot_it);
		img = (ImageView) v.findViewById(R.id.pin_state_img);
		actionButton = (Button) v.findViewById(R.id.pin_state_action_button);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up the PIN that was set on the PIN entry screen.
		loadData();
	}

	private void loadData() {
		startProgress();

		userService.getPINState().then(new DoneCallback<PINState>() {
			@Override
			public void onDone(PINState pinState) {
				// Listeners are set anew on each load, so the button follows the latest state.
				if (pinState.getState() == PINState.State.ACTIVATED) {
					title.setText(getActivatedTitle());
					footnote.setVisibility(View.GONE);
					subtitle.setVisibility(View.INVISIBLE);
					description.setText(R.string.pin_active_description);
					img.setImageResource(R.drawable.pin_enabled_icon);
					// After first setup or a reset, the button only closes the screen. Otherwise
					// it offers deletion of the PIN.
					if (dualEntry || isReset()) {
						actionButton.setText(R.string.pin_activate_next_message);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getActivity() != null && !getActivity().isFinishing()) {
									getActivity().finish();
								}
							}
						});
					} else {
						actionButton.setText(R.string.pin_state_deactivate);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								userService.deletePIN()
										.then(new DoneCallback<Void>() {
													@Override
													public void onDone(Void v) {
														if (getActivity() != null && !getActivity().isFinishing()) {
															getActivity().finish();
														}
													}
												},
												errorService);
							}
						});
					}
				} else if (pinState.getState() == PINState.State.BLOCKED) {
					title.setText(R.string.myaccount_pin_blocked);
					// The connected email fills the format placeholder in the blocked description.
					description.setText(String.format(getString(R.string.pin_state_blocked_description), preferencesService.getConnectedEmail()));
					img.setImageResource(R.drawable.pin_blocked_icon);
					actionButton.setVisibility(View.GONE);
					forgotMyPin.setVisibility(View.VISIBLE);
				} else {
					showPINDeactivated();
				}
				stopProgress();
			}
		}, new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable result) {
				// A failed load is shown as if no PIN were active, so the user can still activate
				// one.
				stopProgress();
				showPINDeactivated();
			}
		});
	}

	private boolean isReset() {
		// Uses the hosting activity's intent, so this is called only while attached.
		return getActivity().getIntent().getBooleanExtra(ACTION_RESET, false);
	}

	/**
	 * Reset flow shows the reset title, and any other activation shows the plain on title.
	 */
	private int getActivatedTitle() {
		if (isReset()) {
			return R.string.myaccount_pin_reset;
		} else {
			return R.string.myaccount_pin_on;
		}
	}

	private void showPINDeactivated() {
		title.setText(R.string.myaccount_pin_off);
		subtitle.setVisibility(View.VISIBLE);
		description.setText(R.string.pin_state_inactive_description);
		footnote.setVisibility(View.VISIBLE);
		help.setVisibility(View.VISIBLE);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpshiftWrapper.showFAQ(getActivity(), PIN_FAQ_ID);
			}
		});
		img.setImageResource(R.drawable.pin_disable_icon);
		actionButton.setText(R.string.pin_state_activate);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the PIN entry screen opens, so the reload on return shows the close
				// button.
				dualEntry = true;
				routerService.startPINActivity(getActivity(), true, true);
			}
		});
	}
}
