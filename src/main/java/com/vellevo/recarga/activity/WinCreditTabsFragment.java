/*
 * Shows two tabs, a share page and a referrals page, in a ViewPager tied to the activity's
 * TabLayout. onCreate reads the start page and RAF version from the arguments. onCreateView builds
 * the pager adapter on the child fragment manager, links it to the tabs and opens the start page.
 * The adapter creates both page fragments once, in its constructor, and getItem returns those same
 * instances.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellevo.recarga.R;

import java.util.ArrayList;
import java.util.List;

public class WinCreditTabsFragment extends AbstractRecargaFragment {

    public static final String EXTRA_START_PAGE = "WinCreditTabsFragment.ExtraStartPage";
    public static final String RAF_VERSION = "WinCreditTabsFragment.RafVersion";
    /**
     * Matches the referrals page's index, which is second in the adapter's list.
     */
    public static final int EXTRA_PAGE_REFERRALS = 1;

    /**
     * Stays 0, the share page, when no arguments or no start-page key are given; rafVersion stays
     * null in that case.
     */
    private int startPage = 0;
    private String rafVersion;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private WinCreditTabsPagerAdapter winCreditTabsPagerAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            startPage = args.getInt(EXTRA_START_PAGE, 0);
            rafVersion = args.getString(RAF_VERSION);
        }
    }

    @Override
    protected String getViewName() {
        return "WinCreditTabs";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.wincredit_new_send_to);
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    @Override
    protected boolean showTabs() {
        return true;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_win_credit_tabs, container);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        winCreditTabsPagerAdapter = new WinCreditTabsPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(winCreditTabsPagerAdapter);
        // The tabs live in the activity's layout, not this fragment's view, so they are made
        // visible here and linked to this pager.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(mViewPager);

        // Called after the adapter is set, so the start page index refers to the two pages it
        // holds.
        mViewPager.setCurrentItem(startPage);

        return view;
    }

    /**
     * Inner rather than static because the constructor uses the outer fragment's routerService,
     * rafVersion and getString, so it must be built while the fragment is attached.
     */
    public class WinCreditTabsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        public WinCreditTabsPagerAdapter(FragmentManager fm) {
            super(fm);

            Fragment fragment = routerService.getWinCreditFragment(rafVersion,true);

            Bundle args = new Bundle();
            args.putBoolean("com.vellevo.recarga.UseTabs", true);
            // setArguments replaces the whole argument bundle, so UseTabs is the only argument the
            // router's fragment gets from here.
            fragment.setArguments(args);

            mFragmentList.add(fragment);
            mFragmentTitleList.add(getString(R.string.win_credit_raf_tabshare_title));

            fragment = new ReferralsFragment();
            args = new Bundle();
            // Gives the referrals page the pager id and a share value of 0.
            args.putInt("ReferralsFragment.Pager.Id", R.id.viewpager);
            args.putInt("ReferralsFragment.Pager.Share", 0);
            args.putBoolean("ReferralsFragment.UseTabs", true);

            fragment.setArguments(args);

            mFragmentList.add(fragment);
            mFragmentTitleList.add(getString(R.string.win_credit_raf_tabshared_title));
        }

        /**
         * Returns the fragment built in the constructor for that position, so positions 0 and 1
         * always give the same two instances.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
