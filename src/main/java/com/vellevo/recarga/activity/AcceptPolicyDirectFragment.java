/*
 * Shows the screen where the user accepts the policy and can sign in with an email account found
 * on the device. onCreateView picks the first Google email on the device as selectedEmail and
 * keeps the rest in availableEmails. loadEmail then shows the name and photo of the matching
 * contact, and the change-email dialog swaps the selection through onActivityResult. Accepting
 * marks the policy as accepted, refreshes security signals, starts registration and routes home
 * with the selected email, while the "already a user" link routes to login instead. Most clicks
 * and async callbacks first check that the fragment is attached and its activity is not finishing.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.dialog.ChangeEmailDialogFragment;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.notification.RegistrationIntentService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.ssc.SecuritySignalsCollector;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.ImageCache;

import java.util.LinkedList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class AcceptPolicyDirectFragment extends AbstractRecargaFragment {

    /**
     * This is set as the dialog's target request code, and onActivityResult uses it to tell an
     * email choice apart from the login result, which comes back with request code 12.
     */
    private static final int CHANGE_EMAIL_REQUEST_CODE = 1345;

    @Inject
    SecuritySignalsCollector securitySignalsCollector;

    @Inject
    ShareService shareService;

    @Inject
    ImageCache imageCache;

    /**
     * Stays null when the device has no emails. The accept flows pass it to the router even in
     * that case.
     */
    private String selectedEmail;
    /**
     * Holds the other choices and never the current selectedEmail, because onActivityResult swaps
     * the two on each change.
     */
    private LinkedList<String> availableEmails;

    private TextView emailLabel;
    private TextView nameView;
    ContactImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bitmap size comes from a dimension resource and is cast to int, which drops any
        // fraction.
        imageLoader = new ContactImageLoader(getActivity(), (int) getResources().getDimension(R.dimen.dialog_icon_medium)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Skips decoding and returns null once the fragment is detached or its activity is
                // finishing.
                if (AcceptPolicyDirectFragment.this.isAdded() && AcceptPolicyDirectFragment.this.getActivity() != null
                        && !AcceptPolicyDirectFragment.this.getActivity().isFinishing()) {
                    return super.processBitmap(data);
                }
                return null;
            }
        };
        imageLoader.addImageCache(imageCache);
    }

    @Override
    protected int getWrapperLayout() {
        return -1;
    }

    @Override
    protected String getViewName() {
        return "AcceptPolicy";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.wrapLayout(inflater, R.layout.activity_accept_policy_direct, container);
        UIUtils.setupUI(getActivity(), rootView);
        trackingService.event("Nav", "PolicyDirecttLogin", "View");

        // For example, the device emails [a, b, c] give selectedEmail a and availableEmails [b,
        // c]. An empty list leaves selectedEmail null and only logs an error event.
        List<String> emailList = userService.getGoogleEmailsInDevice();
        availableEmails = new LinkedList<String>(emailList);
        if (availableEmails.isEmpty()) {
            trackingService.event("Error", "PolicyDirecttLogin", "NoAvailableEmails");
        } else {
            selectedEmail = availableEmails.remove(0);
        }
        emailLabel = (TextView) rootView.findViewById(R.id.direct_login_mail_label);
        nameView = (TextView) rootView.findViewById(R.id.direct_login_name);
        // The name stays hidden until loadEmail finds a contact that has a non-empty name.
        nameView.setVisibility(View.GONE);

        View emailContainer = rootView.findViewById(R.id.direct_login_mail_container);
        if (selectedEmail != null) {
            emailContainer.setVisibility(View.VISIBLE);
            loadEmail();
            TextView changeMailLabel = (TextView) rootView.findViewById(R.id.direct_login_change_mail_label);
            // The email can be changed only when at least one alternative remains. With a single
            // device email, the change label is hidden and the container gets no click listener.
            if (availableEmails.size() > 0) {
                emailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            trackingService.event("Nav", "ChangeEmail", "Click");
                            ChangeEmailDialogFragment changeEmailDialogFragment = new ChangeEmailDialogFragment();
                            changeEmailDialogFragment.setEmails(availableEmails);
                            // The target fragment and request code route the dialog's result back
                            // to onActivityResult here.
                            changeEmailDialogFragment.setTargetFragment(AcceptPolicyDirectFragment.this, CHANGE_EMAIL_REQUEST_CODE);
                            try {
                                // show() throws IllegalStateException once the activity state has
                                // been saved. In that case the click simply does nothing.
                                changeEmailDialogFragment.show(getActivity().getSupportFragmentManager(), "ChangeEmailDialog");
                            } catch (IllegalStateException e) { }
                        }
                    }
                });
            } else {
                changeMailLabel.setVisibility(View.GONE);
            }
        } else {
            emailContainer.setVisibility(View.GONE);
        }

        TextView haveAccountLabel = (TextView) rootView.findViewById(R.id.direct_login_have_account);
        if (haveAccountLabel != null) {
            String html = getString(R.string.direct_login_already_a_user, getString(R.string.app_name));
            haveAccountLabel.setText(Html.fromHtml(html));
        }

        TextView change = (TextView) rootView.findViewById(R.id.direct_login_have_account);
        if (change != null) {
            String html = getString(R.string.direct_login_already_a_user, getString(R.string.app_name));
            change.setText(Html.fromHtml(html));
            change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This path also marks the policy as accepted and starts registration, like
                    // the accept button, but it routes to login instead of home.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        trackingService.event("Nav", "AlreadyHaveAccount", "Click");
                        startProgress();
                        securitySignalsCollector.refreshIfNeeded();
                        preferencesService.setPolicyAccepted();
                        RegistrationIntentService.open(getActivity().getApplicationContext());

                        routerService.routeToLogin(getActivity()).then(new DoneCallback<Intent>() {
                            @Override
                            public void onDone(Intent intent) {
                                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                    // Clears any flags the router put on the intent before the
                                    // intent is started for a result.
                                    intent.setFlags(0);
                                    // A successful result with request code 12 makes
                                    // onActivityResult finish the host activity.
                                    startActivityForResult(intent, 12);
                                }
                            }
                        }, errorService);
                    }
                }
            });
        }

        TextView policyInfoText = (TextView) rootView.findViewById(R.id.accept_policy_text);
        if (policyInfoText != null) {
            // LinkMovementMethod makes the links inside the policy text respond to taps.
            policyInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        TextView policyContinueText = (TextView) rootView.findViewById(R.id.accept_continue_text);
        if (policyContinueText != null) {
            policyContinueText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        View policyButton = rootView.findViewById(R.id.accept_policy_button);
        if (policyButton != null) {
            policyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        startProgress();
                        securitySignalsCollector.refreshIfNeeded();
                        preferencesService.setPolicyAccepted();
                        RegistrationIntentService.open(getActivity().getApplicationContext());

                        // A default deep link is set only when the launching intent has none. It
                        // is "/topup/phone", or "/" when the AcceptPolicyDirectHome A/B test is
                        // on.
                        if (getActivity().getIntent().getData() == null) {
                            String path = "/topup/phone";
                            if (preferencesService.abTest("AcceptPolicyDirectHome")) {
                                path = "/";
                            }
                            getActivity().getIntent().setData(Uri.parse(path));
                        }
                        // The home intent is built asynchronously, and routing failures go to
                        // errorService.
                        routerService.getHomeIntent(getActivity(), true, selectedEmail).then(new DoneCallback<Intent>() {
                            @Override
                            public void onDone(Intent intent) {
                                    // Unlike the other callbacks, this one starts the home
                                    // activity without rechecking that the fragment is still
                                    // attached.
                                    routerService.startHomeActivity(getActivity(), intent);
                            }
                        }, errorService);
                    }
                }
            });
        }
        // This looks up the same view id as the accept button. When the test is on, this listener
        // replaces the one set above, so a click only marks the policy as accepted and routes
        // home.
        if (preferencesService.abTest("LoginRecoverAccountFlow")) {
            View recoverButton = rootView.findViewById(R.id.accept_policy_button);
            recoverButton.setVisibility(View.VISIBLE);
            if (recoverButton != null) {
                recoverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            preferencesService.setPolicyAccepted();
                            routerService.getHomeIntent(getActivity(), true, selectedEmail).then(new DoneCallback<Intent>() {
                                @Override
                                public void onDone(Intent intent) {
                                    routerService.startHomeActivity(getActivity(), intent);
                                }
                            }, errorService);
                        }
                    }
                });
            }
        }
        rootView.findViewById(R.id.welcome_splash);

        return rootView;
    }

    /**
     * The label is updated at once, while the contact lookup runs asynchronously. Only the first
     * contact found for the email is used.
     */
    private void loadEmail() {
        emailLabel.setText(selectedEmail);

        shareService.getContactsWithEmail(selectedEmail).then(new DoneCallback<List<Contact>>() {
            @Override
            public void onDone(List<Contact> result) {
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    Contact contact = null;
                    // A null or empty result leaves contact null, which hides the name and shows
                    // the default image.
                    if (result != null && !result.isEmpty()) {
                        contact = result.get(0);
                    }
                    if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(contact.getName());
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                    // The image view is looked up through the activity's view hierarchy. If it is
                    // not found there, the photo step is skipped.
                    ImageView direct_login_image = (ImageView) getActivity().findViewById(R.id.direct_login_image);
                    if (direct_login_image != null) {
                        // The photo URI goes through imageLoader, which uses the injected cache.
                        // Otherwise the default login drawable is shown.
                        if (contact != null && !TextUtils.isEmpty(contact.getPhotoUri())) {
                            imageLoader.loadImage(contact.getPhotoUri(), direct_login_image);
                        } else {
                            direct_login_image.setImageResource(R.drawable.img_login_default);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A successful login started with request code 12 finishes the host activity, which closes
        // this screen.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        } else if (requestCode == CHANGE_EMAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // This swaps the selection. With a selected and [b, c] available, picking c gives [b,
            // c, a] after add and [b, a] after remove, with c now selected, and then the contact
            // details are reloaded.
            String newEmail = result.getStringExtra("selected_email");
            availableEmails.add(selectedEmail);
            selectedEmail = newEmail;
            availableEmails.remove(newEmail);
            loadEmail();
        }
    }

}
