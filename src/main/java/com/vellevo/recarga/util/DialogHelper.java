/*
 * Builds and shows the app's themed AlertDialogs on one Activity: confirmations, a validated text
 * input, a date picker, plain message dialogs, image dialogs with a custom layout, server-driven
 * tips, an exit dialog and the PIN reset flow. The constructor injects the services through the
 * application object and then keeps the activity. Every dialog starts from getDialogBuilder, and
 * the image and tip dialogs inflate the dialog_loading layout through
 * getCustomDialogWithImageView. Input, date and tip methods return jdeferred promises that settle
 * from button, date or cancel listeners. The tip dialogs wait for ContextService's GeneralContext
 * and fill their views only when it arrives. Many show calls are skipped when the activity is null
 * or finishing.
 */
package com.vellevo.recarga.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.Tip;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Extends the payments-library DialogHelper and adds app-specific dialogs. The injected fields
 * below are filled by DialogHelper$$InjectAdapter, which also injects the superclass.
 */
public class DialogHelper extends com.vellevo.payments.android.util.DialogHelper {

    /**
     * Extra action run before a tip dialog's default button behaviour. showExitDialog uses it to
     * reset the stored exit-dialog state.
     */
    public static interface ExtraOnClickBehaviour {
        public void onClick();
    }

    /**
     * Every injected field is null until the constructor's inject call returns.
     */
    @Inject
    protected UserService userService;

    @Inject
    protected ContextService contextService;

    @Inject
    protected TrackingService trackingService;

    @Inject
    protected ImageLoader imageLoader;

    @Inject
    protected RouterService routerService;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    protected ErrorService errorService;

    /**
     * The Activity that every dialog, inflater and string lookup uses. It is assigned after
     * injection in the constructor.
     */
    private Activity activity;

    /**
     * Resource ids used by showConfirmAlertBuilder and getSimpleMessageDialog when no text is
     * given. Only messageId can be changed, through setMessageId.
     */
    private int positiveId = android.R.string.ok;
    private int negativeId = android.R.string.cancel;
    private int messageId = R.string.dialog_are_you_sure;

    /**
     * Default negative action that only dismisses the dialog. It is shared by the confirm dialog
     * and the three-argument showSimpleMessageDialog.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    /**
     * super must run first. The inject call then requires the activity's Application to be a
     * RecargaApplication, or the cast throws ClassCastException.
     */
    public DialogHelper(Activity activity) {
        super(activity);
        ((RecargaApplication)activity.getApplication()).inject(this);
        this.activity = activity;
    }

    public void showConfirmAlertBuilder(DialogInterface.OnClickListener positiveListener) {
        // A null title and message keep the confirm dialog on the default messageId text with no
        // title.
        showConfirmAlertBuilder(positiveListener, null, null);
    }

    public void showConfirmAlertBuilder(DialogInterface.OnClickListener positiveListener,
                                        CharSequence title, CharSequence message) {
        // Passes cancelable as true, so a Cancel button that only dismisses is added.
        showConfirmAlertBuilder(positiveListener, null, title, message, true);
    }

