/*
 * Banner fragment that stays hidden unless the user has pending offline payments, and opens the
 * list of those payments when tapped. onCreateView inflates the layout, keeps the title and
 * subtitle views, and attaches the click handler to the whole root view. Each onStart hides the
 * banner and then asks UserService for the pending payments. When the promise resolves, the banner
 * is shown with singular or plural wording that depends on the count. The service fields are set
 * by the injection adapter, which uses the graph named by getInjectModule.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import java.util.List;

import org.jdeferred.DoneCallback;

public class AdvicePendingPaymentFragment extends AbstractFragment {

    @Inject
    PreferencesService preferencesService;
    @Inject
    UserService userService;
    @Inject
    RouterService routerService;
    @Inject
    TrackingService trackingService;

    /**
     * These are assigned in onCreateView and written later by the asynchronous callback in
     * onStart.
     */
    private TextView adviceTitle;
    private TextView adviceSubtitle;

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advice_pending_payment, container, false);

        adviceTitle = (TextView) view.findViewById(R.id.title_warning_pending_payment);
        adviceSubtitle = (TextView) view.findViewById(R.id.subtitle_warning_pending_payment);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap can arrive after the fragment has been detached or while the activity is
                // finishing, and getActivity would then be unusable for the router call.
                if(getActivity() == null || !AdvicePendingPaymentFragment.this.isAdded() || getActivity().isFinishing()) { return; }
                trackingService.sampledEvent("Misc", "AdvicePendingPayment", "Click");
                routerService.startPendingOfflinePaymentsActivity(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        final View view = getView();
        if (view != null) {
            // The banner is hidden on every start so that one from an earlier visit does not
            // remain after the pending count drops to zero. Only a positive result makes it
            // visible again.
            view.setVisibility(View.GONE);

            userService.getPendingOfflinePayments()
                    .then(new DoneCallback<List<OfflinePayment>>() {
                        @Override
                        public void onDone(List<OfflinePayment> offlinePayments) {
                            // The promise can resolve after the fragment has left its activity.
                            // Calling getString or updating views at that point would throw or
                            // have no effect.
                            if (!isAdded()) { return; }
                            int size = offlinePayments.size();
                            if (size > 0) {
                                view.setVisibility(View.VISIBLE);
                                // For example, a size of 3 selects the plural title formatted with
                                // 3 and the plural subtitle. A size of 1 selects the singular
                                // strings, which take no count.
                                if (size > 1) {
                                    adviceTitle.setText(getString(R.string.offline_payment_home_confirmation_advice_title_n, size));
                                    adviceSubtitle.setText(getString(R.string.offline_home_confirmation_advice_subtitle_boleto_n));
                                } else {
                                    adviceTitle.setText(getString(R.string.offline_payment_home_confirmation_advice_title));
                                    adviceSubtitle.setText(getString(R.string.offline_home_confirmation_advice_subtitle_boleto));
                                }
                            }
                        }
                    });
        }
    }
}
