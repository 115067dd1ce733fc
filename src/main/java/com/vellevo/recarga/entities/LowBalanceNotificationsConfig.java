/*
 * Holds low-balance notification settings: a float threshold, a pattern string and two interval
 * values. It has no logic beyond accessors.
 */
package com.vellevo.recarga.entities;

public class LowBalanceNotificationsConfig {

	/**
	 * Primitive, so it reads 0 when never set.
	 */
	private float lowBalanceMin;
	private String regex;
	/**
	 * Both intervals are boxed Longs, so an unset interval reads as null, and unboxing it to long
	 * without a check throws NullPointerException.
	 */
	private Long intervalNoBalanceNotifications;
	private Long intervalLowBalanceNotifications;

	public float getLowBalanceMin() {
		return lowBalanceMin;
	}

	public void setLowBalanceMin(float lowBalanceMin) {
		this.lowBalanceMin = lowBalanceMin;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public Long getIntervalLowBalanceNotifications() {
		return intervalLowBalanceNotifications;
	}

	public void setIntervalLowBalanceNotifications(Long intervalLowBalanceNotifications) {
		this.intervalLowBalanceNotifications = intervalLowBalanceNotifications;
	}

	public Long getIntervalNoBalanceNotifications() {
		return intervalNoBalanceNotifications;
	}

	public void setIntervalNoBalanceNotifications(Long intervalNoBalanceNotifications) {
		this.intervalNoBalanceNotifications = intervalNoBalanceNotifications;
	}
}
