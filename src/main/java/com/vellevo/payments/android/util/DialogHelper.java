/*
 * Builds list-of-options AlertDialogs for one Context, with an optional HTML title and, in one
 * variant, an HTML message shown above the list through a custom layout. The overloads chain
 * together: the two-argument form calls the titled form, and the message form falls back to it
 * when the message is empty. listOptionsPromise sits on top of these. It shows the message form
 * and turns the user's choice into a promise that resolves with the chosen index or rejects when
 * the dialog is canceled.
 */
package com.vellevo.payments.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.R;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Helper class for creating option-list {@link e} dialogs.
 */
public class DialogHelper {

    private Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Generic option-list alert dialog with no title
     */
    public AlertDialog listOptionsAlertDialog(CharSequence[] options, final DialogInterface.OnClickListener onClickListener) {
        return listOptionsAlertDialog(options, onClickListener, null);
    }

    public AlertDialog listOptionsAlertDialog(CharSequence[] options, final DialogInterface.OnClickListener onClickListener,
                                    CharSequence title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.getContext();
        // A title is used only when it is a String, and it is rendered as HTML. Other CharSequence
        // types such as styled text are skipped, as is a null or empty title.
        if (!TextUtils.isEmpty(title)) {
            if (title instanceof String) {
                builder.setTitle(Html.fromHtml((String) title));
            }
        }
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog cancels it, which runs the cancel listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Options alert with a custom layout showing a message above the list.
     * Falls back to the plain options dialog when the message is empty.
     */
    public AlertDialog listOptionsAlertDialog(CharSequence[] options, final DialogInterface.OnClickListener onClickListener,
                                    CharSequence title, CharSequence message) {

        if (TextUtils.isEmpty(message)) {
            return listOptionsAlertDialog(options, onClickListener, title);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.getContext();
        if (!TextUtils.isEmpty(title)) {
            if (title instanceof String) {
                builder.setTitle(Html.fromHtml((String) title));
            }
        }

        // Custom layout with list view
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must contain views with the platform list and message ids, because both are
        // looked up by those ids below. The null parent inflates it without attaching it.
        View dialogView = inflater.inflate(R.layout.dialog_options, null);

        ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<CharSequence>(context,
                android.R.layout.select_dialog_item,
                options));

        TextView txtMessage = (TextView) dialogView.findViewById(android.R.id.message);
        // As with the title, only a String message is shown; other CharSequence types leave the
        // message view empty.
        if (message instanceof String) {
            txtMessage.setText(Html.fromHtml((String) message));
        }

        builder.setView(dialogView);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        // The list lives in a custom view rather than in builder items, so the dialog does not
        // react to a tap by itself. It is dismissed here before the caller's listener receives the
        // tapped position.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {
                alert.dismiss();
                onClickListener.onClick(alert, which);
            }
        });
        alert.setCanceledOnTouchOutside(true);
        return alert;
    }


    /**
     * Shows the options dialog; resolves with the chosen index or rejects with
     * {@link UserCanceledException} when the dialog is canceled.
     */
    public Promise<Integer, Throwable, Void> listOptionsPromise(CharSequence[] options, CharSequence title,
                                                                CharSequence message) {

        final DeferredObject<Integer, Throwable, Void> deferred = new DeferredObject<>();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The isPending guard settles the deferred only once, since a settled
                // DeferredObject cannot be resolved or rejected again.
                if (deferred.isPending()) {
                    deferred.resolve(which);
                }
            }
        };

        final AlertDialog alert = listOptionsAlertDialog(options, onClickListener, title, message);
        // Replaces the cancel listener set while building. A back press or an outside touch now
        // rejects with UserCanceledException, and the dialog is still dismissed.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (deferred.isPending()) {
                    deferred.reject(new UserCanceledException());
                }
                dialog.dismiss();
            }
        });

        alert.show();
        // Returned right after show; it settles later from the click or cancel callback.
        return deferred;
    }

}
