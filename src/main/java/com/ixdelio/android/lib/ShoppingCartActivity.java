/*
 * Hosts the checkout screens as fragments swapped into a single container, all sharing one
 * ShoppingCart. handleIntent reads the cart, an optional item and the starting screen from intent
 * extras, and onCreate shows that screen on a fresh start. Fragments reach the cart and item
 * through the ShoppingCartContainer methods and advance with nextStep. nextStep either swaps in
 * the next fragment or, when the activity was started for a result, finishes with the cart as
 * JSON. The cart is saved to and restored from instance state as JSON, so changes survive
 * recreation.
 */
package com.ixdelio.android.lib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.ShoppingCartContainer;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class ShoppingCartActivity extends AbstractActivity implements ShoppingCartContainer
{
    /**
     * This hides the inherited Activity.RESULT_OK with the same value, so callers reading either
     * get the cart back.
     */
    public static final int RESULT_OK = android.app.Activity.RESULT_OK;
    /**
     * Key of an int extra; a value above zero makes nextStep return the cart to the caller instead
     * of moving to another screen.
     */
    public static final String SHOPPING_CART_REQUEST = "com.ixdelio.android.lib.ShoppingCartActivity.REQUEST";
    public static final int REQUEST_DELIVERY_ESTIMATE = 1;
    /**
     * Key of a string extra naming the first screen; replaceMainFragment compares its value with
     * the fragment constants below.
     */
    public static final String SHOPPING_CART_MAIN_FRAGMENT = "com.ixdelio.lib.android.SHOPPING_CART_MAIN_FRAGMENT";
    public static final String SHOPPING_CART_FRAGMENT = "com.ixdelio.lib.android.SHOPPING_CART";
    public static final String SHOPPING_CREDIT_CARD = "com.ixdelio.lib.android.SHOPPING_CREDIT_CARD";
    public static final String DELIVERY_ADDRESS_FRAGMENT = "com.ixdelio.lib.android.DELIVERY_ADDRESS";
    public static final String DELIVERY_ITEMS_FRAGMENT = "com.ixdelio.lib.android.DELIVERY_ITEMS";
    public static final String PAYMENT_METHODS_FRAGMENT = "com.ixdelio.lib.android.PAYMENT_METHODS";

    @Inject
    PreferencesService preferencesService;

    private String mainFragment;
    private ShoppingCart shoppingCart;
    private Item cartItem;
    /**
     * The latest intent passed to handleIntent, kept so nextStep can read SHOPPING_CART_REQUEST
     * later.
     */
    private Intent intent;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixdelio_activity_shopping_cart);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handleIntent(getIntent());

        // On recreation the fragment manager restores the shown fragments itself, so replacing
        // here only on a fresh start avoids stacking a second copy.
        if (savedInstanceState == null && shoppingCart != null)
        {
            replaceMainFragment(mainFragment);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        this.intent = intent;
        try
        {
            // Load data
            shoppingCart = preferencesService.fromJson(intent.getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
            cartItem = preferencesService.fromJson(intent.getStringExtra(Item.class.getName()), Item.class);
            mainFragment = intent.getStringExtra(SHOPPING_CART_MAIN_FRAGMENT);

            if (shoppingCart == null)
            {
                trackingService.error("shoppingCart == null", ShoppingCartActivity.class.getName());
                throw new Exception(getString(R.string.error_msg));
            }
        }
        catch (Exception e)
        {
            errorService.onError(e)
                    .always(new AlwaysCallback<Void, Throwable>()
                    {
                        @Override
                        public void onAlways(Promise.State state, Void resolved, Throwable rejected)
                        {
                            routerService.startHomeActivity(ShoppingCartActivity.this);
                        }
                    });
        }
    }


    /**
     * Maps the screen key to a new fragment: the three matched constants pick their own fragments,
     * and any other value falls back to ShoppingCartFragment, including null,
     * SHOPPING_CART_FRAGMENT and SHOPPING_CREDIT_CARD. With no cart it reports an error and routes
     * home instead.
     */
    void replaceMainFragment(String newMainFragment)
    {
        if (shoppingCart != null)
        {
            if (DELIVERY_ADDRESS_FRAGMENT.equals(newMainFragment))
            {
                fragment = new ShoppingCartDeliveryAddressFragment();
            }
            else if (DELIVERY_ITEMS_FRAGMENT.equals(newMainFragment))
            {
                fragment = new ShoppingCartDeliveryItemsFragment();
                // Entering the delivery items step clears the back stack, so going back from it
                // does not return to earlier checkout screens.
                resetBackStack();
            }
            else if (PAYMENT_METHODS_FRAGMENT.equals(newMainFragment))
            {
                fragment = new PaymentMethodsFragment();
            }
            else
            {
                fragment = new ShoppingCartFragment();
            }

            mainFragment = newMainFragment;

            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ixdelio_activity_shopping_cart_layout, fragment);
            // Only keep the previous screen on the back stack when one was already shown
            if (fragmentManager.getFragments() != null)
            {
                transaction.addToBackStack(null);
            }
            transaction.commit();

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                // Every fragment chosen above must extend AbstractMainFragment, or this cast
                // throws; the title comes from the fragment itself.
                actionBar.setTitle(((AbstractMainFragment) fragment).getActionBarTitle(this));
            }
        }
        else
        {
            trackingService.error("shoppingCart == null", getClass().getName());
            errorService.onError(new Exception(getString(R.string.error_msg)));
            routerService.startHomeActivity(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the intent's cart with the saved one, so changes made through setShoppingCart
        // survive recreation.
        shoppingCart = preferencesService.fromJson(savedInstanceState.getString(ShoppingCart.class.getName()), ShoppingCart.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved under the same key the intent extra uses, and read back in onRestoreInstanceState.
        outState.putString(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));
        super.onSaveInstanceState(outState);
    }

    /**
     * Touches not consumed by any view land here. If a view has focus, the soft keyboard is hidden
     * and the event is consumed; otherwise false lets the event pass on. Any exception is tracked
     * and treated as not handled.
     */
    @Override
    @TargetApi(8)
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            if (getCurrentFocus() != null)
            {
                final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                return true;
            }
        }
        catch (Exception e)
        {
            trackingService.error("TouchEvent", e);
        }

        return false;
    }

    @Override
    protected String getActivityName()
    {
        return "ShoppingCart";
    }

    @Override
    public ShoppingCart getShoppingCart()
    {
        return shoppingCart;
    }

    @Override
    public void setShoppingCart(ShoppingCart shoppingCart)
    {
        this.shoppingCart = shoppingCart;
    }

    @Override
    public void nextStep(String nextStep)
    {
        // A missing extra defaults to 0, which takes the navigation branch; an extra of 1, for
        // example, finishes with the cart as the result.
        if (intent.getIntExtra(SHOPPING_CART_REQUEST, 0) > 0)
        {
            // This local intent shadows the field and carries only the result cart.
            final Intent intent = new Intent();
            intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(this.shoppingCart));
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            replaceMainFragment(nextStep);
        }
    }

    @Override
    public Item getItem()
    {
        return cartItem;
    }

    /**
     * Null until replaceMainFragment has run once.
     */
    public Fragment getMainFragment()
    {
        return fragment;
    }

    private void resetBackStack()
    {
        // Pops from the first back stack entry inclusively, which empties the whole stack; an
        // empty stack is left as it is.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            final int entryId = getSupportFragmentManager().getBackStackEntryAt(0).getId();
            getSupportFragmentManager().popBackStack(entryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
