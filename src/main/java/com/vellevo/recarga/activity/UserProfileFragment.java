/*
 * Shows a profile form whose inputs are chosen by the required and read-only field lists in the
 * fragment arguments; its title, header text and view name depend on the mode argument. The host
 * is the parent fragment or, failing that, the activity. It supplies the current UserProfile
 * through UserProfileChangeListener and receives the edited one. onCreate binds the host,
 * onCreateView finds the inputs and fills them through loadProfile, and onViewCreated wires the
 * button, text and keyboard listeners. On submit, validate checks the required inputs in a fixed
 * order, then done builds a new profile that holds only the required fields and hands it back.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.util.Utils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.util.DialogHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdeferred.DoneCallback;

public class UserProfileFragment extends AbstractRecargaFragment {

	/**
	 * Argument keys read lazily by getMode, getReadOnlyFields and getRequiredFields; the two field
	 * lists are plain strings searched with contains.
	 */
	public static final String MODE_ARGUMENT = "com.vellevo.recarga.UserProfileFragment.mode",
			READ_ONLY_FIELDS_ARGUMENT = "com.vellevo.recarga.UserProfileFragment.read-only",
			REQUIRED_FIELDS_ARGUMENT = "com.vellevo.recarga.UserProfileFragment.required";

	/**
	 * Names matched as substrings against the argument lists, e.g. a required list of "name,phone"
	 * makes NAME_FIELD and PHONE_FIELD required and hides the rest unless they are read-only.
	 */
	public static String DOCUMENT_FIELD = "document",
			BIRTHDATE_FIELD = "birthdate",
			NAME_FIELD = "name",
			MOTHERS_NAME_FIELD = "mothersName",
			PHONE_FIELD = "phone";
	
	/**
	 * Mode values; an absent mode argument falls back to EDIT_MODE in getMode.
	 */
	public static final String VERIFY_MODE = "verify", EDIT_MODE = "edit"; 
	
	private TextInputLayout firstName, lastName, document, mothersName, phone;
	
	private View birthdateRow;
	
	private TextView birthdate, birthdateError;
	
	private TextView profileHeaderView;
	/**
	 * The loaded or picked birthdate; it stays null until the profile holds a parseable date or
	 * the user picks one, and validate rejects a required birthdate while it is null.
	 */
	private Date birthdateAsDate = null;

	/**
	 * Display and storage formats: 5 March 1990 shows as "05-03-1990" and is stored as
	 * "1990-03-05".
	 */
	private DateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy"),
			dataDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Host set in onCreate; loadProfile, validate and done all read the profile through it, so it
	 * must be set before onCreateView runs.
	 */
	private UserProfileChangeListener listener;
	
	/**
	 * Caches for the arguments; null means not read yet or absent, so an absent list is looked up
	 * again on every call.
	 */
	private String mode, readOnlyFields, requiredFields;
	
	@Override
	protected int getActionBarMenuId() {
		return R.menu.action_bar_empty;
	}
	
	@Override
	public CharSequence getActionBarTitle(Context context) {
		// Verify mode wins; the document title is chosen only when the required list is exactly
		// "document", not when it merely contains it.
		String result;
		if (getMode().equals(VERIFY_MODE)) {
			result = context.getString(R.string.user_profile_verify_flow_title);
		} else if (getRequiredFields() != null && getRequiredFields().equals(DOCUMENT_FIELD)) {
			result = context.getString(R.string.address_document);
		} else {
			result = context.getString(R.string.user_profile_edit_flow_title);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must implement UserProfileChangeListener or the cast throws ClassCastException;
		// a parent fragment is preferred over the activity.
		if (getParentFragment() != null) 
			listener = (UserProfileChangeListener)getParentFragment();
		else 
			listener = (UserProfileChangeListener)getActivity();
	}

	@Override
	protected String getViewName() {
		return getMode().equals(VERIFY_MODE) ? "UserProfileVerify" : "UserProfile";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View nlaView = super.wrapLayout(inflater, R.layout.activity_user_profile, container);

		// All views are looked up before loadProfile, which fills, disables or hides them.
		firstName = (TextInputLayout)nlaView.findViewById(R.id.first_name);
		lastName = (TextInputLayout)nlaView.findViewById(R.id.last_name);
		document = (TextInputLayout)nlaView.findViewById(R.id.document);
		mothersName = (TextInputLayout)nlaView.findViewById(R.id.mothers_name);
		birthdateRow = nlaView.findViewById(R.id.birthdate_row);
		birthdate = (TextView)nlaView.findViewById(R.id.birthdate);
		birthdateError = (TextView)nlaView.findViewById(R.id.birthdate_error);
		phone = (TextInputLayout)nlaView.findViewById(R.id.phone);
		profileHeaderView = (TextView)nlaView.findViewById(R.id.user_profile_header);
		
		loadProfile();

		return nlaView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The button and the keyboard Done action both submit through done, which validates first.
		Button button = (Button)view.findViewById(R.id.next_button);
		button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					done();
				}
			});
		// Runs after loadProfile, so the prefilled text is set before any text listener is
		// attached.
		addListeners();
	}

	private void done() {
		if (validate()) {
			// Built from the host's current profile; each field below is then taken from its input
			// when required or set to null otherwise, so read-only fields that are not required
			// are nulled too.
			UserProfile newProfile = new UserProfile(getUserProfile());
	
			if (isRequiredField(NAME_FIELD)) {
				newProfile.setFirstName(firstName.getEditText().getText().toString());
				newProfile.setLastName(lastName.getEditText().getText().toString());
			} else {
				newProfile.setFirstName(null);
				newProfile.setLastName(null);
			}
	
			if (isRequiredField(DOCUMENT_FIELD)) {
				// Updates only the number on the existing document object, so
				// newProfile.getDocument() must not be null when the document is required.
				newProfile.getDocument().setDocument(document.getEditText().getText().toString());
			} else {
				newProfile.setDocument(null);
			}
	
			if (isRequiredField(MOTHERS_NAME_FIELD)) {
				newProfile.setMothersName(mothersName.getEditText().getText().toString());
			} else {
				newProfile.setMothersName(null);
			}
			
			if (isRequiredField(BIRTHDATE_FIELD)) {
				// validate has already rejected a required birthdate that is null, so this check
				// only guards the format call.
				if (birthdateAsDate != null) {
					newProfile.setBirthdate(dataDateFormat.format(birthdateAsDate));
				}
			} else {
				newProfile.setBirthdate(null);
			}
		
			if (isRequiredField(PHONE_FIELD)) {
				newProfile.getPhone().setNumber(phone.getEditText().getText().toString());
			} else {
				newProfile.setPhone(null);
			}
			
			// The address is cleared on every submit because this form never edits it.
			newProfile.setAddress(null);
			
			listener.onChanged(newProfile);
		}
	}
	
	private UserProfile getUserProfile() {
		return listener.getUserProfile();
	}

	/**
	 * Read once from the arguments, which must be non-null when this is first called.
	 */
	private String getRequiredFields() {
		if (requiredFields == null) {
			requiredFields = getArguments().getString(REQUIRED_FIELDS_ARGUMENT);
		} 
		return requiredFields;
	}

	private String getReadOnlyFields() {
		if (readOnlyFields == null) {
			readOnlyFields = getArguments().getString(READ_ONLY_FIELDS_ARGUMENT);
		} 
		return readOnlyFields;
	}

	private String getMode() {
		// A missing mode argument becomes EDIT_MODE, so getActionBarTitle and getViewName treat it
		// as edit.
		if (mode == null) {
			mode = getArguments().getString(MODE_ARGUMENT);
			if (mode == null) mode = EDIT_MODE;
		}
		return mode;
	}

	private void addListeners() {
		// The last required input submits the form from the keyboard
		TextInputLayout lastView = null;
		// The checks run in form order, so lastView ends as the last required text input: with
		// required "name,document" it is document, and with only "name" it is lastName.
		if (isRequiredField(NAME_FIELD)) {
			Utils.addTextListener(firstName);
			Utils.addTextListener(lastName);
			lastView = lastName;
		}
		
		if (isRequiredField(DOCUMENT_FIELD)) {
			Utils.addTextListener(document);
			lastView = document;
		}
		
		if (isRequiredField(MOTHERS_NAME_FIELD)) {
			Utils.addTextListener(mothersName);
			lastView = mothersName;
		}
	
		// The birthdate is picked from a dialog rather than typed, so it never becomes lastView.
		if (isRequiredField(BIRTHDATE_FIELD)) {
			birthdateRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Date initialDate = birthdateAsDate;
					// With no birthdate yet, the picker opens on today's date 18 years back.
					if (initialDate == null) {
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.YEAR, -18);
						initialDate = calendar.getTime();
					}

					DialogHelper dialogHelper = new DialogHelper(getActivity());
					dialogHelper.showSimpleDateDialog(initialDate)
					.then(new DoneCallback<Calendar>() {

						@Override
						public void onDone(Calendar result) {
							// Stores the date for validate and done, shows it as dd-MM-yyyy and
							// clears any error that validate set.
							birthdateAsDate = result.getTime();
							birthdate.setText(displayDateFormat.format(result.getTime()));
							birthdateError.setVisibility(View.GONE);
							birthdateError.setText(null);
						}
					})
					.fail(errorService);
				}
			});
		}
		
		if (isRequiredField(PHONE_FIELD)) {
			Utils.addTextListener(phone);
			lastView = phone;
		}
		if (lastView != null) {
			// Only the last input gets the Done action; returning false for other actions leaves
			// them to their default handling.
			lastView.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
			lastView.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						done();
						return true;
					}
					return false;
				}
			});
		}
	}
	
	private void loadProfile() {
		// Each block shows a field only when it is required or read-only and hides it otherwise; a
		// stored value is prefilled, an empty editable field requests focus and a read-only field
		// is disabled.
		UserProfile userProfile = getUserProfile();
		if (getMode().equals(VERIFY_MODE)) {
			profileHeaderView.setText(R.string.personal_info_advice_only_once);
		} else {
			profileHeaderView.setText(R.string.personal_info_advice);
		}
		
		boolean phoneReadOnly = isReadOnlyField(PHONE_FIELD);
		if (isRequiredField(PHONE_FIELD) || phoneReadOnly) {
			if (userProfile.getPhone() != null && !TextUtils.isEmpty(userProfile.getPhone().getNumber())) {
				phone.getEditText().setText(userProfile.getPhone().getNumber());
			} else if (!phoneReadOnly) {
				phone.requestFocus();
			}
			if (phoneReadOnly) setDisabled(phone.getEditText());
		} else {
			phone.setVisibility(View.GONE);
		}

		if (isRequiredField(BIRTHDATE_FIELD) || isReadOnlyField(BIRTHDATE_FIELD)) {
			if (!TextUtils.isEmpty(userProfile.getBirthdate())) {
				try {
					// A value not in yyyy-MM-dd form is only logged, which leaves the row blank
					// and birthdateAsDate null, so a required birthdate must then be picked.
					birthdateAsDate = dataDateFormat.parse(userProfile.getBirthdate());
					birthdate.setText(displayDateFormat.format(birthdateAsDate));
				} catch (ParseException e) {
					Log.e(UserProfileFragment.class.getSimpleName(), "Could not parse birthdate: " + userProfile.getBirthdate());
				}
			}
		} else {
			birthdateRow.setVisibility(View.GONE);
		}

		boolean mothersNameReadOnly = isReadOnlyField(MOTHERS_NAME_FIELD);
		if (isRequiredField(MOTHERS_NAME_FIELD) || mothersNameReadOnly) {
			if (!TextUtils.isEmpty(userProfile.getMothersName())) {
				mothersName.getEditText().setText(userProfile.getMothersName());
			} else if (!mothersNameReadOnly) {
				mothersName.requestFocus();
			}
			if (mothersNameReadOnly) setDisabled(mothersName.getEditText());
		} else {
			mothersName.setVisibility(View.GONE);
		}

		boolean documentReadOnly = isReadOnlyField(DOCUMENT_FIELD);
		if (isRequiredField(DOCUMENT_FIELD) || documentReadOnly) {
			// The hint is the document type text, the same value validate compares against "CPF".
			document.setHint(userProfile.getDocument().getType());
			if (!TextUtils.isEmpty(userProfile.getDocument().getDocument())) {
				document.getEditText().setText(userProfile.getDocument().getDocument());
			} else if (!documentReadOnly) {
				document.requestFocus();
			}
			if (documentReadOnly) setDisabled(document.getEditText());
			
		} else {
			document.setVisibility(View.GONE);
		}

		boolean nameReadOnly = isReadOnlyField(NAME_FIELD);
		// First and last name are filled separately, but one read-only flag disables both.
		if (isRequiredField(NAME_FIELD) || nameReadOnly) {
			if (!TextUtils.isEmpty(userProfile.getFirstName())) {
				firstName.getEditText().setText(userProfile.getFirstName());
			} else if (!nameReadOnly) {
				firstName.requestFocus();
			}
			if (!TextUtils.isEmpty(userProfile.getLastName())) {
				lastName.getEditText().setText(userProfile.getLastName());
			} else if (!nameReadOnly) {
				lastName.requestFocus();
			}
			if (nameReadOnly) {
				setDisabled(firstName.getEditText());
				setDisabled(lastName.getEditText());
			}
		} else {
			firstName.setVisibility(View.GONE);
			lastName.setVisibility(View.GONE);
		}
	}

	private void setDisabled(EditText editText) {
		// Disabled inputs are also recolored with colorLight so they read as fixed.
		editText.setEnabled(false);
		editText.setTextColor(getResources().getColor(R.color.colorLight));
	}
	
	private boolean isRequiredField(String fieldName) {
		return isPresent(getRequiredFields(), fieldName);
	}

	private boolean isReadOnlyField(String fieldName) {
		return isPresent(getReadOnlyFields(), fieldName);
	}
	
	// Field lists are plain strings; a field is present if its name occurs anywhere in them
	private boolean isPresent(String fields, String fieldName) {
		// The match is case-sensitive, so "name" does not occur in "mothersName".
		return fields != null && fields.contains(fieldName);
	}
	
	private boolean validate() {
		UserProfile userProfile = getUserProfile();
		boolean result = true;
		if (isRequiredField(NAME_FIELD)) {
			// Checks stop at the first failure: an empty first name skips the later name checks
			// and, because every later block also tests result, all remaining fields.
			result = UIUtils.validateNotEmpty(firstName, getString(R.string.user_profile_required_field))
					&& UIUtils.validatePersonalName(firstName, getString(R.string.myaccount_invalid_character), null)
					&& UIUtils.validateNotEmpty(lastName, getString(R.string.user_profile_required_field))
					&& UIUtils.validatePersonalName(lastName, getString(R.string.myaccount_invalid_character), null);
		}
		
		if (result && isRequiredField(DOCUMENT_FIELD)) {
			result = UIUtils.validateNotEmpty(document, getString(R.string.user_profile_required_field));
			// The CPF check runs only when the document type equals "CPF" exactly; other types
			// need only a non-empty value.
			if (result && "CPF".equals(userProfile.getDocument().getType())) {
				result = UIUtils.validateCpf(document, getString(R.string.invalid_cpf), null);
			}
		}
		
		if (result && isRequiredField(MOTHERS_NAME_FIELD)) {
			result = UIUtils.validateNotEmpty(mothersName, getString(R.string.user_profile_required_field));
		}
		
		if (result && isRequiredField(BIRTHDATE_FIELD)) {
			// The birthdate has no input layout, so its error goes to the separate birthdateError
			// view, which the picker hides again.
			if (birthdateAsDate == null) {
				result = false;
				birthdateError.setText(getString(R.string.address_field_required));
				birthdateError.setVisibility(View.VISIBLE);
			}
		}

		if (result && isRequiredField(PHONE_FIELD)) {
			result = UIUtils.validateNotEmpty(phone, getString(R.string.user_profile_required_field));
		}

		return result;
	}
	
	/**
	 * Implemented by the parent fragment or the activity: getUserProfile supplies the profile that
	 * is shown and used as the base for edits, and onChanged receives the validated result.
	 */
	public interface UserProfileChangeListener {
		public UserProfile getUserProfile();
		public void onChanged(UserProfile profile);
	}

}
