package com.vellevo.recarga;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: serves the backend stand-in where the app's
 * base-URL settings point, starts the launcher activity the way Android does, lets the app's
 * background work settle and follows the activities it starts.
 */
public final class AppHost {
    private static BackendServer backend;
    private static ShadowActivity.PermissionsRequest answered;

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The stand-in runs once per test JVM, on the port of the app's base_uri setting.
     */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(Uri.parse(context().getString(R.string.base_uri)).getPort());
        }
        return backend;
    }

    /**
     * Android gives every device an ANDROID_ID and keeps the signing certificate of every
     * installed package; Robolectric has neither until they are given. The device's owner has a
     * Google account on it.
     */
    public static void install() {
        shadowOf(AccountManager.get(context())).addAccount(new Account("ana.silva@example.com", "com.google"));
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
        PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f003082010a0282010100")};
    }

    /**
     * Starts the app from its launcher and goes through it as a new user who agrees to what it
     * asks, writing what each screen shows, until a screen waits for the user. Returns that screen.
     */
    public static Activity startAsNewUser(Consumer<String> out) throws Exception {
        Activity activity = launch();
        while (true) {
            out.accept("== " + activity.getClass().getSimpleName());
            for (String text : visibleTexts(activity)) out.accept("   " + text);
            String accepted = acceptDialog();
            if (accepted == null) accepted = press(activity, R.id.accept_policy_button);
            if (accepted != null) out.accept("   (pressed " + accepted + ")");
            String[] permissions = allowRequestedPermissions(activity);
            if (permissions != null) out.accept("   (allowed " + Arrays.toString(permissions) + ")");
            Activity next = follow(activity);
            if (next == null && accepted == null && permissions == null) return activity;
            if (next != null) activity = next;
        }
    }

    /**
     * Starts the activity of the manifest's MAIN / LAUNCHER filter.
     */
    public static Activity launch() throws Exception {
        backend();
        install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        List<ResolveInfo> launchers = context().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(context(), launchers.get(0).activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper, letting the clock move on for delayed work, until the app's
     * background work has stopped posting results.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean idle = !runStartedService() && shadowOf(Looper.getMainLooper()).isIdle()
                    && background.getActiveCount() == 0 && background.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
            quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Taps the view with the given id, as a person would. Returns its label, or null when the
     * screen has no such view on show.
     */
    public static String press(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) return null;
        view.performClick();
        settle();
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Answers the system's permission dialog, if the activity asked for permissions, as a person
     * who allows them. Returns the permissions that were asked for, or null.
     */
    public static String[] allowRequestedPermissions(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return null;
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return request.requestedPermissions;
    }

    /**
     * Runs the next service that the app started, as Android does. Returns false when none waits.
     */
    @SuppressWarnings("unchecked")
    private static boolean runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return false;
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Starts the activity that the given one started last, or returns null when it started none.
     */
    public static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The system's permission dialog is answered by allowRequestedPermissions.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) return null;
        if (next.getComponent() == null) {
            ResolveInfo target = context().getPackageManager().resolveActivity(next, 0);
            if (target == null || !context().getPackageName().equals(target.activityInfo.packageName)) {
                System.out.println("   (opens outside the app: " + next + ")");
                return null;
            }
            next.setClassName(context(), target.activityInfo.name);
        }
        return start(next);
    }

    /**
     * The texts a person sees on the activity's screen, top to bottom, then those of a dialog shown
     * over it.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Taps the accepting button of the dialog on screen, as a person who agrees. Returns its label,
     * or null when no dialog waits.
     */
    public static String acceptDialog() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View button = dialog.findViewById(android.R.id.button1);
        if (button == null || !button.isShown()) return null;
        button.performClick();
        settle();
        return button instanceof TextView ? ((TextView) button).getText().toString() : "";
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
