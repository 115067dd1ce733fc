package com.vellevo.recarga.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A group of transport products shown as one choice. Travels as a Serializable argument.
 */
public class TransportProductsGroup implements Serializable {

	private String localized_message;
	private List<TransportProduct> products;

	public String getLocalized_message() {
		return localized_message;
	}

	public List<TransportProduct> getProducts() {
		return products;
	}
}
