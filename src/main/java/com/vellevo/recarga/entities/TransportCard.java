package com.vellevo.recarga.entities;

/**
 * A transport card saved by the user. Read-only holder with snake_case fields behind camelCase
 * getters; user_transport_cardid is the saved entry's id and reads 0 when absent.
 */
public class TransportCard {

	private String cardid;
	private String alias;
	private String card_type;
	private int user_transport_cardid;

	public String getCardid() {
		return cardid;
	}

	public String getAlias() {
		return alias;
	}

	public String getCardType() {
		return card_type;
	}

	public int getUserTransportCardid() {
		return user_transport_cardid;
	}
}
