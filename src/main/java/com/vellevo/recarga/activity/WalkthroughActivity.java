/*
 * Runs a paged walkthrough. onCreate wires the pager and the two buttons, then takes the pages
 * from the intent extra or fetches them from the general context. showScreens stores the list in
 * the shared screens field, sets the adapter and tracks the first page. trackPage, done and the
 * adapter all read that field, so screens must be set before the adapter is attached. done sends a
 * Finish or Skip event naming the current page and closes the activity.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.services.events.EventsService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.WalkthroughScreen;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * Onboarding pages, one WalkthroughScreen each. The router passes the pages under SCREENS (URL
 * /walkthrough?steps=a,b); without them, all pages of the general context are shown. Skip, or
 * next on the last page, closes the screen.
 */
public class WalkthroughActivity extends AbstractActivity {

    /**
     * Extra: ArrayList&lt;WalkthroughScreen&gt;.
     */
    public static final String SCREENS = WalkthroughActivity.class.getName() + ".SCREENS";

    /**
     * Supplies the general context whose pages are shown when the intent carries no SCREENS extra.
     */
    @Inject
    ContextService contextService;

    /**
     * Receives the page view, Finish and Skip events.
     */
    @Inject
    RecargaEventsService eventsService;

    private ViewPager viewPager;

    /**
     * Null until showScreens gets a non-empty list. The next and skip handlers check for null
     * because the buttons work while the general context is still loading.
     */
    private List<WalkthroughScreen> screens;

    @Override
    protected String getActivityName() {
        return "Walkthrough";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_walkthrough);

        // The action bar is hidden; this screen is driven only by its own next and skip buttons.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        viewPager = (ViewPager) findViewById(R.id.walkthrough_pager);
        // Tracks each page the user moves to; the first page is tracked by showScreens itself.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                trackPage(position);
            }
        });

        findViewById(R.id.walkthrough_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three screens, pressing next on page 1 gives 2, which is less than 3, so
                // the pager advances. On page 2 it gives 3, so the walkthrough finishes. While
                // screens is still null, next finishes at once.
                int next = viewPager.getCurrentItem() + 1;
                if (screens != null && next < screens.size()) {
                    viewPager.setCurrentItem(next);
                } else {
                    done("Finish");
                }
            }
        });

        findViewById(R.id.walkthrough_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done("Skip");
            }
        });

        // Unchecked cast: the extra is expected to be a list of WalkthroughScreen. When it is
        // absent, the result is null and the pages are fetched instead.
        List<WalkthroughScreen> extra = (List<WalkthroughScreen>) getIntent().getSerializableExtra(SCREENS);
        if (extra != null) {
            showScreens(extra);
        } else {
            // errorService itself serves as the fail callback for the context request.
            contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
                @Override
                public void onDone(GeneralContext result) {
                    // The user may have skipped or left before the context arrived; then nothing
                    // is shown.
                    if (!isFinishing()) {
                        showScreens(result.getWalkthroughScreens());
                    }
                }
            }, errorService);
        }
    }

    private void showScreens(List<WalkthroughScreen> list) {
        // A null or empty list leaves nothing to show, so the screen simply closes.
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }
        // Set before the adapter, since getCount and getItem read this field.
        screens = list;
        viewPager.setAdapter(new ScreensAdapter(getSupportFragmentManager()));
        trackPage(0);
    }

    /**
     * Reads screens directly, so it is only valid once showScreens has stored a list; position is
     * a pager index into it.
     */
    private void trackPage(int position) {
        eventsService.track(new EventsService.Event().withName("Walkthrough - View")
                .withProperty("Screen", screens.get(position).getId()));
    }

    /**
     * The Screen property is null when the pages never loaded; otherwise it is the id of the page
     * on screen.
     */
    private void done(String action) {
        eventsService.track(new EventsService.Event().withName("Walkthrough - " + action)
                .withProperty("Screen", screens != null ? screens.get(viewPager.getCurrentItem()).getId() : null));
        finish();
    }

    /**
     * Builds one fragment per screen index. FragmentPagerAdapter calls getItem only for pages it
     * has not created yet.
     */
    private class ScreensAdapter extends FragmentPagerAdapter {

        ScreensAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WalkthroughFragment fragment = new WalkthroughFragment();
            Bundle args = new Bundle();
            // The screen travels in the fragment's arguments, which is where onCreateView reads
            // it.
            args.putSerializable(WalkthroughFragment.SCREEN, screens.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return screens.size();
        }
    }

    /**
     * One page: title, message and the remote image of a WalkthroughScreen.
     */
    public static class WalkthroughFragment extends Fragment {

        static final String SCREEN = WalkthroughFragment.class.getName() + ".SCREEN";

        @Inject
        ImageLoader imageLoader;

        /**
         * Injection happens on attach, so imageLoader is ready before onCreateView uses it.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((RecargaApplication) activity.getApplication()).inject(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

            // Assumes the SCREEN argument is present, as getItem always sets it.
            WalkthroughScreen screen = (WalkthroughScreen) getArguments().getSerializable(SCREEN);
            ((TextView) view.findViewById(R.id.walkthrough_title)).setText(screen.getTitle());
            ((TextView) view.findViewById(R.id.walkthrough_message)).setText(screen.getMessage());
            ((NetworkImageView) view.findViewById(R.id.walkthrough_image)).setImageUrl(screen.getImageUrl(), imageLoader);

            return view;
        }
    }
}
