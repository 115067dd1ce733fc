/*
 * Shows one deal. It takes a deal id from the launching intent, draws any item passed as JSON at
 * once, then redraws as ItemsService delivers interim and final data. Each redraw goes through
 * updateViewWithItem, which sets mDeal, rebuilds the descriptions and the option picker, and
 * applies the first option through updateViewToDealOption, which sets mDealOption, the image pager
 * and the prices. getShoppingCartItem picks mDealOption, else mDeal, for purchase and delivery. A
 * pending cart is held in shoppingCart; tapping the delivery box opens the cart screen with
 * request code 1, and onActivityResult reads the updated cart back.
 */
package com.ixdelio.android.lib;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.ImageService;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.entities.Image;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ItemVariation;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.ixdelio.android.lib.services.AuthenticationService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.ShoppingSession;
import com.ixdelio.android.lib.util.PaymentsTextsHelper;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.widgets.FadeInNetworkImageView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

public class DealDetailActivity extends AbstractActivity {
    
	/**
	 * These fields are package-visible so the injection adapter in the same package can assign
	 * them directly.
	 */
	@javax.inject.Inject AuthenticationService authenticationService;
	@javax.inject.Inject PreferencesService preferencesService;
	@javax.inject.Inject ImageLoader imageLoader;
	@javax.inject.Inject RouterService routerService;
	@javax.inject.Inject ContextService contextService;
	@javax.inject.Inject ItemsService itemsService;
	@javax.inject.Inject ShoppingSession shoppingSession;
	
    private CustomPagerAdapter imagesAdapter;
    private ProgressBar mProgress;
    private LinearLayout mContent;
    private ViewPager mViewPager;
    private LinearLayout indicatorsLayout;
    private LinearLayout descriptions;
    private TextView partnerText;
    /**
     * One dot view per image, indexed like the pager positions. It is null until the first
     * setUpIndicators call, which uses that null to register the page listener only once.
     */
    private View[] indicators;
    /**
     * Index of the dot currently drawn as selected. syncIndicator compares against it to know
     * which dot to reset.
     */
    private int currentPosition = 0;
    
    private LinearLayout cashbackText;
    private TextView paymentMethodsCard;
    private TextView paymentMethodsBoleto;
    private LinearLayout paymentMethods;
    private View deliveryEstimate;
    private TextView deliveryEstimateText;
    private TextView deliveryEstimateTitle;
    private TextView deliveryEstimatePrice;
    private View deliveryEstimatePriceFree;
    
    /**
     * Pending cart for the shown deal. It is filled from ShoppingSession or from the cart screen's
     * result, and dropped by clearShoppingCartIfNecessary when its first item no longer matches
     * the deal.
     */
    private ShoppingCart shoppingCart;
    private boolean requestingDelivery = false;
    
    /**
     * fromIntent is set once a JSON item from the intent has been drawn. intentItemRefreshed is
     * set once ItemsService delivers; together they choose the image URL form in instantiateItem.
     */
    private boolean fromIntent = false;
    private boolean intentItemRefreshed = false;
    
    /**
     * Optional extra holding an Item as JSON. If it cannot be parsed, it is treated as absent.
     */
    public static final String EXTRA_JSON_ITEM = "DealDetailActivity.EXTRA_JSON_ITEM";
    
    public static final String TRACKING_CATEGORY = "AppDealDetail";
    public static final String TRACKING_LABEL_PURCHASE_NO_DEAL = "PurchaseNoDeal";
    public static final String TRACKING_LABEL_PURCHASE = "Purchase";
    public static final String TRACKING_ACTION_ERROR = "Error";
    
    /**
     * The main deal shown by this activity.
     */
    private Item mDeal;

    /**
     * The current item that will determine data displayed by this activity.
     */
    private Item mDealOption;

    /**
     * Header views, looked up once in buildViews and reused on every redraw.
     */
    private ViewHolder mHolder;

    /**
     * Stays null until the shopping context resolves in onCreate. Until then, image pages load the
     * plain image URL.
     */
    private ImageService imageService;

