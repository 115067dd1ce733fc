// Stand-in for the New Relic Android agent: com.newrelic.agent.android.NewRelic; not the real SDK.
package com.newrelic.agent.android;

import android.content.Context;

/**
 * Starts nothing and records nothing.
 */
public final class NewRelic {

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public NewRelic withLogLevel(int level) {
        return this;
    }

    public NewRelic usingSsl(boolean useSsl) {
        return this;
    }

    public void start(Context context) {
    }

    public static void setInteractionName(String name) {
    }

    public static void recordMetric(String name, String category, double value) {
    }
}
