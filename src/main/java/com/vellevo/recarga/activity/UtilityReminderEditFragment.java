/*
 * Edits one utility reminder: a company that is only displayed, an optional label and a day of the
 * month, then saves or deletes it through the user service. A blank model is created along with
 * the views. handleIntent, run later from onActivityCreated, replaces that model with a reminder
 * from the arguments, an intent extra or a lookup by id, or fills its company from an order. The
 * day and label pickers write straight into the model and then call refreshView, which is where
 * the three text views get their text. After a successful save or delete, finish closes the screen
 * and any listener from getListener is told.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.util.DialogHelper;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UtilityReminderEditFragment extends AbstractRecargaFragment {

    public static final int REQUEST_CODE_EDIT = 331;
    public static final String REMINDER = "reminder";
    /**
     * Reminder parsed from the fragment arguments in onCreate. It stays null when the arguments
     * are absent or cannot be parsed, which makes handleIntent fall back to the intent extras.
     */
    private UtilityReminder arg;
    private TextView empresa;
    private View labelRow;
    private TextView label;
    private TextView day;
    private View dayRow;
    private Button save;
    private Button delete;
    private AlertDialog.Builder daysAlertBuilder;
    /**
     * Labels for the day picker, filled by buildChooseDayUI with "1" through "31"; index i holds
     * day i + 1.
     */
    private String[] days = new String[31];
    /**
     * The reminder being edited and the object that save sends. The anonymous listeners read this
     * field only when they fire, so after loadData swaps in another object they act on the new
     * one.
     */
    private UtilityReminder model;

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // Parsed in onCreate so that arg is already set when handleIntent runs from
            // onActivityCreated.
            loadReminderFromJSON(extras.getString(REMINDER));
        }
    }

    private void loadReminderFromJSON(String reminderJsonString) {
        if (reminderJsonString != null) {
            try {
                // A parse failure is reported and swallowed, and arg stays null.
                arg = preferencesService.fromJson(reminderJsonString, UtilityReminder.class);
            } catch (Exception e) {
                errorService.onError(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_utility_reminder_edit, container);
        final Activity activity = getActivity();
        UIUtils.setupUI(activity, view);

        findViews(view);
        buildChooseDayUI(activity);
        buildSetLabelUI(activity);
        buildButtonsUI(activity);

        // The click handlers installed above read this field only when clicked, so creating it
        // after them is harmless. handleIntent runs afterwards and may replace this object or fill
        // in its company.
        model = new UtilityReminder();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.utility_reminders_edit_label);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the model and views exist before any data is loaded into
        // them.
        handleIntent(getActivity().getIntent());
    }

    private void findViews(View view) {
        empresa = (TextView) view.findViewById(R.id.utility_reminders_edit_empresa);
        labelRow = view.findViewById(R.id.utility_reminders_edit_label_row);
        label = (TextView) view.findViewById(R.id.utility_reminders_edit_label);
        dayRow = view.findViewById(R.id.utility_reminders_edit_day_row);
        day = (TextView) view.findViewById(R.id.utility_reminders_edit_day);
        save = (Button) view.findViewById(R.id.utility_reminders_button_save);
        delete = (Button) view.findViewById(R.id.utility_reminders_button_delete);
    }

    private void buildChooseDayUI(final Activity activity) {
        for (int i = 0; i < 31; i++) {
            // For example, i = 0 gives "1" and i = 30 gives "31".
            days[i] = new Integer(i + 1).toString();
        }
        daysAlertBuilder = new AlertDialog.Builder(activity);
        daysAlertBuilder.setTitle(getString(R.string.utility_reminders_edit_choose_day));
        daysAlertBuilder.setItems(days, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh dialog from the shared builder, so the item listener is
                // attached to that dialog's own list view every time.
                final AlertDialog dialog = daysAlertBuilder.show();
                // The shown dialog's list view takes over item selection
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // List positions start at zero, so position 14 stores day 15.
                        model.setDay((position + 1));
                        refreshView();
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    private void buildSetLabelUI(final Activity activity) {
        labelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogHelper(activity)
                        .showSimpleInputTextDialog(
                                getString(R.string.utility_reminders_edit_label_title),
                                model.getLabel(),
                                new DialogHelper.Callback() {
                                    @Override
                                    public boolean validate(TextView v) {
                                        //Optional
                                        return true;
                                    }
                                })
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String labelValue) {
                                // Empty input clears the label; otherwise surrounding spaces are
                                // removed. Input of only spaces trims to an empty string, which
                                // refreshView still shows as the placeholder.
                                if (TextUtils.isEmpty(labelValue)) {
                                    model.setLabel(null);
                                } else {
                                    model.setLabel(labelValue.trim());
                                }
                                refreshView();
                            }
                        });

            }
        });
    }

    private void buildButtonsUI(final Activity activity) {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress stays on until finish() or the failure branch stops it.
                startProgress();
                userService.saveUtilityReminder(model)
                        .done(new DoneCallback<UtilityReminder>() {
                            @Override
                            public void onDone(UtilityReminder result) {
                                // The screen closes first, and the listener is then given the
                                // reminder returned by the service rather than the local model.
                                finish(result);
                                OnUtilityReminderModifiedListener listener = getListener();
                                if (listener != null) {
                                    listener.onUtilityReminderSaved(result);
                                }
                            }
                        })
                        .fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                // On failure the screen stays open with its unsaved edits, so the
                                // user can try again.
                                errorService.onFail(result);
                                stopProgress();
                            }
                        });
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when notReadyOrFinishing reports true, before any dialog is built.
                if (notReadyOrFinishing()) {
                    return;
                }

                new DialogHelper(activity)
                        .showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startProgress();
                                userService.deleteUtilityReminder(model.getId())
                                        .done(new DoneCallback<Void>() {
                                            @Override
                                            public void onDone(Void result) {
                                                // A delete returns no reminder, so finish gets null,
                                                // and the listener receives the local model as the
                                                // deleted item.
                                                finish(null);
                                                OnUtilityReminderModifiedListener listener = getListener();
                                                if (listener != null) {
                                                    listener.onUtilityReminderDeleted(model);
                                                }
                                            }
                                        })
                                        .fail(new FailCallback<Throwable>() {
                                            @Override
                                            public void onFail(Throwable result) {
                                                errorService.onFail(result);
                                                stopProgress();
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * Sources are tried in order: fragment arguments, then a serialized reminder extra, then a
     * numeric reminder id; an order id fills the company from that order.
     */
    private void handleIntent(Intent intent) {
        //Create from arguments
        if (arg == null) {
            // The serialized reminder extra is keyed by the class name, the same key that finish
            // uses for its result intent.
            loadReminderFromJSON(intent.getStringExtra(UtilityReminder.class.getName()));
        }
        if (arg == null) {
            String orderId = intent.getStringExtra(UtilityReminderActivity.EXTRA_ORDERID);
            if (orderId != null) {
                // Only the company comes from the order's extra details; the rest of the model is
                // left as it was.
                userService.getOrder(orderId).then(new DoneCallback<Order>() {
                    @Override
                    public void onDone(Order order) {
                        loadData(order);
                    }
                }, errorService);
            }
            String extra = intent.getStringExtra(UtilityReminderActivity.EXTRA_REMINDERID);
            // A missing extra or anything other than plain digits becomes 0, which skips the
            // lookup: "42" gives 42, while "4a" gives 0.
            final Long reminderId = (extra != null && extra.matches("^[0-9]+$")) ? Long.valueOf(extra) : 0L;

            //Edit existing reminder
            if (!reminderId.equals(0L)) {
                // The order lookup above and this lookup can both start from one intent, and each
                // callback applies to whatever model is current when it arrives.
                userService.getUtilityReminders(AbstractService.Strategy.LOCAL_XOR_REMOTE)
                        .done(new DoneCallback<List<UtilityReminder>>() {
                            @Override
                            public void onDone(List<UtilityReminder> result) {
                                for (UtilityReminder reminder : result) {
                                    // If no reminder has this id, nothing is loaded and the blank
                                    // model stays on screen.
                                    if (reminder.getId().equals(reminderId)) {
                                        loadData(reminder);
                                        break;
                                    }
                                }
                            }
                        })
                        .fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                errorService.onFail(result);
                                // Checked because the fragment may already be detached when the
                                // failure arrives.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
            }
        } else { //Load from arg
            loadData(arg);
        }
    }

    private void loadData(Order entity) {
        Order.ExtraDetails extraDetails = entity.getExtraDetails();
        model.setCompany(extraDetails.getCompany());
        refreshView();
    }

    private void loadData(UtilityReminder entity) {
        // Swaps in the loaded object itself instead of copying fields, so that object is what gets
        // edited and saved.
        model = entity;
        refreshView();
    }

    private void refreshView() {
        empresa.setText(model.getCompany());
        String labelValue = TextUtils.isEmpty(model.getLabel()) ? getString(R.string.utility_reminders_edit_label_placeholder)
            : model.getLabel();
        label.setText(labelValue);
        // A day that is null or 0 means none has been chosen yet and shows the prompt; day 15
        // shows the summary string formatted with 15.
        if (model.getDay() != null && model.getDay() != 0) {
            day.setText(getString(R.string.utility_reminders_edit_day_summary, model.getDay()));
        } else {
            day.setText(getString(R.string.utility_reminders_edit_choose_day));
        }
    }

    private void finish(UtilityReminder result) {
        stopProgress();

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            // The result carries the reminder as JSON under the class-name key.
            intent.putExtra(UtilityReminder.class.getName(), preferencesService.toJson(result));

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            activity.setResult(Activity.RESULT_OK, intent);
            // When the screen was opened from the list as a back-stack entry, it pops back to the
            // list. When it was launched directly, the activity finishes, and if the activity is
            // the task root the reminder list is started first.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                if (activity.isTaskRoot()) {
                    routerService.startUtilityRemindersActivity(activity);
                }
                activity.finish();
            }
        }

    }

    /**
     * The activity is used when it implements the listener, otherwise the target fragment set by
     * the caller is used; the result is null when neither implements it.
     */
    private OnUtilityReminderModifiedListener getListener() {
        OnUtilityReminderModifiedListener listener = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof OnUtilityReminderModifiedListener) {
            listener = (OnUtilityReminderModifiedListener) activity;
        } else {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof OnUtilityReminderModifiedListener) {
                listener = (OnUtilityReminderModifiedListener) targetFragment;
            }
        }
        return listener;
    }

    @Override
    protected String getViewName() {
        return "UtilityReminderEdit";
    }

    public interface OnUtilityReminderModifiedListener {
        void onUtilityReminderSaved(UtilityReminder savedReminder);

        void onUtilityReminderDeleted(UtilityReminder deletedReminder);
    }
}
