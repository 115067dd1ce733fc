/*
 * Rewrites image URLs to suit a target width using size mappings from the shopping context. When a
 * mapping's width range holds the width, its search pattern is replaced once in the URL; with no
 * match or no mappings the URL comes back unchanged.
 */
package com.ixdelio.android.lib.dataloader;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ixdelio.android.lib.entities.ShoppingContext;

import java.util.List;

public class ImageService {

	private Context context;
	private List<ShoppingContext.ImageSizeMapping> imagesSizeConfig;

	public ImageService(final Context context, List<ShoppingContext.ImageSizeMapping> imagesSizeConfig) {
		this.context = context;
		this.imagesSizeConfig = imagesSizeConfig;
	}

	public String getDynamicUrl(final String originalUrl, final int requestedWidth) {
		ShoppingContext.ImageSizeMapping selectedMapping = getBestMappingFor(requestedWidth);
		// replaceFirst treats getSearch as a regular expression, and getReplace may refer to its
		// groups.
		return selectedMapping != null ? originalUrl.replaceFirst(selectedMapping.getSearch(),selectedMapping.getReplace()) : originalUrl;
	}

	public String getDynamicUrl(final String originalUrl) {
		return getDynamicUrl(originalUrl, getDisplayMetrics().widthPixels);
	}

	public String getDynamicUrl(final String originalUrl, final float widthFactor) {
		// Rounds up: a factor of 0.33 on a 1080-pixel-wide display gives 356.4, so 357 is
		// requested.
		return getDynamicUrl(originalUrl, (int) Math.ceil(getDisplayMetrics().widthPixels *  widthFactor));
	}

	private DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	private ShoppingContext.ImageSizeMapping getBestMappingFor(int requestedWidth) {
		if(imagesSizeConfig!=null){
			for (final ShoppingContext.ImageSizeMapping mapping:imagesSizeConfig){
				// The first matching mapping in list order wins; both bounds are inclusive, and a
				// null max width leaves the range open upward.
				if (mapping.getMinWidth()<=requestedWidth&&(mapping.getMaxWidth()==null || requestedWidth<=mapping.getMaxWidth())){
					return mapping;
				}
			}
		}
		return null;
	}
}
