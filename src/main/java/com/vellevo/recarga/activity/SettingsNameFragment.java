/*
 * Lets the user edit their first and last name, load the stored values and save them through
 * userService. onCreateView finds the two inputs, attaches the listeners and then loads the user.
 * From that point the shared TextWatcher records the first edit by the user in textHasChanged.
 * Saving starts from the keyboard's done action or the done menu item. Each goes through
 * formIsValid and then saveData, which finishes the activity once the save succeeds. canGoBack
 * reads textHasChanged to decide whether leaving needs a confirm-discard dialog.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.util.Utils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.util.DialogHelper;

import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;

/**
 * Fragment responsible for gathering information like first-name, last-name
 */
public class SettingsNameFragment extends AbstractRecargaFragment {

    /**
     * Matches a whole string of one or more characters, each a Unicode letter in any script, a
     * space, a dot, an apostrophe or a hyphen. For example "Ana-María O'Neil" matches, while
     * "Ana2" and "João_" fail on the digit and the underscore.
     */
    private static final String REGEXP = "^[\\p{L} .'-]+$";

    // Inputs from user
    private TextInputLayout firstNameView;
    private TextInputLayout lastNameView;

    /**
     * Set to false while loadData fills the fields, so the TextWatcher can tell those
     * program-driven changes from typing. It starts false, so any text change before the user has
     * loaded is also ignored.
     */
    private boolean userEdited;
    /**
     * Becomes true on the first counted edit and is never reset here, so once set, canGoBack keeps
     * asking for confirmation.
     */
    private boolean textHasChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = super.wrapLayout(inflater, R.layout.activity_settings_name, container);
        UIUtils.setupUI(getActivity(), v);

        firstNameView = (TextInputLayout) v.findViewById(R.id.first_name);
        lastNameView = (TextInputLayout) v.findViewById(R.id.last_name);

        // The listeners go on before loadData fills the fields. This is why loadData has to switch
        // userEdited off around its setText calls.
        addListeners();
        loadData();

        return v;
    }

    private void loadData() {
        userService.getUser(AbstractService.Strategy.LOCAL_OR_REMOTE)
                .then(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        // A null user leaves both fields empty and userEdited false. In that case
                        // typing is not tracked as a change.
                        if (user != null) {
                            // avoid marking data as changed if the user name is loaded from memory
                            userEdited = false;
                            firstNameView.getEditText().setText(user.getFirstName() != null ? user.getFirstName() : "");
                            lastNameView.getEditText().setText(user.getLastName() != null ? user.getLastName() : "");
                            // Switched back on only after both setText calls have run, so later
                            // edits by the user count as changes.
                            userEdited = true;
                        }
                    }
                }, errorService);

    }

    private void saveData() {
        // Returns at once if the fragment is not ready or its activity is finishing, so no request
        // is sent.
        if (notReadyOrFinishing()) return;
        try {
            String firstName = firstNameView.getEditText().getText().toString();
            String lastName = lastNameView.getEditText().getText().toString();
            // Both names are trimmed only here, after validation, so validation runs on the raw
            // text. For example " Ana " passes, because spaces are allowed, and is saved as "Ana".
            userService.putUserName(firstName.trim(), lastName.trim())
                    .then(new DoneCallback<User>() {
                        @Override
                        public void onDone(User user) {
                            // Checked again because the callback arrives asynchronously, and the
                            // fragment may have been detached or its activity finishing by then.
                            if (!notReadyOrFinishing()) {
                                getActivity().finish();
                            }
                        }
                    }, errorService);
        } catch (Exception e) {
            // A synchronous exception from reading the fields or starting the request goes to the
            // same errorService that handles request failures.
            errorService.onError(e);
        }

    }

    private void addListeners() {
        lastNameView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // Returns true only when the form was valid and the save was started. An
                    // invalid form returns false, leaving the editor action unconsumed.
                    return saveIfValid();
                }
                return false;
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Only the first edit made after loading matters. The flag is set once and then
                // stays set.
                if (userEdited && !textHasChanged) {
                    textHasChanged = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        firstNameView.getEditText().addTextChangedListener(textWatcher);
        lastNameView.getEditText().addTextChangedListener(textWatcher);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) return saveIfValid();
        return false;
    }

    private boolean saveIfValid() {
        if (formIsValid()) {
            saveData();
            return true;
        }
        return false;
    }

    private boolean formIsValid() {

        boolean valid = true;

        String firstName = firstNameView.getEditText().getText().toString();
        String lastName = lastNameView.getEditText().getText().toString();

        // Old errors are cleared first, so a field that is now valid no longer shows a message
        // from an earlier attempt.
        firstNameView.setError(null);
        lastNameView.setError(null);

        if (Utils.isEmpty(firstName)) {
            firstNameView.setError(getString(R.string.form_field_required));
            valid = false;
        } else if (!Pattern.matches(REGEXP, firstName)) {
            firstNameView.setError(getString(R.string.myaccount_invalid_character));
            valid = false;
        }

        // The last name is checked even when the first name already failed, so both errors can
        // show at the same time.
        if (Utils.isEmpty(lastName)) {
            lastNameView.setError(getString(R.string.form_field_required));
            valid = false;
        } else if (!Pattern.matches(REGEXP, lastName)) {
            lastNameView.setError(getString(R.string.myaccount_invalid_character));
            valid = false;
        }

        return valid;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.personal_information_name_title);
    }

    @Override
    protected String getViewName() {
        return "SettingsNameFragment";
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.done;
    }

    @Override
    protected void home() {
        super.home();
    }

    @Override
    public boolean canGoBack() {
        // Leaving is allowed straight away when nothing was edited or the fragment is not ready.
        // Otherwise the dialog is shown and false keeps the screen open until the user chooses.
        if (!textHasChanged || notReadyOrFinishing()) return true;

        showConfirmDiscardDialog();

        return false;
    }

    private void showConfirmDiscardDialog() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if discard (only on negative option), finish activity
                if (which == DialogInterface.BUTTON_NEGATIVE) getActivity().finish();
            }
        };

        // Both buttons share one listener. Only the negative "discard" button finishes the
        // activity, while "continue editing" just closes the dialog.
        new DialogHelper(getActivity()).showSimpleMessageDialog(null, getString(R.string.confirm_discard_changes),
                getString(R.string.continue_editing), clickListener, getString(R.string.discard), clickListener);
    }
}
