/*
 * Describes one referral tracking event with its coupon, day, creative id, referral method, invite
 * count and type. Each setter stores the field and passes the value to the inherited set under a
 * key. The constructor decides the event: the RafContext one records a VIEW, the RafContext.Method
 * ones record a SHARE with values read from the method's context, and the last one takes the event
 * and values directly.
 */
package com.vellevo.recarga.entities;

public class NewReferralTracking extends JsonModel {

	public enum Event {
		VIEW,
		SHARE,
		VISIT;
	}

	private static final long serialVersionUID = -4424293596824632743L;

	private Event event;

	private String referralMethod;

	private String coupon;

	private String creativeid;

	private String referralDay;

	private Integer invites;

    private String type;


	/**
	 * A VIEW leaves referralMethod and invites unset.
	 */
	public NewReferralTracking(RafContext context, String creativeId) {
		setEvent(Event.VIEW);
		setCoupon(context.getCoupon());
		setReferralDay(context.getReferralDay());
		setCreativeid(creativeId);
        setType(context.getType());
	}


	public NewReferralTracking(RafContext.Method method) {
		// Delegates with a null invite count.
		this(method, null);
	}

	public NewReferralTracking(RafContext.Method method, Integer invites) {
		setEvent(Event.SHARE);
		setReferralDay(method.getContext().getReferralDay());
		setCoupon(method.getContext().getCoupon());
		setCreativeid(method.getCreativeid());
		setInvites(invites);
        setReferralMethod(method.getId());
        setType(method.getContext().getType());
	}

	/**
	 * Sets neither type, referralMethod nor invites.
	 */
	public NewReferralTracking(Event event, String referralDay, String coupon, String creativeid) {
		setEvent(event);
		setReferralDay(referralDay);
		setCoupon(coupon);
		setCreativeid(creativeid);
	}


	public Event getEvent() {
		return event;
	}

	/**
	 * event must be non-null, because calling toString() on null throws before the field is set.
	 * The key gets the constant name, for example SHARE becomes "SHARE".
	 */
	public void setEvent(Event event) {
		set("event", event.toString());
		this.event = event;
	}

	public String getReferralMethod() {
		return referralMethod;
	}

	public void setReferralMethod(String referralMethod) {
		set("referral_method", referralMethod);
		this.referralMethod = referralMethod;
	}

	public String getCoupon() {
		return coupon;
	}

	public void setCoupon(String coupon) {
		set("coupon", coupon);
		this.coupon = coupon;
	}

	public String getCreativeid() {
		return creativeid;
	}

	public void setCreativeid(String creativeid) {
		set("creativeid", creativeid);
		this.creativeid = creativeid;
	}

	public String getReferralDay() {
		return referralDay;
	}

	public void setReferralDay(String referralDay) {
		set("referral_day", referralDay);
		this.referralDay = referralDay;
	}

	public Integer getInvites() {
		return invites;
	}

	public void setInvites(Integer invites) {
		set("invites", invites);
		this.invites = invites;
	}

	public void setType(String type) {
        set("type", type);
        this.type = type;
    }

	public String getType() {
		return type;
	}
}
