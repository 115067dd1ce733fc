/*
 * Shows the card verification choices, by photo or by soft descriptor, and reports the chosen one
 * to a host. onAttach binds a listener that supplies the card, preferring the parent fragment over
 * the activity. Each onStart reads the card from the listener and shows only the options its flags
 * allow. Clicking an option logs a tracking event and passes one of the OPTION_ constants back.
 * Any failure while reading the card or updating the views is reported and sends the user home.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;

public class VerifyOptionsFragment extends AbstractFragment {


    /**
     * These values are shared with the host's onVerifyOptionSelected, which throws for any other
     * number.
     */
    public static final int OPTION_PHOTO = 0;
    public static final int OPTION_SOFT_DESCRIPTOR = 1;


    private VerifyOptionListener mListener;

    @Inject
    TrackingService trackingService;

    @Inject
    RouterService routerService;

    private View photoOptionView;
    private View sfOptionView;

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The layout is inflated without attaching, and the container does the attaching, as
        // Fragment requires. The option rows are kept for loadData.
        final View view = inflater.inflate(R.layout.verify_options_fragment, container, false);
        photoOptionView = view.findViewById(R.id.verify_options_photo_row);
        sfOptionView = view.findViewById(R.id.verify_options_soft_descriptor_row);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreateView means the card is read again each time the
        // fragment becomes visible.
        loadData();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // A parent fragment that implements the interface takes precedence over the activity. A
        // host that implements neither cannot use this fragment.
        if (getParentFragment() != null && (getParentFragment() instanceof VerifyOptionListener)) {
            mListener = (VerifyOptionListener) getParentFragment();
        } else if (activity != null && activity instanceof VerifyOptionListener) {
            mListener = (VerifyOptionListener) activity;
        } else {
            throw new ClassCastException("Must implement MyCardHolder interface");
        }
    }


    protected void loadData() {
        try {
            CreditCard creditCard = mListener.getCreditCard();
            // Each option is shown only when the card's flag allows it. A hidden row uses GONE, so
            // it takes up no space in the layout.
            if (creditCard.isShowPhotoValidationOption()) {
                photoOptionView.setVisibility(View.VISIBLE);
                photoOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackingService.event("Nav", "VerifyByPhoto", "Click");
                        mListener.onVerifyOptionSelected(OPTION_PHOTO);

                    }
                });
            } else {
                photoOptionView.setVisibility(View.GONE);
            }

            if (creditCard.isShowSoftDescriptorValidationOption()) {
                sfOptionView.setVisibility(View.VISIBLE);
                sfOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackingService.event("Nav", "VerifyBySoftDescriptor", "Click");
                        mListener.onVerifyOptionSelected(OPTION_SOFT_DESCRIPTOR);
                    }
                });
            } else {
                sfOptionView.setVisibility(View.GONE);
            }
        } catch (final Throwable e) {
            errorService.onError("credit card == null", e);
            routerService.startHomeActivity(getActivity());
        }
    }


    /**
     * Implemented by the host: getCreditCard supplies the card whose flags decide which options
     * are shown, and onVerifyOptionSelected receives OPTION_PHOTO or OPTION_SOFT_DESCRIPTOR.
     */
    public interface VerifyOptionListener {
        public CreditCard getCreditCard();

        public void onVerifyOptionSelected(int option);
    }
}
