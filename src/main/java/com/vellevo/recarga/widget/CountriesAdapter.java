/*
 * Lists countries with flag, name and a marker for the current choice, and is its own click
 * listener for changing the user's country. Two fields hold the state: selected is the confirmed
 * code and loading is the code being saved; binding shows a progress bar for loading and the
 * selected image for selected. A click clears selected, marks loading and starts save, which
 * updates the user and then refreshes context, bonus and balance in sequence. If the user update
 * fails while that country is still loading, the previous selection comes back.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;

public class CountriesAdapter extends RecyclerViewArrayAdapter<Country, CountriesAdapter.CountryItemViewHolder> implements RecyclerViewArrayAdapter.OnItemClickListener<Country>{

    /**
     * Filled with the lowercased country code, so "ES" looks up a drawable named flag_new_es.
     */
    private static final String FLAG_FORMAT = "flag_new_%s";
    private final Context context;
    @Inject ContextService contextService;
    @Inject PreferencesService preferencesService;
    @Inject UserService userService;

    private String selected;
    private String loading;

    public CountriesAdapter(Activity context, List<Country> countries, String selectedCountryCode) {
        super(countries);
        ((RecargaApplication) context.getApplication()).inject(this);
        this.context = context;
        this.selected = selectedCountryCode;
        setOnItemClickListener(this);
    }
//region View holder
    @Override
    public CountriesAdapter.CountryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_country, parent, false);
        return new CountriesAdapter.CountryItemViewHolder(v, true);
    }

    @Override
    public void onBindViewHolder(CountriesAdapter.CountryItemViewHolder holder, Country country) {
        holder.name.setText(country.getName());
        final int flag = getFlag(country.getCode());
        // getIdentifier returns 0 when no drawable has that name, and the flag is then cleared so
        // a recycled holder does not keep another country's image.
        if(flag > 0) {
            holder.flag.setImageDrawable(ContextCompat.getDrawable(context, flag));
        } else {
            holder.flag.setImageDrawable(null);
        }
        // Loading is checked before selected; equalsIgnoreCase(null) is false, so a null state
        // matches no row.
        if(country.getCode().equalsIgnoreCase(loading)) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.selected.setVisibility(View.GONE);
        } else if(country.getCode().equalsIgnoreCase(selected)) {
            holder.selected.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
        } else {
            holder.selected.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }
    }

    private int getFlag(String code) {
        return context.getResources().getIdentifier(String.format(FLAG_FORMAT, code.toLowerCase()),"drawable", context.getPackageName());
    }

    static class CountryItemViewHolder extends SimpleItemViewHolder<Country> {

        TextView name;
        ImageView flag;
        ImageView selected;
        ProgressBar progress;

        public CountryItemViewHolder(View itemView, boolean clickable) {
            super(itemView, clickable);
            name = (TextView) itemView.findViewById(R.id.country_name);
            flag = (ImageView) itemView.findViewById(R.id.country_flag);
            selected = (ImageView) itemView.findViewById(R.id.country_selected);
            progress = (ProgressBar) itemView.findViewById(R.id.country_progress_bar);
        }
    }
//endregion
    @Override
    public void onItemClick(View view, final Country country) {
        // Clicks on the country already selected or already being saved are ignored.
        if(!country.getCode().equalsIgnoreCase(selected) && !country.getCode().equalsIgnoreCase(loading)) {
            // Kept so a failed save can restore the earlier choice.
            final String previous = selected;
            selected = null;
            loading = country.getCode();
            // Redraws the list so the old marker disappears and the progress bar shows on the
            // clicked row.
            notifyDataSetChanged();
            save(country).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    // Reverts only if this country is still loading; a later click changes
                    // loading, and a successful user update sets it to null, so failures in the
                    // later refreshes leave the new selection in place.
                    if(country.getCode().equalsIgnoreCase(loading)) {
                        loading = null;
                        selected = previous;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private Promise<Void, Throwable, Void> save(final Country country) {
        // Each step runs only after the previous promise resolves, and a failure at any step
        // rejects the returned promise.
        return userService.putUser(country.getCode(), null, null)
                .then(new DonePipe<User, Void, Throwable, Void>() {
                    @Override
                    public Promise<Void, Throwable, Void> pipeDone(User user) {
                        // The choice is stored and shown as soon as the user update succeeds,
                        // before the context, bonus and balance refreshes finish.
                        preferencesService.setCountryCode(country.getCode());
                        selected = country.getCode();
                        loading = null;
                        notifyDataSetChanged();
                        return contextService.getGeneralContext().then(new DonePipe<GeneralContext, Void, Throwable, Void>() {
                            @Override
                            public Promise<Void, Throwable, Void> pipeDone(GeneralContext result) {
                                return userService.getBonus(AbstractService.Strategy.REFRESH).then(new DonePipe<Bonus, Void, Throwable, Void>() {
                                    @Override
                                    public Promise<Void, Throwable, Void> pipeDone(Bonus result) {
                                        return userService.getBalance(AbstractService.Strategy.REFRESH)
                                                .then(new DoneFilter<BalanceSummary, Void>() {
                                            @Override
                                            public Void filterDone(BalanceSummary result) {
                                                // The balance is discarded so the chain resolves as
                                                // Void once the last refresh completes.
                                                return null;
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
        });
    }
}
