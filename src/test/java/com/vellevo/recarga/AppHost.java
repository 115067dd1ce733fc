package com.vellevo.recarga;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jdeferred.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import backend.BackendServer;

import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.recarga.services.UserService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: serves the backend stand-in where the app's
 * base-URL settings point, starts the launcher activity the way Android does, lets the app's
 * background work settle and follows the activities it starts.
 */
public final class AppHost {
    private static BackendServer backend;
    private static ShadowActivity.PermissionsRequest answered;
    private static Context device;
    private static int devices;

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
     * The app's UserService, as its application injects and wires it on first use.
     */
    public static UserService userService() {
        RecargaApplication app = (RecargaApplication) context();
        app.getTrackingService();
        return app.userService;
    }

    /**
     * Android gives every device an ANDROID_ID and keeps the signing certificate of every
     * installed package; Robolectric has neither until they are given. The device's owner has a
     * Google account on it. Each test's application is a new device with a new owner, since the
     * stand-in outlives it and knows the devices and accounts of the tests before.
     */
    public static void install() {
        if (device != context()) devices++;
        device = context();
        shadowOf(AccountManager.get(context())).addAccount(new Account(devices == 1 ? "ana.silva@example.com" : "ana.silva" + devices + "@example.com", "com.google"));
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, String.format("5e1f0c2a9b7d%04x", devices));
        PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f003082010a0282010100")};
        // The device plays the app's sounds (half a second each).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Makes the app an install on another phone with another owner, for a job that takes two
     * devices: the app's data is wiped, as on a new install, and the next launch gets a new
     * ANDROID_ID and Google account. The app's own logout signs the first account out before.
     */
    public static void anotherDevice() {
        PreferencesService.getSharedPreferences(context()).edit().clear().commit();
        shadowOf(AccountManager.get(context())).removeAllAccounts();
        device = null;
    }

