/*
 * Lists the notifications kept on the device in a RecyclerView and reloads them on every resume.
 * onCreateView builds the adapter, click handler and empty view once. loadData fills them
 * asynchronously, toggles the empty view and then tells the service the list was seen. A tap asks
 * the notification for its intent and starts it. Both callbacks check notReadyOrFinishing first,
 * because results can arrive after the fragment has left the screen.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Notification;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.widget.NotificationsAdapter;

import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * Lists the notifications stored on the device, newest first. Showing the list marks them seen;
 * tapping one opens the intent it carries.
 */
public class NotificationsFragment extends AbstractRecargaFragment {

    @Inject
    NotificationService notificationService;

    @Inject
    ImageLoader imageLoader;

    /**
     * Built once in onCreateView and reused; each load swaps its items instead of creating a new
     * adapter.
     */
    private NotificationsAdapter adapter;
    private View emptyView;

    @Override
    protected String getViewName() {
        return "Notifications";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.app_menu_notifications);
    }

    @Override
    protected int getActionBarMenuId() {
        // No bell menu on the list it would open.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_notifications, container);

        emptyView = view.findViewById(R.id.notifications_empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        adapter = new NotificationsAdapter(getActivity(), imageLoader);
        adapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<Notification>() {
            @Override
            public void onItemClick(View view, Notification notification) {
                openNotification(notification);
            }
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume, not only when the view is created, picks up notifications that
        // arrived while another screen was in front, and marks them seen again.
        loadData();
    }

    private void loadData() {
        notificationService.getNotifications(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new DoneCallback<List<Notification>>() {
            @Override
            public void onDone(List<Notification> notifications) {
                // A result that lands after the fragment is detached or its activity is finishing
                // touches no views and also skips notificationsSeen, so the badge keeps its count.
                if (notReadyOrFinishing()) {
                    return;
                }
                adapter.resetItems(notifications);
                // After resetItems, notifyDataSetChanged redraws every row, because the
                // RecyclerView is not told which rows changed.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                // The list is now on screen, so the badge count drops to zero.
                notificationService.notificationsSeen();
            }
        }, errorService);
    }

    private void openNotification(Notification notification) {
        // The click is tracked before the intent lookup, so it counts even when no screen opens.
        trackingService.event("Nav", "Notifications", "Click");
        notification.getIntent(true).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent intent) {
                // A notification without a target resolves null and stays on the list.
                if (intent != null && !notReadyOrFinishing()) {
                    startActivity(intent);
                }
            }
        }, errorService);
    }
}
