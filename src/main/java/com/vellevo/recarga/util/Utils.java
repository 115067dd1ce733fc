/*
 * Gathers the static helpers that the app's screens share: Android version and connectivity
 * checks, view, image, keyboard and radio-button helpers, contact sorting and filtering, clipboard
 * sharing, exit-dialog gating, retry backoff, barcode-scanner detection and hex hashing. Most
 * methods stand alone and work only on the Context, Activity or view they are given. The only
 * state the class itself keeps is the atomic counter behind generateViewId. Some methods call
 * others here: setImage uses getLocalResourceId so that a bundled drawable is used before a
 * download, sortAlphabetically uses capitalize, and the scanner check matches intent resolvers
 * against a fixed priority list. showExitDialog stores a FORCE_SHOW state in preferences, and that
 * state changes what later calls return.
 */
package com.vellevo.recarga.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.AbstractService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CallToAction;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.ExitDialogConfig;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Utils extends com.obvatia.android.util.Utils {
    /**
     * The private constructor stops instances from being made, so every helper is reached
     * statically.
     */
    private Utils() {}

    /**
     * Unboxes each element into a new primitive array of the same size and order. A null element
     * throws NullPointerException when it is unboxed.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /**
     * These checks compare the running platform's API level with a fixed level: 9, 11, 12 and 14
     * for the first four, and the LOLLIPOP constant for the last.
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= 9;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= 12;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= 14;
    }
    
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns def when the key is absent or maps to null. A stored empty string is returned as it
     * is.
     */
    public static String getString(Bundle bundle, String key, String def) {
        String s = bundle.getString(key);
        return s != null ? s : def;
    }
    
    /**
     * Tries the Play Store app's market: scheme first. When no activity handles that scheme, the
     * same intent is retargeted at the store's web page. If neither can be opened, the method
     * returns quietly.
     */
    public static void goToGooglePlayStore(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // start in browser
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }
    
    /**
     * Lookup by package name: a NameNotFoundException means the package is not installed, and any
     * successful lookup means it is.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Adapts Volley's callback-based loader to a jdeferred promise. The promise resolves with the
     * bitmap or rejects with the VolleyError.
     */
    public static Promise<Bitmap, Throwable, Void> preloadImage(String url, ImageLoader imageLoader) {
    	final DeferredObject<Bitmap, Throwable, Void> def = new DeferredObject<Bitmap, Throwable, Void>();
    	imageLoader.get(url, new ImageListener() {
			@Override
			public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
				// Volley may call onResponse right away with a null bitmap when the image is not
				// cached, and then call it again once the download finishes. The null check keeps
				// the promise pending until a real bitmap arrives.
				if (imageContainer.getBitmap() != null) {
					def.resolve(imageContainer.getBitmap());			
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				def.reject(volleyError);			
			}
		});
    	return def.promise();
    }

    /**
     * A network that is still connecting counts as available, so this can return true before
     * traffic can actually flow.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @TargetApi(8)
    public static boolean imageCaptureAvailable(Context context) {
        // Returns true when at least one activity can handle the image-capture intent under
        // default-category matching.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Shared by all callers and starts at 1. The atomic type lets concurrent callers each get a
     * distinct id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * A compare-and-set loop. It reads the current value and tries to swap in the next one,
     * retrying if another thread won the race, and returns the value it read. Ids stay within
     * 1..0x00FFFFFF, below the range whose high byte aapt uses for resource ids, so generated view
     * ids do not collide with ids from layouts.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Normaliza um fone celular removendo os caracteres não numéricos e
     * mantendo somente os 6 últimos dígitos.
     */
    public static String normalizeCellPhoneNumber(final String phone) {
    	String retorno = null;
        // Null, empty or blank input returns null. So does input with no digits at all: "ab-"
        // strips to "" and skips both branches.
        if ((phone != null) && (android.text.TextUtils.isEmpty(phone.trim()) == false)) {
            // For example, "+55 (11) 98765-4321" becomes "5511987654321", and the next step keeps
            // "654321".
            String normalizedPhone = phone.replaceAll("[^\\d]", "");
            if (normalizedPhone.length() > 0) {
                if (normalizedPhone.length() > 6) {
                    // pego aqui somente os 6 últimos dígitos.
                	retorno = normalizedPhone.substring(normalizedPhone.length() - 6);
                } else {
                	retorno = normalizedPhone;
                }
            }
        }
        return retorno;
    }

    /**
     * Returns the advertising id, or null whenever the id info could not be fetched.
     */
    public static String getMobileCoreDeviceId(Context context) {
        AdvertisingIdClient.Info adInfo = getAdvertisingIdInfo(context);
        return adInfo != null ?
                adInfo.getId() : null;
    }

    private static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks and throws if made on the main thread or if Play services is
            // unavailable. Every Throwable is swallowed, so callers just see null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        } catch (Throwable e) {}
        return adInfo;
    }

    /**
     * A boxed Boolean with three states: true, false, or null when the advertising info is
     * unavailable.
     */
    public static Boolean isLimitAdTrackingEnabled(Context context) {
        AdvertisingIdClient.Info adInfo = getAdvertisingIdInfo(context);
        return adInfo != null ?
                adInfo.isLimitAdTrackingEnabled() : null;
    }

    /**
     * Opens a modal progress dialog and returns the time at which the request started, in epoch
     * milliseconds. It returns 0 if anything throws, so callers can treat 0 as "no dialog was
     * shown".
     */
    public static long startProgressCustom(final Context context,
			UiLifecycleHelper uiHelper, ShoppingCart items) {
		long requestTime = 0;
		try {
			String title = context.getString(R.string.progress_dialog_receipt_title);
			// The receipt title is kept only when the cart contains a top-up item. A null cart, or
			// a cart without one, falls back to the generic loading title.
			if ((items == null) || (items.getFirstItem(ShoppingCart.Item.Type.TOPUP) == null)) {
			    title = context.getString(R.string.dialog_loading_title);
			}
			requestTime = System.currentTimeMillis();
			// Utility carts get the default modal dialog. Every other case, including a null cart,
			// gets the custom modal dialog.
			if ((items != null) && items.isUtility()) {
			    uiHelper.startProgress(UiLifecycleHelper.ProgressDialogType.MODAL_DEFAULT, title);
			} else {
			    uiHelper.startProgress(UiLifecycleHelper.ProgressDialogType.MODAL_CUSTOM, title);
			}
		} catch (Throwable t) {
			requestTime = 0;
		}
		return requestTime;
	}

    public static int getLocalResourceId(final Context context, final String url) {
        return  getLocalResourceId(context, url, "");
    }

    public static int getLocalResourceId(final Context context, final String url, final String sufix) {
        try {
            String name = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);
            name = name.replace("-", "_");
            // sufix is prepended to the name. getIdentifier returns 0 when no drawable has that
            // name. A URL whose segment is shorter than four characters makes substring throw,
            // which is also caught and gives 0.
            return context.getResources().getIdentifier(sufix + name, "drawable", context.getPackageName());
        } catch (Throwable t) {}
        return 0;
    }

    public static void showToast(Activity a, int resource) {
        showToast(a, a.getString(resource));
    }

    /**
     * Does nothing when the activity is null or finishing, because a toast tied to a dying window
     * is pointless and may throw. Any other failure is swallowed.
     */
    public static void showToast(Activity a, String message) {
        try {
            if ((a != null) && (!a.isFinishing())) {

                Toast.makeText(a, message, Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {}
    }

    public static void setImage(Context context, ImageLoader imageLoader, NetworkImageView networkImage,
								String url, int defaultImage, boolean invisibleOnEmpty) {
        // Only a non-empty absolute URL is used. A relative or empty value falls through to the
        // hide-or-default branches.
        if (!TextUtils.isEmpty(url) && Uri.parse(url).isAbsolute()) {
            int bannerId = getLocalResourceId(context, url);
            // A drawable bundled with the app whose name matches the URL takes priority, so no
            // network request is made. Otherwise Volley loads the URL and shows defaultImage if
            // the load fails.
            if (bannerId != 0) {
                networkImage.setDefaultImageResId(bannerId);
                networkImage.setImageResource(bannerId);
            } else {
                networkImage.setErrorImageResId(defaultImage);
                networkImage.setImageUrl(url, imageLoader);
            }
        } else if (invisibleOnEmpty) {
            networkImage.setVisibility(View.GONE);
        } else {
            networkImage.setDefaultImageResId(defaultImage);
            networkImage.setImageResource(defaultImage);
        }

    }

    public static void handleCopyShareLink(final Activity activity, final ShareData shareData) {
        // The link is copied before the dialog opens, so it is on the clipboard even if the user
        // dismisses the dialog. When the share data has no text of its own, a stock "copied"
        // message is shown.
        final String link = shareData.getUrl();
        copyToClipBoard(activity, link);
        String message = shareData.getText();
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.wincredit_contacts_text_copied);
        }
        // A single-button dialog whose only action closes it. The subject is used as the title,
        // and the final false is passed through to DialogHelper unchanged.
        new DialogHelper(activity).showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, activity.getString(R.string.action_continue),
                shareData.getSubject(), message, false
        );
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipBoard(Activity activity, CharSequence link) {
        // Before Honeycomb only the text-only ClipboardManager exists. From Honeycomb on, a
        // ClipData with a plain-text label is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(link);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = ClipData.newPlainText("Copied Text", link);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as they are: "maria silva" gives
     * "Maria silva". Null and empty strings are returned unchanged.
     */
    public static String capitalize(String s) {
        if (!TextUtils.isEmpty(s)) {
            char[] arr = s.toCharArray();
            arr[0] = Character.toUpperCase(arr[0]);
            s = new String(arr);
        }
        return s;
    }
    
    public static void sortAlphabetically(List<Contact> contacts) {
        // Sorts in place. Names starting with a letter come before names starting with a digit or
        // symbol. Within each group, the names are compared after capitalizing their first
        // character.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                String name1 = lhs.getName();
                String name2 = rhs.getName();
                boolean nameStartsWithLetter1 = Character.isLetter(name1.charAt(0));
                boolean nameStartsWithLetter2 = Character.isLetter(name2.charAt(0));

                if (nameStartsWithLetter1 && !nameStartsWithLetter2) {
                    return -1;
                } else if (!nameStartsWithLetter1 && nameStartsWithLetter2) {
                    return 1;
                }

                name1 = Utils.capitalize(name1);
                name2 = Utils.capitalize(name2);

                // String.compareTo is case-sensitive beyond the first character, so "Ana" sorts
                // before "ana b" but after "AnA".
                return name1.compareTo(name2);
            }
        });
    }

    public static int getDefaultRandomBkg() {
        int defaultBkg;
        // Math.random() lies in [0,1), so the product lies in [0,3) and its truncation gives 0, 1
        // or 2. Each background is picked roughly a third of the time.
        switch ((int)(Math.random() * 3f)) {
            case 0:  defaultBkg = R.drawable.default_contact_bkg1;break;
            case 1:  defaultBkg = R.drawable.default_contact_bkg2;break;
            default: defaultBkg = R.drawable.default_contact_bkg3;break;
        }
        return defaultBkg;
    }

    /**
     * Returns a new list and leaves the input unchanged. A null contact list gives an empty
     * result, but the query itself must not be null.
     */
    public static List<Contact> filter(List<Contact> contacts, String query) {
        query = query.toLowerCase();

        final List<Contact> filteredModelList = new ArrayList<Contact>();
        if (contacts!=null) {
            // A query made only of digits is matched against the contact's phone number reduced to
            // digits, not against the name. The empty query also matches the pattern and is
            // contained in every string, so "" returns every contact.
            boolean onlyPhoneNumbers = query.matches("^[0-9]*$");
            for (Contact model : contacts) {
                String text = model.getName().toLowerCase();
                if (onlyPhoneNumbers) {
                    // For example, the query "9876" matches a phone stored as "(11) 98765-4321",
                    // because its digits "11987654321" contain "9876".
                    text = PhoneNumberUtil.normalizeDigitsOnly(model.getPhone());
                }
                if (text.contains(query)) {
                    filteredModelList.add(model);
                }
            }
        }
        return filteredModelList;
    }

    /**
     * Gives the upper-cased first character when it is a letter, and "#" otherwise. "ana" gives
     * "A", "3com" gives "#", and null or "" give "#".
     */
    public static String getFirstLetter(String string) {
        char firstChar = TextUtils.isEmpty(string) ? '#' : Character.toUpperCase(string.charAt(0));
        return  (Character.isLetter(firstChar))? String.valueOf(firstChar) : "#";
    }
    
    /**
     * Same as the three-argument form with no target override, so the target comes from the server
     * config.
     */
    public static boolean showExitDialog(PreferencesService preferencesService, ExitDialogConfig exitDialogConfig) {
    	return Utils.showExitDialog(preferencesService, exitDialogConfig, null);
    }

    public static boolean showExitDialog(PreferencesService preferencesService, ExitDialogConfig exitDialogConfig, String tid) {
    	boolean show = false;
    	// Nothing is shown unless the "ExitDialog" A/B test is on for this user and a config
    	// exists.
    	if(preferencesService.abTest("ExitDialog") && (exitDialogConfig != null)) {
	    	// Once the state is FORCE_SHOW, the dialog keeps showing without checking the target
	    	// or the timer, until some other code resets the state.
	    	if (PreferencesService.ExitDialogState.FORCE_SHOW == preferencesService.getExitDialogState()) {
	    		show = true;
	    	} else {
	    		try {
					//SE FORAM ENVIADOS PARAMETROS, DEVE TER PRIORIDADE SOBRE A CONFIGURACAO NO SERVIDOR
					if(TextUtils.isEmpty(tid)) {
						tid = exitDialogConfig.getTarget();
					}
					// A null target or missing user data throws here, and the catch below leaves
					// show false.
					String userType = preferencesService.getUserData().getUser_type();
					// Either "all" or the user's own type matches. Any other value means the
					// dialog is not shown.
					if(tid.equals("all") || tid.equals(userType)) {
						 long waitTime = exitDialogConfig.getLimit();
				    	 long startTime = preferencesService.getExitDialogLastSeen();
				    	 // Shows once the configured limit has passed since the dialog was last
				    	 // seen. For example, a limit of 86,400,000 ms with lastSeen = 1,000,000
				    	 // shows only when now > 87,400,000. A first-time user with lastSeen 0
				    	 // qualifies as soon as the epoch time exceeds the limit.
				    	 show = (waitTime + startTime) < System.currentTimeMillis();
				    	 if(show) {
				    		 preferencesService.setExitDialogState(PreferencesService.ExitDialogState.FORCE_SHOW);
				    	 }
	    		     }
				} catch (Throwable t) {}
	    	 }
	    }
    	
    	return show;
    }

    @TargetApi(16)
    public static void setBackground(View view, int drawableRes, Context context) {
        // setBackground exists only from Jelly Bean on. Older devices use the deprecated
        // setBackgroundDrawable, which does the same job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(context.getResources().getDrawable(drawableRes));
        } else {
            view.setBackground(context.getResources().getDrawable(drawableRes));
        }
    }
    
    /**
     * option 1 selects the first string resource, and any other value, including 0 or 2, selects
     * the second.
     */
    public static void setTextLabel(TextView textView, int option, int optionOne, int optionTwo) {
		if(option==1){
			textView.setText(optionOne);
		}else{
			textView.setText(optionTwo);
		}		
	}
    
    public static int getListPreferredItemHeight(Activity activity) {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute with reference following on, so a value that points to a
        // dimension resource is followed to the dimension itself.
        activity.getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Turns the dimension into pixels using the current display metrics and truncates the
        // result. For example, 64dp at density 1.5 gives 96 px.
        return (int) typedValue.getDimension(metrics);
    }

    public static void addCallToActions(ViewGroup panel, List<CallToAction> callToActionList,
                                        final RouterService routerService, final Activity activity) {
    	// Defaults to giving the first button the primary style.
    	addCallToActions(panel, callToActionList, routerService, activity, true);
    }

    public static void addCallToActions(ViewGroup panel, List<CallToAction> callToActionList,
                                        final RouterService routerService, final Activity activity,
                                        boolean primaryCallToAction) {
    	 // Clears any buttons from an earlier call, so calling this again replaces the panel's
    	 // contents instead of adding to them.
    	 if (panel.getChildCount() > 0) {
             panel.removeAllViews();
         }
         if (callToActionList != null) {
             // Only the first button can get the primary style. The reassignment at the end of the
             // loop makes every later button borderless. With three actions and
             // primaryCallToAction true, the styles are primary, borderless, borderless.
             int buttonStyle = primaryCallToAction ? R.style.button_primary : R.style.button_borderless_primary;
             for (final CallToAction callToAction : callToActionList) {
                 // The listener captures each action's own loop variable, so each button opens its
                 // own URL through the router.
                 addCallToActionButton(panel, activity, new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               routerService.startUrlRedirectActivity(activity,
                                                       callToAction.getUrl(), true);
                                           }
                                       }, callToAction.getLabel(), buttonStyle
                 );

                 buttonStyle = R.style.button_borderless_primary;
             }
         }
	}
    
    public static void addCallToActionButton(ViewGroup panel, final Activity context,final View.OnClickListener onClickListener, String label) {
    	final int defaultButtonStyle = R.style.button_borderless_primary;
    	Utils.addCallToActionButton(panel, context, onClickListener, label, defaultButtonStyle);
    }

    public static void addCallToActionButton(ViewGroup panel, final Activity context,final View.OnClickListener onClickListener,
											  String label, int buttonStyle) {
        // The style is applied both through a themed context and as the default style, so the
        // button picks up the style's text and background attributes.
        Button callToActionButton = new Button(new ContextThemeWrapper(context, buttonStyle), null, buttonStyle);
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


    	callToActionButton.setLayoutParams(params);
    	callToActionButton.setText(label);
        callToActionButton.setOnClickListener(onClickListener);
        panel.addView(callToActionButton);
    }
    
	public static boolean isWifiConnected(Context context) {
		   ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		   // Reads the Wi-Fi network's info directly, not the active network. The Wi-Fi link only
		   // has to be connected, not selected as the default route.
		   if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
		       return true;
		   }
		    return false;
	}

    /**
     * True only when the active network is connected or connecting and is not Wi-Fi, for example a
     * mobile data link.
     */
    public static boolean isDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting()
                && (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The delay grows linearly with the retry count, 4 minutes per step, and doubles when the
     * device is offline. retries 0 online gives 240,000 ms, and retries 2 offline gives
     * 3·4·60000·2 = 1,440,000 ms (24 minutes).
     */
    public static long getBackoffMilliseconds(Context ctx, long retries) {
        long minutes = 4;
        long factor = 1;
        if(!isNetworkAvailable(ctx)) {
            factor = factor*2;
        }
        return (1 + retries) * minutes * 60000 * factor;
    }

    //////////////////////////////////// START SCANNER PART

    /** Package name for ZXing "Barcode Scanner" app. */
    private static final String BS_PACKAGE = "com.google.zxing.client.android";
    /** Package name for ZXing "Barcode Scanner +" app. */
    private static final String BSPLUS_PACKAGE = "com.srowen.bs.android";

    /** A list of packages that we will take, in priority order, in sorted order. */
    public static final List<String> TARGET_ALL_KNOWN = Utils.list(BSPLUS_PACKAGE,                    // Barcode+
            BSPLUS_PACKAGE + ".simple",   // Barcode+ Simple
            BS_PACKAGE);                  // Barcode Scanner

    /**
     * The wrapper is unmodifiable, so the priority list cannot be changed at run time.
     */
    private static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    public static boolean hasBarcodeScanner(Activity activity) {
        return hasBarcodeScanner(activity, null, -1);
    }

    /**
     * Builds the standard scan intent. Formats are joined with commas, for example
     * "QR_CODE,EAN_13", and a camera index is added only when it is 0 or more. Extras play no part
     * in intent resolution, so only the action and category decide which apps match.
     */
    private static boolean hasBarcodeScanner(Activity activity, Collection<String> desiredBarcodeFormats,
                                             int preferredCamera) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (desiredBarcodeFormats != null) {
            StringBuilder joinedByComma = new StringBuilder();
            for (String format : desiredBarcodeFormats) {
                if (joinedByComma.length() > 0) {
                    joinedByComma.append(',');
                }
                joinedByComma.append(format);
            }
            intent.putExtra("SCAN_FORMATS", joinedByComma.toString());
        }
        if (preferredCamera >= 0) {
            intent.putExtra("SCAN_CAMERA_ID", preferredCamera);
        }
        return findTargetAppPackage(activity, intent) != null;
    }

    /**
     * Scanner apps that handle the intent but are not in TARGET_ALL_KNOWN are ignored, so this
     * returns null even when some other scanner exists.
     */
    private static String findTargetAppPackage(Activity activity, Intent intent) {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (String targetApp : TARGET_ALL_KNOWN) {
                if (contains(availableApps, targetApp)) {
                    return targetApp;
                }
            }
        }
        return null;
    }

    private static boolean contains(Iterable<ResolveInfo> availableApps, String targetApp) {
        for (ResolveInfo availableApp : availableApps) {
            // Matches on the exact package name of each resolved activity.
            String packageName = availableApp.activityInfo.packageName;
            if (targetApp.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////////////// END SCANNER PART

    public static String prettyPrintDetails(Context context, ProgrammedTopUp p) {
        // The format string from resources receives the price and the top-up day, in that order.
        return String.format(context.getString(R.string.progtopup_list_details), p.getPrice(), p.getTopupDay());
    }

    public static String prettyPrintCellphone(ProgrammedTopUp item) {
        // Produces "number (operator)", for example "(11) 98765-4321 (Vivo)".
        return item.getFormattedCellNumber() + " (" + item.getOperator() + ")";
    }

    public static boolean checkDiscountCoupon(Throwable error, NewShoppingCart cart, ErrorService errorService,
                                              PreferencesService preferencesService, UserService userService) {
        boolean handled = false;
        String description = errorService.getDescription(error);
        // Only errors whose service description contains "Promo" are treated as coupon problems.
        // Every other error returns false and leaves the coupon untouched.
        if ((description != null) && (description.contains("Promo"))) {
            // Invalid coupon for shopping cart - remove
            if ((cart == null) ||
                    ((cart.getDiscountCoupon() != null)
                            && (preferencesService.getDiscountCoupon() != null)
                            && preferencesService.getDiscountCoupon().equals(cart.getDiscountCoupon()))) {
                handled = true;
                preferencesService.setDiscountCoupon(null);
                if (cart != null) {
                    cart.setDiscountCoupon(null);
                }
                // Force refresh on bonus
                userService.getBonus(AbstractService.Strategy.REFRESH);
            }
        }
        return handled;
    }

    public static float getBackCameraResolutionInMp() {
        // Looks at every back-facing camera and keeps the largest picture size across all of them.
        // If there is no back camera, the result stays at -1.
        int numberOfCameras = Camera.getNumberOfCameras();
        float megaPixelsHighest = -1;
        long highestRes = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Each camera is released after its sizes are read, so that the next camera, or
                // later camera use, can open it.
                Camera camera = Camera.open(i);
                Camera.Parameters cameraParams = camera.getParameters();
                for (int pictureSizeIndex = 0; pictureSizeIndex < cameraParams.getSupportedPictureSizes().size();
                     ++pictureSizeIndex) {
                    Camera.Size size = cameraParams.getSupportedPictureSizes().get(pictureSizeIndex);
                    long resolutionTemp = size.width * size.height;
                    if (resolutionTemp > highestRes) {
                        highestRes = resolutionTemp;
                        // For example, 4000×3000 = 12,000,000 pixels, divided by 1,024,000, gives
                        // about 11.72.
                        megaPixelsHighest = (float) resolutionTemp / 1024000;
                    }
                }
                camera.release();
            }
        }
        return megaPixelsHighest;
    }

    public static String md5(String text) {
        try {
            // Digests the UTF-8 bytes with SHA-1 and returns the hex form: 20 bytes become 40
            // lowercase characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(text.getBytes("UTF-8"));
            return convertToHex(digest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
     * twice per byte, because two_halfs++ < 1 is true once and then false.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The mask is needed because b is sign-extended to an int before the shift. For byte
            // -1 (0xFF), >>> 4 gives 0x0FFFFFFF, and & 0x0F gives 15, which is 'f'. Byte 0xAB
            // gives "ab".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String sanitizeFirstUrl(String url) {
        int index = url.indexOf('?');
        if (index < 0) {
            url = url + "?";
        }
        return url;
    }

    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(extension) ? null :
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static void hideKeyboard(Activity act) {
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs the window token of a focused view. When nothing has focus, the
            // keyboard is left as it is.
            if(act.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(Activity act, View view) {
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Requests the keyboard for the view and then forces a toggle. The forced toggle makes
            // the keyboard appear even when the implicit request alone would be ignored.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void hideKeyboardFromCurrentFocus(Activity act) {
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(act.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }


    /**
     * RadioGroup only keeps its direct RadioButton children exclusive. This method collects radios
     * nested at any depth, checks the first one found, and gives each one a listener that unchecks
     * all the others by hand.
     */
    public static void setRadioExclusiveClick(final RadioGroup parent) {
        final List<RadioButton> radios = getRadioButtons(parent);
        boolean first = true;
        for (final RadioButton r : radios) {
            if (first) {
                parent.check(r.getId());
                first = false;
            }
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioButton self = (RadioButton) view;
                    self.setChecked(true);
                    // Updating the group as well as the buttons keeps the group's checked id in
                    // step for code that reads it.
                    parent.check(view.getId());
                    for (RadioButton r : radios) {
                        if (r.getId() != self.getId()) {
                            r.setChecked(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Depth-first, in child order, so the resulting list matches the order in which the layout
     * declares the buttons.
     */
    private static List<RadioButton> getRadioButtons(ViewGroup parent) {
        List<RadioButton> out = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof RadioButton) {
                out.add((RadioButton) view);
            } else if (view instanceof ViewGroup) {
                out.addAll(getRadioButtons((ViewGroup) view));
            }
        }
        return out;
    }
}
