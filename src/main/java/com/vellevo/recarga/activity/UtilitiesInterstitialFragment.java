/*
 * Shows the utilities interstitial screen inside the shared fragment wrapper, titled with the
 * utilities title, with a continue button that leads into the utilities flow.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.vellevo.recarga.R;

public class UtilitiesInterstitialFragment extends AbstractRecargaFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = super.wrapLayout(inflater, R.layout.fragment_utilities_interstitial, container);

		Button button = (Button)layout.findViewById(R.id.utilities_continue_button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records in preferences that the interstitial was shown, starts the utilities
				// flow and then finishes the host activity, so going back skips this screen.
				preferencesService.setUtilitiesInterstitialShown();
				routerService.startUtilitiesFlow(getActivity());
				getActivity().finish();
			}
		});

		return layout;
	}
	
	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.utilities_title);
	}

	@Override
	protected int getActionBarMenuId() {
		return 0;
	}

	@Override
	protected String getViewName() {
		return "UtilitiesInterstitial";
	}

}
