/*
 * Lists the user's subscriptions and opens one for editing. onCreateView wires up the list, the
 * recharge button and two views that start hidden: one for when there are no subscriptions and one
 * holding the list. onActivityCreated then calls loadData, which creates the adapter only when at
 * least one subscription arrives. Tapping a row fetches that subscription by id and starts
 * SubscriptionActivity for a result, passing the subscription as JSON. When that activity returns
 * RESULT_OK, the list is fetched again under a progress indicator and the adapter is refilled.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.widget.SubscriptionAdapter;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class SubscriptionsFragment extends AbstractRecargaFragment {

    /**
     * Request code that marks results coming back from the edit screen; onActivityResult ignores
     * any other code.
     */
    private static final int EDIT_SUBSCRIPTION_REQUEST = 1;

    @Inject
    UserService userService;
    @Inject
    ContextService contextService;
    @Inject
    PreferencesService preferencesService;
    @Inject
    ImageLoader imageLoader;

    private ListView listView;
    /**
     * Created in loadData only when the first result is non-empty; it stays null otherwise.
     */
    private SubscriptionAdapter adapter;
    /**
     * Both views start hidden, and one of them is shown once data arrives, so neither appears
     * before the first load finishes.
     */
    private View unavailableView;
    private View availableView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.wrapLayout(inflater, R.layout.activity_subscriptions, container);

        listView = (ListView) v.findViewById(R.id.subscriptions_list);
        listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.list_item_inset_divider));

        unavailableView = v.findViewById(R.id.subscriptions_edit_unavailable);
        unavailableView.setVisibility(View.GONE);

        availableView = v.findViewById(R.id.subscriptions_layout);
        availableView.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter directly, so each row matches one subscription.
                launchEditItemInPosition(position);
            }

        });

        ((Button) v.findViewById(R.id.subscriptions_button_recharge)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                routerService.startRechargeStartActivity(SubscriptionsFragment.this.getActivity());
            }

        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    private void loadData() {
        // errorService is passed as the fail callback, so a failed fetch is reported there and
        // both views stay hidden.
        userService
                .getSubscriptions(AbstractService.Strategy.LOCAL_AND_REMOTE)
                .then(new DoneCallback<List<Subscription>>() {
                    @Override
                    public void onDone(List<Subscription> subscriptions) {
                        // The fetch is asynchronous and can finish after the fragment is detached
                        // or its activity is finishing; the result is then dropped instead of
                        // touching views or a missing activity.
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // A null or empty first result shows the unavailable view and leaves
                        // adapter null.
                        if (subscriptions == null || subscriptions.isEmpty()) {
                            UIUtils.toggleVisible(getActivity(), unavailableView, availableView);
                        } else {
                            adapter = new SubscriptionAdapter(getActivity(), R.layout.list_item, imageLoader);
                            listView.setAdapter(adapter);
                            refreshAdapter(subscriptions);
                        }
                    }
                }, errorService);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the edit screen triggers a reload; adapter is null when
        // the first load found nothing, and refreshAdapter(List) needs it.
        if (requestCode == EDIT_SUBSCRIPTION_REQUEST && resultCode == Activity.RESULT_OK) {
            if (adapter != null) {
                refreshAdapter();
            }
        }
    }

    @Override
    protected String getViewName() {
        return "Subscriptions";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.subscriptions_header);
    }

    private void refreshAdapter() {
        // Progress is shown for the reload and stopped in the always callback, which runs on both
        // success and failure.
        startProgress();

        userService
                .getSubscriptions(AbstractService.Strategy.LOCAL_AND_REMOTE)
                .then(new DoneCallback<List<Subscription>>() {
                    @Override
                    public void onDone(List<Subscription> subscriptions) {
                        refreshAdapter(subscriptions);
                    }
                }, errorService)
                .always(new AlwaysCallback<List<Subscription>, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, List<Subscription> resolved, Throwable rejected) {
                        stopProgress();
                    }
                });
    }

    /**
     * Requires a non-null adapter. Shows the unavailable view for a null or empty list and the
     * list view otherwise, then replaces the adapter contents with the given items in order; a
     * null list just clears it.
     */
    private void refreshAdapter(List<Subscription> subscriptions) {
        if (subscriptions == null || subscriptions.isEmpty()) {
            UIUtils.toggleVisible(getActivity(), unavailableView, availableView);
        } else {
            UIUtils.toggleVisible(getActivity(), availableView, unavailableView);
        }

        adapter.clear();
        if (subscriptions != null) {
            for(Subscription item : subscriptions) {
                adapter.add(item);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void launchEditItemInPosition(int position) {
        // The row's item is used only for its id; the full subscription is fetched again before
        // the editor opens.
        final Subscription item = adapter.getItem(position);

        startProgress();

        userService
                .getSubscription(item.getId())
                .then(new DoneCallback<Subscription>() {
                    @Override
                    public void onDone(Subscription subscription) {
                        Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                        // The subscription is passed as JSON under its class name, together with
                        // its id under SubscriptionActivity.EDIT_ID.
                        intent.putExtra(Subscription.class.getName(), preferencesService.toJson(subscription));
                        intent.putExtra(SubscriptionActivity.EDIT_ID, subscription.getId());
                        startActivityForResult(intent, EDIT_SUBSCRIPTION_REQUEST);
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        // Failure stops the progress started above and reports the throwable.
                        stopProgress();
                        errorService.onFail(throwable);
                    }
                });

    }

}
