/*
 * Binds notifications to list rows: a background color chosen from status and stickiness, a title,
 * an optional HTML message, an icon, an optional remote image and a relative timestamp. The
 * contact name and the icon arrive through deferred callbacks. Those callbacks post to the
 * activity's main looper and are skipped if the activity is finishing. Holders that wait on these
 * callbacks are marked non-recyclable, so a late result cannot land on a row showing another
 * notification.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.Notification;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;

public class NotificationsAdapter extends RecyclerViewArrayAdapter<Notification, NotificationViewHolder> {
    private final Activity activity;
    private final ImageLoader imageLoader;

    public NotificationsAdapter(Activity activity, ImageLoader imageLoader) {
        super(new ArrayList<Notification>());
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_notification, parent, false);

        return new NotificationViewHolder(itemView, true);
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder,
                                 final Notification notification) {
        // Statuses other than NOTIFIED and VIEWED keep the activity background; those two use the
        // success color when sticky and the primary color otherwise.
        int colorRes = R.color.activity_background;
        switch (notification.getStatus()) {
            case NOTIFIED:
            case VIEWED:
                colorRes = notification.isSticky() ? R.color.success_background : R.color.primary_background;
                break;
        }
        holder.listItem.setBackgroundColor(activity.getResources().getColor(colorRes));

        // For contact notifications the title is set only when the contact lookup completes: the
        // contact's name when it is non-empty, otherwise the notification title.
        if (notification.isContact()) {
            holder.setIsRecyclable(false);
            notification.getContact().then(new DoneCallback<Contact>() {
                @Override
                public void onDone(final Contact contact) {
                    // The finishing check runs in the callback; the view update is posted to the
                    // main looper, since views may only be changed on that thread.
                    if (!activity.isFinishing()) {
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                                    holder.title.setText(Html.fromHtml(contact.getName()));
                                } else {
                                    holder.title.setText(Html.fromHtml(notification.getTitle()));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            holder.title.setText(Html.fromHtml(notification.getTitle()));
        }

        String message = notification.getMessage();
        if (!TextUtils.isEmpty(message)) {
            holder.summary.setText(Html.fromHtml(message));
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        // Every row is made non-recyclable here because the icon always loads through a callback;
        // when that callback delivers null, the default notification drawable is shown.
        holder.setIsRecyclable(false);
        notification.getIcon().then(new DoneCallback<Bitmap>() {
            @Override
            public void onDone(final Bitmap icon) {
                if (!activity.isFinishing()) {
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (icon != null) {
                                holder.icon.setImageBitmap(icon);
                            } else {
                                holder.icon.setImageResource(R.drawable.ic_notification_default);
                            }
                        }
                    });
                }
            }
        });

        ((NetworkImageView) holder.icon1).setImageUrl("", imageLoader);
        // The empty URL set just before clears any image from an earlier bind; a non-empty URL
        // then shows the image and its divider, and otherwise both are hidden.
        if (!TextUtils.isEmpty(notification.getImageUrl())) {
            holder.icon1.setVisibility(View.VISIBLE);
            holder.icon1Divider.setVisibility(View.VISIBLE);
            ((NetworkImageView) holder.icon1).setImageUrl(notification.getImageUrl(), imageLoader);
        } else {
            holder.icon1.setVisibility(View.GONE);
            holder.icon1Divider.setVisibility(View.GONE);
        }

        // The date is shown relative to the time of binding, with minute resolution and
        // abbreviated wording, so the text does not change until the row is bound again.
        holder.hint.setText(DateUtils.getRelativeTimeSpanString(notification.getDate(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

    }
}
