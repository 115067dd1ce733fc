/*
 * Lists the mobile providers that can top up the phone carried in the launching intent. When one
 * is tapped, it records the choice and opens the prices screen for that phone and provider.
 * getProviders asks the context service for the country's providers and keeps those whose price
 * groups cover the phone's area code, falling back to the full list when none do. The view name
 * and the offline and bonus notices depend on the top-up mode read from preferences.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.PriceGroup;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.widget.LogoItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;

public class ProvidersFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<Provider> {

    @Inject
    protected ContextService contextService;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    ImageLoader imageLoader;

    @Inject
    RecargaEventsService eventsService;

    /**
     * Read once in onCreate, while getViewName and onCreateView query preferencesService directly
     * instead of this field.
     */
    protected PreferencesService.TopupMode topupMode;

    private LogoItemAdapter<Provider> providerAdapter;

    /**
     * Parsed from the activity intent JSON in onCreateView; when it is null, getProviders sends
     * the user home.
     */
    private NewPhone newPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topupMode = preferencesService.getTopupMode();
    }

    @Override
    protected String getViewName() {
        if (preferencesService.isOfflineTopupMode())
            return "ProvidersOffline";
        else if (preferencesService.isBonusTopupMode())
            return "ProvidersBonus";
        else return "Providers";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.providers_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedState) {

        View view = super.wrapLayout(layoutInflater, R.layout.activity_purchase_list_items, parent);

        UIUtils.setupUI(getActivity(), view);

        // Must run before loadData because getProviders reads newPhone.
        newPhone = preferencesService.fromJson(getActivity().getIntent().getStringExtra(NewPhone.class.getName()), NewPhone.class);

        providerAdapter = new LogoItemAdapter<Provider>(getActivity(), imageLoader);
        providerAdapter.setOnItemClickListener(this);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.setAdapter(providerAdapter);

        view.findViewById(R.id.offline_message_stub).setVisibility(preferencesService.isOfflineTopupMode() ? View.VISIBLE : View.GONE);

        View bonusAdviceView = view.findViewById(R.id.bonus_message_stub);
        // The null check lets layouts without the bonus stub skip the notice. The message is
        // replaced only when an active bonus has non-empty text; otherwise the layout's own text
        // stays.
        if (bonusAdviceView != null) {
            if (preferencesService.isBonusTopupMode()) {
                bonusAdviceView.setVisibility(View.VISIBLE);
                TextView bonusAdviceMessage = (TextView) view.findViewById(R.id.bonus_advice_message);
                Bonus bonus = preferencesService.getActiveBonus();
                if (bonus != null && bonusAdviceMessage != null && !TextUtils.isEmpty(bonus.getMessage())) {
                    bonusAdviceMessage.setText(bonus.getMessage());
                }
            } else {
                bonusAdviceView.setVisibility(View.GONE);
            }
        }

        loadData();
        return view;
    }

    @Override
    public void onItemClick(View view, Provider provider) {
        eventsService.trackSelectedProvider(provider);
        routerService.startPricesActivity(getActivity(), newPhone, provider);
    }

    private void loadData() {
        getProviders().then(new DoneCallback<List<Provider>>() {
            @Override
            public void onDone(List<Provider> result) {
                // Guards against results arriving after the fragment is detached. The adapter's
                // list is then changed in place and the adapter notified.
                if (!ProvidersFragment.this.isAdded() || ProvidersFragment.this.getActivity() == null || ProvidersFragment.this.getActivity().isFinishing()) return;
                List<Provider> items = providerAdapter.getItems();
                items.clear();
                items.addAll(result);
                providerAdapter.notifyDataSetChanged();
            }
        });
    }

    protected Promise<List<Provider>, Throwable, Void> getProviders() {

        // Without a phone nothing can be filtered, so an error is reported, home is opened and an
        // already-resolved empty list is returned so loadData still completes.
        if (newPhone == null) {
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(getActivity());
            return new DeferredObject<List<Provider>, Throwable, Void>().resolve(new ArrayList<Provider>());
        }

        final Promise<List<Provider>, Throwable, Void> promise =
                contextService.getProviders(newPhone.getCountryCode());

        // The DonePipe replaces the service result with the filtered list, and failures pass
        // through unchanged.
        return promise.then(new DonePipe<List<Provider>, List<Provider>, Throwable, Void>() {
            @Override
            public Promise<List<Provider>, Throwable, Void> pipeDone(List<Provider> result) {
                List<Provider> prov = new ArrayList<Provider>(result.size());

                CharSequence areaCode = newPhone.getAreaCode();
                // A provider is kept as soon as one of its price groups has no area codes (break)
                // or lists the phone's area code (continue providers). Either way the scan of that
                // provider stops, so it is added once.
                providers:
                for (Provider provider : result) {
                    for (PriceGroup priceGroup : provider.getPricesGroups()) {
                        if (priceGroup.getAreaCodes() == null || priceGroup.getAreaCodes().size() == 0) {
                            prov.add(provider);
                            break;
                        } else {
                            for (Long areaCode2 : priceGroup.getAreaCodes()) {
                                // Codes are compared as text; for example Long 11 gives 11, which
                                // equals a phone area code of 11.
                                if (areaCode2.toString().equals(areaCode.toString())) {
                                    prov.add(provider);
                                    continue providers;
                                }
                            }
                        }
                    }
                }
                // Example: providers X and Y whose groups list only area code 21, with a phone in
                // area 11. Neither is kept, so both are returned unfiltered.
                if (prov.isEmpty())
                    for (Provider provider : result)
                        prov.add(provider);

                return new DeferredObject<List<Provider>, Throwable, Void>().resolve(prov);
            }
        });
    }
}
