package com.vellevo.recarga.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A transport recharge product. A fixed amount product is bought at unit_price as is; a custom
 * amount product asks for a money amount or a number of trips between min and max. Travels as a
 * Serializable extra, so its prices must be Serializable too (Price is).
 */
public class TransportProduct implements Serializable {

	private String code;
	private String type;
	private String localized_message;
	private float unit_price;
	private int min;
	private int max;
	private boolean fixed_amount;
	private boolean custom_amount;
	private List<Price> prices;

	public String getCode() {
		return code;
	}

	public String getType() {
		return type;
	}

	public String getLocalized_message() {
		return localized_message;
	}

	public float getUnit_price() {
		return unit_price;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isFixedAmount() {
		return fixed_amount;
	}

	public boolean isCustomAmount() {
		return custom_amount;
	}

	public List<Price> getPrices() {
		return prices;
	}
}