    private static class ViewHolder {
        TextView title;
        TextView realPrice;
        TextView offerPrice;
        TextView discount;
        View option;
        Button purchaseButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // A missing Notification_id extra yields 0, so cancel is still called, with id 0.
            int notificationId = bundle.getInt("Notification_id", 0);
            NotificationManager manager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);

        }
        Item itemFromIntent = getItemFromIntent(i);

        // An explicit DEAL_ID extra takes priority over the JSON item's id. With neither, the
        // activity shows a toast and finishes.
        String dealId = i.getStringExtra("com.ixdelio.android.DEAL_ID");
        if (dealId == null && itemFromIntent != null) {
            dealId = itemFromIntent.getId();
        }

        if (dealId == null) {
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        contextService.getContext(preferencesService.getCurrentCountry().getCode()).done(new DoneCallback<ShoppingContext>() {
                    @Override
                    public void onDone(ShoppingContext result) {
                        imageService = new ImageService(DealDetailActivity.this, result.getImagesSizeConfig());
                    }
                });

        // Must come before updateViewWithItem, which writes into mHolder, the pager adapter and
        // the other view fields set here.
        buildViews();

        // The intent item is drawn at once without hiding the spinner. The spinner stays until the
        // final ItemsService result arrives.
        if (itemFromIntent != null) {
            fromIntent = true;
            updateViewWithItem(itemFromIntent);
        }

        // Interim progress items redraw but keep the spinner. The final done item redraws and
        // hides it. Both mark the item as refreshed, so image pages created afterwards use the
        // single-argument getDynamicUrl.
        itemsService.getItemWithRefresh(dealId)
                .progress(new ProgressCallback<Item>() {
                    @Override
                    public void onProgress(Item item) {
                        intentItemRefreshed = true;
                        updateViewWithItem(item);
                    }
                })
                .done(new DoneCallback<Item>() {
                    @Override
                    public void onDone(Item item) {
                        intentItemRefreshed = true;
                        updateViewWithItem(item, true);
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable e) {
                        // On failure only the spinner is hidden. Anything already drawn from the
                        // intent item stays on screen.
                        hideProgressView();
                        errorService.onFail(e);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the one passed by the delivery tap. purchaseDeal passes no request code, so
        // its cart screen never returns here.
        if (requestCode == 1) {
            // Both OK and CANCELED read the cart back, so leaving the cart screen by backing out
            // still picks up the cart it returned.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                try {
            		// The cart arrives as a JSON string extra keyed by the ShoppingCart class
            		// name. Any exception, including a null data intent, lands in the catch, which
            		// only stops progress and clears requestingDelivery.
            		this.shoppingCart = this.preferencesService.fromJson(data.getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
                    
                    if (this.shoppingCart != null) {
                        // Stored in the session so later getPendingShoppingCart calls return this
                        // updated cart.
                        shoppingSession.setPendingShoppingCart(shoppingCart);
                        updateDeliveryViewsFromShoppingCart();
                        uiLifecycleHelper.stopProgress();
                        synchronized (this) {
                            this.requestingDelivery = false;
                        }
                    } else {
                        uiLifecycleHelper.stopProgress();
                        synchronized (this) {
                            this.requestingDelivery = false;
                        }
                    }
                } catch (Throwable e) {
                    uiLifecycleHelper.stopProgress();
                    synchronized (this) {
                        this.requestingDelivery = false;
                    }
                }
            }
        }
    }
    
    /**
     * With no cart or no selected delivery item, shows the default title and text with an empty
     * price. Otherwise it shows the selected option's title and description. The box is made
     * visible in every case.
     */
    private void updateDeliveryViewsFromShoppingCart() {
        ShoppingCart.DeliveryItem selectedDelivery = null;
        if (this.shoppingCart != null) {
            selectedDelivery = this.shoppingCart.getSelectedDeliveryItem();
        }

        if (selectedDelivery == null) {
            this.deliveryEstimateTitle.setText(R.string.delivery_item_title);
            this.deliveryEstimateText.setText(R.string.delivery_item_desc);
            this.deliveryEstimatePrice.setText("");
            this.deliveryEstimatePriceFree.setVisibility(View.GONE);
        } else {
            this.deliveryEstimateTitle.setText(selectedDelivery.getTitle());
            this.deliveryEstimateText.setText(selectedDelivery.getDescription());
            // For example, a total of 0 shows the free marker instead of a price, while 12.5 is
            // formatted with the cart's currency.
            if (selectedDelivery.getTotalPrice() > 0D) {
                this.deliveryEstimatePriceFree.setVisibility(View.GONE);
                this.deliveryEstimatePrice.setVisibility(View.VISIBLE);
                this.deliveryEstimatePrice.setText(PaymentsTextsHelper.formatCurrency(this.shoppingCart.getCurrency(), selectedDelivery.getTotalPrice()));
            } else {
                this.deliveryEstimatePrice.setVisibility(View.GONE);
                this.deliveryEstimatePriceFree.setVisibility(View.VISIBLE);
            }
        }
        this.deliveryEstimate.setVisibility(View.VISIBLE);
    }

    private void buildViews() {
    	View contentView = getLayoutInflater().inflate(R.layout.fragment_deal_detail, null);
        mProgress = (ProgressBar)contentView.findViewById(R.id.deal_detail_progress_bar);
        mContent = (LinearLayout)contentView.findViewById(R.id.deal_detail_content);
        
        mViewPager = (ViewPager) contentView.findViewById(R.id.pager);
        indicatorsLayout = (LinearLayout) contentView.findViewById(R.id.pager_indicator);
        descriptions = (LinearLayout) contentView.findViewById(R.id.deal_descriptions);
        cashbackText = (LinearLayout) contentView.findViewById(R.id.deal_detail_cashback_price_wrapper);
        paymentMethods = (LinearLayout) contentView.findViewById(R.id.payment_methods);
        paymentMethodsCard = (TextView) contentView.findViewById(R.id.payment_methods_cards);
        paymentMethodsBoleto = (TextView) contentView.findViewById(R.id.payment_methods_boleto);
        partnerText = (TextView) contentView.findViewById(R.id.deal_partner_text);
        
        cashbackText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCashbackHelp();
				
			}
		});
        paymentMethods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPaymentMethodsHelp();
			}
        });

        deliveryEstimate = contentView.findViewById(R.id.delivery_estimate);
        deliveryEstimateTitle = (TextView)contentView.findViewById(R.id.delivery_estimate_title);
        deliveryEstimateText = (TextView)contentView.findViewById(R.id.delivery_estimate_text);
        deliveryEstimatePrice = (TextView)contentView.findViewById(R.id.delivery_estimate_price);
        
        deliveryEstimatePriceFree = contentView.findViewById(R.id.delivery_estimate_price_free);
        
        this.mHolder = getViewHolder(contentView);
        
        // Starts with an empty image list. Images are supplied later by updateViewToDealOption.
        imagesAdapter = new CustomPagerAdapter(this);
        mViewPager.setAdapter(imagesAdapter);
        
        setDeliveryEstimateListener();
        
        setContentView(contentView);
        setupActionBar();
    }
    
    private void setContextViews(ShoppingContext shoppingContext) {
    	PaymentsTextsHelper ph = new PaymentsTextsHelper(this);
    	
    	// The card line is shown only when the deal has a credit-card description. The boleto line
    	// is set whenever context views are updated.
    	if (this.mDeal.getCCDescription() != null) {    		
    		paymentMethodsCard.setText(
    				ph.getGeneralPaymentsText(R.string.payment_item_cards, shoppingContext, this.mDeal));
    	}
    	else {
    		paymentMethodsCard.setVisibility(View.GONE);
    	}
    	
    	paymentMethodsBoleto.setText(
    			ph.getGeneralPaymentsText(R.string.payment_item_boleto, shoppingContext, this.mDeal));
    	
    }

    /**
     * Returns null when the extra is missing or fails to parse. Parse exceptions are swallowed, so
     * bad JSON behaves like no JSON.
     */
    private Item getItemFromIntent(Intent intent) {
        String jsonItem = intent.getStringExtra(EXTRA_JSON_ITEM);
        if (jsonItem != null) {
            try {
                return this.preferencesService.getGson().fromJson(jsonItem, Item.class);
            } catch (Throwable e) {
            }
        }
        return null;
    }

    
    private void displayCashbackHelp() {
    	CashbackHelpDialog cashbackHelpDialog;

        // Uses the current option's formatted cashback when there is one. Otherwise it opens the
        // dialog with its default content.
        if (mDealOption != null && mDealOption.getCashback() != null) {
        	cashbackHelpDialog = CashbackHelpDialog.newInstance(mDealOption.getCashback().getFormatted());
        } else {
        	cashbackHelpDialog = new CashbackHelpDialog();
        }

    	cashbackHelpDialog.show(getSupportFragmentManager(), "CashbackHelpDialog");
    }
    
    private void displayPaymentMethodsHelp() {
    	// The dialog opens only if the context lookup resolves. A failed lookup shows nothing.
    	this.contextService.getContext(preferencesService.getCurrentCountry().getCode(), AbstractService.Strategy.LOCAL_OR_REMOTE).done(new org.jdeferred.DoneCallback<ShoppingContext>() {
			@Override
			public void onDone(ShoppingContext shoppingContext) {
		    	PaymentMethodsHelpDialog.newInstance(shoppingContext).show(getSupportFragmentManager(), "PaymentsMethodsHelpDialog");
			}
		});
    }
    
    private void setDeliveryEstimateListener() {
        this.deliveryEstimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestingDelivery blocks repeat taps while a cart request is in flight. It is
                // cleared in onActivityResult for request code 1, or when the request fails.
                if (!requestingDelivery) {
                    // Before any item has been drawn this is null, so the tap is ignored and
                    // requestingDelivery stays false.
                    final Item mainDeal = getShoppingCartItem();
                    if (mainDeal != null) {
                        synchronized (DealDetailActivity.this) {
                            requestingDelivery = true;
                        }
                        
                        shoppingSession.getPendingShoppingCart(mainDeal).done(new DoneCallback<ShoppingCart>() {

                            @Override
                            public void onDone(ShoppingCart result) {
                                // Passing request code 1 marks this as a delivery request.
                                // onActivityResult then handles the result, and the fail callback
                                // clears requestingDelivery.
                                startShoppingCartActivity(result, mainDeal, 1);
                            }
                        }).fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable e) {
                                uiLifecycleHelper.stopProgress();
                                synchronized (DealDetailActivity.this) {
                                    requestingDelivery = false;
                                }
                                errorService.onFail(e);
                            }
                        });
                        // Progress starts as soon as the cart is requested. It is stopped by the
                        // cart request and cart activity callbacks or by onActivityResult.
                        uiLifecycleHelper.startProgress();
                    }
                }
            }
        });
    }
    
    private void setupActionBar() {
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        } catch (NullPointerException nullPointer) {
            // No action bar available; ignore it.
        }
    }
    
    /**
     * With no deal loaded, it only logs an error event. Otherwise it starts progress, logs the
     * purchase under mDeal's id even when an option is chosen, and opens the cart with no request
     * code.
     */
    public void purchaseDeal(View v) {
    	Item item = getShoppingCartItem();
        if (item == null) {
            this.trackingService.event(TRACKING_CATEGORY, TRACKING_ACTION_ERROR, TRACKING_LABEL_PURCHASE_NO_DEAL);
        } else {
            uiLifecycleHelper.startProgress();
            
            this.trackingService.event(TRACKING_CATEGORY, TRACKING_LABEL_PURCHASE, getTrackingDealLabel(this.mDeal));
            this.startShoppingCartActivity(shoppingCart, item, null);
        }
    }

    /**
     * The existing cart is reused only when its first item's type id equals the item's id. For
     * example, a cart built for option A while option B is chosen opens the cart from B alone. A
     * null requestCode means a purchase, so on failure requestingDelivery is left alone.
     */
    private void startShoppingCartActivity(ShoppingCart shoppingCart, final Item item, Integer requestCode) {
        final boolean deliveryRequest = requestCode != null;
        DoneCallback<Void> doneCallback = new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                uiLifecycleHelper.stopProgress();
            }
        };
        
        FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                uiLifecycleHelper.stopProgress();
                if (deliveryRequest) {
                    synchronized (DealDetailActivity.this) {
                        requestingDelivery = false;
                    }
                }
                errorService.onFail(result);
            }
        };
        
        
        if (shoppingCart == null || !shoppingCart.getItems().get(0).getType_id().equals(item.getId())) {
            this.routerService.startShoppingCartActivity(this, item, requestCode).then(doneCallback, failCallback);
        } else {
            this.routerService.startShoppingCartActivity(this, shoppingCart, item, requestCode).then(doneCallback, failCallback);
        }
    }

    /**
     * Returns null before any deal is drawn, mDeal while no option has been applied, and the
     * applied option after that.
     */
    private Item getShoppingCartItem() {
        if (mDeal == null) {
            return null;
        } else if (mDealOption == null) {
            return mDeal;
        } else {
            return mDealOption;
        }
    }

    @Override
    protected String getActivityName() {
        return "DealDetail";
    }

    private ViewHolder getViewHolder(View root) {
        ViewHolder holder = new ViewHolder();

        holder.option = root.findViewById(R.id.deal_details_option);
        holder.title = (TextView) root.findViewById(R.id.deal_detail_title);
        holder.realPrice = (TextView) root.findViewById(R.id.deal_detail_real_price);
        holder.offerPrice = (TextView) root.findViewById(R.id.deal_detail_cashback_price);
        holder.discount = (TextView) root.findViewById(R.id.deal_detail_discount);
        holder.purchaseButton = (Button) root.findViewById(R.id.deal_details_purchase_button);

        return holder;
    }
    
    private void updateViewWithItem(Item deal) {
        updateViewWithItem(deal, false);
    }
    
    private void updateViewWithItem(final Item deal, final boolean hideProgressView) {
        // Runs on the calling thread before the posted runnable replaces mDeal. That way
        // setDeliveryViews sees no cart when the deal changed and fetches a fresh one.
        clearShoppingCartIfNecessary(deal);

        // View changes and the mDeal update are posted to the UI thread, whichever thread the item
        // callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeal = deal;
                setDeliveryViews(deal);
                addDescriptions();
                populateViewHolder();
                if (hideProgressView) {
                    hideProgressView();
                }
            }
        });

        // The shopping context is looked up again on every redraw. setContextViews then reads
        // mDeal to build the payment texts.
        contextService.getContext(preferencesService.getCurrentCountry().getCode())
                .then(new DoneCallback<ShoppingContext>() {
                    @Override
                    public void onDone(final ShoppingContext result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setContextViews(result);
                            }
                        });
                    }
                });


    }

    private void clearShoppingCartIfNecessary(Item deal) {
        if (shoppingCart != null) {
            List<ShoppingCart.Item> cartItems = shoppingCart.getItems();
            // The cart is dropped when it has no items or its first item belongs to another deal.
            // For example, a cart whose first item type id is "42" is kept only while the deal id
            // is "42".
            if (cartItems == null || cartItems.size() == 0 || !cartItems.get(0).getType_id().equals(deal.getId())) {
                shoppingCart = null;
            }
        }
    }

    private void setDeliveryViews(final Item mainDeal) {
        // Fetches only when no cart is held. The always callback refreshes the delivery box even
        // on failure, showing the default texts.
        if (shoppingCart == null) {
            this.shoppingSession.getPendingShoppingCart(mainDeal).done(new DoneCallback<ShoppingCart>() {

                @Override
                public void onDone(ShoppingCart result) {
                    shoppingCart = result;
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable e) {
                    errorService.onFail(e);
                }
            }).always(new org.jdeferred.AlwaysCallback<ShoppingCart, Throwable>() {
                @Override
                public void onAlways(Promise.State state, ShoppingCart resolved, Throwable rejected) {
                    updateDeliveryViewsFromShoppingCart();
                }
            });
        }
    }

    private void hideProgressView() {
        this.mProgress.setVisibility(View.GONE);
    }


    private void addDescriptions() {
        List<Item.Description> descriptionList = this.mDeal.getDescriptions();
        
        if (descriptionList != null) {
    
            // Old rows are removed first, so repeated redraws replace the descriptions instead of
            // stacking them. A null list leaves the previous rows in place.
            this.descriptions.removeAllViews();
    
            for (int i=0; i < descriptionList.size(); i++) {
    
                int layoutId = R.layout.fragment_deal_descriptions_item;
    
                //If the description is first, then use special layout
                if (i == 0) {
                    layoutId = R.layout.fragment_deal_descriptions_item_first;
                }
    
                Item.Description descri = descriptionList.get(i);
                // Inflated with the container as parent but not attached, so the layout params
                // apply. The view is added explicitly below.
                View contentView = LayoutInflater.from(this).inflate(layoutId, this.descriptions, false);
                TextView title  = (TextView) contentView.findViewById(R.id.deal_description_title);
                ExpandableTextView description = (ExpandableTextView) contentView.findViewById(R.id.expand_text_view);
                
                //Put values
                title.setText(Html.fromHtml(descri.getTitle()));
                description.setText(Html.fromHtml(descri.getDescription()));
                
                this.descriptions.addView(contentView);
            }
        }
    }

    private void populateViewHolder() {
        if (mDeal.getVariations() == null || mDeal.getVariations().size() <= 0) {
            updateViewToDealOption(mDeal);
            mHolder.option.setVisibility(View.GONE);
        } else {
            // The picker list is the base deal followed by its variations, so index 0 is always
            // mDeal. Every redraw therefore resets the view to the base deal. For example, two
            // variations give three choices.
            List<Item> variations = new ArrayList<Item>();
            variations.add(mDeal);
            variations.addAll(mDeal.getVariations());

            for (ItemVariation iv : mDeal.getVariations()) {
                // Each variation gets the base deal as its parent before it can be picked.
                iv.setParent(mDeal);
            }

            //update first option
            updateViewToDealOption(variations.get(0));

            // The picker dialog and click listener are rebuilt on every redraw. The new listener
            // replaces the old one on the option view.
            if (variations.size() > 1) {
                //we have options to choose from
                final AlertDialog dlg = getDealOptionsAlertBuilder(variations);

                mHolder.option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.show();
                    }
                });

                //make option visible
                mHolder.option.setVisibility(View.VISIBLE);
            } else {
                //there is no option to choose
                mHolder.option.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Prepare each image's indicator circles 
     * @param imageCount number of images to draw circles
     */
    private void setUpIndicators(int imageCount) {
    	// Registering the page listener only while indicators is null keeps it from being added
    	// again on later redraws.
    	if (indicators == null) {
			//listener for discovering the current's shown image
    		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

    			@Override
    			public void onPageScrolled(int position, float positionOffset,
    					int positionOffsetPixels) {

    			}

    			@Override
    			public void onPageSelected(int position) {
    				syncIndicator(position);
    			}

    			@Override
    			public void onPageScrollStateChanged(int state) {

    			}
    		};
    		mViewPager.addOnPageChangeListener(listener);
    	}
    	else {
    		//if the layout has already been made, clean the indicators layout
    		indicatorsLayout.removeAllViews();
    	}

    	// Each dot is a square sized by activity_list_margin with a sizeXXS right margin. The
    	// first dot is drawn as current from the start.
    	indicators = new View[imageCount];
    	for (int i = 0; i < imageCount; i++) {
    		View newCircle = new View(this);

    		LinearLayout.LayoutParams newCircleLayoutParams = new LinearLayout.LayoutParams(
    				(int) this.getResources().getDimension(R.dimen.activity_list_margin), 
    				(int) this.getResources().getDimension(R.dimen.activity_list_margin));

    		newCircleLayoutParams.rightMargin = (int) this.getResources().getDimension(R.dimen.sizeXXS);
    		newCircle.setLayoutParams(newCircleLayoutParams);
    		newCircle.setBackgroundResource((i == 0? R.drawable.deal_image_pager_current : R.drawable.deal_image_pager_item));
    		indicatorsLayout.addView(newCircle);
    		indicators[i] = newCircle;
    	}

    	// the new indicators start with the first one marked as current
    	this.currentPosition = 0;
    	// currentPosition is already 0 here, so this call changes nothing. With zero images the
    	// array is empty and nothing is indexed.
    	syncIndicator(0);

    }
    
    /**
     * Prepare the shown image indicators (circles)
     * @param currentPosition the position of the shown image(starting with 0)
     */
    private void syncIndicator(int currentPosition) {

    	// Only when the position changes does it swap backgrounds. For example, moving from 0 to 2
    	// resets dot 0 and marks dot 2.
    	if (currentPosition != this.currentPosition) {
    		indicators[this.currentPosition].setBackgroundResource(R.drawable.deal_image_pager_item);
    		indicators[currentPosition].setBackgroundResource(R.drawable.deal_image_pager_current);

    		this.currentPosition = currentPosition;
    	}
    }


    /**
     * An inner class, so it can read the activity's imageService, imageLoader and intent flags
     * when building each page.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        List<Image> mImages;

        public CustomPagerAdapter(Context context) {
            this(context, new ArrayList<Image>());
        }

        public CustomPagerAdapter(Context context, List<Image> images) {
            mContext = context;
            mImages = images;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.image_pager_item, container, false);
            FadeInNetworkImageView imageView = (FadeInNetworkImageView) itemView.findViewById(R.id.deal_detail_image);
            String finalImage = mImages.get(position).getUrl();

            if (imageService != null) {
                // While the shown item is still the unrefreshed intent item, the URL is built with
                // the extra 0.5F argument. Once ItemsService has delivered, the single-argument
                // form is used. With no imageService yet, the plain URL is kept.
                if (fromIntent && !intentItemRefreshed) {
                    finalImage = imageService.getDynamicUrl(mImages.get(position).getUrl(), 0.5F);
                } else {
                    finalImage = imageService.getDynamicUrl(mImages.get(position).getUrl());
                }
            }

            imageView.setImageUrl(finalImage, imageLoader);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void setImages(List<Image> images) {
            // A list equal to the current one triggers no notifyDataSetChanged, so the same images
            // are not rebound on every redraw.
            if (!mImages.equals(images)) {
                mImages = images;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The label is the variation title when it is non-empty, else the item title, followed by " -
     * " and the formatted price when there is one, for example "Blue - $10.00".
     */
    private String getDealOptionSelectDescription(Item item) {
        String priceFormat;
        String variation = item.getVariationTitle();

        //Add variation first if exists
        if (!TextUtils.isEmpty(variation)) {
            priceFormat = item.getVariationTitle();
        }
        else {
            priceFormat = item.getTitle();
        }

        StringBuilder sb = new StringBuilder(priceFormat);

        if (item.getPrice() != null) {
            sb.append(" - ").append(item.getPrice().getFormatted());
        }

        return sb.toString();
    }

    private String getTrackingDealLabel(Item deal) {
        return deal.getId();
    }

    /**
     * Sets both fields directly, without a redraw and without touching the views.
     */
    public void testInjectDeal(Item deal, Item dealOption) {
        this.mDeal = deal;
        this.mDealOption = dealOption;
    }

    public AlertDialog getDealOptionsAlertBuilder(final List<Item> data) {
        String[] arrayData = new String[data.size()];
        // Labels are built in the same order as data, so a tapped row position indexes straight
        // back into data.
        for (int i = 0; i < data.size(); i++) {
            arrayData[i] = getDealOptionSelectDescription(data.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_deal_options, null);
        builder.setView(dialogLayout);

        // Add the title and the cancel button
        builder.setTitle(getString(R.string.deal_details_options_title));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        final AlertDialog d = builder.create();
        
        ListView lv = (ListView) dialogLayout.findViewById(R.id.listView1);
        lv.setAdapter(new ArrayAdapter<String>(
                this,
                R.layout.dialog_deal_options_item,
                arrayData));
        // Tapping a row closes the dialog and applies that item. Later purchase and delivery
        // requests then use it through getShoppingCartItem.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                d.dismiss();
                updateViewToDealOption(data.get(position));
            }
        });

        return d;
    }

    /**
     * Replaces the pager images and rebuilds the indicator dots, using an empty list when the
     * option has no images. A missing price hides the real price and the discount as INVISIBLE, so
     * their space is kept. mDealOption is set last.
     */
    private void updateViewToDealOption(Item dealOption) {
        //Update view pager
        if (dealOption.getImages() != null && dealOption.getImages().size() > 0) {
            imagesAdapter.setImages(dealOption.getImages());
            setUpIndicators(dealOption.getImages().size());
        } else {
            List<Image> emptyImages = Collections.emptyList();
            imagesAdapter.setImages(emptyImages);
            setUpIndicators(0);
        }
        
        //Update title
        mHolder.title.setText(dealOption.getTitle());

        //Update option text
        TextView optionText = (TextView) mHolder.option.findViewById(R.id.deal_details_option_text);
        // The option row shows the chosen item's title, while the picker rows use the labels from
        // getDealOptionSelectDescription.
        optionText.setText(dealOption.getTitle());

        //Update real price label
        if (dealOption.getPrice() != null) {
            mHolder.realPrice.setText(dealOption.getPrice().getFormatted());
        } else {
            mHolder.realPrice.setVisibility(View.INVISIBLE);
            mHolder.discount.setVisibility(View.INVISIBLE);
        }

        //Update offer price
        mHolder.offerPrice.setText(dealOption.getSalePrice().getFormatted());

        //Update partner label
        if (dealOption.getMerchant() != null) {
        	partnerText.setText(getString(R.string.deal_label_sold_by, dealOption.getMerchant().getName()));
        }

        //Update current option
        mDealOption = dealOption;
    }

}
