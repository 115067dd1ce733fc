package com.vellevo.payments.android.model;

/**
 * A card-like model that represents a boleto.
 */
public class FakeBoleto extends Card {
}
