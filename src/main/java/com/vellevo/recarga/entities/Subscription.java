/*
 * Holds one subscription as a data record: the subscribed product, the stored card it is charged
 * to, and price and renewal date as ready-made texts, all through getters and setters with no
 * logic or required call order between them. Product nests a header text, a titled Details list
 * and a features list, and the features reuse Details.Item, so each feature is a title with
 * details exactly like a details entry. Status turns an integer code into a constant through
 * fromInt. Constraint declares no fields, so an instance carries no data.
 */
package com.vellevo.recarga.entities;

import java.util.List;

/**
 * A user's subscription to a product, paid with a stored card. price and nextRenewalDate are
 * display texts.
 */
public class Subscription {

    private Long id;
    private Product product;
    private CreditCard creditcard;
    private String price;
    private String nextRenewalDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public CreditCard getCreditcard() {
        return creditcard;
    }

    public void setCreditcard(CreditCard creditcard) {
        this.creditcard = creditcard;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getNextRenewalDate() {
        return nextRenewalDate;
    }

    public void setNextRenewalDate(String nextRenewalDate) {
        this.nextRenewalDate = nextRenewalDate;
    }

    /**
     * Subscription status, sent as an integer code.
     */
    public enum Status {
        ENABLED(1);

        /**
         * The integer that fromInt compares against; if two constants shared a code, fromInt would
         * return only the one declared first, since it scans in declaration order.
         */
        private final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * The status with this code, or null for an unknown code. The code must not be null.
         */
        public static Status fromInt(Integer code) {
            for (Status status : values()) {
                // The parameter is an Integer, so this comparison unboxes it to int; a null
                // argument therefore throws NullPointerException before the loop can reach the
                // null return below.
                if (status.code == code) {
                    return status;
                }
            }
            // Reached for any code without a constant: fromInt(1) gives ENABLED, while fromInt(0)
            // or fromInt(2) gives null, so every caller has to handle a null result.
            return null;
        }
    }

    /**
     * A product one can subscribe to. The texts are HTML; priceId is the price to put in a cart
     * to subscribe.
     */
    public static class Product {
        private Long priceId;
        private String title;
        private String icon;
        private String subscriptionPeriod;
        private Header header;
        private Details details;
        /**
         * Typed as Details.Item rather than a class of its own, so any change to Details.Item
         * changes the shape of both the details entries and the features.
         */
        private List<Details.Item> features;

        public Long getPriceId() {
            return priceId;
        }

        public void setPriceId(Long priceId) {
            this.priceId = priceId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        public void setSubscriptionPeriod(String subscriptionPeriod) {
            this.subscriptionPeriod = subscriptionPeriod;
        }

        public Header getHeader() {
            return header;
        }

        public void setHeader(Header header) {
            this.header = header;
        }

        public Details getDetails() {
            return details;
        }

        public void setDetails(Details details) {
            this.details = details;
        }

        public List<Details.Item> getFeatures() {
            return features;
        }

        public void setFeatures(List<Details.Item> features) {
            this.features = features;
        }

        public static class Header {
            private String text;

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }
        }

        /**
         * A titled list of items, each a title with its details.
         */
        public static class Details {
            private String title;
            private List<Item> items;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public List<Item> getItems() {
                return items;
            }

            public void setItems(List<Item> items) {
                this.items = items;
            }

            public static class Item {
                private String title;
                private String details;

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                public String getDetails() {
                    return details;
                }

                public void setDetails(String details) {
                    this.details = details;
                }
            }
        }
    }

    /**
     * A constraint attached to a subscription offer; the app only carries it.
     */
    public static class Constraint {
    }
}
