/*
 * Holds one transport card's product groups with its user type, card and processor details. The
 * fields are named in snake_case while the getters use camel case. There are no setters, so the
 * values can only arrive by serialization or reflection.
 */
package com.vellevo.recarga.entities;

import java.io.Serializable;
import java.util.List;

public class TransportProductsList implements Serializable {

	private List<TransportProductsGroup> products;
	private String user_type;
	private String user_type_localized_description;
	private String card_id;
	private String card_type;
	private String processor_id;
	/**
	 * An int, so it reads 0 rather than null when never filled.
	 */
	private int user_transport_cardid;

	public List<TransportProductsGroup> getProducts() {
		return products;
	}

	public String getUserType() {
		return user_type;
	}

	public String getUserTypeLocalizedDescription() {
		return user_type_localized_description;
	}

	public String getCardId() {
		return card_id;
	}

	public String getCardType() {
		return card_type;
	}

	public String getProcessorId() {
		return processor_id;
	}

	public int getUserTransportCardid(){
		return user_transport_cardid;
	}

}
