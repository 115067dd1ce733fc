/*
 * Shows the user's coupons in a list and switches between available and expired ones through an
 * action bar list-navigation spinner. Picking a spinner entry calls loadData with its position.
 * loadData asks the users service for coupons with the matching status. When the promise resolves,
 * the first load builds the row adapter and later loads refill it, and either way the empty view
 * is shown or hidden. The loading flag is set before each request and cleared in the always
 * callback, so the spinner ignores selections while a request is pending. Tapping a row opens the
 * deal detail screen through routerService.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixdelio.android.lib.entities.Coupon;
import com.ixdelio.android.lib.entities.Coupon.Status;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.UsersService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class MyCouponsFragment extends AbstractMainFragment {

	/**
	 * These three fields are filled by the injection adapter's injectMembers, so they stay null
	 * until the fragment has been injected.
	 */
	@Inject
	UsersService usersService;
	@Inject
	PreferencesService preferencesService;
	@Inject
	ImageLoader imageLoader;

	private ListView listView;
	private View progressIndicator;
	private View emptyView;
	private TextView emptyText;
	/**
	 * Indexed by spinner position: 0 maps to NOT for the available entry and 1 to EXPIRED,
	 * matching the order of modes in onCreateView, so the two arrays must stay aligned.
	 */
	private Status filters[] = new Status[]{Status.NOT, Status.EXPIRED};
	/**
	 * Stays null until the first successful load and is then reused, so later loads refill it in
	 * place instead of replacing it.
	 */
	private ArrayAdapter<Coupon> adapter;
    /**
     * True from the start of loadData until the request's always callback runs, whether the
     * request succeeded or failed.
     */
    private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_mycoupons, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		progressIndicator = rootView.findViewById(R.id.progress_indicator);
		emptyView = rootView.findViewById(android.R.id.empty);
		emptyText = (TextView)rootView.findViewById(R.id.mycoupons_no_restuls_text);

		// The entry order here decides which filters element each spinner position selects.
		String modes[] = new String[]{getString(R.string.mycoupons_available), getString(R.string.mycoupons_expired)};
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.actionbar_spinner_item, modes);
		adapter.setDropDownViewResource(R.layout.actionbar_spinner_item_dropdown);

		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(
				adapter, new ActionBar.OnNavigationListener() {

					@Override
					public boolean onNavigationItemSelected(int position, long itemId) {
                        // Returning false while a request is pending reports the selection as
                        // unhandled and starts no second request on top of the first.
                        if (! loading) {
                            loadData(position);
                            return true;
                        }   else
                            return false;
					}
				});

		return rootView;
	}

    private void loadData(final int position) {
        // Setting the flag and issuing the request happen under the fragment's monitor, but the
        // callbacks below run later, outside this block.
        synchronized (MyCouponsFragment.this) {
            progressIndicator.setVisibility(View.VISIBLE);
            loading = true;
            // filters[position] picks the status, so position 1 requests EXPIRED coupons;
            // errorService receives a rejection, and the always callback runs after either
            // outcome.
            usersService.getMyCoupons(filters[position]).then(new DoneCallback<List<Coupon>>() {
                @Override
                public void onDone(List<Coupon> coupons) {
                    if (adapter == null) {
                        // The coupons are copied into a new list that backs the adapter, so the
                        // later clear and add calls change this copy and not the list the service
                        // returned.
                        List<Coupon> values = new ArrayList<>(coupons.size());
                        values.addAll(coupons);
                        adapter = new CouponsAdapter(getActivity(), values, imageLoader);

                        listView.setAdapter(adapter);
                        showOrHideEmptyView(position);

                        // The listener is registered only on the first load; the inner position
                        // shadows the outer one and is the tapped row index.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                goToDealDetailActivity(adapter.getItem(position));
                            }
                        });
                    } else {
                        // Later loads replace the whole contents and then notify the list so it
                        // redraws with the new status's coupons.
                        adapter.clear();
                        for (Coupon coupon : coupons)
                            adapter.add(coupon);
                        adapter.notifyDataSetChanged();
                        showOrHideEmptyView(position);
                    }
                }

                // The empty text follows the current filter: EXPIRED shows the zero-expired
                // message, and any other status shows the zero-available one.
                private void showOrHideEmptyView(int position) {
                    if (adapter.getCount() == 0) {
                        if (Coupon.Status.EXPIRED.equals(filters[position])) {
                            emptyText.setText(R.string.mycoupons_zero_expired);
                        } else {
                            emptyText.setText(R.string.mycoupons_zero_available);
                        }
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }, errorService).always(new AlwaysCallback<List<Coupon>, Throwable>() {

                @Override
                public void onAlways(Promise.State state, List<Coupon> results, Throwable rejection) {
                    // Runs on both success and failure, so a failed request still re-enables the
                    // spinner and hides the progress indicator.
                    loading = false;
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

	private void goToDealDetailActivity(Coupon coupon) {
		routerService.startDealDetailActivity(getActivity(), coupon);
	}

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.mycoupons_title);
	}

	@Override
	protected String getViewName() {
		return "MyCoupons";
	}

	/**
	 * Builds each row from the fragment_coupon_row layout in getView; the simple_list_item_1
	 * layout given to the superclass is never inflated, because getView always supplies its own
	 * view.
	 */
	private class CouponsAdapter extends ArrayAdapter<Coupon> {

		private ImageLoader imageLoader;
		private LayoutInflater layoutInflater;
		private java.text.DateFormat dateFormat;

		public CouponsAdapter(Context context, List<Coupon> list, ImageLoader imageLoader) {
			super(context, android.R.layout.simple_list_item_1, list);
			this.imageLoader = imageLoader;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the date format of the context's user settings, so the validity text follows
			// the device's date style.
			dateFormat = DateFormat.getDateFormat(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as is, and inflation happens only when the list has
			// none to offer.
			if (convertView == null)
				convertView = layoutInflater.inflate(R.layout.fragment_coupon_row, parent, false);

			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				holder.image = (NetworkImageView) convertView.findViewById(R.id.fragment_coupon_image);
				holder.title = (TextView) convertView.findViewById(R.id.fragment_coupon_title);
				holder.validity = (TextView) convertView.findViewById(R.id.fragment_coupon_validity);
			}

			Coupon coupon = this.getItem(position);

			holder.title.setText(coupon.getDeal().getTitle());
			holder.validity.setText(getValidUntil(coupon));
			// The minimum size comes from the deal image's own height and width, so the row
			// reserves that space for the image.
			holder.image.setMinimumHeight(coupon.getDeal().getImage().getHeight());
			holder.image.setMinimumWidth(coupon.getDeal().getImage().getWidth());
			holder.image.setImageUrl(coupon.getDeal().getImage().getUrl(), imageLoader);

			return convertView;
		}

		private String getValidUntil(Coupon coupon) {
			// getValidTo is treated as seconds and scaled to milliseconds; the 1000L literal makes
			// the product a long, so 1500 becomes 1,500,000 ms without int overflow.
			Date validUntil = new Date(coupon.getValidTo() * 1000L);
			// The formatted date is inserted into the localized mycoupons_valid_until pattern.
			return String.format(getContext().getString(R.string.mycoupons_valid_until), dateFormat.format(validUntil));
		}

		private class ViewHolder {
			NetworkImageView image;
			TextView title;
			TextView validity;
		}
	}

}
