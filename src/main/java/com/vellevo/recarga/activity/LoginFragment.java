/*
 * Login screen that lists the Google accounts found on the device, followed by one action row, and
 * also offers a Facebook login button. onCreate injects services and builds the shared success
 * callback. onCreateView binds the list and the button, onActivityCreated wires the button, and
 * every onResume rebuilds the list through loadData. Both the Google and Facebook logins use the
 * same callback, which records the registration and opens the home screen, while failures go to
 * the inherited errorService.
 */
package com.vellevo.recarga.activity;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.widget.MyEmailsAdapter;

import java.util.List;

import org.jdeferred.DoneCallback;

public class LoginFragment extends AbstractRecargaFragment {

    @Inject
    AuthenticationService authenticationService;

    @Inject
    RecargaEventsService eventsService;

    @Inject
    TrackingService trackingService;

    /**
     * Shared by both login paths. It is created in onCreate, so it is set before any listener
     * attached in onActivityCreated or onResume can fire.
     */
    private DoneCallback<com.obvatia.android.services.AuthenticationService.State> doneCallback;

    private ListView emailsListView;
    private Button loginFacebookButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        // Fields are injected on the line above, so they are set before the superclass onCreate
        // runs.
        super.onCreate(savedInstanceState);

        doneCallback = new DoneCallback<com.obvatia.android.services.AuthenticationService.State>() {

            @Override
            public void onDone(com.obvatia.android.services.AuthenticationService.State state) {
                trackingService.trackRegistration();
                routerService.startHomeActivity(getActivity());
            }
        };
    }

    @Override
    protected String getViewName() {
        return "Login";
    }


    @Override
    public void onResume() {
        super.onResume();
        // Because the list is rebuilt on each resume, an account added while the screen was away
        // appears when the user returns.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        emailsListView = (ListView) view.findViewById(R.id.detected_emails_list);
        loginFacebookButton = (Button) view.findViewById(R.id.login_button);
        view.findViewById(R.id.welcome_splash);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachListeners();
    }

    protected int getLayoutResourceId() {
        return R.layout.fragment_login_walkthrough_4;
    }

    private void loadData() {
        List<String> emails = userService.getGoogleEmailsInDevice();
        // The A/B test decides the label of the extra last row. The click handler asks the same
        // test again to choose the matching action.
        if(preferencesService.abTest("LoginRecoverAccountFlow")){
            emails.add(getString(R.string.use_another_account));
        }else {
            emails.add(getString(R.string.add_account));
        }
        final MyEmailsAdapter adapter = new MyEmailsAdapter(getActivity(), R.layout.list_item_detected_email, emails);
        emailsListView.setAdapter(adapter);
        emailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is always the action row appended in loadData. Example: two device
                // emails give a count of 3, so positions 0 and 1 log in with that email and
                // position 2 starts the add or recover flow.
                if (position < emailsListView.getCount() - 1) {
                    loginWithEmail(adapter.getItem(position));
                } else {
                    if(preferencesService.abTest("LoginRecoverAccountFlow")){
                        startRecoverAccountActivity();
                    }else {
                        startAddAccountActivity();
                    }
                }
            }
        });
        // More than three rows means at least three emails plus the action row. The list is then
        // capped at three and a half rows, so the last visible row is cut in half. Example: a 48
        // px row gives a height of 168 px.
        if (adapter.getCount() > 3) {
            View item = adapter.getView(0, null, emailsListView);
            // A spec of 0 is UNSPECIFIED in both directions, which yields the row's natural height
            // without needing a parent size.
            item.measure(0, 0);
            ViewGroup.LayoutParams params = emailsListView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) (3.5 * item.getMeasuredHeight());

            emailsListView.setLayoutParams(params);
        }
    }

    private void attachListeners() {
        loginFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jdeferred then call takes doneCallback on success and errorService as the
                // failure callback.
                authenticationService.loginWithFacebook(getActivity(), "Welcome").
                        then(doneCallback, errorService);
            }
        });
    }

    private void loginWithEmail(String email) {
        authenticationService.loginWithGoogle(getActivity(), "Welcome", email).
                then(doneCallback, errorService);
    }

    private void startAddAccountActivity() {
        eventsService.track("Login - Click Add Account");
        // Passing the activity lets AccountManager launch the add-account screen for the Google
        // account type itself. No callback or handler is given, so the result is not read here.
        AccountManager.get(getActivity().getApplicationContext())
                .addAccount("com.google", null, null, null, getActivity(), null, null);
    }


    private void startRecoverAccountActivity() {
        eventsService.track("Login - Click Magic Link");
        routerService.startRecoverAccountActivity(getActivity());
    }
}
