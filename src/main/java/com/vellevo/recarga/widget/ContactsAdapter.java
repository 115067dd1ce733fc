/*
 * Binds Contact entries to RecyclerView rows, starting from an empty list and inflating one row
 * layout for every view type, each wrapped in a SelectableItemViewHolder tied to a MultiSelector.
 * Binding chooses between a loaded photo and a letter on a coloured background, hides identity
 * fields for secondary contacts, optionally shows a letter header on the first contact of a
 * section, and shows the phone number or else the email.
 */
package com.vellevo.recarga.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;

/**
 * {@link RecyclerViewArrayAdapter} to show contacts in a RecyclerView
 */
public class ContactsAdapter extends RecyclerViewArrayAdapter<Contact, SelectableItemViewHolder<Contact>> {

    /**
     * Used only to resolve the drawable for default icon backgrounds.
     */
    private final Context context;
    private final ContactImageLoader imageLoader;
    private final MultiSelector<Contact> multiSelector;
    /**
     * Read on each bind and not followed by a notify call here, so rows already on screen keep
     * their old separator state until they are rebound.
     */
    private boolean showSeparator = true;

    public ContactsAdapter(Context context, ContactImageLoader imageLoader) {
        super(new ArrayList<Contact>());
        this.context = context;
        this.imageLoader = imageLoader;

        // With no selector supplied, the adapter builds its own and turns selection off.
        multiSelector = new MultiSelector<>();
        multiSelector.setSelectable(false);
    }

    /**
     * Constructor based on the {@link MultiSelector} for selectable {@link android.support.v7.widget.RecyclerView}
     */
    public ContactsAdapter(Context context, ContactImageLoader imageLoader, MultiSelector<Contact> multiSelector) {
        super(new ArrayList<Contact>());
        this.context = context;
        this.imageLoader = imageLoader;
        this.multiSelector = multiSelector;
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
    }

    @Override
    public SelectableItemViewHolder<Contact> onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_contact, parent, false);
        return new SelectableItemViewHolder<>(v, multiSelector);
    }

    @Override
    public void onBindViewHolder(SelectableItemViewHolder<Contact> holder, Contact contact) {
        // Holders are recycled across positions, so each bind hands the holder to the selector
        // again.
        multiSelector.bindHolder(holder);

        // Computed once and used both for the default icon text and for the section header.
        String firstLetter = Utils.getFirstLetter(contact.getName());

        if (!contact.isSecondary()) {
            // if the contact has photo uri then load it onto the icon else load a default icon for
            // the contact
            if (!TextUtils.isEmpty(contact.getPhotoUri())) {
                imageLoader.loadImage(contact.getPhotoUri(), holder.icon);
                holder.icon.setVisibility(View.VISIBLE);
                holder.defaultIcon.setVisibility(View.GONE);
            } else {
                // The background resource comes from the contact, so the same contact keeps the
                // same colour on every bind.
                setBackground(holder.defaultIcon, contact.getDefaultRandomBkg());
                holder.defaultIconText.setText(firstLetter);
                holder.icon.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.VISIBLE);
            }

            holder.title.setText(contact.getName());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            // For a secondary row the icon is INVISIBLE rather than GONE, so it keeps its width
            // while the default icon and title take no space.
            holder.defaultIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.INVISIBLE);
            holder.title.setVisibility(View.GONE);
        }

        if (showSeparator) {
            holder.sectionSeparatorContainer.setVisibility(View.VISIBLE);
            if (contact.isSectionFirst()) {
                holder.sectionSeparator.setText(firstLetter);
                holder.sectionSeparator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the separator's space, so rows with and without a header letter
                // line up.
                holder.sectionSeparator.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.sectionSeparatorContainer.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(contact.getPhoneType())) {
            holder.rightLabel.setVisibility(View.VISIBLE);
            holder.rightLabel.setText(contact.getPhoneType());
        } else {
            holder.rightLabel.setVisibility(View.GONE);
        }

        // Only null falls back to email; an empty phone string is still shown and the email is
        // not.
        if (contact.getPhone() != null) {
            holder.summary.setText(contact.getPhone());
        } else {
            holder.summary.setText(contact.getEmail());
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackground(View view, int randomBkg) {
        // View.setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // noinspection deprecation
            view.setBackgroundDrawable(context.getResources().getDrawable(randomBkg));
        } else {
            view.setBackground(context.getResources().getDrawable(randomBkg));
        }
    }
}
