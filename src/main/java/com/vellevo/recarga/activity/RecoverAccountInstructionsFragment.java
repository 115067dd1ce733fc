/*
 * Shows the address it received through its arguments bundle, sends the login link again on
 * request, and returns to the previous screen. The address must be set by newInstance, since
 * onCreateView reads it from getArguments. A failed resend goes straight to errorService, which is
 * passed as the failure handler. Unlike the form, a resend shows no progress indicator.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import org.jdeferred.DoneCallback;

/**
 * Tells the user that a login link was mailed to the address, and sends it again on request.
 * "Use another email" goes back to the form.
 */
public class RecoverAccountInstructionsFragment extends Fragment {

    /**
     * The key is prefixed with the class name, so it cannot clash with other argument keys.
     */
    public static final String EMAIL_ARGUMENT = "com.vellevo.recarga.RecoverAccountInstructionsFragment.email";

    @Inject
    UserService userService;
    @Inject
    ErrorService errorService;
    @Inject
    RecargaEventsService eventsService;

    /**
     * The address is stored in the arguments bundle rather than a field, so it survives
     * recreation, because the framework rebuilds a fragment with its arguments.
     */
    public static RecoverAccountInstructionsFragment newInstance(String email) {
        RecoverAccountInstructionsFragment fragment = new RecoverAccountInstructionsFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_ARGUMENT, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover_account_instructions, container, false);

        // The value is final so the resend listener can capture it. The same address is shown and
        // resent.
        final String email = getArguments().getString(EMAIL_ARGUMENT);
        ((TextView) view.findViewById(R.id.recover_account_instructions_text))
                .setText(getString(R.string.recover_account_instructions, email));

        view.findViewById(R.id.recover_account_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsService.track("Recover Account - Resend");
                // Nothing blocks repeated taps, so each tap sends another request.
                userService.postMagicLinkRequest(email).then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The toast needs a context, so it shows only if the fragment is still
                        // attached when the answer arrives.
                        if (isAdded() && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.recover_account_resent, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorService);
            }
        });

        view.findViewById(R.id.recover_account_other_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    eventsService.track("Recover Account - Other Email");
                    // Popping the back stack undoes the transaction the form added, bringing the
                    // form back.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }
}