    public void showConfirmAlertBuilder(DialogInterface.OnClickListener positiveListener,
                                        CharSequence positiveText, CharSequence title,
                                        CharSequence message, boolean cancelable) {

        // The defaults are set first and then overridden by any non-empty argument. For example,
        // positiveText "Yes" replaces the OK label, while null or "" keeps OK. A message argument
        // likewise replaces the messageId text.
        final AlertDialog.Builder builder = getDialogBuilder();

        builder.setMessage(messageId);
        builder.setPositiveButton(positiveId, positiveListener);

        if(!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }

        if(cancelable) {
            builder.setNegativeButton(negativeId, negativeListener);
        }

        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // Showing a dialog on a finishing Activity can throw a window BadTokenException, so
        // nothing is shown in that case.
        if(activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Show a dialog with a simple text input box
     * @return the text that the user inputted
     */
    public Promise<String, Throwable, Void> showSimpleInputTextDialog(CharSequence title, CharSequence hintText,
                                                        Callback callback) {
        // The promise resolves with the entered text only after callback.validate accepts it, and
        // rejects with UserCanceledException when the dialog is cancelled. callback must be
        // non-null, because it is called on every confirm click.
        final Deferred<String, Throwable, Void> deferred = new DeferredObject<String, Throwable, Void>();

        LayoutInflater factory = LayoutInflater.from(activity);
        final View dialogView = factory.inflate(R.layout.dialog_simple_input_text, null);
        final TextInputLayout inputText = (TextInputLayout) dialogView.findViewById(R.id.simple_dialog_input_text);

        AlertDialog.Builder builder = getDialogBuilder();

        // The listener is passed as null here and replaced on the Button in onShow. A click
        // handled by the Button itself skips AlertDialog's automatic dismiss, so the dialog stays
        // open while validation fails. The Button exists only once the dialog is shown.
        builder.setPositiveButton(activity.getString(R.string.simple_dialog_confirm_button), null);
        builder.setView(dialogView);
        builder.setTitle(title);
        // hintText is placed as the editable starting text, not as a TextInputLayout hint.
        inputText.getEditText().setText(hintText);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback.validate(inputText.getEditText())) {
                            deferred.resolve(inputText.getEditText().getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Dismissing after a resolve does not fire cancel, but the isPending guard still
                // stops a second settle. Rejecting an already settled jdeferred object throws
                // IllegalStateException.
                if (deferred.isPending()) {
                    deferred.reject(new UserCanceledException());
                }
                dialogInterface.dismiss();
            }
        });
        // Touching outside the dialog counts as a cancel, so it also rejects the promise.
        dialog.setCanceledOnTouchOutside(true);

        if(activity != null && !activity.isFinishing()) {
            dialog.show();
        }

        return deferred;
    }

    /**
     * Show a dialog with help information about transport cards
     */
    public Promise<String, Throwable, Void> showTransportCardHelpDialog() {
        final DeferredObject<String, Throwable, Void> deferred = new DeferredObject<String, Throwable, Void>();

        LayoutInflater factory = LayoutInflater.from(activity);
        final View dialogView = factory.inflate(R.layout.dialog_bilheteunico_help, null);

        AlertDialog.Builder builder = getDialogBuilder();

        // The button has a null listener, so clicking it only dismisses the dialog.
        builder.setPositiveButton(activity.getString(R.string.dialog_got_it), null);
        builder.setView(dialogView);
        builder.setTitle(activity.getString(R.string.transport_card_help_title));

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        if(activity != null && !activity.isFinishing()) {
            dialog.show();
        }
        return deferred;
    }

