/*
 * Extends a balance with per-account balances keyed by name. The cashback account counts as
 * present only when its entry exists and has a positive amount.
 */
package com.obvatia.android.entities;

import java.util.Map;

public class BalanceSummary extends Balance{

    private Map<String, Balance> accounts;

    public Balance getCashbackBalance() {
        return getAccountBalance("user-cashback");
    }

    public boolean hasCashbackAccount() {
        return getCashbackBalance() != null && getCashbackBalance().getAmount() > 0;
    }

    private Balance getAccountBalance(String account) {
        return accounts == null ? null : accounts.get(account);
    }
}
