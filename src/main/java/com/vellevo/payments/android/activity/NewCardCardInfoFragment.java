package com.vellevo.payments.android.activity;

/**
 * The card step of the split new-card flow: number, expiry and holder. The address follows in
 * {@link NewCardLocation2Fragment} or {@link NewCardLocationSelectorFragment}.
 */
public class NewCardCardInfoFragment extends NewCard2Fragment {
}