    /**
     * Starts the app from its launcher and goes through it as a new user who agrees to what it
     * asks, writing what each screen shows, until a screen waits for the user. Returns that screen.
     */
    public static Activity startAsNewUser(Consumer<String> out) throws Exception {
        Activity activity = launch();
        for (int step = 0; step < 12; step++) {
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
        throw new AssertionError("the start does not come to a screen that waits for the user");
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
     * Runs the app until the promise settles. Returns what it resolved or rejected with.
     */
    public static Object outcome(Promise<?, ?, ?> promise) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (promise.isPending() && System.currentTimeMillis() < end) settle();
        final Object[] outcome = new Object[1];
        promise.done(resolved -> outcome[0] = resolved).fail(rejected -> outcome[0] = rejected);
        return outcome[0];
    }

    /**
     * Lets the given time pass on the app's clock, as a person who waits on a screen, then settles.
     */
    public static void waitFor(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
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
     * Taps the shown row or button that reads the given text, as a person would. Returns false
     * when no such text is on show.
     */
    public static boolean pressText(Activity activity, String text) throws InterruptedException {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) return false;
        view.performClick();
        settle();
        return true;
    }

    /**
     * Chooses the entry with the given id in the screen's navigation drawer, as a person would.
     * Returns its title, or null when the drawer shows no such entry.
     */
    public static String pickDrawerItem(Activity activity, int id) throws InterruptedException {
        NavigationView drawer = findView(activity.getWindow().getDecorView(), NavigationView.class);
        MenuItem item = drawer == null ? null : drawer.getMenu().findItem(id);
        if (item == null || !item.isVisible()) return null;
        drawer.getMenu().performIdentifierAction(id, 0);
        settle();
        return item.getTitle().toString();
    }

    /**
     * Types the text into the field with the given id, as a person would. Returns false when the
     * screen has no such field on show.
     */
    public static boolean type(Activity activity, int id, String text) throws InterruptedException {
        View view = activity.findViewById(id);
        if (view instanceof TextInputLayout) view = ((TextInputLayout) view).getEditText();
        if (!(view instanceof TextView) || !view.isShown()) return false;
        view.requestFocus();
        ((TextView) view).setText(text);
        settle();
        return true;
    }

    /**
     * Fills the new-card form on show with the given number and a valid expiry, security code,
     * postal code, holder and CPF, as a person would.
     */
    public static void fillNewCard(Activity activity, String number) throws InterruptedException {
        type(activity, R.id.credit_card_field, number);
        type(activity, R.id.credit_card_month, "12");
        type(activity, R.id.credit_card_year, "30");
        type(activity, R.id.credit_card_cvc, "123");
        type(activity, R.id.credit_card_zip_code, "01310100");
        type(activity, R.id.credit_card_owner, "Ana Silva");
        type(activity, R.id.credit_card_document, "52998224725");
    }

    /**
     * From home, as a person would: top up (11) 98765-4321 with Vivo for the given value, scrolling
     * down the prices when it is further down. Returns the cart.
     */
    public static Activity topUpCart(Activity home, String value) throws Exception {
        press(home, R.id.home_floating_button);
        Activity phone = follow(home);
        type(phone, R.id.phone_area_code, "11");
        type(phone, R.id.phone_number, "987654321");
        press(phone, R.id.phone_continue);
        Activity providers = follow(phone);
        choose(providers, "Vivo");
        Activity prices = follow(providers);
        if (!choose(prices, value)) {
            RecyclerView list = (RecyclerView) prices.findViewById(R.id.recyclerview);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            settle();
            choose(prices, value);
        }
        return follow(prices);
    }

    /**
     * Saves a card with the given number through the app's UserService, as the card screen does.
     */
    public static void saveCard(String number) throws InterruptedException {
        NewCard card = new NewCard();
        card.setNumber(number);
        card.setExpiryDate("12/30");
        card.setSecurityCode("123");
        outcome(userService().saveCard(card));
    }

    /**
     * Pays the top-up cart on show with a new card, as a person would: the cart's button, "Credit
     * card" among the ways to pay it opens, the card's form and Done. Returns the screen that follows.
     */
    public static Activity payWithNewCard(Activity cart, String number) throws Exception {
        choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity methods = follow(cart);
        choose(methods, "Credit card");
        Activity card = follow(methods);
        fillNewCard(card, number);
        press(card, R.id.credit_card_finish_button);
        waitFor(Duration.ofSeconds(6));
        return follow(card);
    }

    /**
     * Taps the list row (or other clickable view) on screen that shows the given text, as a person
     * would. Returns false when no such row is on show.
     */
    public static boolean choose(Activity activity, String text) throws InterruptedException {
        View row = find(activity.getWindow().getDecorView(), text);
        while (row != null && !row.isClickable()) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) return false;
        row.performClick();
        settle();
        return true;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
     * Delivers a broadcast as Android does: each receiver of the manifest whose filter matches it
     * (actions, categories and data) gets it in onReceive. Robolectric's sendBroadcast gives the
     * manifest's receivers their actions alone, so a broadcast with data never reaches them.
     * Returns the service a receiver started (settle() runs it), or null.
     */
    public static Intent broadcast(Intent intent) throws Exception {
        for (ResolveInfo target : context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ComponentName component = new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(component.getClassName()).newInstance();
            receiver.onReceive(context(), new Intent(intent).setComponent(component));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    /**
     * The alarm set to deliver its broadcast to the given receiver, or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The titles of the notifications on show in the system tray.
     */
    public static List<String> trayTitles() {
        List<String> titles = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Opens a link to the app, as when a person taps it: the activity that the manifest gives the
     * link starts with it and routes it. Returns the screen it leads to; the screens the app
     * started beneath it stay unseen in the back stack.
     */
    public static Activity openLink(Intent view) throws Exception {
        ResolveInfo handler = context().getPackageManager().resolveActivity(view, 0);
        view.setClassName(context(), handler.activityInfo.name);
        Activity shown = follow(start(view));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return shown;
    }

    /**
     * Runs the activity that the caller started for a result, then hands its result back to the
     * caller, as Android does when that activity finishes. Returns the started activity.
     */
    public static Activity returnResult(Activity caller, Intent started) throws Exception {
        Activity called = start(started);
        shadowOf(caller).receiveResult(started, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        settle();
        return called;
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

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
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

    /**
     * The phone's SMS service, which a device with telephony has and Robolectric lacks: one
     * subscription, no IMS.
     */
    @SuppressWarnings("unchecked")
    public static void smsService() throws Exception {
        Class<? extends IInterface> sms = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
        ShadowServiceManager.addBinderService("isms", sms, (IInterface) Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[]{sms},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == IBinder.class ? new Binder() : null));
        ShadowServiceManager.setServiceAvailability("isms", true);
    }
}
