/*
 * Shows the user's referred friends in a RecyclerView. Its adapter starts empty and is refilled
 * when the user service answers, and the empty view is toggled to match. The arguments decide
 * whether tabs show and where the invite button leads: either a ViewPager in the host activity is
 * switched to its share page, or the win-credit screen is opened. With no arguments, the fragment
 * shows no tabs and the invite button always routes to that screen.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Referred;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.widget.ReferredAdapter;

import org.jdeferred.DoneCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends the user referred and what each has done. Inside WinCreditTabsFragment the arguments
 * name the pager and the share page, and the invite button switches to that page; alone
 * (ReferralsActivity, drawer) the invite button opens the share screen.
 */
public class ReferralsFragment extends AbstractRecargaFragment {

    /**
     * PAGER_ID holds a view id that is looked up in the host activity. PAGER_SHARE holds the index
     * of the page to switch to.
     */
    static final String PAGER_ID = "ReferralsFragment.Pager.Id";
    static final String PAGER_SHARE = "ReferralsFragment.Pager.Share";
    static final String USE_TABS = "ReferralsFragment.UseTabs";

    private ReferredAdapter adapter;
    private View emptyView;

    @Override
    protected String getViewName() {
        return "Referrals";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.app_menu_referrals);
    }

    @Override
    protected boolean showTabs() {
        // Null arguments count as false.
        return getArguments() != null && getArguments().getBoolean(USE_TABS, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_referrals, container);

        emptyView = view.findViewById(R.id.referrals_empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        // The adapter starts with an empty list, so the list is attached before the data arrives.
        // showReferred fills it later.
        adapter = new ReferredAdapter(getActivity(), new ContactImageLoader(getActivity()),
                new ArrayList<Referred>(), R.layout.list_item_referred);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.referrals_invite).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        }));

        showReferred();

        return view;
    }

    /**
     * Lists the friends the server returns; with none, the empty view with the invite button
     * shows.
     */
    private void showReferred() {
        userService.getReferred(AbstractService.Strategy.LOCAL_AND_REMOTE).then(new DoneCallback<List<Referred>>() {
            @Override
            public void onDone(List<Referred> referred) {
                // The answer may come after the screen has gone.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Each answer resets the items and then redraws the whole list.
                adapter.resetItems(referred);
                adapter.notifyDataSetChanged();
                // The visibility follows the adapter's count after the reset: with zero items the
                // empty view shows, and with three it is gone.
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, errorService);
    }

    private void invite() {
        trackingService.event("Nav", "Referrals", "Invite");
        // With no arguments, or no PAGER_ID among them, the id is 0, which is treated as meaning
        // there is no pager.
        int pagerId = getArguments() != null ? getArguments().getInt(PAGER_ID) : 0;
        View pager = pagerId != 0 ? getActivity().findViewById(pagerId) : null;
        // The instanceof check also rejects null, for example when the id is not found in the
        // activity. Such cases fall through to the win-credit screen.
        if (pager instanceof ViewPager) {
            ((ViewPager) pager).setCurrentItem(getArguments().getInt(PAGER_SHARE));
        } else {
            routerService.startWinCreditActivity(getActivity(), "referrals");
        }
    }
}
