/*
 * Builds the home screen as a RecyclerView list of navigation entries, along with a floating
 * recharge button and a bonus banner. Each entry's click checks that the fragment is still usable,
 * sends a tracking event and routes to another screen. PreferencesService flags and abTest results
 * decide which entries get built. Entries built before the earn-credit entry use the primary
 * layout, and the rest are marked type 1 and use the secondary layout. Promise callbacks from
 * userService later change the same items list and the shared divider decoration, and then refresh
 * the adapter, so the list can change after the view is returned.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.Utils;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class HomeFragment extends AbstractRecargaFragment implements AdviceDiscountFragment.OnAdviceDiscountSelectedListener {

    /**
     * Filled by HomeFragment$$InjectAdapter before the view is created, and read throughout
     * onCreateView to choose which entries to show.
     */
    @Inject PreferencesService preferencesService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.wrapLayout(inflater, R.layout.activity_home, container);

        final View floatingButton = root.findViewById(R.id.home_floating_button);
        final View adviceBonus = root.findViewById(R.id.advice_bonus);
        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        // One list is shared by the adapter and by the async callbacks below, which add to it or
        // edit it in place, so the adapter must be notified after each such change.
        final List<SimpleItemAdapter.SimpleItem> items = new ArrayList<SimpleItemAdapter.SimpleItem>();
        final DividerItemDecoration dividerDecoration = new DividerItemDecoration(HomeFragment.this.getActivity(), 1, true);
        dividerDecoration.setMargin(8);

        // The plain recharge entry is added without any condition, so the list is never empty and
        // it always starts with this entry.
        items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_topup_white_36dp, R.color.primary_text, getString(R.string.home_recharge_button_text), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks can arrive while the fragment is detaching, so each handler returns
                // before tracking or navigating if the fragment is not ready.
                if(notReadyOrFinishing()) return;
                trackingService.event("Nav", "HomeRechargeButton", "Click");
                routerService.startRechargeStartActivity(HomeFragment.this.getActivity());
            }
        }));

        if (preferencesService.isInternationalRechargeEnabled()) {
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_topup_intl_white_36dp, R.color.primary_text, getString(R.string.home_intl_recharge_button_text), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notReadyOrFinishing()) return;
                    trackingService.event("Nav", "HomeIntlRechargeButton", "Click");
                    routerService.startIntlRechargeActivity(HomeFragment.this.getActivity());
                }
            }));
        }

        if (preferencesService.abTest("RequestCredit1")) {
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_request_topup_white_36dp, R.color.primary_text, getString(R.string.home_request_topup_button_text), getString(R.string.home_request_topup_button_summary), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notReadyOrFinishing()) return;
                    trackingService.event("Nav", "HomeRequestTopupButton", "Click");
                    routerService.startRequestCreditActivity(HomeFragment.this.getActivity());
                }
            }));
        }

        if (preferencesService.abTest("Utilities1")) {
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_utilities_white_36dp, R.color.primary_text, getString(R.string.home_pay_utilities), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notReadyOrFinishing()) return;
                    trackingService.event("Nav", "HomeUtilitiesButton", "Click");
                    routerService.startUtilitiesFlow(HomeFragment.this.getActivity());
                }
            }));
        }
        if (preferencesService.isTransportEnabled()) {
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_transport_card_white_36dp, R.color.primary_text, getString(R.string.transport_home_title), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notReadyOrFinishing()) return;
                    trackingService.event("Nav", "HomeTransportButtn", "Click");
                    routerService.startTransportRechargeActivity(HomeFragment.this.getActivity());
                }
            }));
        }

        // The shopping entry is added at once with no summary, and its cash-back summary is filled
        // in later from the balance.
        if (preferencesService.abTest("ShowShopping")) {
            final SimpleItemAdapter.SimpleItem shoppingItem = new SimpleItemAdapter.SimpleItem(R.drawable.ic_shopping_white_36dp, R.color.primary_text, getString(R.string.home_see_offers_button_text), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notReadyOrFinishing()) return;
                    FragmentActivity activity = HomeFragment.this.getActivity();
                    trackingService.event("Nav", "HomeOffers", "Click");
                    routerService.startOffersActivity(activity);
                }
            });
            items.add(shoppingItem);
            userService.getBalance(AbstractService.Strategy.LOCAL_AND_REMOTE)
                    .then(new DoneCallback<BalanceSummary>() {
                        @Override
                        public void onDone(BalanceSummary result) {
                            // The balance can arrive after the user has left the screen; the guard
                            // stops the summary from being built against a missing activity.
                            if(notReadyOrFinishing()) return;
                            shoppingItem.setSummary(Utils.getCashBackSummary(HomeFragment.this.getActivity(), result));
                            // The adapter can still be null if this callback runs before
                            // setAdapter further down; the adapter then shows the updated summary
                            // when it is created.
                            if(recyclerView.getAdapter() != null){
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
        }

        // Marks where the secondary group starts: every entry added from here on becomes type 1.
        // For example, with recharge, international and utilities enabled, the offset is 3 and the
        // earn-credit entry sits at index 3.
        int bottomListOffset = items.size();
        // The RAFOldTexts test only picks which label string the earn-credit entry uses; its click
        // target stays the same.
        String rafText = preferencesService.abTest("RAFOldTexts") ? getString(R.string.home_earn_credit_button_text_old) : getString(R.string.home_earn_credit_button_text);
        items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_coin_36dp, rafText, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAdded() && getActivity() != null && !getActivity().isFinishing()){
                    trackingService.event("Nav", "HomeRAFButton", "Click");
                    routerService.startWinCreditActivity(HomeFragment.this.getActivity());
                }
            }
        }));

        if (preferencesService.abTest("WinFreeTopup")) {
            // The insert position is taken now, right after the earn-credit entry, so the entry
            // built later from the user record lands directly beneath it, however long the fetch
            // takes.
            final int winFreetopupIdx = items.size();
            userService.getUser(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<User>() {
                @Override
                public void onDone(final User user) {
                    stopProgress();
                    if(notReadyOrFinishing()) return;
                    SimpleItemAdapter.SimpleItem item;
                    // Users not yet rewarded see the red win-free-topup entry, and rewarded users
                    // see a green download-apps entry; both open the same win-free-topup flow.
                    if (!user.isRewardedWithFreeTopup()) {
                        String text = preferencesService.abTest("RAFOldTexts") ? getString(R.string.home_win_freetopup_text_old) : getString(R.string.home_win_freetopup_text);
                        item = new SimpleItemAdapter.SimpleItem(R.drawable.ic_favorite_white_36dp, R.color.error_color, text, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(notReadyOrFinishing()) return;
                                HomeFragment.this.trackingService.event("Nav", "HomeWinFreeTopup", "Click");
                                HomeFragment.this.routerService.startWinFreeTopupFlow(HomeFragment.this.getActivity(), InstallRecommendedAppsFragment.SOURCE_USER_ACTION);
                            }
                        });
                    } else {
                        item = new SimpleItemAdapter.SimpleItem(R.drawable.ic_get_app_white_36dp, R.color.green_download, getString(R.string.home_download_apps_text), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(notReadyOrFinishing()) return;
                                HomeFragment.this.trackingService.event("Nav", "HomeDowloadApps", "Click");
                                HomeFragment.this.routerService.startWinFreeTopupFlow(HomeFragment.this.getActivity(), InstallRecommendedAppsFragment.SOURCE_USER_ACTION);
                            }
                        });
                    }
                    // This entry may be added after the type loop below has run, so it sets its
                    // own secondary type and divider flag instead of relying on that loop.
                    item.setType(1);
                    items.add(winFreetopupIdx, item);
                    dividerDecoration.setIgnored(winFreetopupIdx, true);

                    if(recyclerView.getAdapter() != null){
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }

        // Hides every divider except the one at index bottomListOffset - 1, so one line separates
        // the primary group from the secondary group. With offset 3 and four entries, dividers 0,
        // 1 and 3 are ignored and divider 2 stays.
        if (bottomListOffset > 0 && bottomListOffset < items.size()) {
            for (int i = 0; i < items.size(); i++) {
                if (i != bottomListOffset - 1) {
                    dividerDecoration.setIgnored(i, true);
                }
            }
        }

        // Tags the secondary group as type 1, which setItemTypeResource below maps to the
        // secondary row layout; entries of the default type use list_item_home_primary.
        for (int i = bottomListOffset; i < items.size(); i++) {
            items.get(i).setType(1);
        }

        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        SimpleItemAdapter adapter = new SimpleItemAdapter(getActivity(), items, R.layout.list_item_home_primary);
        adapter.setItemTypeResource(1, R.layout.list_item_home_secondary);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(dividerDecoration);

        // The floating button opens the same recharge start screen as the first list entry, but
        // sends its own tracking label.
        floatingButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View view) {
               HomeFragment.this.trackingService.event("Nav", "HomeRechargeFabButton", "Click");
               HomeFragment.this.routerService.startRechargeStartActivity(HomeFragment.this.getActivity());
            }
       });

        // The banner is hidden and the topup mode reset on each view creation, so nothing from an
        // earlier bonus shows while the new fetch is pending; when bonuses are disabled no fetch
        // runs and the banner stays hidden.
        adviceBonus.setVisibility(View.GONE);
        preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        if (!preferencesService.isDisableBonus()) {
            userService
                    .getBonus(AbstractService.Strategy.LOCAL_AND_REMOTE)
                    .then(new DoneCallback<Bonus>() {
                        @Override
                        public void onDone(final Bonus fetchedBonus) {
                            if(!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                            // A null bonus, or one whose isBonus is false, keeps the banner hidden
                            // and resets the topup mode again.
                            if (fetchedBonus != null && fetchedBonus.isBonus()) {
                                adviceBonus.setVisibility(View.VISIBLE);

                                TextView adviceTitle = (TextView) root.findViewById(R.id.bonus_advice_title);
                                // The title and subtitle replace the layout's text only when the
                                // bonus provides non-empty strings.
                                if (adviceTitle != null && !TextUtils.isEmpty(fetchedBonus.getTitle())) {
                                    adviceTitle.setText(fetchedBonus.getTitle());
                                }
                                TextView adviceSubtitle = (TextView) root.findViewById(R.id.bonus_advice_subtitle);
                                if (adviceSubtitle != null && !TextUtils.isEmpty(fetchedBonus.getSubtitle())) {
                                    adviceSubtitle.setText(fetchedBonus.getSubtitle());
                                }

                                // The click captures the fetched bonus, so the bonus recharge
                                // screen receives the same object the banner shows.
                                adviceBonus.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                    public void onClick(View view) {
                                        routerService.startRechargeBonusActivity(HomeFragment.this.getActivity(), fetchedBonus);
                                    }
                                });
                            } else {
                                adviceBonus.setVisibility(View.GONE);
                                preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
                            }
                        }
                    });
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The inherited online check runs each time the fragment starts, not just when the view is
        // first built.
        checkOnline();
    }

    @Override
    protected String getViewName() {
        return "Home";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getText(R.string.home_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.home;
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    /**
     * Callback from AdviceDiscountFragment; choosing a discount opens the regular recharge start
     * screen.
     */
    @Override
    public void OnAdviceDiscountSelected() {
        routerService.startRechargeStartActivity(getActivity());
    }
}
