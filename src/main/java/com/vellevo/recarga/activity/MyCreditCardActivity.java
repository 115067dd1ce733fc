/*
 * Shows one saved credit card whose JSON arrives in an intent extra keyed by the CreditCard class
 * name. handleIntent parses it on create and on each new intent, and onStart shows the
 * verify-options panel only for cards that still need verifying. As MyCardHolder it feeds the card
 * fragment a Card and takes edits back through setCard, which also rewrites the intent extra.
 * Deleting goes through a confirmation dialog and UserService, and a chosen verify option opens
 * one of two verification screens.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vellevo.payments.android.activity.MyCardFragment;
import com.vellevo.payments.android.model.Card;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.services.UserService;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class MyCreditCardActivity extends AbstractActivity implements MyCardFragment.MyCardHolder, VerifyOptionsFragment.VerifyOptionListener {

    @Inject UserService userService;

    /**
     * Set by handleIntent or setCard; it stays null when parsing the intent extra threw.
     */
    private CreditCard creditCard;
    /**
     * Looked up in onCreate before onStart runs, because loadData reads it.
     */
    private View verifyOptionsView;

    @Override
    protected String getActivityName() {
        return "MyCreditCard";
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit_card);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        verifyOptionsView = findViewById(R.id.my_credit_card_verify_options_layout);
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove:
                deleteCard();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void home() {
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets setCard later write its extra into this newest intent
        // rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            // Any exception from parsing is reported through errorService, and once that report
            // settles, whether it succeeded or failed, the activity sends the user to the home
            // screen.
            creditCard = preferencesService.fromJson(intent.getStringExtra(CreditCard.class.getName()), CreditCard.class);
        } catch (Exception e) {
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    routerService.startHomeActivity(MyCreditCardActivity.this);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }

    private void loadData() {
        CreditCard card = getCreditCard();
        if (card != null) {
            // For an unverified card that is verifiable the panel is VISIBLE; for a verified or
            // non-verifiable card it is GONE. With no card the panel is left as is, because
            // getCreditCard has already reported and navigated back.
            if (!card.isVerified() && card.isVerifiable())
                verifyOptionsView.setVisibility(View.VISIBLE);
            else
                verifyOptionsView.setVisibility(View.GONE);
        }
    }

    @Override
    public Card getCard() {
        CreditCard card = getCreditCard();
        // Converts to the payments library's Card type and passes null through when there is no
        // card.
        return card != null ? card.toCard() : null;
    }

    @Override
    public void setCard(Card card) {
        creditCard = new CreditCard(card);
        // Stores the updated card in the same JSON form and key that handleIntent reads.
        getIntent().putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        loadData();
    }

    @Override
    public CreditCard getCreditCard() {
        // A missing card is reported with error_msg and triggers home() before null is returned,
        // so every caller must handle null.
        if (creditCard != null) return creditCard;
        errorService.onError(R.string.error_msg);
        home();
        return null;
    }

    @Override
    public void onVerifyOptionSelected(int option) {
        switch (option) {
            // Option 0 opens identification and option 1 opens verification by soft descriptor;
            // any other value throws.
            case 0:
                routerService.startIdentifyActivity(this, creditCard);
                break;
            case 1:
                routerService.startVerifyBySoftDescriptorActivity(this, creditCard);
                break;
            default:
                throw new RuntimeException("Invalid verification option");
        }
    }

    private void deleteCard() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.confirm_delete);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Progress starts before the request, and the always callback stops it on success
                // and failure alike. On success the screen goes back, and on failure errorService
                // acts as the fail callback.
                startProgress();
                userService.deleteCard(creditCard.toCard())
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                onBackPressed();
                            }
                        }).fail(errorService)
                        .always(new AlwaysCallback<Void, Throwable>() {
                            @Override
                            public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                                stopProgress();
                            }
                        });
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; nothing is sent.
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    @Override
    public Class<?> getInjectModule() {
        // Points injection for this activity at ApplicationModule.
        return ApplicationModule.class;
    }

}
