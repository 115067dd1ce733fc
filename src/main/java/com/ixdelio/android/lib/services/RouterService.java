/*
 * Central navigation helper: it builds Intents for deal, coupon, cart, credit card, receipt and
 * country screens, and starts them through methods that return jdeferred Promises, so callers can
 * chain login, cart loading and payment steps. A launch URI is taken from the stored install URI
 * or else from the activity's intent data, can be unwrapped from an "r" redirect parameter, and is
 * mapped by path patterns in getHomeIntent to a target screen, with the deal list as the default.
 * A launch made through startActivityForResult keeps its deferred in runningDeferreds until the
 * host activity forwards its result to onActivityResult, which settles the promise from the result
 * code. Subclasses supply the login, web, recharge, coupons and shopping home screens, and the
 * generated injection adapter fills the service fields.
 */
package com.ixdelio.android.lib.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import javax.inject.Inject;

import com.ixdelio.android.lib.ChooseCountryActivity;
import com.ixdelio.android.lib.CouponDetailsActivity;
import com.ixdelio.android.lib.CreditCardActivity;
import com.ixdelio.android.lib.DealDetailActivity;
import com.ixdelio.android.lib.DealListActivity;
import com.ixdelio.android.lib.ReceiptActivity;
import com.ixdelio.android.lib.ShoppingCartActivity;
import com.ixdelio.android.lib.dataloader.DealProvider;
import com.ixdelio.android.lib.entities.Coupon;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.NewOrder;
import com.ixdelio.android.lib.entities.NewShoppingCart;
import com.ixdelio.android.lib.entities.Order;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.service.CardsService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;

public abstract class RouterService {

	/**
	 * Extra key for the deal id. getDealDetailIntent stores it as a String by converting its int
	 * id with Integer.toString, so readers of this key must read a String extra on that path.
	 */
	public static final String EXTRA_DEAL_ID = "com.ixdelio.android.DEAL_ID";
	public static final String NOTIFICATION_ID = "Notification_id";

	/**
	 * Extra key for a search query. getDealListIntent sets it only when the query is non-empty.
	 */
	public static final String EXTRA_QUERY = "com.ixdelio.android.QUERY";

	/**
	 * Request code for the country chooser. isRoutedRequestCode also accepts it, so a result with
	 * this code that has no pending deferred restarts the home flow.
	 */
	private static final int CHOOSE_COUNTRY = 30000;

	@Inject
	protected DataService dataService;	
	@Inject
	protected PreferencesService preferencesService;
	@Inject
	public AuthenticationService authenticationService;
	@Inject
	protected ApiRouter uriMatcher;
	@Inject
	public TrackingService trackingService;
	@Inject
	protected OrdersService ordersService;
	@Inject
	protected CardsService cardsService;

	/**
	 * Matches paths of the form /order/<any>/<segment1>/<segment2> with anything after. Group 1 is
	 * the permalink and group 2 is the segment checked as numeric; for example,
	 * /order/x/summer-deal/25 gives summer-deal and 25.
	 */
	private static final String ORDER_PATTERN = "^/order/[^/]+/([^/]+)/([^/]+).*";	

	private Map<Class<? extends Activity>, Pattern> urlPatterns;

	// Pending deferred objects, keyed by request code
	private Map<Integer, DeferredObject<Void, Throwable, Void>> runningDeferreds = new HashMap<Integer, DeferredObject<Void, Throwable, Void>>();

	public abstract void startWebActivity(Activity activity, String url);

	public abstract void startRechargeStartActivity(Activity activity, boolean shouldFinish);

	/**
	 * Runs the home routing without handling the redirect parameter, the newsletter cid or the
	 * autologin email.
	 */
	public Promise<Void, Throwable, Void> startHomeActivity(final Activity activity) {
		return startHomeActivity(activity, false);
	}

	/**
	 * Replaces the current activity with the activity associated with the install or launch uri
	 * @param activity
	 * @param showRecharges whether the uri's redirect and autologin email are processed
	 * @return
	 */
	
