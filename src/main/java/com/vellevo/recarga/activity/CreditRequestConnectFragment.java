/*
 * First step of the credit request. It shows either a Facebook connect panel or an
 * already-connected panel, chosen from an A/B test and the active session. Every success path
 * calls next(), which replaces content_frame with CreditRequestFragment. The Facebook login is
 * asynchronous through a jdeferred promise. Each callback first checks that the fragment is still
 * attached before touching the UI.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.facebook.FacebookHelper;
import com.obvatia.android.services.AuthenticationException;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.PreferencesService;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CreditRequestConnectFragment extends AbstractRecargaFragment {

    @Inject
    AuthenticationService authenticationService;

    @Inject
    PreferencesService preferencesService;

    protected View alreadyConnectedView;

    protected View connectView;

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected String getViewName() {
        return "CreditRequestConnect";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.action_request_topup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.wrapLayout(inflater, R.layout.activity_request_topup, container);

        UIUtils.setupUI(getActivity(), result);

        this.alreadyConnectedView = result.findViewById(R.id.request_topup_already_connected_container);

        this.connectView = result.findViewById(R.id.request_topup_connect_container);

        // This button skips Facebook and moves straight to the request form.
        result.findViewById(R.id.request_topup_verify_phone_button).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        }));

        result.findViewById(R.id.request_topup_connect_button).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks taps on a detached or finishing fragment, where getActivity() would be
                // null or the activity would be going away.
                if (isAdded() && (getActivity() != null) && (!getActivity().isFinishing())) {
                    startProgress();
                    userService.postStats("request-credit-facebook-try");
                    authenticationService.connectWithFacebook(getActivity(), "request-credit").then(new DoneCallback<com.obvatia.android.services.AuthenticationService.State>() {
                        @Override
                        public void onDone(com.obvatia.android.services.AuthenticationService.State result) {
                            // The promise can resolve after the user has left the screen, so the
                            // attachment check is repeated before any UI work.
                            if (isAdded() && (getActivity() != null) && (!getActivity().isFinishing())) {
                                stopProgress();
                                next();
                            }

                        }
                    }, new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            if (!isAdded() || (getActivity() == null) || getActivity().isFinishing()) {
                                return;
                            }
                            stopProgress();
                            // A failure counts as a duplicate account when it is an
                            // AuthenticationException, or when its message equals this localized
                            // join error text.
                            String errorJoinMsg = getString(R.string.error_join_msg);
                            FacebookHelper.Session session = authenticationService.getActiveSession();
                            // Duplicate account error: continue without the Facebook connection
                            if ((result instanceof AuthenticationException) || errorJoinMsg.equals(result.getMessage())) {
                                userService.postStats("request-credit-facebook-duplicate");
                                next();
                            } else {
                                // On any other failure, the session is closed and its token
                                // cleared. setupVisibleViews then sees no open session and can
                                // show the connect panel again.
                                if (session != null) {
                                    session.closeAndClearTokenInformation();
                                }
                                setupVisibleViews();
                                userService.postStats("request-credit-facebook-refuse");
                                // The failure is handed to errorService after the panels are
                                // reset.
                                errorService.onFail(result);
                            }
                        }
                    });
                }
            }
        }));

        setupVisibleViews();

        return result;
    }

    private void next() {
        userService.postStats("request-credit-continue");
        CreditRequestFragment fragment = new CreditRequestFragment();
        // The new fragment replaces whatever fills content_frame in the host activity.
        routerService.replaceFrameIn(fragment, getActivity(), R.id.content_frame, null);
    }

    private void setupVisibleViews() {
        FacebookHelper.Session session = authenticationService.getActiveSession();
        // The connect panel is shown only when the "RequestCreditFacebook" test is on and no
        // session is open. With the test on and a session open, the already-connected panel is
        // shown. With the test off, the already-connected panel is always shown.
        if (preferencesService.abTest("RequestCreditFacebook") && (session == null || !session.isOpened())) {
            this.alreadyConnectedView.setVisibility(View.GONE);
            this.connectView.setVisibility(View.VISIBLE);
        } else {
            this.alreadyConnectedView.setVisibility(View.VISIBLE);
            this.connectView.setVisibility(View.GONE);
        }
    }

}
