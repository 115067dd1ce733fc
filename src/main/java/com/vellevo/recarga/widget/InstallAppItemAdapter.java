/*
 * Shows app offers in a RecyclerView list; each row has an icon, title, description, a five-star
 * rating and a status: an install button, a pending label or a verified label. The status comes
 * from whether the offer's package is on the device and from its opened, installed and
 * broken-click-URL flags. The same checks decide what a tap does: open the click URL in a browser
 * after reporting the click, or launch the installed app. Services are injected from the
 * application in the constructor, before the click listener or any binding uses them. Impressions
 * are reported when a row for a not-installed offer is attached.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class InstallAppItemAdapter extends RecyclerViewArrayAdapter<AppOffer, InstallAppViewHolder> {
    private final Context context;

    @Inject protected ImageLoader imageLoader;
    @Inject protected UserService userService;
    @Inject protected PreferencesService preferencesService;
    @Inject protected ErrorService errorService;
    @Inject protected TrackingService trackingService;
    @Inject protected UiLifecycleHelper uiLifecycleHelper;

    /**
     * Starts with an empty list; winCredit is only passed through to the install tracking stored
     * on a download tap.
     */
    public InstallAppItemAdapter(Activity context, boolean winCredit) {
        this(context, new ArrayList<AppOffer>(), winCredit);
    }

    public InstallAppItemAdapter(final Activity context, List<AppOffer> objects, final boolean winCredit) {
        super(objects);
        ((RecargaApplication) context.getApplication()).inject(this);
        this.context = context;

        setOnItemClickListener(new OnItemClickListener<AppOffer>() {
            @Override
            public void onItemClick(View view, final AppOffer appOffer) {
                // Downloadable means the package is not on the device, the offer was never opened
                // and its click URL is not broken; every other offer is treated as installed and
                // launched.
                if (isDownloadable(appOffer)) {
                    try {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appOffer.getClickURL()));
                        // The install tracking record is stored before the click report, so it
                        // exists even when that report fails.
                        preferencesService.setAppInstallTracking(appOffer, 0L, winCredit);
                        trackingService.event("Nav", "InstallApps", "Install App");
                        // The browser opens only after the CLICK report succeeds; on failure the
                        // error goes to errorService and no browser is opened.
                        userService.putAppTracking("CLICK", null, appOffer).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                context.startActivity(browserIntent);
                            }
                        }).fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable e) {
                                errorService.onError(e);
                            }
                        });
                    } catch (Throwable throwable) {
                        errorService.onError(throwable);
                    }
                } else {
                    try {
                        // Progress is shown before the launch attempt, and only the catch below
                        // stops it.
                        uiLifecycleHelper.startProgress();
                        // The package manager returns null when it has no launch intent for the
                        // package; the catch below handles whatever failure follows by stopping
                        // progress and showing an error toast.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appOffer.getPackageName());
                        context.startActivity(launchIntent);
                        trackingService.event("Nav", "InstallApps", "Open App");
                    } catch (Throwable e) {
                        uiLifecycleHelper.stopProgress();
                        Toast.makeText(context, R.string.win_topup_installed_error, Toast.LENGTH_LONG).show();
                        trackingService.event("Nav", "InstallApps", "OpenError");
                    }
                }
            }
        });
    }

    /**
     * An offer is clickable unless its click URL is broken and its app is missing; for example, a
     * broken URL with the package installed is still clickable.
     */
    public static boolean isClickable(Context context, AppOffer appOffer) {
        return !appOffer.isClickURlBroken() || Utils.isPackageInstalled(context, appOffer.getPackageName());
    }

    private boolean isDownloadable(AppOffer appOffer) {
        return !Utils.isPackageInstalled(context, appOffer.getPackageName())
                && !appOffer.getOpened()
                && !appOffer.isClickURlBroken();
    }

    private boolean isOpenVerified(AppOffer appOffer) {
        return appOffer.getOpened();
    }

    /**
     * Pending state: the installed flag is set, the offer is not yet opened, and the package is
     * present or the click URL is broken.
     */
    private boolean isDownloaded(AppOffer appOffer) {
        return (Utils.isPackageInstalled(context, appOffer.getPackageName()) || appOffer.isClickURlBroken())
                && appOffer.getInstalled()
                && !appOffer.getOpened();
    }

    @Override
    public InstallAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_install_app, parent, false);
        // Passing true makes every row clickable, so the item click listener set in the
        // constructor fires.
        return new InstallAppViewHolder(itemView, true);
    }

    @Override
    public void onBindViewHolder(InstallAppViewHolder holder, AppOffer item) {
        // When there is no creative URL, clearing the URL and then setting resource 0 removes any
        // image left over from a recycled row.
        if (!TextUtils.isEmpty(item.getCreativeURL())) {
            ((NetworkImageView)holder.icon).setImageUrl(item.getCreativeURL(), imageLoader);
        } else {
            ((NetworkImageView)holder.icon).setImageUrl(null, imageLoader);
            holder.icon.setImageResource(0);
        }
        holder.title.setText(item.getTitle());
        if (item.getDescription() != null) {
            holder.summary.setText(item.getDescription());
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }
        // The two status checks exclude each other, since one needs opened false and the other
        // opened true; when neither holds, the install button shows.
        if (isDownloaded(item)) {
            holder.text1.setVisibility(View.VISIBLE);
            holder.button1.setVisibility(View.GONE);
            holder.pendingLabel.setVisibility(View.VISIBLE);
            holder.verifiedLabel.setVisibility(View.GONE);
        } else if (isOpenVerified(item)) {
            holder.text1.setVisibility(View.VISIBLE);
            holder.button1.setVisibility(View.GONE);
            holder.verifiedLabel.setVisibility(View.VISIBLE);
            holder.pendingLabel.setVisibility(View.GONE);
        } else {
            holder.text1.setVisibility(View.GONE);
            holder.button1.setVisibility(View.VISIBLE);
            holder.verifiedLabel.setVisibility(View.GONE);
            holder.pendingLabel.setVisibility(View.GONE);
        }

        // Render the rating as five stars: full, then one rounded partial, then empty ones
        holder.stars.removeAllViews();
        // Stars were cleared first because a recycled row keeps its previous stars; any exception
        // while reading the rating hides the star row.
        try {
            holder.stars.setVisibility(View.VISIBLE);
            Double rating = Double.valueOf(item.getRating());
            for (int i = 0; i < rating.intValue(); i++) {
                addImageView(holder, R.drawable.star_rate_fill);
            }
            if (rating.intValue() != 5) {
                // For example, rating 3.6 gives 3 full stars; the fraction 0.6 adds a half star;
                // then 5 − 3 − 1 = 1 empty star, five in total. A fraction of 0.8 adds a full star
                // instead, and a fraction below 0.25 adds an empty one.
                double decimalRating = rating - rating.intValue();
                if (decimalRating >= 0.25 && decimalRating < 0.75) {
                    addImageView(holder, R.drawable.star_rate_half);
                } else if (decimalRating >= 0.75) {
                    addImageView(holder, R.drawable.star_rate_fill);
                } else {
                    addImageView(holder, R.drawable.star_rate_empty);
                }
                // Fills the remaining slots so that ratings from 0 up to 5 always draw exactly
                // five stars.
                for (int i = 0; i < 5 - rating.intValue() - 1; i++) {
                    addImageView(holder, R.drawable.star_rate_empty);
                }
            }
        } catch(Exception e) {
            holder.stars.setVisibility(View.GONE);
        }
    }

    private void addImageView(final InstallAppViewHolder holder, int resid) {
        ImageView iv = new ImageView(context);
        // Each star is 10dp wide, converted to pixels for the screen density; for example, a
        // density of 3.0 gives 30px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        iv.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        iv.setImageResource(resid);
        holder.stars.addView(iv);
    }

    @Override
    public void onViewAttachedToWindow(InstallAppViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only offers whose installed flag is false are considered, and the server impression is
        // sent only when trackImpression returns true for that impression URL.
        if (!holder.item.getInstalled()) {
            if (preferencesService.trackImpression(holder.item.getImpressionURL())) {
                userService.trackMobileCoreImpression(holder.item.getImpressionURL());
            }
        }
    }
}
