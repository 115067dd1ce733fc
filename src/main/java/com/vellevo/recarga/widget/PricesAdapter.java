/*
 * Lists top-up prices with the amount as title. When a price has an installments label, the
 * "Installments" A/B test is on and the app is online, the label becomes the summary and no info
 * icon is shown. Otherwise, extra info found by the price's extraInfoId supplies an optional
 * summary and an info icon that opens a dialog with its title and HTML body.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.DialogHelper;

import java.util.List;
import java.util.Map;

public class PricesAdapter extends RecyclerViewArrayAdapter<Price, FullItemViewHolder<Price>> {

    /**
     * Keyed by the extra info id as a string; may be null, in which case no price gets extra info.
     */
    private final Map<String, GeneralContext.PriceExtraInfo> extraInfoMap;
    private final Activity activity;
    private boolean isOffline;

    private PreferencesService preferencesService;

    public PricesAdapter(Activity activity, List<Price> prices, PreferencesService preferencesService,
                         Map<String, GeneralContext.PriceExtraInfo> extraInfoMap, boolean isOffline) {
        super(prices);

        this.activity = activity;
        this.preferencesService = preferencesService;
        this.extraInfoMap = extraInfoMap;
        this.isOffline = isOffline;
    }

    @Override
    public FullItemViewHolder<Price> onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_full, parent, false);
        FullItemViewHolder<Price> itemViewHolder =  new FullItemViewHolder<>(root, true);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final FullItemViewHolder holder, final Price item) {

        holder.title.setText(item.getAmount());

        if (!TextUtils.isEmpty(item.getInstallmentsLabel())
                && preferencesService.abTest("Installments") && !isOffline)  {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(item.getInstallmentsLabel());
            holder.icon1.setVisibility(View.GONE);
        } else {
            // The map uses string keys, so an id of 7 is looked up as "7".
            String id = String.valueOf(item.getExtraInfoId());
            if (extraInfoMap != null && extraInfoMap.get(id) != null) {
                final GeneralContext.PriceExtraInfo extraInfo = extraInfoMap.get(id);
                if (!TextUtils.isEmpty(extraInfo.getSummary())) {
                    holder.summary.setVisibility(View.VISIBLE);
                    holder.summary.setText(extraInfo.getSummary());
                } else {
                    holder.summary.setVisibility(View.GONE);
                }
                holder.icon1.setVisibility(View.VISIBLE);
                holder.icon1.setImageResource(R.drawable.ic_info_outline_white_18dp);

                // A new listener is set on every bind, replacing the one left by the recycled
                // row's previous price.
                holder.icon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DialogHelper(activity)
                                .showSimpleMessageDialog(extraInfo.getTitle(), Html.fromHtml(extraInfo.getBody()),
                                        activity.getString(R.string.dialog_got_it));

                    }
                });
            } else {
                // Both views are hidden here so a recycled row does not keep the previous price's
                // summary or icon.
                holder.summary.setVisibility(View.GONE);
                holder.icon1.setVisibility(View.GONE);
            }
        }
        holder.icon.setVisibility(View.GONE);
        // list_item_full must contain a hint view, since it is hidden without a null check.
        holder.hint.setVisibility(View.GONE);
    }
}
