/*
 * Groups the constraints and products that belong to Subscription. Both lists stay null until they
 * are set.
 */
package com.vellevo.recarga.entities;

import com.vellevo.recarga.entities.Subscription.Constraint;
import com.vellevo.recarga.entities.Subscription.Product;

import java.util.List;

public class SubscriptionContext {

	private List<Constraint> constraints;
	private List<Product> products;

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<Constraint> constraints) {
		this.constraints = constraints;
	}

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

}
