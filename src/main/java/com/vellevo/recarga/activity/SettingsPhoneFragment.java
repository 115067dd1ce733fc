/*
 * Shows the user's verified cell phone number and offers a button that opens VerifyPhoneActivity
 * in its settings mode to change it. Data is reloaded from the server on every resume, so the
 * number is refreshed after returning from verification. The displayed number is the first phone
 * in the server's verified list that preferencesService also treats as a verified cell phone
 * number, formatted for Brazil.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.util.FormatUtils;

import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * Fragment showing the user's verified cell phone number
 */
public class SettingsPhoneFragment extends AbstractRecargaFragment {

    private Button modifyPhone;

    private TextView currentPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = super.wrapLayout(inflater, R.layout.fragment_settings_phone, container);
        UIUtils.setupUI(getActivity(), v);

        modifyPhone = (Button) v.findViewById(R.id.modify_phone_button);
        currentPhone = (TextView) v.findViewById(R.id.current_phone_number);

        addListeners();
        return v;
    }

    private void addListeners() {
        modifyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), VerifyPhoneActivity.class);
                intent.putExtra(VerifyPhoneActivity.EXTRA_MODE, VerifyPhoneActivity.MODE_VERIFY_SETTINGS);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView makes the screen refetch each time it becomes
        // visible again, including on return from VerifyPhoneActivity.
        loadData();
    }

    private void loadData() {

        // The REMOTE strategy asks for the user from the server, not from any local copy.
        userService.getUserWithVerifiedPhones(AbstractService.Strategy.REMOTE)
                .then(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        if (user == null) return;

                        List<String> verifiedPhones = user.getVerifiedPhones();
                        // If either the stored verified phones or the server's list is null, the
                        // text view keeps whatever it showed before.
                        if (preferencesService.getVerifiedPhones() == null || verifiedPhones == null) return;

                        // The loop stops at the first server phone that preferences confirm. If
                        // none matches, the text is left unchanged.
                        for (String phoneNumber : verifiedPhones) {
                            if (preferencesService.isVerifiedCellPhoneNumber(phoneNumber)) {
                                try {
                                    // The number is formatted as a national Brazilian number. If
                                    // formatting throws, the raw string is shown instead.
                                    currentPhone.setText(FormatUtils.formatPhoneAsNational(phoneNumber, "BR"));
                                } catch (Exception e) {
                                    currentPhone.setText(phoneNumber);
                                }
                                break;
                            }
                        }
                    }
                }, errorService);
    }

    @Override
    protected String getViewName() {
        return "SettingsPhoneFragment";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.personal_information_phone_title);
    }
}
