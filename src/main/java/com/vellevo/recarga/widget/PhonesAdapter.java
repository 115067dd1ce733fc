/*
 * Lists saved phones in a RecyclerView, starting from an empty list. Tapping a row asks the
 * PhoneCallback to top up that phone. Releasing a touch on the more icon opens an options dialog
 * whose first option asks it to delete the phone, and offline mode hides that icon. The layout
 * resource chooses between two row styles: the default full-contact layout shows a photo or a
 * default image, while any other layout shows a letter avatar, the phone type and no section
 * separator.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.payments.android.util.DialogHelper;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;

public class PhonesAdapter extends RecyclerViewArrayAdapter<Phone, FullItemViewHolder<Phone>> {

    /**
     * Target for both row actions: a row tap calls topUpPhone and the first dialog option calls
     * deletePhone.
     */
    public interface PhoneCallback {
        void topUpPhone(Phone phone);
        void deletePhone(Phone phone);
    }

    private ContactImageLoader mImageLoader;

    private PhoneCallback fragment;
    private final Context context;
    private final boolean isOffline;
    private final int resource;

    public PhonesAdapter(Context context, ContactImageLoader mImageLoader,
                         PhoneCallback fragment, boolean isOffline) {
        // Uses the full-contact layout, which onBindViewHolder compares against to pick the
        // photo-only row style.
        this(context, mImageLoader, fragment, isOffline, R.layout.list_item_full_contact);
    }

    public PhonesAdapter(Context context, ContactImageLoader mImageLoader,
                         PhoneCallback fragment, boolean isOffline, int layoutResource) {
        super(new ArrayList<Phone>());
        this.context = context;
        this.mImageLoader = mImageLoader;
        this.fragment = fragment;
        this.isOffline = isOffline;
        this.resource = layoutResource;

        setOnItemClickListener(new OnItemClickListener<Phone>() {
            @Override
            public void onItemClick(View view, Phone item) {
                PhonesAdapter.this.fragment.topUpPhone(item);
            }
        });
    }

    @Override
    public FullItemViewHolder<Phone> onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        FullItemViewHolder<Phone> itemViewHolder = new FullItemViewHolder<>(root, true);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final FullItemViewHolder holder, final Phone phone) {
        String stripAccentLabel = "";

        // Layout id equality decides the style, so any other layout gets the letter-avatar branch.
        if (resource == R.layout.list_item_full_contact) {
            if (!TextUtils.isEmpty(phone.getPhotoUri())) {
                mImageLoader.loadImage(phone.getPhotoUri(), holder.icon);
            } else {
                int imgDefaultId = mImageLoader.getRandomDefaultContactImageId();
                holder.icon.setImageDrawable(context.getResources().getDrawable(imgDefaultId));
            }

        } else {
            // First letter of the label, shown on a colored default icon when there is no photo.
            stripAccentLabel = Utils.getFirstLetter(phone.getLabel());
            if (!TextUtils.isEmpty(phone.getPhotoUri())) {
                mImageLoader.loadImage(phone.getPhotoUri(), holder.icon);
                holder.icon.setVisibility(View.VISIBLE);
                holder.defaultIcon.setVisibility(View.GONE);
            } else {
                Utils.setBackground(holder.defaultIcon, phone.getDefaultRandomBkg(), context);
                holder.defaultIconText.setText(stripAccentLabel);
                holder.icon.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.VISIBLE);
            }

            // Views are shown or hidden in both branches because recycled rows keep the visibility
            // set for their previous phone.
            if (!TextUtils.isEmpty(phone.getType())) {
                holder.rightLabel.setVisibility(View.VISIBLE);
                holder.rightLabel.setText(phone.getType());
            } else {
                holder.rightLabel.setVisibility(View.GONE);
            }

            holder.sectionSeparatorContainer.setVisibility(View.GONE);
        }

        // A labelled phone shows the label with the phone's text form below it; otherwise the
        // formatted number is the title.
        if (!TextUtils.isEmpty(phone.getLabel())) {
            holder.title.setText(phone.getLabel());
            holder.summary.setText(phone.toString());
        } else {
            holder.title.setText(phone.getFormattedNumber());
            holder.summary.setText(phone.getOperator());//显示仅号码情况下的电话运营商
        }
        holder.title.setVisibility(View.VISIBLE);

        final ImageView more = holder.icon1;
        if (!isOffline) {
            more.setVisibility(View.VISIBLE);
            // Consumes every touch by returning true. The icon looks selected only from DOWN until
            // the next non-MOVE event, so CANCEL also clears it; only UP opens the dialog.
            more.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        more.setSelected(event.getAction() == MotionEvent.ACTION_DOWN);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String[] options = context.getResources().getStringArray(R.array.delete_more_options);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of delete_more_options deletes; any other choice does
                                // nothing here.
                                if (which == 0) {
                                    fragment.deletePhone(phone);
                                }
                            }
                        };
                        new DialogHelper(context)
                                .listOptionsAlertDialog(options, listener)
                                .show();
                    }
                    return true;
                }
            });
        } else {
            more.setVisibility(View.GONE);
        }

        // Some layouts have no hint view, so it is checked for null.
        if (holder.hint != null) {
            holder.hint.setVisibility(View.GONE);
        }
    }

}
