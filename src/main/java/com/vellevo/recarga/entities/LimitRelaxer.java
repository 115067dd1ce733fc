/*
 * Plain holder pairing a Subscription.Product with a Subscription.Constraint, with no logic; both
 * are null until set.
 */
package com.vellevo.recarga.entities;

public class LimitRelaxer {

    private Subscription.Product product;
    private Subscription.Constraint constraint;

    public Subscription.Product getProduct() {
        return product;
    }

    public void setProduct(Subscription.Product product) {
        this.product = product;
    }

    public Subscription.Constraint getConstraint() {
        return constraint;
    }

    public void setConstraint(Subscription.Constraint constraint) {
        this.constraint = constraint;
    }

}
