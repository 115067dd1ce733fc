/*
 * Shows the user's utility reminders as tappable rows, or an empty-state view whose button leads
 * into the utilities flow when there are none. loadData fetches the reminders, and updateView
 * rebuilds the rows in the list object that was handed to the adapter. Tapping a row pushes an
 * edit fragment for that reminder onto the back stack, passing the reminder as JSON and this
 * fragment as its target. The user and preferences services arrive by field injection.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class UtilityRemindersListFragment extends AbstractRecargaFragment {

    private SimpleItemAdapter adapter;
    private View noResultsView;
    private View payBillsButton;
    private View resultsView;
    private RecyclerView recyclerView;
    private List<SimpleItemAdapter.SimpleItem> list;
    private UtilityReminderEditFragment.OnUtilityReminderModifiedListener onUtilityReminderModifiedListener;
    @Inject PreferencesService preferencesService;
    @Inject UserService userService;

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_utility_reminders_list, container);
        UIUtils.setupUI(getActivity(), view);

        noResultsView = view.findViewById(R.id.utility_reminders_no_reminders);
        payBillsButton = view.findViewById(R.id.utility_no_reminders_button);

        resultsView = view.findViewById(R.id.utility_reminders_reminders);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        list = new ArrayList<SimpleItemAdapter.SimpleItem>();
        adapter = new SimpleItemAdapter(getActivity(), list);
        recyclerView.setAdapter(adapter);

        // Reloads the whole list after any save or delete instead of patching a single row.
        onUtilityReminderModifiedListener = new UtilityReminderEditFragment.OnUtilityReminderModifiedListener() {
            @Override
            public void onUtilityReminderSaved(UtilityReminder savedReminder) {
                loadData();
            }

            @Override
            public void onUtilityReminderDeleted(UtilityReminder deletedReminder) {
                loadData();
            }
        };

        payBillsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notReadyOrFinishing()) {
                    return;
                }

                FragmentActivity activity = getActivity();
                // Starts the utilities flow and finishes this activity, so going back does not
                // return to the empty list.
                routerService.startUtilitiesFlow(activity);
                activity.finish();
            }
        });

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.utilities_reminders_label);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after the views from onCreateView exist.
        loadData();
    }

    private void loadData() {
        // Failures go to errorService, which is passed as the fail handler.
        userService.getUtilityReminders(AbstractService.Strategy.LOCAL_AND_REMOTE)
                .then(new DoneCallback<List<UtilityReminder>>() {
                    @Override
                    public void onDone(List<UtilityReminder> result) {
                        updateView(result);
                    }
                }, errorService);
    }

    private void updateView(List<UtilityReminder> result) {
        // The result can arrive late, so it is dropped whenever notReadyOrFinishing reports true.
        if (notReadyOrFinishing()) {
            return;
        }

        // This is the same list object given to the adapter, so it is cleared and refilled in
        // place, and the adapter is then told of the new rows.
        list.clear();
        if (result.isEmpty()) {
            UIUtils.toggleVisible(getActivity(), noResultsView, resultsView);
        } else {
            UIUtils.toggleVisible(getActivity(), resultsView, noResultsView);
            for (UtilityReminder reminder : result) {
                // A blank label falls back to the company name as the row title.
                String title = TextUtils.isEmpty(reminder.getLabel()) ? reminder.getCompany() : reminder.getLabel();
                String subtitle = getString(R.string.utility_reminders_reminder_summary, reminder.getDay());
                list.add(new SimpleItemAdapter.SimpleItem(getIcon(reminder.getType()),
                        R.color.primary_text, title, subtitle, buildEditReminderListener(reminder)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private int getIcon(String type) {
        Context context = getContext();
        String defType = "drawable";
        // A type of "GAS" looks up the drawable ic_utilities_gas_36dp. getIdentifier returns 0
        // when no such drawable exists, and the unknown icon is used instead.
        String name = String.format("ic_utilities_%s_36dp", type.toLowerCase());
        int resId = context.getResources().getIdentifier(name, defType, context.getPackageName());
        return resId == 0 ? R.drawable.ic_utilities_unknown_36dp : resId;
    }

    private View.OnClickListener buildEditReminderListener(final UtilityReminder reminder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notReadyOrFinishing()) {
                    return;
                }

                UtilityReminderEditFragment editFragment = new UtilityReminderEditFragment();
                Bundle args = new Bundle();
                // The reminder travels as JSON under REMINDER, which the edit fragment parses in
                // onCreate.
                args.putString(UtilityReminderEditFragment.REMINDER, preferencesService.toJson(reminder));
                editFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Makes this list the edit fragment's target, which getListener checks when the
                // hosting activity is not a listener.
                editFragment.setTargetFragment(UtilityRemindersListFragment.this, UtilityReminderEditFragment.REQUEST_CODE_EDIT);
                fragmentTransaction.replace(R.id.content_frame, editFragment);
                // The back-stack entry lets the edit fragment's finish pop back to this list
                // instead of closing the activity.
                fragmentTransaction.addToBackStack((String) null);
                fragmentTransaction.commit();
            }
        };
    }

    @Override
    protected String getViewName() {
        return "UtilityRemindersList";
    }
}
