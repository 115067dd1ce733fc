/*
 * Login screen that offers to continue with the one account recorded in the pre-registered
 * profile, or to switch to the full login. onAttach pulls the profile from
 * LoginRegisteredUserActivity, and onCreateView picks a Google or Facebook continue button by the
 * profile's account type. onActivityCreated wires the change-account link, whose result is handled
 * in onActivityResult. A missing profile or an unknown account type is logged and sends the user
 * to LoginActivity. A successful login records the registration and opens the home screen.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.ViewStubCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AuthenticationService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.PreRegisteredProfile;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import org.jdeferred.DoneCallback;

public class LoginRegisteredUserFragment extends AbstractRecargaFragment {

    /**
     * Request code for the change-account LoginActivity. onActivityResult matches it so this
     * screen closes only after that login succeeds.
     */
    public static final int LOGIN_REQUEST = 12;

    private ViewStubCompat continueButton;
    private TextView useOtherAccountButton;
    private TextView userEmail;

    @Inject
    com.vellevo.recarga.services.AuthenticationService authenticationService;

    @Inject
    TrackingService trackingService;

    @Inject
    RecargaEventsService eventsService;

    private PreRegisteredProfile.Profile profile;

    /**
     * Built when the fragment is constructed, but it reads trackingService and routerService only
     * when called, by which time onCreate has injected them.
     */
    private DoneCallback<AuthenticationService.State> doneCallback = new DoneCallback<AuthenticationService.State>() {

        @Override
        public void onDone(AuthenticationService.State state) {
            trackingService.trackRegistration();

            routerService.startHomeActivity(getActivity());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getViewName() {
        return "LoginRegisteredUser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        continueButton = (ViewStubCompat) view.findViewById(R.id.continue_login_button);
        useOtherAccountButton = (TextView) view.findViewById(R.id.login_with_other_account_button);

        // The stub stays hidden and uninflated until a known account type picks its layout below.
        continueButton.setVisibility(View.GONE);

        userEmail = (TextView) view.findViewById(R.id.registered_user_email);
        useOtherAccountButton.setText(Html.fromHtml(getString(R.string.direct_login_change_account)));

        // The profile was set in onAttach, which runs before onCreateView. It is null when the
        // host is not LoginRegisteredUserActivity or when the intent could not be parsed.
        if (profile != null) {
            userEmail.setText(profile.getEmail());
            // Putting the constant first keeps a null type from throwing; a null type falls
            // through to the else branch.
            if ("com.google".equals(profile.getType())) {
                continueButton.setLayoutResource(R.layout.button_continue_login_google);
                // Making a ViewStubCompat visible inflates the chosen layout in its place, which
                // is why the button can only be found by id after this line. The Facebook branch
                // below relies on the same order.
                continueButton.setVisibility(View.VISIBLE);
                view.findViewById(R.id.continue_login_google_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackingService.event("Nav", "ContinueWithThisAccount", "Click");
                        authenticationService.loginWithGoogle(getActivity(), "Welcome", profile.getEmail()).
                                then(doneCallback, errorService);
                    }
                });
            } else if ("com.facebook.auth.login".equals(profile.getType())) {
                continueButton.setLayoutResource(R.layout.button_continue_login_fb);
                continueButton.setVisibility(View.VISIBLE);
                view.findViewById(R.id.continue_login_facebook_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackingService.event("Nav", "ContinueWithFacebookAccount", "Click");
                        authenticationService.loginWithFacebook(getActivity(), "Welcome")
                                .then(doneCallback, errorService);
                    }
                });
            } else {
                // Any other type is logged and the activity is replaced by LoginActivity. The
                // inflated view is still returned to the framework.
                trackingService.error("registered account not Google nor FB:" + profile.getType(), getClass().getName());
                // redirects flow back to login
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        } else {
            // only in case profile is null
            trackingService.error("profile == null", getClass().getName());
            // Back to login activity
            getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachListeners();
    }

    protected int getLayoutResourceId() {
        return R.layout.fragment_login_walkthrough_registered_user;
    }

    private void attachListeners() {
        useOtherAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "ChangeAccount", "Click");
                eventsService.track("Login - Click ChangeAccount");
                // Reuses the host's own intent, with its extras, aimed at LoginActivity.
                // setFlags(0) then clears every flag carried over from that intent.
                final Intent intent = getActivity().getIntent().setClass(getActivity(), LoginActivity.class);
                intent.setFlags(0);
                startActivityForResult(intent, LOGIN_REQUEST);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only LoginRegisteredUserActivity can supply a profile. Any other host leaves the profile
        // null, which onCreateView treats as an error.
        if (activity instanceof LoginRegisteredUserActivity) {
            profile = ((LoginRegisteredUserActivity) activity).getProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Closes this screen only when LoginActivity, started with LOGIN_REQUEST, returns
        // RESULT_OK; a cancel leaves the user here.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
