/*
 * Hosts two pages in a ViewPager with tabs: a RechargeFragmentTab for the saved phones and a
 * PhoneFragment for entering a new number. onCreate reads the start page from the arguments.
 * onCreateView fills one argument Bundle for both child fragments, connects the pager to the
 * activity's tab strip and selects the start page.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;

import java.util.ArrayList;
import java.util.List;

public class RechargeTabsFragment extends AbstractPhoneFragment {

    /**
     * These indices match the order in which onCreateView adds the pages.
     */
    public static final int PAGE_RECHARGE = 0;
    public static final int PAGE_NEW_PHONE = 1;
    public static final String START_PAGE = RechargeTabsFragment.class.getName() + ".START_PAGE";
    /**
     * Defaults to PAGE_RECHARGE; arguments without START_PAGE also give 0, because getInt returns
     * 0 for a missing key.
     */
    private int startPage = 0;

    @Override
    protected String getViewName() {
        return null;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.recharge_title);
    }

    @Override
    protected boolean showTabs() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startPage = getArguments().getInt(START_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.wrapLayout(inflater, R.layout.activity_recharge_tabs, container);
        UIUtils.setupUI(getActivity(), root);

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // A single Bundle is filled and handed to both fragments; the tab fragment gets the pager
        // id and the index of the new-number page.
        Bundle args = new Bundle();
        args.putInt(RechargeFragmentTab.VIEW_PAGER_ID, viewPager.getId());
        args.putInt(RechargeFragmentTab.NEW_PHONE_PAGE, PAGE_NEW_PHONE);

        // A new number passed in the launching intent's extras is forwarded under the same key.
        String newPhoneNumber = null;
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            newPhoneNumber = intent.getExtras().getString(PhoneFragment.NEW_PHONE);
            if (newPhoneNumber != null) {
                args.putString(PhoneFragment.NEW_PHONE, newPhoneNumber);
            }
        }

        RechargeFragmentTab rechargeFragmentTab = new RechargeFragmentTab();
        rechargeFragmentTab.setArguments(args);

        adapter.addFragment(rechargeFragmentTab, getString(R.string.contacts_tab));

        PhoneFragment phoneFragment = new PhoneFragment();
        // These options are written into the same Bundle object after it was set on
        // rechargeFragmentTab.
        args.putBoolean(PhoneFragment.SHOW_ADDRESS_BOOK, false);
        args.putBoolean(PhoneFragment.ACTION_BAR_MENU, false);
        args.putBoolean(PhoneFragment.USE_TABS, true);
        // When the activity was opened with ACTION_INSERT, the phone page is told it is not in
        // new-user mode.
        if (Intent.ACTION_INSERT.equals(intent.getAction())) {
            args.putBoolean(PhoneFragment.NEW_USER_MODE, false);
        }
        phoneFragment.setArguments(args);

        adapter.addFragment(phoneFragment, getString(R.string.new_number_tab));

        viewPager.setAdapter(adapter);

        // The tab strip belongs to the activity layout, not this fragment's root; it is shown and
        // bound to the pager.
        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabs.setVisibility(View.VISIBLE);
        tabs.setupWithViewPager(viewPager);

        // Runs after the adapter is set, so the pager has pages to select from.
        viewPager.setCurrentItem(startPage);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The online check is skipped in offline top-up mode.
        if (!isOfflineTopupMode()) {
            checkOnline();
        }
    }

    @Override
    protected boolean preloadCreditCards() {
        return false;
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both so a position
     * indexes the same page in each.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
