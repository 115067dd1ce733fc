/*
 * Holder for one notification row, adding the row's background container and the divider beside
 * the second icon to the views of the full item holder.
 */
package com.vellevo.recarga.widget;

import android.view.View;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Notification;

public class NotificationViewHolder extends FullItemViewHolder<Notification> {
    public final View listItem;
    public final View icon1Divider;

    public NotificationViewHolder(View itemView, boolean clickable) {
        super(itemView, clickable);
        listItem = itemView.findViewById(R.id.notification_item);
        icon1Divider = itemView.findViewById(R.id.icon1_divider);
    }
}
