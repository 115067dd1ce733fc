/*
 * Holds the fields of an offline payment request. Each setter stores its value in a field and also
 * passes it to the inherited set under a snake_case key, so the keyed data and the getters stay in
 * step. setOrder records only the cart's id, as a string, while keeping the whole cart.
 * setFromFinancialIntermediaryInfo copies a saved intermediary's details in a fixed order and then
 * marks the payment as a repeat.
 */
package com.vellevo.recarga.entities;

public class NewOfflinePayment extends JsonModel {

	private static final long serialVersionUID = 1586521431674548359L;
	private String reason;
	private float amount;
	private String currency;
	private String country;
	private String paymentMethod;
	private String financialIntermediary;
	private String document;
	private String phoneNumber;
	private String agency;
	private String accountNumber;
	private ShoppingCart shoppingCart;
    /**
     * Kept only in the field: setRepeat never calls set, so this flag is not part of the keyed
     * values.
     */
    private boolean repeat;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		set("reason", reason);
		this.reason = reason;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		set("amount", amount);
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		set("currency", currency);
		this.currency = currency;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		set("country", country);
		this.country = country;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		set("payment_method", paymentMethod);
		this.paymentMethod = paymentMethod;
	}

	public String getFinancialIntermediary() {
		return financialIntermediary;
	}

	public void setFinancialIntermediary(String financialIntermediary) {
		set("financial_intermediary", financialIntermediary);
		this.financialIntermediary = financialIntermediary;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		set("document", document);
		this.document = document;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		set("phone_number", phoneNumber);
		this.phoneNumber = phoneNumber;
	}
	
	public String getAgency() {
		return agency;
	}
	
	public void setAgency(String agency) {
		set("agency", agency);
		this.agency = agency;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		set("account_number", accountNumber);
		this.accountNumber = accountNumber;
	}

    /**
     * Records only the cart id under "order_id", converted with String.valueOf, but keeps the
     * whole cart for getShoppingCart. A null cart throws before the field changes.
     */
    public void setOrder(ShoppingCart shoppingCart) {
        set("order_id", String.valueOf(shoppingCart.getId()));
        this.shoppingCart = shoppingCart;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Copies each value through its setter, so the keyed data is filled along with the fields.
     * Fields copied before a throw stay set, the rest keep their earlier values, and repeat keeps
     * its earlier value.
     */
    public void setFromFinancialIntermediaryInfo(FinancialIntermediaryInfo info) {
        try {
            setCurrency(info.getCurrency());
            setCountry(info.getCountry());
            setPaymentMethod(info.getPaymentMethod());
            // Only the intermediary's id is stored, so a null intermediary throws here and the
            // copy stops.
            setFinancialIntermediary(info.getIntermediary().getId());
            setAgency(info.getAgency());
            setAccountNumber(info.getAccount());
            setDocument(info.getDocument());
            setPhoneNumber(info.getPhone());
            // Reached only when every copy above finished without throwing.
            setRepeat(true);
        } catch (Exception ignored) {
            // incomplete info is ignored; later fields stay unset
        }
    }
}
