/*
 * Shows whether the user is in the utilities waiting list and lets them join it. onCreateView
 * hides both the out-of-queue and in-queue panels and wires the request button. onActivityCreated
 * then loads the list with the LOCAL_AND_REMOTE strategy. Both the load and the join request end
 * in updateViewForWaitingList, which does one of three things: it hands off to the utilities flow
 * and finishes the activity when the list is live, shows the in-queue panel with position text and
 * a share action, or shows the out-of-queue panel. Each asynchronous callback first checks that
 * the fragment is still added and its activity not finishing before touching views.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.entities.WaitingList;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class UtilitiesWaitingListFragment extends AbstractRecargaFragment {
    /**
     * Filled by the inject adapter's injectMembers, together with the fields inherited from
     * AbstractRecargaFragment.
     */
    @Inject
    UserService userService;
    @Inject
    ShareService shareService;

    /**
     * Assigned in onCreateView; updateViewForWaitingList reads them, so it must not run before the
     * view exists.
     */
    private View outQueueView;
    private View inQueueView;
    private TextView positionView;
    /**
     * Gets its click listener only in the in-queue branch of updateViewForWaitingList.
     */
    private View shareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.wrapLayout(inflater, R.layout.activity_utilities_waiting_list, container);

        UIUtils.setupUI(getActivity(), view);

        outQueueView = view.findViewById(R.id.utilities_waiting_list_out);
        inQueueView  = view.findViewById(R.id.utilities_waiting_list_in);

        positionView = (TextView)view.findViewById(R.id.utilities_waiting_list_position);

        // Both panels start hidden, so nothing shows until the first waiting-list result picks
        // one.
        outQueueView.setVisibility(View.GONE);
        inQueueView.setVisibility(View.GONE);

        view.findViewById(R.id.utilities_waiting_list_request).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Skips the request once the fragment is detached or its activity is
                        // finishing, so no progress is started for a screen that is going away.
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                        startProgress();
                        // Success goes to updateViewForWaitingList; failure goes to errorService,
                        // passed as the fail callback.
                        userService.putInUtilitiesWaitingList()
                                .then(
                                        new DoneCallback<WaitingList>() {
                                            @Override
                                            public void onDone(WaitingList waitingList) {
                                                updateViewForWaitingList(waitingList);
                                            }
                                        },
                                        errorService
                                )
                                .always(
                                        new AlwaysCallback<WaitingList, Throwable>(){
                                            @Override
                                            public void onAlways(Promise.State state, WaitingList obj, Throwable error) {
                                                // Runs on both resolve and reject, so the progress
                                                // started before the request always stops.
                                                stopProgress();
                                            }
                                        }
                                );
                    }});

        shareButton = view.findViewById(R.id.utilities_waiting_list_share);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    private void loadData() {
        // Failures go to errorService; no progress indicator is shown for this load.
        userService.getUtilitiesWaitingList(AbstractService.Strategy.LOCAL_AND_REMOTE).then(new DoneCallback<WaitingList>() {
            @Override
            public void onDone(WaitingList result) {
                updateViewForWaitingList(result);
            }
        }, errorService);
    }

    @Override
    public CharSequence getActionBarTitle(Context ctx) {
        return ctx.getString(R.string.utilities_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    protected String getViewName() {
        return "UtilitiesWaitingList";
    }

    private void updateViewForWaitingList(final WaitingList waitingList) {
        // Same guard as the button handler, because this runs from promise callbacks that can
        // complete after the fragment is gone.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        // The live state is checked before the in-queue state, so a list that reports both goes
        // straight to the utilities flow. Finishing the activity removes this screen from the back
        // stack.
        if(waitingList.isLive()){
            routerService.startUtilitiesFlow(getActivity(), waitingList);
            getActivity().finish();
        } else if (waitingList.isInQueue()) {
            // An empty label falls back to the formatted position string, filled with position and
            // total (for example 3 and 120). Otherwise the label is rendered as HTML.
            if (TextUtils.isEmpty(waitingList.getLabel()))
                positionView.setText(getString(R.string.utilities_waiting_list_position, waitingList.getPosition(), waitingList.getTotal()));
            else positionView.setText(Html.fromHtml(waitingList.getLabel()));
            // Swaps the panels; the out-of-queue branch passes the same two views in reverse
            // order.
            UIUtils.toggleVisible(getActivity(), inQueueView, outQueueView);
            // The listener is replaced on each in-queue update, so it always shares the share data
            // of the latest waiting list.
            shareButton.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(final View v) {
                            // Guards the share action the same way, because the button can be
                            // tapped while the activity is finishing.
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                            trackingService.event("Nav", "UtilitiesWaitingList", "Click");
                            final ShareData shareData = waitingList.getShareData();
                            shareData.setRequestCode(124);
                            shareService.otherShare(getActivity(), shareData);
                            // Post stat to UserService
                            userService.postStats("share-utilities");
                        }});
        } else {
            UIUtils.toggleVisible(getActivity(), outQueueView, inQueueView);
        }
    }
}
