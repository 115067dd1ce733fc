/*
 * Lists the financial intermediaries for one offline payment method, with recently used ones
 * first. onCreateView reads the PaymentMethod and the recent intermediaries as JSON extras from
 * the hosting activity's intent. It merges the two lists into one RecyclerView adapter with
 * section headers, and a click on either list goes through startPricesActivity to the offline
 * prices screen. If no payment method arrives, it reports an error and goes home instead of
 * building the list.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FinancialIntermediary;
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.widget.FinancialIntermediaryAdapter;
import com.vellevo.recarga.widget.LogoItemAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class OfflinePaymentIntermediariesFragment
        extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<FinancialIntermediary> {

    @Inject protected ContextService contextService;
    @Inject protected PreferencesService preferencesService;
    @Inject protected ImageLoader imageLoader;

    /**
     * Parsed from the intent in onCreateView and null until then, so getActionBarTitle returns
     * null before that point.
     */
    private PaymentMethod paymentMethod;
    /**
     * May be null when the intent carries no recents; the code below treats null like an empty
     * list.
     */
    private List<FinancialIntermediaryInfo> recentIntermediaries;


    @Override
    protected String getViewName()
    {
        return "OfflineIntermediaries";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return paymentMethod != null? PaymentMethod.getTitle(context, paymentMethod) : null;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0; // no menu
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        View v = super.wrapLayout( inflater, R.layout.activity_purchase_list_items, container );

        UIUtils.setupUI(getActivity(), v);

        // inject from intent
        Intent intent = getActivity().getIntent();
        // Both extras are read before the title is computed below, because getActionBarTitle
        // depends on paymentMethod.
        paymentMethod = preferencesService.fromJson(
                intent.getStringExtra(PaymentMethod.class.getName()), PaymentMethod.class);
        // formJson takes the list type from UserService.FINANCIAL_INTERMEDIARIES_RESULT_TYPE
        // rather than a class, so its result needs the unchecked cast.
        recentIntermediaries = (List<FinancialIntermediaryInfo>) preferencesService.formJson(
                intent.getStringExtra(FinancialIntermediaryInfo.class.getName()),
                UserService.FINANCIAL_INTERMEDIARIES_RESULT_TYPE
        );

        // update action bar
        {
            CharSequence actionBarTitle = getActionBarTitle(getActivity());
            if (actionBarTitle != null) {
                android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(actionBarTitle);
                }
            }
        }

        // list
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        // Without a payment method there is nothing to list: the error is reported, home is
        // started, and the view is returned with no adapter on the RecyclerView.
        if (paymentMethod == null)
        {
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(getActivity());
            return v;
        }

        List<SimpleSectionedAdapter.Section> sections = new ArrayList<SimpleSectionedAdapter.Section>();

        final FinancialIntermediaryAdapter recentsAdapter;
        final LogoItemAdapter<FinancialIntermediary> intermediariesAdapter;

        // recent intermediaries
        recentsAdapter = new FinancialIntermediaryAdapter(recyclerView.getContext(), recentIntermediaries != null ? recentIntermediaries : new ArrayList<FinancialIntermediaryInfo>(), imageLoader);
        // The recent header and click handling are added only for at least one recent entry; a
        // recent click passes the info and no intermediary.
        if (recentIntermediaries != null && recentIntermediaries.size() > 0)
        {
            sections.add(new SimpleSectionedAdapter.Section(0, getString(R.string.offline_payment_recent_transfers)));

            recentsAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<FinancialIntermediaryInfo>() {
                @Override
                public void onItemClick(View v, FinancialIntermediaryInfo info)
                {
                  startPricesActivity(null, info);
                }
            });

        }

        // all intermediaries
        if (paymentMethod.getFinancialIntermediaries() != null)
        {
            String header = PaymentMethod.getHeader(getActivity(), paymentMethod.getId());
            // The header for all intermediaries sits at the flat position just after the recents;
            // for example, after 2 recents it goes at position 2.
            sections.add(new SimpleSectionedAdapter.Section(recentIntermediaries != null? recentIntermediaries.size() : 0, header));
        }
        intermediariesAdapter = new LogoItemAdapter<FinancialIntermediary>(recyclerView.getContext(), paymentMethod.getFinancialIntermediaries(), imageLoader);
        intermediariesAdapter.setOnItemClickListener(this);


        // Positions below the recent count go to recentsAdapter and the rest go to
        // intermediariesAdapter, shifted down by that count. With 2 recents and 5 intermediaries,
        // getItemCount is 7 and position 3 is bound as intermediary index 1.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter
                = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            private final int RECENT_TYPE = 1;
            private final int ALL_TYPE = 2;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // getItemViewType yields only RECENT_TYPE or ALL_TYPE, and that number is passed
                // unchanged to the chosen child adapter.
                SimpleItemViewHolder holder = null;
                switch (viewType) {
                    case RECENT_TYPE:
                        holder = recentsAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    case ALL_TYPE:
                        holder = intermediariesAdapter.onCreateViewHolder(parent, viewType);
                        break;
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                switch (holder.getItemViewType())
                {
                    case RECENT_TYPE:
                        recentsAdapter.onBindViewHolder((SimpleItemViewHolder) holder, position);
                        break;
                    case ALL_TYPE:
                        intermediariesAdapter.onBindViewHolder((SimpleItemViewHolder) holder, position - recentsAdapter.getItemCount());
                        break;
                }
            }

            @Override
            public int getItemCount()
            {
                return recentsAdapter.getItemCount() + intermediariesAdapter.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                return position < recentsAdapter.getItemCount() ? RECENT_TYPE : ALL_TYPE;
            }
        };

        final SimpleSectionedAdapter sectionedAdapter = new SimpleSectionedAdapter(getActivity(), adapter);
        sectionedAdapter.setSections(sections);

        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.setAdapter(sectionedAdapter);

        // track
        trackingService.event("Nav", "OfflinePaymentIntermediaries", "View-" + paymentMethod.getId());

        return v;
    }


    @Override
    public void onItemClick(View v, FinancialIntermediary intermediary) {
      startPricesActivity(intermediary, null);
    }

    /**
     * At least one argument must be non-null. A non-null info picks the repeat label from its own
     * intermediary's id; otherwise intermediary.getId() is read.
     */
    private void startPricesActivity(FinancialIntermediary intermediary, FinancialIntermediaryInfo info) {

      trackingService.event("Nav", "OfflinePaymentIntermediaries",
              info != null? "Click-Repeat-" + info.getIntermediary().getId() :
                      "Click-" + intermediary.getId());

      // The shopping cart is parsed from the intent again on every click and passed on with the
      // payment method and the chosen entry.
      ShoppingCart shoppingCart = preferencesService.fromJson(getActivity().getIntent().
              getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
      routerService.startOfflinePricesActivity(getActivity(), paymentMethod, intermediary, info, shoppingCart);
  }
}
