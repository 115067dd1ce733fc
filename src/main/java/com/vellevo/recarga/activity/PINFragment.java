/*
 * Collects a PIN through a hidden text field that is mirrored by four circle images. Intent extras
 * read on attach choose the mode: dual entry asks twice and posts the PIN with the reset token, a
 * new PIN hides the forgot link, and a reset token changes the prompt. A text watcher fills the
 * circles and calls done() at four digits, and keyboard actions call it too. In single entry,
 * done() hands the digits to PINActivity.resolvePIN and hides the keyboard while the activity
 * stays open.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.CustomEditText;
import com.vellevo.recarga.widget.ForgotPinView;

import org.jdeferred.DoneCallback;

public class PINFragment extends AbstractRecargaFragment {
	public static final int PIN_REQUEST_CODE = 14;
	public static final String DUAL_ENTRY = "com.vellevo.recarga.DualEntry";
	public static final String TOKEN = "com.vellevo.recarga.Token";
	public static final String NEW_PIN = "com.vellevo.recarga.NewPin";

	private TextView text;
	private TextView auxiliaryText;
	private ForgotPinView forgotMyPin;
	private ImageView[] inputs;
	private CustomEditText hiddenInput;

	private boolean dualEntry;
	private boolean isNewPin;
	private String enteredPin;
	private String resetToken;
	/**
	 * Starts at -1, so the first change counts as an addition. Clearing to "" then gives index -1,
	 * which is skipped.
	 */
	private int lastLength = -1;

	@Override
	protected int getActionBarMenuId() {
		return R.menu.action_bar_empty;
	}

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.pin_flow_title);
	}

	@Override
	public void onAttach(Activity activity) {
		// Read before super.onAttach, so the mode flags are set before onCreateView uses them.
		if (activity.getIntent() != null) {
			dualEntry = activity.getIntent().getBooleanExtra(DUAL_ENTRY, false);
			isNewPin = activity.getIntent().getBooleanExtra(NEW_PIN, false);
			resetToken = activity.getIntent().getStringExtra(TOKEN);
		}
		super.onAttach(activity);
	}

	@Override
	protected String getViewName() {
		return dualEntry ? "AddPIN" : "PIN";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.wrapLayout(inflater, R.layout.activity_pin, container);

		text = (TextView) v.findViewById(R.id.pin_text);
		auxiliaryText = (TextView) v.findViewById(R.id.pin_auxiliary_text);
		forgotMyPin = (ForgotPinView) v.findViewById(R.id.pin_forgot_it);
		hiddenInput = (CustomEditText) v.findViewById(R.id.pin_input_hidden);

		inputs = new ImageView[4];
		inputs[0] = (ImageView) v.findViewById(R.id.pin_input1);
		inputs[1] = (ImageView) v.findViewById(R.id.pin_input2);
		inputs[2] = (ImageView) v.findViewById(R.id.pin_input3);
		inputs[3] = (ImageView) v.findViewById(R.id.pin_input4);

		if (isNewPin) {
			forgotMyPin.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(resetToken)) {
			text.setText(getString(R.string.pin_enter_new_pin));
		}

		hiddenInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: going from 2 to 3 characters fills circle 2, and going from 3 back to 2
				// outlines circle 2 again.
				if (s.length() >= 0 && s.length() <= 4) {
					boolean add = s.length() > lastLength;
					int index = add ? s.length() - 1 : s.length();
					if (index >= 0) {
						inputs[index].setImageResource(add ? R.drawable.pin_circle_fill : R.drawable.pin_circle_outline);
					}
					lastLength = s.length();
					// Reaching four characters submits at once, with no keyboard action needed.
					if (s.length() == 4) {
						done();
					}
				}
			}
		});

		hiddenInput.setOnKeyPreImeListener(new CustomEditText.OnKeyPreImeListener() {
			@Override
			public void onKeyPreIme(int keyCode, KeyEvent event) {
				// Only ACTION_UP counts, so one back press is handled once, not on both key down
				// and key up.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					getActivity().onBackPressed();
				}
			}
		});

		hiddenInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Each of these four actions submits the current text even if it is shorter than
				// four. In single entry, that shorter text is passed on as the PIN.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					done();
					handled = true;
				} else if (actionId == EditorInfo.IME_ACTION_GO) {
					done();
					handled = true;
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					done();
					handled = true;
				} else if (actionId == EditorInfo.IME_ACTION_SEND) {
					done();
					handled = true;
				}
				return handled;
			}
		});

		return v;
	}


	private void done() {
		auxiliaryText.setVisibility(View.INVISIBLE);
		text.setVisibility(View.VISIBLE);
		// On the first pass, the PIN is kept only if it is exactly four characters, and the inputs
		// are cleared either way. On the second pass it is compared with the kept PIN.
		if (dualEntry) {
			if (enteredPin == null) {
				if (hiddenInput.getText() != null) {
					if (hiddenInput.getText().toString().length() == 4) {
						enteredPin = hiddenInput.getText().toString();
						text.setText(getString(R.string.pin_re_enter_pin));
					} else {
						showAuxiliaryText(R.string.pin_re_enter_pin_error_length);
					}
					// Clearing fires the text watcher with length 0, so lastLength goes back to 0
					// for the next entry.
					resetInputs();
				} else {
					showAuxiliaryText(R.string.pin_re_enter_pin_error_length);
				}
			} else {
				final String pin = hiddenInput.getText().toString();
				if (enteredPin.equals(pin)) {
					// Failures go to errorService, and enteredPin is kept, so the next entry is
					// still compared with the first.
					userService.postPIN(pin, resetToken).then(new DoneCallback<Void>() {
						@Override
						public void onDone(Void v) {
							finishAndReturnPin(pin);
						}
					}, errorService);
				} else {
					// enteredPin is not cleared, so the next attempt is compared with the same
					// first entry again.
					showAuxiliaryText(R.string.pin_re_enter_pin_error);
					resetInputs();
				}
			}
		} else {
			finishAndReturnPin(hiddenInput.getText().toString());
		}
	}

	private void showAuxiliaryText(int stringResource) {
		showAuxiliaryText(getString(stringResource));
	}

	private void showAuxiliaryText(CharSequence msg) {
		auxiliaryText.setText(msg);
		auxiliaryText.setVisibility(View.VISIBLE);
		auxiliaryText.setTextColor(getResources().getColor(R.color.error_color));
		// The main prompt is hidden while the error is shown. done() hides the error again and
		// brings the prompt back.
		text.setVisibility(View.GONE);
	}

	/**
	 * Does nothing unless the host is a PINActivity. In dual entry with a reset token, the state
	 * screen opens before this activity finishes.
	 */
	private void finishAndReturnPin(String pin) {
		if (getActivity() instanceof PINActivity) {
			((PINActivity) getActivity()).resolvePIN(pin);
			if (dualEntry) {
				if(!TextUtils.isEmpty(resetToken)) {
					routerService.startPINStateActivity(getActivity(), true);
				}
				getActivity().finish();
			} else {
				Utils.hideKeyboard(getActivity());
			}
		}
	}

	protected void resetInputs() {
		// getPIN() can call this before the view exists, when hiddenInput is still null.
		if (hiddenInput != null) {
			hiddenInput.setText("");
			for (ImageView input : inputs) {
				input.setImageResource(R.drawable.pin_circle_outline);
			}
		}
	}

	/**
	 * Reached through the static PINActivity.showError.
	 */
	public void showError(Throwable t) {
		showAuxiliaryText(errorService.getMessage(t));
	}

}
