/*
 * Shows one row of receipt information for a utility order: raw receipt text, a link that
 * downloads the receipt file, and a resend button that shares the receipt. Downloads go through
 * the system download manager into the public Downloads folder and end with a toast naming the
 * file. Any exception during a download goes to the error service. Resending records a tracking
 * event and then passes the order's share info to the share service.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.obvatia.android.services.ErrorService;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShareInfo;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.util.Utils;

public class OrderDetailUtilitiesRawAdapter extends RecyclerViewItemAdapter<Order, OrderDetailUtilitiesRawAdapter.OrderDetailUtilitiesRawViewHolder<Order>> {
	private final Activity context;
	private final ShareService shareService;
	private ErrorService errorService;
	private final TrackingService trackingService;

	public OrderDetailUtilitiesRawAdapter(Activity context, Order item, ErrorService errorService, ShareService shareService, TrackingService trackingService) {
		super(item);
		this.context = context;
		this.errorService = errorService;
		this.shareService = shareService;
		this.trackingService = trackingService;
	}

	@Override
	public OrderDetailUtilitiesRawViewHolder<Order> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_raw, parent, false);
		return new OrderDetailUtilitiesRawViewHolder<Order>(view, false);
	}

	@Override
	public int getItemCount() {
		Order item = getItem();
		// A row exists when extra details have raw text or a receipt URL that is non-null. For
		// example, raw "" with a null URL still counts 1, but the bind step then hides both views,
		// leaving only the resend button.
		return item != null && item.getExtraDetails() != null ? ((item.getExtraDetails().getRaw() != null || item.getExtraDetails().getReceiptUrl() != null) ? 1 : 0) : 0;
	}

	@Override
	public void onBindViewHolder(OrderDetailUtilitiesRawViewHolder holder, Order item) {
		// Hides the text and link and returns before the resend button is touched.
		if (item == null || item.getExtraDetails() == null) {
			holder.summary.setVisibility(View.GONE);
			holder.rightLabel.setVisibility(View.GONE);
			return;
		}

		if (TextUtils.isEmpty(item.getExtraDetails().getRaw())) {
			holder.summary.setVisibility(View.GONE);
		} else {
			holder.summary.setText(Html.fromHtml(item.getExtraDetails().getRaw()));
			holder.summary.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(item.getExtraDetails().getReceiptUrl())) {
			holder.rightLabel.setVisibility(View.GONE);
		} else {
			holder.rightLabel.setVisibility(View.VISIBLE);
			// The listener captures this item, and rebinding the holder replaces it with the new
			// item's listener.
			holder.rightLabel.setOnClickListener(buildDownloadClickListener(item));
		}

		ShareInfo shareInfo = item.getShareInfo();

		// Resend appears only when there is share info, its label is non-empty and it carries
		// share data. This guarantees the click handler can use the share data.
		if (shareInfo == null || TextUtils.isEmpty(shareInfo.getLabel()) || shareInfo.getShareData() == null) {
			holder.resend.setVisibility(View.GONE);
		} else {
			holder.resend.setText(Html.fromHtml(shareInfo.getLabel()));
			holder.resend.setVisibility(View.VISIBLE);
			holder.resend.setOnClickListener(resendClickListener(item));
		}
	}

	private View.OnClickListener resendClickListener(final Order item) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareInfo shareInfo = item.getShareInfo();
				// The tracking event is sent before sharing. Request code 125 is written onto the
				// order's own share data, so the change persists on that object.
				trackingService.event("Misc", "ResendReceipt", "Receipt");
				shareInfo.getShareData().setRequestCode(125);
				shareService.otherShare(OrderDetailUtilitiesRawAdapter.this.context, shareInfo);
			}
		};
	}

	private View.OnClickListener buildDownloadClickListener(final Order item) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getExtraDetails().getReceiptUrl()));
					// Completion notifications are requested only when `Utils.hasHoneycomb()` is
					// true.
					if (Utils.hasHoneycomb()) {
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}

					// The file name is built as prefix, order id and the URL's extension. For
					// example, prefix "receipt", id 42 and a URL ending in ".pdf" give
					// "receipt_42.pdf". A URL with no extension gives "receipt_42.".
					String fileName = String.format("%s_%s.%s", context.getString(R.string.order_detail_receipt_file_prefix), item.getOrderId(), MimeTypeMap.getFileExtensionFromUrl(item.getExtraDetails().getReceiptUrl()));

					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					request.setTitle(fileName);
					mgr.enqueue(request);

					// The toast names the file and the public Downloads directory it is saved
					// into.
					Toast.makeText(
							context,
							context.getString(R.string.order_detail_download_toast, fileName, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)),
							Toast.LENGTH_LONG
					).show();
				} catch (Exception ex) {
					// Any exception is routed to the error service, so a failed download does not
					// escape the click handler.
					errorService.onError(ex);
				}
			}
		};
	}

	/**
	 * Adds the resend button, found under `android.R.id.button1`, to the base holder's views.
	 */
	public class OrderDetailUtilitiesRawViewHolder<I> extends SimpleItemViewHolder<I> {
		public final Button resend;

		public OrderDetailUtilitiesRawViewHolder(View itemView, boolean rightAlign) {
			super(itemView, rightAlign);
			resend = (Button) itemView.findViewById(android.R.id.button1);
		}
	}
}
