/*
 * Extends the order request with a cross-sell item and its field values. The item's price id and
 * the values go into the same keyed data that the order setters fill.
 */
package com.vellevo.recarga.entities;

import java.util.ArrayList;
import java.util.List;

public class NewUpsell extends NewOrder {



	private static final long serialVersionUID = 6353760227926056482L;
	private Order.CrossSells.Item cossSells;
	private List<Order.CrossSells.Item.Field> fields;

	public Order.CrossSells.Item getCossSells() {
		return cossSells;
	}
	
	/**
	 * Records only the item's price id under "price_id".
	 */
	public void setCossSells(Order.CrossSells.Item pCossSells) {
		set("price_id", pCossSells.getPriceId());
		this.cossSells = pCossSells;
	}
	
	public List<Order.CrossSells.Item.Field> getFields() {
		return fields;
	}
	
	/**
	 * Collects each field's value, in list order, into "upsell_values". A null list throws at
	 * size() after the field is set.
	 */
	public void setFields(List<Order.CrossSells.Item.Field> fields) {
		this.fields = fields;
		
		ArrayList<String> sList= new ArrayList<String>();
		for(int i=0 ; i<fields.size() ; i++){
			sList.add(fields.get(i).getValue());
		}
		
		set("upsell_values", sList);
	}
}
