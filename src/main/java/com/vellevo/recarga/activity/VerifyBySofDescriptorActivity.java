/*
 * Runs the screen where the user proves ownership of a saved credit card by typing the soft
 * descriptor text seen on a card statement. onCreate wires the input and confirm button, then
 * reads the card and an optional order from the intent extras through handleIntent. When a card is
 * found, it asks userService for statement samples and loadData renders them as rows with the
 * instruction text. save sends the typed text for verification and moves on to the confirmation
 * screen. The order, when present, is passed along instead of the card so that later screens keep
 * the purchase context.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.SoftDescriptorSample;
import com.vellevo.recarga.services.ContextService;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class VerifyBySofDescriptorActivity extends AbstractActivity {

    @Inject
    ContextService contextService;
    String photoPath;
    private TextView step1;
    private LinearLayout samplesContainer;
    private CreditCard creditCard;
    private Order order;
    private DateFormat dateFormat;
    /**
     * Set when the intent extras could not be parsed, so that onCreate does not show a second
     * error or a second home redirect on top of the one handleIntent already started.
     */
    private boolean intentFailed;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }

    @Override
    protected String getActivityName() {
        return "VerifyBySoftDescriptor";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_by_soft_descriptor);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        step1 = (TextView) findViewById(R.id.soft_descriptor_instruction_1);
        samplesContainer = (LinearLayout) findViewById(R.id.soft_descriptor_samples_container);
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);


        final EditText softDescriptorInput = (EditText) findViewById(R.id.soft_descriptor_input);
        final View confirmBtn = findViewById(R.id.soft_descriptor_confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Saving only happens when the field holds at least one non-blank character, and
                // the untrimmed text is what gets sent.
                if (validate(softDescriptorInput)) {
                    save(softDescriptorInput.getText().toString());
                }
            }
        });

        softDescriptorInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int imeAction, final KeyEvent keyEvent) {
                boolean handled = false;
                // The keyboard's Send action is routed through the confirm button so it goes
                // through the same validation. Any other action returns false and is left to the
                // default handling.
                if (imeAction == EditorInfo.IME_ACTION_SEND) {
                    confirmBtn.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // This must run before the check below, because it sets creditCard, order and intentFailed
        // from the extras.
        handleIntent(getIntent());

        if (creditCard != null) {
            //noinspection unchecked


            userService.getSoftDescriptorSamples(creditCard.getId(), AbstractService.Strategy.LOCAL_OR_REMOTE).then(
                    new DoneCallback<List<SoftDescriptorSample>>() {
                        @Override
                        public void onDone(final List<SoftDescriptorSample> samples) {
                            loadData(samples);
                        }
                    }
                    , errorService);
        } else if (!intentFailed) {
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // This only refreshes creditCard and order. Rows and instruction text already on screen
        // are not rebuilt, but a later save uses the new card.
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        try {
            // A card passed directly takes priority. The order's card is used only when no card
            // extra came in.
            creditCard = preferencesService.fromJson(intent.getStringExtra(CreditCard.class.getName()), CreditCard.class);
            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);

            if (order != null && creditCard == null) {
                creditCard = order.getCreditCard();
            }

        } catch (final Exception e) {
            intentFailed = true;
            // The redirect home is hooked to always, so it happens once the error handling
            // settles, whether that succeeds or fails.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(final Promise.State state, final Void aVoid, final Throwable throwable) {
                    routerService.startHomeActivity(VerifyBySofDescriptorActivity.this);
                }
            });
        }
    }

    private void loadData(final List<SoftDescriptorSample> samples) {
        // An empty list still produces one row, with the layout's default text, so the table is
        // never blank.
        if (samples.isEmpty()) {
            // Without samples a single empty row is shown
            addSampleRow(null);
        } else {
            for (SoftDescriptorSample sample : samples) {
                addSampleRow(sample);
            }
        }
        // An empty or null card name becomes "", so the {brand} placeholder never turns into the
        // text "null".
        String brand = TextUtils.isEmpty(creditCard.getName()) ? "" : creditCard.getName();
        String text = getString(R.string.soft_descriptor_step_1);
        text = text.replace("{brand}", brand);
        text = text.replace("{last4}", creditCard.getLast4());
        // The resource string is treated as HTML, so markup inside soft_descriptor_step_1 is
        // rendered as styled text.
        step1.setText(Html.fromHtml(text));
    }

    private void addSampleRow(SoftDescriptorSample sample) {
        // Inflating into a non-null root attaches the new row to samplesContainer and returns the
        // container, not the row. That is why the row is then taken as the last child. For
        // example, with two rows already present, the new row is at index 2.
        LinearLayout.inflate(this, R.layout.list_item_softdescriptor_sample, samplesContainer);
        if (sample != null) {
            View row = samplesContainer.getChildAt(samplesContainer.getChildCount() - 1);
            TextView date = (TextView) row.findViewById(R.id.soft_descriptor_sample_date);
            TextView amount = (TextView) row.findViewById(R.id.soft_descriptor_sample_amount);
            TextView prefix = (TextView) row.findViewById(R.id.soft_descriptor_sample_prefix);
            date.setText(formatDate(sample.getDate()));
            amount.setText(sample.getAmount());
            prefix.setText(sample.getSoftDescriptorPrefix());

        }

    }

    private String formatDate(Long date) {
        // The sample date is unboxed and read as milliseconds since the epoch, then shown in the
        // locale's short date format.
        return dateFormat.format(new Date(date));
    }

    protected void save(final String softDescriptor) {

        // Progress is stopped in both the done and the fail callbacks, so the indicator never
        // stays on after the request ends.
        startProgress();
        userService.verifyCreditCardBySoftDescriptor(creditCard, softDescriptor).then(new DoneCallback<Void>() {
            @Override
            public void onDone(final Void v) {
                stopProgress();
                // Forwarding the order rather than the card lets the confirmation screen return to
                // the order's receipt.
                if (order != null) {
                    routerService.startVerifyCardConfirmationActivity(VerifyBySofDescriptorActivity.this, order);
                } else {
                    routerService.startVerifyCardConfirmationActivity(VerifyBySofDescriptorActivity.this, creditCard);
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(final Throwable throwable) {
                errorService.onFail(throwable);
                stopProgress();
            }
        });
    }


    protected boolean validate(final EditText editText) {

        boolean isValid = true;
        // Whitespace counts as empty. For example, "   " has a trimmed length of 0 and fails,
        // while " a " has a trimmed length of 1 and passes.
        if (TextUtils.getTrimmedLength(editText.getText().toString()) == 0) {
            editText.setError(getString(R.string.address_field_required));
            editText.requestFocus();
            isValid = false;
        }

        return isValid;
    }


}
