/*
 * Shows the utilities terms and conditions, sets its title on start, and closes itself from the
 * confirm button.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;

public class UtilitiesTermsAndConditionsFragment extends AbstractRecargaFragment {

    @Override
    protected String getViewName() {
        return "UtilitiesTermsAndConditions";
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.utilities_terms_and_conditions_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        final View view = super.wrapLayout(inflater, R.layout.activity_utilities_terms_and_conditions, container);

        UIUtils.setupUI(getActivity(), view);

        view.findViewById(R.id.soft_descriptor_confirm_btn)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this screen is opened from the payment methods screen, the transaction
                    // was added to the back stack, so popping returns there. With an empty back
                    // stack there is nothing to return to within the activity, so the activity is
                    // finished instead.
                    if (notReadyOrFinishing()) return;
                    final FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });

        return view;
    }
}
