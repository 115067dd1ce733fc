/*
 * Base activity that names the New Relic interaction after getActivityName() before the superclass
 * onCreate runs, and reports each stop to trackingService when that field is set.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;

import com.newrelic.agent.android.NewRelic;

public abstract class AbstractActivity extends AbstractRecargaActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        NewRelic.setInteractionName(getActivityName());
        super.onCreate(bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (trackingService != null) {
            trackingService.activityStop(this, getActivityName());
        }
    }

    @Override
    protected abstract String getActivityName();
}
