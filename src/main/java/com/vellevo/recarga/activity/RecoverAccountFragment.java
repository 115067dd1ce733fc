/*
 * Collects an email address, checks its format and asks the user service to send a login link
 * there; on success it swaps in the instructions fragment, which carries that address. The
 * injected services must be set in onCreate, because onCreateView and send both use them. A
 * progress indicator runs from the moment the request starts until either callback runs.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.util.Utils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.UiLifecycleHelper;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Recovers an account by email: the server mails a login link to the address, and opening that
 * link on the phone logs the user in. The first Google account on the device is suggested. Once
 * the link is sent, RecoverAccountInstructionsFragment replaces this one.
 */
public class RecoverAccountFragment extends Fragment {

    @Inject
    UserService userService;
    @Inject
    UiLifecycleHelper uiLifecycleHelper;
    @Inject
    ErrorService errorService;
    @Inject
    RecargaEventsService eventsService;

    private TextInputLayout email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover_account, container, false);

        email = (TextInputLayout) view.findViewById(R.id.recover_account_email);
        Utils.addTextListener(email);
        // The field is prefilled only on a fresh start, so a recreated fragment does not overwrite
        // what the user typed with the device account.
        if (savedInstanceState == null) {
            List<String> emails = userService.getGoogleEmailsInDevice();
            if (!emails.isEmpty()) {
                // Only the first account is used; with two accounts, the first one fills the
                // field, and with none the field stays blank.
                email.getEditText().setText(emails.get(0));
            }
        }

        view.findViewById(R.id.recover_account_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive while the fragment is detached or its activity is finishing
                // are ignored, because send needs getString and the activity.
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    send();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        eventsService.track("Recover Account - View");
    }

    private void send() {
        // The text is trimmed, so trailing spaces from the keyboard do not fail the pattern. The
        // trimmed value is the one both checked and sent.
        final String address = email.getEditText().getText().toString().trim();
        // An invalid address shows the error on the layout and returns before any tracking or
        // network request.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError(getString(R.string.recover_account_email_error));
            return;
        }
        eventsService.track("Recover Account - Send");
        uiLifecycleHelper.startProgress();
        userService.postMagicLinkRequest(address).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // Progress stops before the attachment check, so the indicator ends even when the
                // screen has already gone.
                uiLifecycleHelper.stopProgress();
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                // The transaction is put on the back stack, so Back or "Use another email" returns
                // to this form. It is committed allowing state loss because the answer can arrive
                // after the state was saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, RecoverAccountInstructionsFragment.newInstance(address))
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                uiLifecycleHelper.stopProgress();
                // On failure the form stays as it was, so the user can correct the address and
                // send again.
                errorService.onFail(error);
            }
        });
    }
}
