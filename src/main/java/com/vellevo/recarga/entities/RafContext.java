package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Refer-a-friend texts and share methods. page names the referral screen version to show, one of
 * the VERSION constants.
 */
public class RafContext {

    public static final String VERSION2 = "v2";
    public static final String VERSION3 = "v3";

    private String page;
    private String title;
    private String subtitle;
    private String coupon;
    private String referralDay;
    private String type;
    private List<Method> methods;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public String getReferralDay() {
        return referralDay;
    }

    public void setReferralDay(String referralDay) {
        this.referralDay = referralDay;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Links every method back to this context before returning them, so Method.getContext works
     * after the context was read from JSON.
     */
    public List<Method> getMethods() {
        if (methods != null) {
            for (Method method : methods) {
                method.context = this;
            }
        }
        return methods;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }

    /**
     * One way to share a referral, such as WhatsApp or SMS. The link back to its context is not
     * part of the JSON.
     */
    public static class Method {
        private String id;
        private String creativeid;
        private transient RafContext context;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCreativeid() {
            return creativeid;
        }

        public void setCreativeid(String creativeid) {
            this.creativeid = creativeid;
        }

        /**
         * Set when the method is read through RafContext.getMethods; null before that.
         */
        public RafContext getContext() {
            return context;
        }
    }
}
