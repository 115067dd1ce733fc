/*
 * Shows the user's account details (name, connected email, verified phone, identity document and
 * address) and opens an editing screen when a row is tapped. onCreateView binds the rows and fills
 * the email from preferences, and onViewCreated attaches the click listeners. loadData runs from
 * onActivityCreated and again on every onResume. It requests the user with verified phones using
 * the REMOTE strategy and the profile using LOCAL_OR_REMOTE, and fills the remaining fields as
 * each promise resolves. The phone lookup also sets hasVerifiedPhone, which the phone row passes
 * on to SettingsPhoneActivity.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.FormatUtils;

import java.util.List;

import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.DoneCallback;

public class PersonalInformationFragment extends AbstractRecargaFragment {

	@Inject
    protected AndroidDeferredManager deferredManager;

	@Inject
	protected UserService userService;

	@Inject
	ContextService contextService;

	@Inject
	PreferencesService preferencesService;
	
	@Inject
	NotificationService notificationService;
	
	private View nameRow;
	private View phoneRow;
	private View connectionRow;
	private View documentRow;
	private View addressRow;
	  
	private TextView nameInfo;
	private TextView phoneInfo;
	private TextView connectionInfo;
	private TextView documentInfo;
	private TextView addressInfo;
	
	/**
	 * Set only by the phone lookup in loadData; it stays false until that callback runs, so a tap
	 * before then sends false.
	 */
	private boolean hasVerifiedPhone;
		
	@Override
	protected int getWrapperLayout() {
		return R.layout.layout_nested_scroll_view;
	}
	   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       // Load default layout as content to wrapper and retrieve wrapper layout
       View view = super.wrapLayout(inflater, R.layout.activity_personal_information, container);

       UIUtils.setupUI(getActivity(), view);

       nameRow = view.findViewById(R.id.personal_information_name_row);
       nameInfo = (TextView) view.findViewById(R.id.personal_information_name);
       
       connectionRow = view.findViewById(R.id.personal_information_connection_row);
       connectionInfo = (TextView) view.findViewById(R.id.personal_information_connection);
       
       phoneRow = view.findViewById(R.id.personal_information_phone_row);
       phoneInfo = (TextView) view.findViewById(R.id.personal_information_phone);
       
       documentRow = view.findViewById(R.id.personal_information_document_row);
       documentInfo = (TextView) view.findViewById(R.id.personal_information_document);
       
       addressRow = view.findViewById(R.id.personal_information_address_row);
       addressInfo = (TextView) view.findViewById(R.id.personal_information_address);
       
       // The email is read once here and not in loadData, so it is not refreshed on resume.
       setConnectionInfo();       
       
       return view;
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
	   super.onViewCreated(view, savedInstanceState);
	   // Listeners are attached after onCreateView has assigned the row views they reference.
	   addListeners();
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
	   loadData();
   }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.myaccount_header);
    }

	private void setConnectionInfo() {
		String email = preferencesService.getConnectedEmail();
		connectionInfo.setText(email);
	}
	
	private void loadData() {
		
		String country = preferencesService.getCountryCode();
		// The comparison ignores case, so "br" also shows the phone row; any other code hides the
		// row, though the lookup below still fills its text.
		if(!country.equalsIgnoreCase("BR")) {
			phoneRow.setVisibility(View.GONE);
		} else {
			phoneRow.setVisibility(View.VISIBLE);
		}

        userService.getUserWithVerifiedPhones(AbstractService.Strategy.REMOTE)
                .then(new DoneCallback<User>() {
                    public void onDone(User user) {

                        // A null user leaves the name text untouched and shows the empty-phone
                        // message.
                        if (user == null) {
                            phoneInfo.setText(getString(R.string.personal_information_phone_empty));
                            hasVerifiedPhone = false;
                        } else {
                            // Missing names become empty strings, so a first name "Ana" with no
                            // last name is shown as "Ana " with a trailing space.
                            String firstName =
                                    (user.getFirstName() != null) ? user.getFirstName() : "";
                            String lastName =
                                    (user.getLastName() != null) ? user.getLastName() : "";
                            nameInfo.setText(String.format("%s %s", firstName, lastName));
                            List<String> verifiedPhones = user.getVerifiedPhones();

                            // A phone is shown only when both the stored verified list and the
                            // user's list exist; the first of the user's phones that preferences
                            // recognises as a verified cell number is the one used.
                            if (preferencesService.getVerifiedPhones() != null &&
                                    verifiedPhones != null) {
                                for (String verifiedPhone : verifiedPhones) {
                                    if (preferencesService.isVerifiedCellPhoneNumber(verifiedPhone)) {
                                        try {
                                            // Formatted with Brazil as the region; if formatting
                                            // throws, the raw number is shown instead.
                                            phoneInfo.setText(FormatUtils
                                                    .formatPhoneAsNational(
                                                            verifiedPhone,
                                                            "BR"));
                                        } catch (Exception e) {
                                            phoneInfo.setText(verifiedPhone);
                                        }
                                        hasVerifiedPhone = true;
                                        // Returning here skips the fallback below, which would
                                        // otherwise reset the text to the empty-phone message and
                                        // the flag to false.
                                        return;
                                    }
                                }
                            }
                            phoneInfo.setText(getString(R.string.personal_information_phone_empty));
                            hasVerifiedPhone = false;
                        }
                    }
                });

        userService.getUserProfile(AbstractService.Strategy.LOCAL_OR_REMOTE)
                .then(new DoneCallback<UserProfile>() {
                    public void onDone(UserProfile userProfile) {
                        // An empty document shows the no-data text; otherwise the document string
                        // is rendered as HTML.
                        if (TextUtils.isEmpty(userProfile.getDocument().getDocument())) {
                            documentInfo.setText(R.string.personal_information_no_data);
                        } else {
                            documentInfo.setText(
                                    Html.fromHtml(userProfile.getDocument().getDocument()));
                        }

                        // The address is judged by its postal code alone: a profile with a street
                        // but no postal code shows the no-data text, and otherwise the whole
                        // address's toString is rendered as HTML.
                        if (TextUtils.isEmpty(userProfile.getAddress().getPostalCode())) {
                            addressInfo.setText(R.string.personal_information_no_data);
                        } else {
                            addressInfo.setText(
                                    Html.fromHtml(userProfile.getAddress().toString()));
                        }
                    }
                });

		
	}
    
    private void addListeners() {
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsNameActivity.class);
                startActivity(intent);
            }
        });
        
        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsPhoneActivity.class);
                // Passes hasVerifiedPhone under the key "SettingsPhoneActivityExtra"; its value is
                // whatever the last phone lookup set.
                intent.putExtra("SettingsPhoneActivityExtra", hasVerifiedPhone);
                startActivity(intent);
            }
        });
        
        documentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The document and address rows open the same profile screen; only the section
                // argument differs, with null and "edit" as the other arguments.
                routerService.startUserProfileActivity(getActivity(),"document",null,"edit");
            }
        });
        
        addressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startUserProfileActivity(getActivity(),"address",null,"edit");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume shows changes made in the editing screens once the user returns.
        loadData();
    }

    @Override
    protected String getViewName() {
        return "PersonalInformation";
    }

    @Override
    protected int getActionBarMenuId() {
        // Uses an empty action bar menu resource.
        return R.menu.action_bar_empty;
    }
}
