/*
 * Shows a discount banner whose title and subtitle come from the user's coupon, and reports taps
 * to the host. onCreateView only finds the two text views and sets the click handler. onStart, on
 * each start, hides the root view and requests the coupon again. The banner shows again only if
 * the coupon has a non-empty title and the fragment is still added. Taps are tracked and then
 * forwarded to whichever of the parent fragment or activity implements the listener.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.DoneCallback;

/**
 * Banner shown only while the user has a discount coupon. A click anywhere on it goes to the
 * listener: the parent fragment, or else the activity.
 */
public class AdviceDiscountFragment extends AbstractFragment {

    public interface OnAdviceDiscountSelectedListener {
        void OnAdviceDiscountSelected();
    }

    @Inject
    UserService userService;
    @Inject
    TrackingService trackingService;

    private TextView adviceTitle;
    private TextView adviceSubtitle;

    /**
     * Names the module used to inject userService and trackingService.
     */
    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advice_discount, container, false);

        adviceTitle = (TextView) view.findViewById(R.id.title_advice_discount);
        adviceSubtitle = (TextView) view.findViewById(R.id.subtitle_advice_discount);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that arrive while the fragment is detached or its activity is finishing are
                // dropped before anything is tracked.
                if (getActivity() == null || !isAdded() || getActivity().isFinishing()) { return; }
                trackingService.sampledEvent("Misc", "AdviceDiscount", "Click");
                OnAdviceDiscountSelectedListener listener = getListener();
                if (listener != null) {
                    listener.OnAdviceDiscountSelected();
                }
            }
        });

        return view;
    }

    /**
     * Unlike the address forms, a host without the interface is not an error here. The parent
     * fragment is checked first, then the activity, and null means the tap is only tracked.
     */
    private OnAdviceDiscountSelectedListener getListener() {
        if (getParentFragment() instanceof OnAdviceDiscountSelectedListener) {
            return (OnAdviceDiscountSelectedListener) getParentFragment();
        }
        return getActivity() instanceof OnAdviceDiscountSelectedListener ? (OnAdviceDiscountSelectedListener) getActivity() : null;
    }

    @Override
    public void onStart() {
        super.onStart();

        final View view = getView();
        if (view != null) {
            // Hidden until the coupon arrives, so a used coupon's banner does not linger.
            view.setVisibility(View.GONE);

            // The result can arrive after the fragment has gone, hence the isAdded check. A null
            // coupon or an empty title leaves the banner hidden from the step above.
            userService.getCouponDiscount().then(new DoneCallback<CouponInfo>() {
                @Override
                public void onDone(CouponInfo couponInfo) {
                    if (couponInfo != null && !TextUtils.isEmpty(couponInfo.getTitle()) && isAdded()) {
                        view.setVisibility(View.VISIBLE);
                        UIUtils.setHtmlTextOrHide(adviceTitle, couponInfo.getTitle());
                        UIUtils.setHtmlTextOrHide(adviceSubtitle, couponInfo.getDiscountInfo());
                    }
                }
            });
        }
    }
}