	public Promise<Void, Throwable, Void> startHomeActivity(final Activity activity, boolean showRecharges) {
		// Stays null only when the "r" value cannot be decoded as UTF-8, in which case null is
		// returned instead of a promise.
		Promise<Void, Throwable, Void> homePromise = null;
		
		// getInstallUri clears the stored value when it reads it, so an install URI wins over the
		// intent data for one launch only.
		Uri uri = getInstallUri();
		
		if (uri == null) 
			uri = activity.getIntent().getData();

		String autologgedEmail = null;
		// With showRecharges set, an "r" query parameter is treated as an encoded target URL. It
		// is reported to trackingService, decoded, and written back into the intent so that later
		// readers of the intent see the target rather than the wrapper.
		if (uri != null && showRecharges) {
			String redirectToString = uri.getQueryParameter("r");
			if (redirectToString != null) {
				trackingService.eap(uri);
				try {
					uri = Uri.parse(URLDecoder.decode(redirectToString, "UTF-8"));
					activity.getIntent().setData(uri);
				} catch (UnsupportedEncodingException e) {
					return homePromise;
				}
			}
			preferencesService.updateCidFromNewsletterLink(uri);
			// A non-null email makes doHomeActivity run the login flow first, with that email
			// passed to it.
			autologgedEmail = uriMatcher.getEmail(uri);
			boolean hasAutologgedEmail = autologgedEmail != null;
			homePromise = doHomeActivity(activity, uri, hasAutologgedEmail, autologgedEmail);
		}
		else
			homePromise = doHomeActivity(activity, uri, false, null);

		return homePromise;
	}

	/**
	 * Tries the path patterns in order. About faqs or contact paths open in the browser against
	 * the current country's base URL. Coupon paths open the coupons screen. By-channel paths open
	 * the deal list with the URI attached. Order paths go through getShoppingCartIntent. Any other
	 * path with at least four segments, such as /a/b/c/d, is tried as a deal id. An unmatched
	 * path, or a deal path with no id, falls back to the plain deal list, so only the order branch
	 * can reject.
	 */
	protected Promise<Intent, Throwable, Void> getHomeIntent(final Activity activity, Uri uri) {
		Intent resultIntent = null;

		// Fall back to the stored install uri
		if (uri == null) {
			// This finds a URI only if none was consumed earlier, since getInstallUri clears the
			// stored value on read.
			uri = getInstallUri();
			if (uri != null) {
				preferencesService.updateCidFromNewsletterLink(uri);
			}
		}

		if (uri != null) {
			String path = uri.getPath();
			if (path != null) {
				// The order of the checks matters because an order path also matches the generic
				// four-segment deal pattern, so the more specific patterns must be tested first.
				if (path.matches("^/about/(faqs|contact).*")) {
					resultIntent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(uriMatcher.getBaseUrl(false, preferencesService.getCurrentCountry().getCode())+uri.getPath()));
				}
				else if (path.matches("^/my-account/coupons.*")) {
					resultIntent = getCouponsIntent(activity);
				}
				else if (path.matches("^/deals/by-channel/.*")) {
					resultIntent = getDealListIntent(activity, uri);
				}
				else if (path.matches(ORDER_PATTERN)) {
					// Returned directly because this branch may resolve only after an asynchronous
					// deal load.
					return getShoppingCartIntent(activity, uri);
				}
				else if (path.matches("^/[^/]+/[^/]+/[^/]+/.+")) {
					Integer dealId = uriMatcher.getDealId(uri);
					if (dealId != null) {
						resultIntent = getDealDetailIntent(activity, dealId);	
					}
				}
			}
		} 

		if (resultIntent == null) {
			resultIntent = getDealListIntent(activity);
		}

