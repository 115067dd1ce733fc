package com.vellevo.payments.android.model;

/**
 * The "add a card" row of the card selectors.
 */
public class FakeAddCard extends Card {
}
