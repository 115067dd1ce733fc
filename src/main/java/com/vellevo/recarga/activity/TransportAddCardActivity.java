package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.util.DialogHelper;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Adds a transport card by its number and an optional alias, then opens the products it can be
 * topped up with. Started with ACTION_INSERT from the cards list, or with no action when the user
 * has no card yet; "cardsCount" tells how many cards the list had.
 */
public class TransportAddCardActivity extends AbstractActivity {

    private static final String EXTRA_CARDS_COUNT = "cardsCount";

    /**
     * The only card type the add form offers: the one its help dialog describes.
     */
    private static final String CARD_TYPE = "bilhete";

    private EditText cardNumber;
    private EditText cardAlias;

    @Override
    protected String getActivityName() {
        return "TransportAddCard";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transport_add_card);

        // The router shows progress before starting this screen.
        stopProgress();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Intent.ACTION_INSERT.equals(getIntent().getAction())
                    ? R.string.transport_add_card_title : R.string.transport_card);
        }

        cardNumber = (EditText) findViewById(R.id.transport_card_number);
        cardAlias = (EditText) findViewById(R.id.transport_card_alias);

        findViewById(R.id.transport_card_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogHelper(TransportAddCardActivity.this).showTransportCardHelpDialog();
            }
        });

        findViewById(R.id.transport_add_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    private void addCard() {
        String number = cardNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            cardNumber.setError(getString(R.string.transport_add_card_number_error));
            return;
        }
        String alias = cardAlias.getText().toString().trim();

        trackingService.event("Nav", "TransportAddCard", getIntent().getAction() + "-" + getIntent().getIntExtra(EXTRA_CARDS_COUNT, 0));

        startProgress();
        userService.addTransportCard(number, TextUtils.isEmpty(alias) ? null : alias, CARD_TYPE)
                .then(new DoneCallback<TransportProductsList>() {
                    @Override
                    public void onDone(TransportProductsList products) {
                        stopProgress();
                        if (!isFinishing()) {
                            // Opens home, the cards list and the products, so back leads to the
                            // new card in the list.
                            routerService.startTransportProductsActivity(TransportAddCardActivity.this, products, false);
                            finish();
                        }
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable error) {
                        stopProgress();
                        errorService.onFail(error);
                    }
                });
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}
