/*
 * Base dialog fragment that inflates a layout resource into a frameless fullscreen dialog and
 * fills in an optional title, message and two buttons. Callers set title, message and button
 * listeners through the setters before the dialog is created, because onCreateDialog reads them
 * only once. Subclasses can replace the content by overriding onCreateDialogView, or add views to
 * the returned dialog.
 */
package com.vellevo.recarga.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class CustomDialogFragment extends AbstractDialogFragment {

	private final int resource;
	private String title;
	private String message;
	private View.OnClickListener positiveButtonListener;
	private View.OnClickListener negativeButtonListener;
	private CharSequence positiveButtonText;
	private CharSequence negativeButtonText;

	public CustomDialogFragment(int resource) {
		this.resource = resource;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// Window features must be requested before setContentView below, or Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		View view = onCreateDialogView();

		// Title and message are applied only when the value is set and the layout has a view with
		// the matching framework id.
		if (title != null) {
			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			if (titleView != null) {
				titleView.setText(title);
			}
		}

		if (message != null) {
			TextView messageView = (TextView) view.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setText(message);
			}
		}

		// button1 acts as positive and button2 as negative. Without a listener, each just
		// dismisses. Custom text is applied only together with a listener, and only to a TextView.
		View positiveButton = view.findViewById(android.R.id.button1);
		if (positiveButton != null) {
			if (positiveButtonListener != null) {
				positiveButton.setOnClickListener(positiveButtonListener);
				if (positiveButtonText != null && positiveButton instanceof TextView) {
					((TextView) positiveButton).setText(positiveButtonText);
				}
			} else {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getDialog().dismiss();
					}
				});
			}
		}

		View negativeButton = view.findViewById(android.R.id.button2);
		if (negativeButton != null) {
			if (negativeButtonListener != null) {
				negativeButton.setOnClickListener(negativeButtonListener);
				if (negativeButtonText != null && negativeButton instanceof TextView) {
					((TextView) negativeButton).setText(negativeButtonText);
				}
			} else {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomDialogFragment.this.dismiss();
					}
				});
			}
		}

		dialog.setContentView(view);

		// Color 0 is fully transparent, so only the inflated layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		return dialog;
	}

	protected View onCreateDialogView() {
		// Inflated without a parent, so the layout root's own layout_ attributes are not applied.
		return getActivity().getLayoutInflater().inflate(resource, null);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * in this case the button1 text can be modified with the first argument
	 */
	public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
		this.positiveButtonText = text;
		this.positiveButtonListener = listener;
	}

	public void setPositiveButton(View.OnClickListener listener) {
		this.positiveButtonListener = listener;
	}


	public void setNegativeButton(View.OnClickListener listener) {
		this.negativeButtonListener = listener;
	}

	public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
		this.negativeButtonText = text;
		this.negativeButtonListener = listener;
	}
}
