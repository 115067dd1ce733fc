package com.ixdelio.android.lib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixdelio.android.lib.dataloader.ImageService;
import com.ixdelio.android.lib.entities.Image;
import com.ixdelio.android.lib.entities.Item;

import java.util.List;

/**
 * Shows a list of deals, two to a row: image, title, the price struck through and the sale price.
 * It reads the list it is given, so the owner of that list tells it of changes.
 */
public class DealAdapter extends RecyclerView.Adapter<DealAdapter.ViewHolder> {

    /**
     * The grid has two columns, so each image takes half of the screen's width.
     */
    private static final float IMAGE_WIDTH_FACTOR = 0.5F;

    public interface OnDealSelectedListener {
        public void onDealSelected(Item item);
    }

    private final LayoutInflater inflater;
    private final int layoutId;
    private final List<Item> deals;
    private final ImageLoader imageLoader;
    private ImageService imageService;
    private OnDealSelectedListener onDealSelectedListener;

    public DealAdapter(Context context, int layoutId, List<Item> deals, ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.deals = deals;
        this.imageLoader = imageLoader;
    }

    public void setOnDealSelectedListener(OnDealSelectedListener onDealSelectedListener) {
        this.onDealSelectedListener = onDealSelectedListener;
    }

    /**
     * Until set, images load from their original urls.
     */
    public void setImageService(ImageService imageService) {
        this.imageService = imageService;
    }

    /**
     * Fetches the image into the image cache, at the size the grid shows it.
     */
    public void preloadImage(String url) {
        imageLoader.get(getImageUrl(url), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item deal = deals.get(position);
        holder.deal = deal;

        holder.title.setText(deal.getTitle());
        holder.price.setText(deal.getPrice() != null ? deal.getPrice().getFormatted() : null);
        holder.salePrice.setText(deal.getSalePrice() != null ? deal.getSalePrice().getFormatted() : null);

        List<Image> images = deal.getImages();
        holder.image.setImageUrl(images != null && !images.isEmpty() ? getImageUrl(images.get(0).getUrl()) : null, imageLoader);
    }

    private String getImageUrl(String url) {
        return imageService != null ? imageService.getDynamicUrl(url, IMAGE_WIDTH_FACTOR) : url;
    }

    /**
     * A tap reports the deal bound last, whatever the row's position in its list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final NetworkImageView image;
        final TextView title;
        final TextView price;
        final TextView salePrice;
        Item deal;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (NetworkImageView) itemView.findViewById(R.id.deal_image);
            title = (TextView) itemView.findViewById(R.id.deal_title);
            price = (TextView) itemView.findViewById(R.id.deal_price);
            salePrice = (TextView) itemView.findViewById(R.id.deal_sale_price);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onDealSelectedListener != null && deal != null) {
                onDealSelectedListener.onDealSelected(deal);
            }
        }
    }
}
