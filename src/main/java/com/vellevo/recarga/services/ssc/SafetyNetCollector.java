package com.vellevo.recarga.services.ssc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Device attestation. Play Services SafetyNet is not part of the build, so the verdict is worked
 * out on the device from the same signals it checks (emulator, root, test-keys build, debuggable
 * app) and reported to the API as a stat.
 */
@Singleton
public class SafetyNetCollector {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    private final Context context;
    private final TrackingService trackingService;
    private UserService userService;

    @Inject
    public SafetyNetCollector(Context context, TrackingService trackingService) {
        this.context = context;
        this.trackingService = trackingService;
    }

    public void setUsersService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Resolves with the verdict: "ok", or the failed checks joined by '-', e.g. "emulator-root".
     * The verdict is posted once the user service is wired.
     */
    public Promise<String, Throwable, Void> collect() {
        List<String> failed = new ArrayList<>();
        if (isEmulator()) failed.add("emulator");
        if (hasSuBinary()) failed.add("root");
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) failed.add("testkeys");
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) failed.add("debuggable");

        StringBuilder verdict = new StringBuilder();
        for (String check : failed) {
            if (verdict.length() > 0) verdict.append('-');
            verdict.append(check);
        }
        String result = failed.isEmpty() ? "ok" : verdict.toString();
        trackingService.event("Misc", "SafetyNet", result);
        if (userService != null) {
            userService.postStats("safetynet-" + result, true);
        }
        return new DeferredObject<String, Throwable, Void>().resolve(result);
    }

    private static boolean isEmulator() {
        return (Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")))
                || (Build.MODEL != null && (Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")))
                || (Build.HARDWARE != null && (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")));
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
