package com.ixdelio.android.lib.entities;

import java.util.List;

/**
 * Shop settings of a country: image size mappings, search tags, the installment counts offered and
 * the boleto discount as a fraction (0.1 is 10%).
 */
public class ShoppingContext {
    private List<ImageSizeMapping> imagesSizeConfig;
    private List<String> tags;
    private List<Integer> installments;
    private double boletoDiscount;

    public List<ImageSizeMapping> getImagesSizeConfig() {
        return imagesSizeConfig;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<Integer> getInstallments() {
        return installments;
    }

    public double getBoletoDiscount() {
        return boletoDiscount;
    }

    /**
     * Rewrites an image url for widths from minWidth up to maxWidth; a null maxWidth has no upper
     * bound.
     */
    public static class ImageSizeMapping {
        private String search;
        private String replace;
        private int minWidth;
        private Integer maxWidth;

        public String getSearch() {
            return search;
        }

        public String getReplace() {
            return replace;
        }

        public int getMinWidth() {
            return minWidth;
        }

        public Integer getMaxWidth() {
            return maxWidth;
        }
    }
}
