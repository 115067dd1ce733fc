/*
 * Describes one payment option for a top-up and turns the known method ids into localized text.
 * Each instance holds an id, a display name, a subtitle, a minimum amount, price options,
 * financial intermediaries and a click listener. Each static lookup upper-cases the id and
 * compares it with the constants, so "deposit" and "DEPOSIT" take the same branch. A null id
 * throws NullPointerException at that upper-casing. getSupportedMethods returns the ids whose A/B
 * tests are on, in a fixed order.
 */
package com.vellevo.recarga.entities;

import android.content.Context;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PaymentMethod {
	/**
	 * These values are compared with id.toUpperCase() in every static lookup, so they must stay
	 * all upper case or their branches can never match.
	 */
	public static final String TRANSFERENCE = "TRANSFERENCE";
	public static final String DEBIT_CARD = "DEBIT_CARD";
	public static final String BOLETO_BANCARIO = "BOLETO_BANCARIO";
	public static final String DEPOSIT = "DEPOSIT";
	private String id;
	private String name;
	private String subtitle;
	private BigDecimal minimumAmount;
	/**
	 * Kept on the instance so a list adapter can send clicks on this item to it; this class only
	 * stores the listener and never calls it.
	 */
	private RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod> onclick;
	/**
	 * Both lists start empty rather than null, but their setters store whatever is passed, null
	 * included.
	 */
	private List<FinancialIntermediary> financialIntermediaries = new ArrayList<FinancialIntermediary>();
	private List<Price> prices = new ArrayList<Price>();

	public List<FinancialIntermediary> getFinancialIntermediaries() {
		return financialIntermediaries;
	}

	public void setFinancialIntermediaries(
			List<FinancialIntermediary> financialIntermediaries) {
		this.financialIntermediaries = financialIntermediaries;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod> getOnclick() {
		return onclick;
	}

	public void setOnclick(
			RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod> onclick) {
		this.onclick = onclick;
	}

	/**
	 * Tries the localized title first and falls back to the name carried by the object. For
	 * example, with id "OTHER" the id lookup returns "OTHER" unchanged, the equality check holds,
	 * and the stored name is returned. With id "deposit" a localized string comes back instead.
	 */
	public static String getTitle(Context context, final PaymentMethod paymentMethod) {
		final String title = getTitle(context, paymentMethod.getId());
		// This test works because the id lookup returns the very id it was given when no branch
		// matches.
		if (title.equals(paymentMethod.getId())){
			return paymentMethod.getName();
		}
		return title;
	}

	public static String getTitle(Context context, String id) {
		if (DEPOSIT.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_deposit_form_title);
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_bank_transference);
		} else if (BOLETO_BANCARIO.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_boleto_bancario);
		} else if (DEBIT_CARD.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_debit_card);
		}
		return id;
	}

	/**
	 * There is no DEBIT_CARD branch here, so a debit card id falls through and is returned as the
	 * header text.
	 */
	public static String getHeader(Context context, String id) {
		if (DEPOSIT.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_deposit_locals_list_header);
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_transference_locals_list_header);
		} else if (BOLETO_BANCARIO.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_boleto_bancario_locals_list_header);
		}
		return id;
	}

	/**
	 * DEBIT_CARD deliberately yields null, so callers must handle a null header. Unknown ids are
	 * returned unchanged.
	 */
	public static String getPriceHeader(Context context, String id) {
		if (DEPOSIT.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_prices_header_deposit);
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_payment_prices_header_transference);
		} else if (BOLETO_BANCARIO.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_prices_header_boleto);
		} else if (DEBIT_CARD.equals(id.toUpperCase())) {
			return null;
		}
		return id;
	}

	public static String getName(Context context, String id) {
		if (DEPOSIT.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_deposit);
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_transference);
		} else if (BOLETO_BANCARIO.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_boleto_bancario);
		} else if (DEBIT_CARD.equals(id.toUpperCase())) {
			return context.getString(R.string.payment_method_debit_card);
		}
		return id;
	}


	/**
	 * Debit card and unknown ids get an empty instruction string rather than the id.
	 */
	public static String getInstruction(Context context, String id) {
		if (DEPOSIT.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_instruction_deposit);
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_instruction_transference);
		} else if (BOLETO_BANCARIO.equals(id.toUpperCase())) {
			return context.getString(R.string.offline_instruction_boleto_bancario_homebanking);
		}
		return "";
	}

	/**
	 * Picks a format string by id and fills it with the formatted amount. Any id other than
	 * DEPOSIT or TRANSFERENCE, including DEBIT_CARD and unknown ids, gets the boleto wording.
	 */
	public static String getAmountInstructions(Context context, String id, float amountToPay, String currency) {
		int amountInstructionsRes;
		if (DEPOSIT.equals(id.toUpperCase())) {
			amountInstructionsRes = R.string.offline_payment_instructions_amount_deposit;
		} else if (TRANSFERENCE.equals(id.toUpperCase())) {
			amountInstructionsRes = R.string.offline_payment_instructions_amount;
		} else {
			amountInstructionsRes = R.string.offline_payment_instructions_amount_boleto;
		}
		return context.getString(amountInstructionsRes, FormatUtils.formatAmount(amountToPay, currency));
	}

	public BigDecimal getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(BigDecimal minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	/**
	 * Returns a new list on each call, in the order DEPOSIT, TRANSFERENCE, BOLETO_BANCARIO,
	 * DEBIT_CARD, keeping only the ids whose test is on. If every test is off, the list is empty.
	 */
	public static List<String> getSupportedMethods(final PreferencesService preferencesService){
		final List<String> supportedMethods = new ArrayList<>();
		// The test key named "OfflineDebitFlow3" controls DEPOSIT, not DEBIT_CARD.
		if (preferencesService.abTest("OfflineDebitFlow3")) {
			supportedMethods.add(PaymentMethod.DEPOSIT);
		}
		if (preferencesService.abTest("OfflineTransferFlow3")) {
			supportedMethods.add(PaymentMethod.TRANSFERENCE);
		}

		if (preferencesService.abTest("OfflineBoletoFlow")) {
			supportedMethods.add(PaymentMethod.BOLETO_BANCARIO);
		}

		if (preferencesService.abTest("DebitCardFlow")) {
			supportedMethods.add(PaymentMethod.DEBIT_CARD);
		}
		return supportedMethods;
	}

	public List<Price> getPrices() {
		return prices;
	}

	public void setPrices(List<Price> prices) {
		this.prices = prices;
	}

}