    public Promise<Calendar, Throwable, Void> showSimpleDateDialog(Date date){
        // If the activity is gone, the promise resolves with null right away and no picker is
        // shown.
        final Deferred<Calendar, Throwable, Void> deferred = new DeferredObject<Calendar, Throwable, Void>();

        if(activity != null && !activity.isFinishing()) {
            // With a null date the picker starts on the current date. Calendar months are
            // zero-based, so a date in March gives myMonth 2, and the picker returns months in the
            // same zero-based form.
            final Calendar calendar = Calendar.getInstance();

            if(date != null) {
                calendar.setTime(date);
            }

            int year = calendar.get(Calendar.YEAR);
            int myMonth = calendar.get(Calendar.MONTH);
            int myDay = calendar.get(Calendar.DAY_OF_MONTH);

            Dialog temp = (Dialog) new DatePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The chosen date is written into the same Calendar instance that set
                            // the picker's start date, and that instance is what resolves.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // Only the first onDateSet resolves; any later call leaves the settled
                            // promise alone.
                            if (deferred.isPending()) {
                                deferred.resolve(calendar);
                            }
                        }
                    }, year, myMonth, myDay);
            // ColorDrawable(0) is a fully transparent colour, so only the Holo picker's own panel
            // is drawn and the window background is not.
            temp.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            temp.show();
        } else {
            deferred.resolve(null);
        }

        return deferred;

    }

    /**
     * Changes only the default text of showConfirmAlertBuilder. The message dialogs always take
     * the message passed to them.
     */
    public void setMessageId(int id) {
        messageId = id;
    }

    public void showSimpleMessageDialog(CharSequence title, CharSequence message) {
        showSimpleMessageDialog(title, message, null);
    }

    public void showSimpleMessageDialog(CharSequence title, CharSequence message,
                                        CharSequence positiveText) {

        // The dismiss-only negativeListener field is passed, so this overload also shows a
        // negative button labelled with negativeId's Cancel text, because negativeText is null.
        showSimpleMessageDialog(title, message, positiveText, negativeListener, null, null);
    }

    public void showSimpleMessageDialog(CharSequence title, CharSequence message,
                                        CharSequence positiveText, final String redirectUrl) {
        // The positive button opens redirectUrl through RouterService. With a null negative
        // listener, no negative button is added.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                routerService.startUrlRedirectActivity(activity, redirectUrl);
            }
        };
        showSimpleMessageDialog(title, message, positiveText, listener, null, null);
    }

    public void showSimpleMessageDialog(CharSequence title, CharSequence message,
                                        CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                        CharSequence negativeText, DialogInterface.OnClickListener negativeListener) {

        // Builds the dialog through getSimpleMessageDialog, then shows it only while the activity
        // is alive.
        final AlertDialog.Builder builder = getSimpleMessageDialog(title, message, positiveText,
                positiveListener, negativeText, negativeListener);

        if(activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Returns an unshown builder so callers can adjust it. A positive button is always added,
     * labelled positiveText or OK. A negative button appears only when negativeListener is
     * non-null, labelled negativeText or Cancel.
     */
    public AlertDialog.Builder getSimpleMessageDialog(CharSequence title, CharSequence message,
                                      CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                      CharSequence negativeText, DialogInterface.OnClickListener negativeListener) {

        AlertDialog.Builder builder = getDialogBuilder();
        builder.setMessage(message);

        // Unlike the confirm dialog, only null is tested here, so an empty title is still set.
        if(title != null) {
            builder.setTitle(title);
        }

        if(!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        } else {
            builder.setPositiveButton(positiveId, positiveListener);
        }

        if(negativeListener != null) {
            if(!TextUtils.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText,negativeListener);
            } else {
                builder.setNegativeButton(negativeId, negativeListener);

            }
        }
        return builder;
    }

    public AlertDialog.Builder getSimpleMessageDialog(CharSequence title, CharSequence message,
                                      DialogInterface.OnClickListener positiveListener) {
        return getSimpleMessageDialog(title, message, null, positiveListener, null, null);
    }

    public AlertDialog.Builder getSimpleMessageDialog(CharSequence title, CharSequence message,
                                           CharSequence positiveButton,
                                           DialogInterface.OnClickListener positiveListener) {
        return getSimpleMessageDialog(title, message, positiveButton, positiveListener, null, null);
    }

    public Dialog showCustomProgressDialog(CharSequence title) {
        // A progress dialog shows the spinner, cannot be cancelled and has no buttons, so the
        // caller must dismiss the returned Dialog. Its null trackingName is never used, because
        // tracking runs only for non-progress dialogs.
        return showCustomTipDialog(title, true, null);
    }

    public Dialog showExitDialog() {
        ExtraOnClickBehaviour exitBehaviour = new ExtraOnClickBehaviour() {
            @Override
            public void onClick() {
                preferencesService.setExitDialogState(PreferencesService.ExitDialogState.DEFAULT);
            }
        };
        // A null title makes showCustomTipDialog use the exit-dialog config's title and tip list.
        // The same behaviour resets the stored exit-dialog state on both the action and the exit
        // button.
        return showCustomTipDialog(null, false, "ExitDialog", exitBehaviour, exitBehaviour);
    }

    public AlertDialog showCustomDialog(CharSequence title, Integer progressDrawable,
                              CharSequence primary, String trackingCategory,
                              CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                              CharSequence negativeText, DialogInterface.OnClickListener negativeListener,
                              Integer gravity) {
        return showCustomDialog(title, progressDrawable, primary, null, trackingCategory, positiveText, positiveListener,
                                negativeText, negativeListener, gravity);
    }

    public AlertDialog showCustomDialog(CharSequence title, Integer progressDrawable,
                                 CharSequence primary, String message, String trackingCategory,
                                 CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                 CharSequence negativeText, DialogInterface.OnClickListener negativeListener,
                                 Integer gravity) {

        // Unlike the message dialogs, this one is shown without an activity check. A tracking
        // event "View" is then sent under trackingCategory.
        final View view = getCustomDialogWithImageView();

        // Progress OFF
        view.findViewById(android.R.id.progress).setVisibility(View.GONE);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView primaryView = (TextView) view.findViewById(android.R.id.primary);
        TextView messageView = (TextView) view.findViewById(android.R.id.message);
        NetworkImageView img = (NetworkImageView) view.findViewById(android.R.id.icon);

        if(gravity != null) {
            titleView.setGravity(gravity);
        }

        titleView.setText(title);

        // With no drawable the icon is hidden. Otherwise the resource serves both as the
        // NetworkImageView default and as the image shown now.
        if (progressDrawable != null) {
            img.setDefaultImageResId(progressDrawable);
            img.setImageResource(progressDrawable);
        } else {
            img.setVisibility(View.GONE);
        }

        // A String is parsed as HTML, so markup such as bold tags renders. Other CharSequences,
        // such as an already styled Spanned, are set as they are.
        if(primary instanceof String) {
            primaryView.setText(Html.fromHtml((String) primary));
        } else {
            primaryView.setText(primary);
        }

        if(gravity != null) {
            primaryView.setGravity(gravity);
        }

        if(message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = getDialogBuilder();

        // A positive button appears only with a listener, labelled OK when the text is empty.
        if (positiveListener != null) {
            positiveText = TextUtils.isEmpty(positiveText) ? activity.getString(android.R.string.ok) : positiveText;
            builder.setPositiveButton(positiveText, positiveListener);
        }

        // The negative button depends on negativeText, not on the listener. For example,
        // showResetPINDialog passes a label with a null listener, which gives a button that only
        // dismisses.
        if (negativeText != null) {
            negativeText = TextUtils.isEmpty(negativeText) ? activity.getString(android.R.string.cancel) : negativeText;
            builder.setNegativeButton(negativeText, negativeListener);
        }

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button exists only after show(), so its text colour can be set only at this point.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(activity.getResources().getColor(R.color.primary_text));
        trackingService.event("Nav", trackingCategory, "View");

        return dialog;
    }

    public AlertDialog showHelpDialogWithImage(CharSequence title, Integer progressDrawable,
                                        CharSequence primary, String trackingCategory, DialogInterface.OnClickListener positiveListener, Integer gravity) {
        return showCustomDialog(title, progressDrawable, primary, trackingCategory, null, positiveListener, null, null, gravity);
    }

    public Promise<Dialog, Throwable, Void> showTip(final String trackingName) {
        // Resolves with a built but unshown Dialog for the first tip whose name equals
        // trackingName, or null when there are no tips or none match. It rejects when the context
        // load fails.
        final Deferred<Dialog, Throwable, Void> deferred = new DeferredObject<Dialog, Throwable, Void>();
        contextService.getGeneralContext().done(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                boolean found = false;
                final List<Tip> tips = generalContext.getTips();
                if (tips != null && tips.size() != 0) {
                    for (Tip tip : tips) {
                        if (trackingName.equals(tip.getName())) {
                            found = true;

                            // getTipDialog already sends the "View" event and posts stats while
                            // building, before the caller shows anything.
                            Dialog dialog = getTipDialog(tip, false, trackingName, null);

                            deferred.resolve(dialog);
                            break;
                        }
                    }
                }
                if (!found) {
                    deferred.resolve(null);
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                deferred.reject(throwable);
            }
        });
        // Returns the read-only promise, so callers cannot settle it themselves.
        return deferred.promise();
    }

    private Dialog showCustomTipDialog(CharSequence title, boolean progress, final String trackingName) {
        return showCustomTipDialog(title, progress, trackingName, null, null);
    }

    /**
     * Returns the dialog at once, but it is filled and shown only later, when GeneralContext
     * arrives. If the chosen tip list is empty, it is never shown. A null title selects
     * exit-dialog mode.
     */
    private Dialog showCustomTipDialog(CharSequence title, boolean progress, final String trackingName,
                                       final ExtraOnClickBehaviour extraPositiveOnClick, final ExtraOnClickBehaviour extraNegativeOnClick) {
        final View view = getCustomDialogWithImageView();
        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        final TextView primaryView = (TextView) view.findViewById(android.R.id.primary);
        final TextView messageView = (TextView) view.findViewById(android.R.id.message);
        final NetworkImageView img = (NetworkImageView) view.findViewById(android.R.id.icon);
        view.findViewById(android.R.id.progress).setVisibility(progress ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = getDialogBuilder();
        builder.setView(view);
        builder.setCancelable(!progress);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!progress);

        // Only a done callback is attached, so a failed context load leaves the dialog unshown.
        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                if (!activity.isFinishing()) {
                    final List<Tip> tips;
                    if (title == null) {
                        titleView.setText(generalContext.getExitDialogConfig().getTitle());
                        tips = getExitDialogTips(generalContext);
                    } else {
                        titleView.setText(title);
                        tips = generalContext.getTips();
                    }

                    if (tips != null && !tips.isEmpty()) {
                        // Picks a tip uniformly at random. For example, with 3 tips and
                        // Math.random() returning 0.7, 3 × 0.7 = 2.1 casts to index 2. The index
                        // stays between 0 and size − 1.
                        final Tip tip = tips.get((int) (tips.size() * Math.random()));
                        primaryView.setText(tip.getTitle());
                        messageView.setText(tip.getMessage());
                        Utils.setImage(activity, imageLoader, img, tip.getImageUrl(), R.drawable.didyouknow0, false);
                        // Buttons, the cancel listener, tracking and stats are set up only for
                        // non-progress dialogs.
                        if (!progress) {
                            if (!TextUtils.isEmpty(tip.getPositiveAction())) {
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, tip.getPositiveAction(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trackingService.event("Nav", trackingName, "Action");
                                        if (extraPositiveOnClick != null) {
                                            extraPositiveOnClick.onClick();
                                        }
                                        // The tip is final and captured, so the click opens that
                                        // tip's own action URL.
                                        routerService.startUrlRedirectActivity(activity, tip.getPositiveActionUrl());
                                    }
                                });
                            }
                            // The exit button, shown when the config enables it, tracks the exit
                            // and an app close, runs the extra behaviour, then finishes the
                            // activity.
                            if(generalContext.getExitDialogConfig().isExitButton()){
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.action_exit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trackingService.event("Nav", trackingName, "Exit");
                                        trackingService.trackAppClose();
                                        if (extraNegativeOnClick != null) {
                                            extraNegativeOnClick.onClick();
                                        }
                                        activity.finish();
                                    }
                                });
                            }
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackingService.event("Nav", trackingName, "Cancel");
                                }
                            });
                            trackingService.event("Nav", trackingName, "View");
                            userService.postStats(trackingName);
                        }
                        dialog.show();
                        // Runs after show() so the negative button exists to be recoloured.
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(activity.getResources().getColor(R.color.primary_text));
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Builds an unshown dialog from one tip's fields. The subtitle row is hidden when the subtitle
     * is empty, and a dismiss button is added only when the tip has dismiss text.
     */
    private Dialog getTipDialog(final Tip tip, boolean progress, final String trackingName,
                                final ExtraOnClickBehaviour extraPositiveOnClick) {
        final View view = getCustomDialogWithImageView();
        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        final TextView primaryView = (TextView) view.findViewById(android.R.id.primary);
        final TextView messageView = (TextView) view.findViewById(android.R.id.message);
        final NetworkImageView img = (NetworkImageView) view.findViewById(android.R.id.icon);
        view.findViewById(android.R.id.progress).setVisibility(progress ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = getDialogBuilder();
        builder.setView(view);
        builder.setCancelable(!progress);

        final AlertDialog dialog = builder.create();
        // With progress false, as in showTip's call, the dialog can be cancelled by back or an
        // outside touch.
        dialog.setCanceledOnTouchOutside(!progress);
        titleView.setText(tip.getTitle());
        if (TextUtils.isEmpty(tip.getSubtitle())) {
            primaryView.setVisibility(View.GONE);
        } else {
            primaryView.setText(tip.getSubtitle());
            primaryView.setVisibility(View.VISIBLE);
        }
        messageView.setText(tip.getMessage());
        Utils.setImage(activity, imageLoader, img, tip.getImageUrl(), R.drawable.didyouknow0, false);
        if (!progress) {
            if (!TextUtils.isEmpty(tip.getPositiveAction())) {
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, tip.getPositiveAction(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackingService.event("Nav", trackingName, "Action");
                        if (extraPositiveOnClick != null) {
                            extraPositiveOnClick.onClick();
                        }
                        routerService.startUrlRedirectActivity(activity, tip.getPositiveActionUrl());
                    }
                });
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    trackingService.event("Nav", trackingName, "Cancel");
                }
            });
            trackingService.event("Nav", trackingName, "View");
            userService.postStats(trackingName);
        }
        if (!TextUtils.isEmpty(tip.getDismissText())) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, tip.getDismissText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The negative button exists only once the dialog is shown, so its colour is set in
            // onShow. The null check guards against a missing button.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setTextColor(activity.getResources().getColor(R.color.primary_text));
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Every dialog in this class uses this builder with the app's alert theme.
     */
    private AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(activity, R.style.Theme_App_Dialog_Alert);
    }

    /**
     * dialog_loading supplies the title, primary, message, icon and progress views that the custom
     * and tip dialogs look up by android.R ids.
     */
    private View getCustomDialogWithImageView() {
        LayoutInflater factory = LayoutInflater.from(activity);
        return factory.inflate(R.layout.dialog_loading, null);
    }

    /**
     * Keeps the context tips whose names appear in the exit config's name list, in the context's
     * own order. For example, names ["a","b"] with tips a, c, b give [a, b]. It returns an empty
     * list when the context has no tips.
     */
    private List<Tip> getExitDialogTips(GeneralContext generalContext) {
        List<Tip> tips = new ArrayList<Tip>();

        // Fall back to the default tip when none are configured
        List<String> tipNames = generalContext.getExitDialogConfig().getTips();
        if(tipNames == null || tipNames.isEmpty()){
            // When the config lists no names, "didyouknow1" is the only name matched.
            tipNames = Arrays.asList("didyouknow1");
        }

        if (generalContext.getTips() == null) {
            return tips;
        }
        for (Tip tip: generalContext.getTips()) {
            if (tipNames.contains(tip.getName())) {
                tips.add(tip);
            }
        }

        return tips;
    }

    public void showResetPINDialog() {

        // On confirm, the reset request is sent. On success, the sent dialog appears only if the
        // activity is still alive. errorService is passed as the failure callback of then.
        DialogInterface.OnClickListener resetClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userService.resetPIN().then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        if (activity != null && !activity.isFinishing()) {
                            showResetPINSentDialog();
                        }
                    }
                }, errorService);
            }
        };

        // The dialog is built through a second helper on the same activity, which runs injection
        // again in its constructor.
        DialogHelper helper = new DialogHelper(activity);
        // No drawable and no message are passed, so the icon and message rows are hidden.
        // Gravity.LEFT left-aligns the title and the primary text, which holds the connected email
        // formatted into the recovery string.
        helper.showCustomDialog(
                activity.getString(R.string.pin_forgot_it),
                null,
                String.format(activity.getString(R.string.pin_recover_pop_message), preferencesService.getConnectedEmail()),
                null,
                "reset_pin_dialog",
                activity.getString(R.string.pin_recover_ok),
                resetClickListener,
                activity.getString(R.string.cancel_button),
                null,
                Gravity.LEFT
        );
    }

    public void showResetPINSentDialog() {

        // Another new helper shows the confirmation. Its single positive button finishes the
        // activity if it is still alive, and a null negativeText means no negative button.
        DialogHelper helper = new DialogHelper(activity);

        helper.showCustomDialog(
                activity.getString(R.string.pin_email_sent),
                null,
                String.format(activity.getString(R.string.pin_recover_sent_pop_message), preferencesService.getConnectedEmail()),
                null,
                "reset_pin_sent_dialog",
                activity.getString(R.string.pin_activate_next_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                },
                null,
                null,
                Gravity.LEFT
        );
    }

    /**
     * Receives the input's EditText. Returning false keeps the text input dialog open and the
     * promise pending.
     */
    public static interface Callback {
        boolean validate(TextView inputView);
    }


    /**
     * Abstract because onDateSet is left to subclasses. The picker opens on the current date with
     * zero-based months.
     */
    public abstract static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
    }
}