		// The promise is already resolved, so any pipe a caller attaches runs immediately.
		return new DeferredObject<Intent, Throwable, Void>().resolve(resultIntent);
	}

	protected Promise<Void, Throwable, Void> startHomeIntentActivity(final Activity activity, final Uri uri) {
		// A rejected intent promise skips startActivity and passes its failure on to the caller.
		return getHomeIntent(activity, uri).then(new DonePipe<Intent, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(Intent result) {
				return startActivity(activity, result);
			}
		});
	}

	/**
	 * Optionally runs the login flow, then starts the activity for the given uri
	 * whether the login succeeded or failed
	 * @param activity
	 * @param uri
	 * @param allowLogin whether the login flow is started first
	 * @param autologgedEmail login passed to the login flow
	 * @return
	 */
	protected Promise<Void, Throwable, Void> doHomeActivity(final Activity activity, final Uri uri, boolean allowLogin, String autologgedEmail) {
		// The done pipe and the fail pipe both continue to the target screen, so a failed or
		// cancelled login still leads on. The returned promise then reflects only the launch.
		if (allowLogin) {
			return startLoginActivity(activity, false, autologgedEmail).then(new DonePipe<Void, Void, Throwable, Void>() {
				@Override
				public Promise<Void, Throwable, Void> pipeDone(Void result) {
					return startHomeIntentActivity(activity, uri);
				}
			}, new FailPipe<Throwable, Void, Throwable, Void>() {
				@Override
				public Promise<Void, Throwable, Void> pipeFail(java.lang.Throwable result) {
					return startHomeIntentActivity(activity, uri);
				}
			});
		} else {
			return startHomeIntentActivity(activity, uri);
		} 
	}

	public abstract Promise<Void, Throwable, Void> startLoginActivity(Activity activity, boolean quickRegister, String login);
	
	public Promise<Void, Throwable, Void> startLoginActivity(final Activity activity) {
		return startLoginActivity(activity, false, null);
	}

	public abstract Intent getCouponsIntent(Activity activity);

	public abstract Intent getShoppingHomeIntent(Activity activity, Uri uri);

	public Intent getShoppingHomeIntent(Activity activity) {
		return getShoppingHomeIntent(activity, null);
	}

	public Promise<Void, Throwable, Void> startShoppingHome(Activity activity) {
		return startActivity(activity, getShoppingHomeIntent(activity));
	}
	
	public Promise<Void, Throwable, Void> startDealListActivity(Activity activity, String query) {
		return startActivity(activity, getDealListIntent(activity, query));
	}

	public Intent getDealListIntent(Activity activity, String query) {
		Intent result = new Intent(activity, DealListActivity.class);
		// TextUtils.isEmpty is true for both null and "", so an empty query opens the unfiltered
		// list.
		if (!TextUtils.isEmpty(query)) {
			result.putExtra(RouterService.EXTRA_QUERY, query);
		}
		return result;
	}
	
	public Intent getDealListIntent(Activity activity) {
		// The cast selects the Uri overload, since a bare null would match both the String and the
		// Uri overloads.
		return getDealListIntent(activity, (Uri)null);
	}
	
	public Intent getDealListIntent(Activity activity, Uri uri) {
		Intent result = new Intent(activity, DealListActivity.class);
		if (uri != null) {
			result.setData(uri);
		}
		return result;
	}

	protected Intent getDealDetailIntent(Activity activity, int dealId) {
		Intent intent = new Intent(activity, DealDetailActivity.class);
		intent.putExtra(RouterService.EXTRA_DEAL_ID, Integer.toString(dealId));
		return intent;
	}	

	public Promise<Void, Throwable, Void> startDealDetailActivity(Activity activity, Coupon coupon) {
		Intent intent = new Intent(activity, CouponDetailsActivity.class);
		// Opens CouponDetailsActivity, with the coupon serialized to JSON by preferencesService.
		intent.putExtra(CouponDetailsActivity.EXTRA_COUPON, preferencesService.toJson(coupon));
		return startActivity(activity, intent);
	}		

	public Promise<Void, Throwable, Void> startDealDetailActivity(Activity activity, Item option) {
		Intent intent = new Intent(activity, DealDetailActivity.class);
		intent.putExtra(RouterService.EXTRA_DEAL_ID, option.getId());
		try {
			// The key is a literal string rather than a constant, so the receiving screen must
			// read exactly this text.
			intent.putExtra("DealDetailActivity.EXTRA_JSON_ITEM", preferencesService.getGson().toJson(option));
		} catch (Throwable e) {
			// Serialization errors do not stop the navigation
		}

		return startActivity(activity, intent);
	}

	public Promise<Void, Throwable, Void> startChooseCountryActivity(Activity activity) {
		Intent intent = new Intent(activity, ChooseCountryActivity.class);
		// The promise settles only when the host forwards onActivityResult with CHOOSE_COUNTRY.
		return startActivityForResult(activity, intent, CHOOSE_COUNTRY);	    		
	}	

	public Promise<Intent, Throwable, Void> getShoppingCartIntent(Activity activity, Uri uri) {
		// The pattern is compiled on each call. uri must have a non-null path, and matches()
		// requires the whole path to fit ORDER_PATTERN.
		Pattern pattern = Pattern.compile(ORDER_PATTERN);
		Matcher matcher = pattern.matcher(uri.getPath());

		final DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();			

		if (matcher.matches()) {
			String permalink = matcher.group(1);
			// The price segment must be numeric
			try {
				// Parsed only to validate. For example, 25 passes, while abc or 99999999999
				// (beyond the int range) throws and falls back to the deal list.
				Integer.parseInt(matcher.group(2));
			} catch (NumberFormatException e) {
				return deferred.resolve(getDealListIntent(activity));
			}

			// Load the deal, then resolve with the deal list
			dataService.loadDealById(permalink, new DealProvider.LoadDealDetailsListener() {

				@Override
				public void onSuccess(Item item) {
					deferred.resolve(getDealListIntent(activity));
				}			

				@Override
				public void onError(Throwable exception) {
					deferred.reject(exception);
				}
			});	

		} else {
			deferred.resolve(getDealListIntent(activity));
		}

		return deferred;
	}

	public Promise<Intent, Throwable, Void> getShoppingCartIntent(Activity activity, ShoppingCart shoppingCart, final Integer requestCode) {
		// Login runs first. If it fails or is cancelled, the result rejects and no cart is
		// fetched.
		return startLoginActivity(activity).then(new DonePipe<Void, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeDone(Void result) {
				return getInAppShoppingCartIntent(activity, shoppingCart, requestCode);
			}
		});
	}	

	public Promise<Intent, Throwable, Void> getShoppingCartIntent(final Activity activity, final Item option, final Integer requestCode) {
		return startLoginActivity(activity).then(new DonePipe<Void, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeDone(Void result) {
				return getInAppShoppingCartIntent(activity, option, requestCode);
			}
		});
	}

	public Promise<Intent, Throwable, Void> getInAppShoppingCartIntent(Activity activity, Item option) {
		return getInAppShoppingCartIntent(activity, option, null);
	}

	public Promise<Intent, Throwable, Void> getInAppShoppingCartIntent(final Activity activity, ShoppingCart cart, final Integer requestCode) {
		trackingService.event("Nav", "ShoppingCartGet", "app");

		// Cards are requested before the cart so both loads run at once. The intent is built only
		// after the cart and then the cards resolve, and a failure of either rejects the result.
		// The card list itself is not placed in the intent.
		final Promise<List<Card>, Throwable, Void> cards = cardsService.getCards(com.obvatia.android.services.AbstractService.Strategy.LOCAL_OR_REMOTE);

		return ordersService.getShoppingCart(cart.getId()).then(new DonePipe<ShoppingCart, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeDone(final ShoppingCart shoppingCart) {
				return cards.then(new DonePipe<List<Card>,Intent,Throwable,Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(List<Card> result) {
						Intent intent = new Intent(activity, ShoppingCartActivity.class);
						setShoppingCartMainFragmentInIntent(intent, requestCode, shoppingCart);
						return (new DeferredObject<Intent, Throwable, Void>()).resolve(intent);
					}
				});
			}
		});
	}

	public Promise<Intent, Throwable, Void> getInAppShoppingCartIntent(final Activity activity, final Item option, final Integer requestCode) {
		// Creates a new cart holding only the chosen item's id, then builds the intent as the
		// overload above does, and also attaches the item as JSON.
		NewShoppingCart newCart = new NewShoppingCart(option.getId());

		trackingService.event("Nav", "ShoppingCart", "app");

		final Promise<List<Card>, Throwable, Void> cards = cardsService.getCards(com.obvatia.android.services.AbstractService.Strategy.LOCAL_OR_REMOTE);

		return ordersService.createShoppingCart(newCart).then(new DonePipe<ShoppingCart, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeDone(final ShoppingCart shoppingCart) {
				return cards.then(new DonePipe<List<Card>,Intent,Throwable,Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(List<Card> result) {
						Intent intent = new Intent(activity, ShoppingCartActivity.class);
						intent.putExtra(Item.class.getName(), preferencesService.toJson(option));
						setShoppingCartMainFragmentInIntent(intent, requestCode, shoppingCart);
						return (new DeferredObject<Intent, Throwable, Void>()).resolve(intent);
					}
				});
			}
		});
	}	

	private void setShoppingCartMainFragmentInIntent(Intent intent, Integer requestCode,
			ShoppingCart shoppingCart) {
		// Picks the first cart screen. Delivery items are shown when requestCode is 1 or no
		// delivery item is chosen. The delivery address is shown when the chosen item's target
		// type is "basic" and the cart asks for delivery. Otherwise the cart itself is shown. For
		// example, requestCode 2 with a basic item and askForDelivery true gives DELIVERY_ADDRESS.
		boolean hasDeliveryMethod = shoppingCart.getSelectedDeliveryItem() != null;
		// requestCode is boxed, so the null check must come before the comparison that unboxes it.
		if ((requestCode != null && requestCode == 1) || !hasDeliveryMethod) {
			intent.putExtra("com.ixdelio.lib.android.SHOPPING_CART_MAIN_FRAGMENT", "com.ixdelio.lib.android.DELIVERY_ITEMS");
		}
		else {
			ShoppingCart.DeliveryItem selectedItem = shoppingCart.getSelectedDeliveryItem();
			if ("basic".equals(selectedItem.getTargetType()) && shoppingCart.getAskForDelivery()) {
				intent.putExtra("com.ixdelio.lib.android.SHOPPING_CART_MAIN_FRAGMENT", "com.ixdelio.lib.android.DELIVERY_ADDRESS"); 
			}
			else {
				intent.putExtra("com.ixdelio.lib.android.SHOPPING_CART_MAIN_FRAGMENT", "com.ixdelio.lib.android.SHOPPING_CART"); 
			}			
		}
		// The cart JSON is added on every branch.
		intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));
	}

	public Promise<Void, Throwable, Void> startShoppingCartActivity(Activity activity, ShoppingCart currentCart, Item item, final Integer requestCode) {		
		// Fetches the existing cart after login, then adds the item JSON to the intent before
		// launching.
		return startShoppingCartActivity(
				activity, 
				requestCode, 
				getShoppingCartIntent(activity, currentCart, requestCode)
					.then(new org.jdeferred.DoneFilter<Intent, Intent>() {
						@Override
						public Intent filterDone(Intent intent) {
							intent.putExtra(Item.class.getName(), preferencesService.toJson(item));
							return intent;
						};
					}));
	}

	public Promise<Void, Throwable, Void> startShoppingCartActivity(Activity activity, Item item, final Integer requestCode) {		
		return startShoppingCartActivity(
				activity, 
				requestCode, 
				getShoppingCartIntent(activity, item, requestCode));
	}	

	private Promise<Void, Throwable, Void> startShoppingCartActivity(final Activity activity, final Integer requestCode, Promise<Intent, Throwable, Void> shoppingCartIntent) {
		return shoppingCartIntent.then(new DonePipe<Intent, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(Intent intent) {
				// With no request code, the cart opens as a plain activity. With one, the code is
				// also put in the intent and the launch is tracked for onActivityResult.
				if (requestCode == null)
					return startActivity(activity, intent);
				else {
					intent.putExtra("com.ixdelio.android.lib.ShoppingCartActivity.REQUEST", requestCode);
					return startActivityForResult(activity, intent, requestCode);
				}
			}
		});
	}

	public Promise<Void, Throwable, Void> startCreditCardActivity(Activity activity, ShoppingCart shoppingCart) {
		Intent intent = new Intent(activity, CreditCardActivity.class);
		intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));
		return startActivity(activity, intent);		
	}

	public Promise<Void, Throwable, Void> startReceiptActivity(final Activity activity, NewOrder order) {		
		return ordersService.pay(order).then(new DonePipe<Order, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(Order result) {
				Intent intent = new Intent(activity, ReceiptActivity.class);
				intent.putExtra(Order.class.getName(), preferencesService.toJson(result));
				return startActivity(activity, intent);	
			}
		});
	}

	/**
	 * Start this activity with the given intent
	 * @param activity the activity who is starting
	 * @param intent the intent for the next activity
	 * @return a promise associated with the next activity
	 */
	public Promise<Void, Throwable, Void> startActivity(Activity activity, Intent intent) {
		// Settles synchronously. It resolves once startActivity returns, or rejects with the
		// thrown error after reporting it to trackingService, for example when no activity can
		// handle the intent.
		final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<Void, Throwable, Void>();
		try {
			activity.startActivity(intent);
			deferred.resolve(null);
		}	
		catch (Throwable e) {
			trackingService.error(e);
			deferred.reject(e);
		}
		
		return deferred;
	}

	/**
	 * Start this activity with the given intent
	 * @param activity the activity who is starting
	 * @param intent the intent for the next activity
	 * @return a promise associated with the next activity
	 */
	public Promise<Void, Throwable, Void> startActivityForResult(Activity activity, Intent intent, int requestCode) {
		DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<Void, Throwable, Void>();
		try {
			// Registered before the launch. If launching throws, the promise is rejected but its
			// entry stays in the map, and resolveResult's isPending check then ignores any later
			// result for it.
			this.runningDeferreds.put(requestCode, deferred);
			activity.startActivityForResult(intent, requestCode);
		}	
		catch (Throwable e) {
			deferred.reject(e);
		}
		return deferred;
	}    	

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A code with no pending deferred is ignored unless isRoutedRequestCode accepts it, in
		// which case the home flow restarts.
		DeferredObject<Void, Throwable, Void> deferred = runningDeferreds.get(requestCode);

		if (deferred != null) {
			// Removed before resolving so the request code can be reused.
			runningDeferreds.remove(requestCode);
			resolveResult(deferred, requestCode, resultCode);
		}
		else if (isRoutedRequestCode(requestCode)) {
			startHomeActivity(activity);
		}
	}

	public boolean isRoutedRequestCode(int requestCode) {
		return requestCode == CHOOSE_COUNTRY;
	}
	
	protected void resolveResult(DeferredObject<Void, Throwable, Void> deferred, int requestCode, int resultCode) {
		// Only a pending deferred is settled. RESULT_OK resolves it, RESULT_CANCELED rejects it
		// with UserCanceledException, and any other code, such as RESULT_FIRST_USER, rejects it
		// with a RuntimeException.
		if (deferred.isPending()) {
			if (resultCode == Activity.RESULT_OK ) 
				deferred.resolve(null);
			else if (resultCode == Activity.RESULT_CANCELED)
				deferred.reject(new UserCanceledException());
			else
				deferred.reject(new RuntimeException("Unsupported result"));
		}
	}

	public void checkState(Activity activity) {
    				
	}

	private Uri getPurchaseUriWithCid(String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();

		builder.appendQueryParameter("_ma", "1");

		if (preferencesService.getCid() != null)
			builder.appendQueryParameter("cid", preferencesService.getCid());

		builder.appendQueryParameter("_seg", "" + preferencesService.getSegment());

		if (authenticationService.isLogged())
			return authenticationService.getAutloginRedirectTo(
					builder.build());
		else
			return builder.build();

	}
	
	public Uri getInstallUri() {
		// Reading consumes the stored value: it is cleared before decoding, so each install URI is
		// returned at most once. A decoding failure yields null.
		String url = preferencesService.getInstallUri();
		Uri uri = null;
		if (url != null) {
			preferencesService.setInstallUri(null);
			try {
				uri = Uri.parse(URLDecoder.decode(url, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return uri;
	}
}
