/*
 * Hosts a profile and address editing flow, picking its first screen from intent extras and moving
 * between UserProfileFragment, AddressFinderFragment and AddressFragment as each reports back
 * through the listener interfaces implemented here. onBeforeLoadMainFragment reads the profile
 * JSON, the required and read-only field lists and the mode from the intent, and getMainFragment
 * chooses the first fragment from them. Profile and address edits are saved through userService;
 * after a profile save the flow goes on to the address steps when the address is required,
 * otherwise it completes. The outcome goes to a static DeferredObject set through setCallback: it
 * is resolved on completion or rejected with UserCanceledException on back, and the activity
 * finishes when there is no pending callback.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.obvatia.android.services.UserCanceledException;
import com.obvatia.android.services.events.EventsService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Address;
import com.vellevo.recarga.entities.UserProfile;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UserProfileActivity extends AbstractFragmentActivity implements AddressFinderFragment.AddressFinderChangeListener, AddressFragment.AddressChangeListener, UserProfileFragment.UserProfileChangeListener {

    public static String MODE_EXTRA = "com.vellevo.recarga.UserProfileActivity.mode";
    public static String REQUIRED_FIELDS_EXTRA = "com.vellevo.recarga.UserProfileActivity.required";
    public static String READ_ONLY_FIELDS_EXTRA = "com.vellevo.recarga.UserProfileActivity.read-only";
    /**
     * Static so it can be set through setCallback without an activity instance; it is cleared in
     * onDestroy.
     */
    private static DeferredObject<Void, Throwable, Void> callback;
    private String requiredFields;
    private String readOnlyFields;
    private UserProfile userProfile;
    private String mode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onBeforeLoadMainFragment() {
        super.onBeforeLoadMainFragment();

        // A profile already held by this instance is kept; otherwise it is parsed from the JSON
        // extra keyed by the UserProfile class name.
        if (userProfile == null) {
            userProfile = preferencesService.fromJson(getIntent().getStringExtra(UserProfile.class.getName()), UserProfile.class);
        }

        this.requiredFields = getIntent().getStringExtra(REQUIRED_FIELDS_EXTRA);
        this.readOnlyFields = getIntent().getStringExtra(READ_ONLY_FIELDS_EXTRA);
        this.mode = getIntent().getStringExtra(MODE_EXTRA);
    }

    @Override
    protected Fragment getMainFragment() {
        // Three cases: address-only with an empty postal code opens the finder for the address's
        // country code, address-only with a postal code opens AddressFragment, and anything else
        // opens the profile form.
        return isOnlyAddress() ? TextUtils.isEmpty(userProfile.getAddress().getPostalCode()) ? getAddressFinderFragment(userProfile.getAddress().getCountryCode()) : getAddressFragment() : getUserProfileFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Absent extras appear as "null" inside this label.
        trackingService.event("Nav", "UserProfile", mode + "/" + requiredFields + "/" + readOnlyFields);

        EventsService.Event event = new EventsService.Event("UserProfile - Start").withProperty("Mode", mode);

        // Optional properties are added only when non-empty, so the event carries just the fields
        // that apply.
        if (!TextUtils.isEmpty(requiredFields)) {
            event.withProperty("Required", requiredFields);
        }

        if (!TextUtils.isEmpty(readOnlyFields)) {
            event.withProperty("ReadOnly", readOnlyFields);
        }

        eventsService.track(event);
    }

    private Fragment getUserProfileFragment() {
        final UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        // Only non-empty extras are passed on, so the fragment sees a missing key rather than an
        // empty string.
        if (!TextUtils.isEmpty(requiredFields)) {
            bundle.putString("com.vellevo.recarga.UserProfileFragment.required", requiredFields);
        }
        if (!TextUtils.isEmpty(readOnlyFields)) {
            bundle.putString("com.vellevo.recarga.UserProfileFragment.read-only", readOnlyFields);
        }
        if (!TextUtils.isEmpty(mode)) {
            bundle.putString("com.vellevo.recarga.UserProfileFragment.mode", mode);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    private Fragment getAddressFinderFragment(final String countryCode) {
        final AddressFinderFragment fragment = new AddressFinderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AddressFinderFragment.COUNTRY_CODE_ARGUMENT, countryCode);
        fragment.setArguments(bundle);

        return fragment;
    }

    private boolean isOnlyAddress() {
        // Address-only means requiredFields equals ADDRESS_FIELD exactly; a list that merely
        // contains it falls through to the profile form.
        return requiredFields != null && requiredFields.equals(AddressFragment.ADDRESS_FIELD);
    }

    @TargetApi(8)
    @Override
    protected void home() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first pops an inner step; only on the first fragment does it close the activity and
        // report a cancellation.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
            // Rejects a pending callback with UserCanceledException so the caller learns the user
            // backed out.
            onChanged(new UserCanceledException());
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static callback means a later launch reports nowhere unless setCallback is
        // called again.
        callback = null;
        super.onDestroy();
    }

    public static void setCallback(final DeferredObject<Void, Throwable, Void> callback) {
        UserProfileActivity.callback = callback;
    }

    public void onChanged() {
        // The isPending check keeps an already settled promise from being resolved a second time;
        // without a pending promise, the activity simply finishes.
        if (callback != null && callback.isPending()) {
            callback.resolve(null);
        } else {
            finish();
        }
    }

    public void onChanged(final Throwable throwable) {
        if (callback != null && callback.isPending()) {
            callback.reject(throwable);
        } else {
            finish();
        }
    }

    public boolean isRequired(final String field) {
        // With no requiredFields, every field counts as required; otherwise this is a substring
        // test, so any list text containing the field name matches.
        return requiredFields == null || requiredFields.contains(field);
    }

    private void done() {
        onChanged();
    }

    @Override
    public void onChanged(final UserProfile newProfile) {
        startProgress();
        userService.updateUserProfile(newProfile).then(new DoneCallback<UserProfile>() {
            @Override
            public void onDone(UserProfile result) {
                userProfile = result;
                stopProgress();
                // After a profile save, a required address leads to the finder when there is no
                // postal code and to the address form when there is one; otherwise the flow
                // completes.
                if (isRequired(AddressFragment.ADDRESS_FIELD)) {
                    if (TextUtils.isEmpty(result.getAddress().getPostalCode())) {
                        findAddress(result.getAddress().getCountryCode());
                    } else {
                        changeAddress();
                    }
                } else {
                    done();
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                stopProgress();
                errorService.onFail(error);
            }
        });
    }

    @Override
    public UserProfile getUserProfile() {
        return userProfile;
    }

    @Override
    public void onFound(final Address address) {
        // Pops the finder before pushing the address form and copies the existing userAddressid
        // onto the found address, so the update targets the stored address.
        getSupportFragmentManager().popBackStack();
        address.setUserAddressid(userProfile.getAddress().getUserAddressid());
        userProfile.setAddress(address);
        changeAddress();
    }

    @Override
    public void onChanged(final Address address) {
        startProgress();
        // The update sends a profile that holds only the new address; the server result then
        // replaces the local profile.
        final UserProfile newProfile = new UserProfile();
        newProfile.setAddress(address);
        userService.updateUserProfile(newProfile).then(new DoneCallback<UserProfile>() {
            @Override
            public void onDone(UserProfile result) {
                stopProgress();
                userProfile = result;
                done();
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                stopProgress();
                errorService.onFail(error);
            }
        });
    }

    @Override
    public void changeZipCode(final String zipCode) {
        // Pops the current step, then opens the finder with zipCode, unless the flow is
        // address-only and the stored postal code is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        if (!isOnlyAddress() || !TextUtils.isEmpty(userProfile.getAddress().getPostalCode())) {
            findAddress(zipCode);
        }
    }

    @Override
    public Address getAddress() {
        return userProfile.getAddress();
    }

    private void changeAddress() {
        goToFragment(getAddressFragment());
    }

    private Fragment getAddressFragment() {
        final AddressFragment addressFragment = new AddressFragment();
        return addressFragment;
    }

    /**
     * Each step replaces content_frame and is pushed on the back stack under its class name, which
     * is what lets onBackPressed return to the previous step.
     */
    private void goToFragment(final Fragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final String tag = fragment.getClass().getSimpleName();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void findAddress(final String countryCode) {
        goToFragment(getAddressFinderFragment(countryCode));
    }
}
