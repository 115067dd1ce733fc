/*
 * Holds two lists: eligible app offers, and installed apps as strings. Both are null until set,
 * and the setters keep the caller's list reference rather than a copy.
 */
package com.vellevo.recarga.entities;

import java.util.List;

public class AppOffersState {

    private List<AppOffer> eligibleAppOffers;
    private List<String> installedApps;

    public void setInstalledApps(List<String> installedApps) {
        this.installedApps = installedApps;
    }

    public List<String> getInstalledApps() {
        return installedApps;
    }

    public List<AppOffer> getEligibleAppOffers() {
        return eligibleAppOffers;
    }

    public void setEligibleAppOffers(List<AppOffer> eligibleAppOffers) {
        this.eligibleAppOffers = eligibleAppOffers;
    }
}
