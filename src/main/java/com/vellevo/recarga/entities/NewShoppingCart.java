/*
 * Builds the cart-creation request for a phone top-up, a utility bill or a transport card
 * recharge. Most setters store their field and pass the value to the inherited set under a
 * snake_case key; phoneId and creditRequest are kept only in fields. Two factories fill a cart,
 * one from a Phone and one from a transport card and product. isUtility and isTransport tell the
 * kinds apart by billId and transportCardId.
 */
package com.vellevo.recarga.entities;

import android.text.TextUtils;

import com.vellevo.recarga.services.PreferencesService;

import java.util.List;
import java.util.Locale;

public class NewShoppingCart extends JsonModel {

	private static final long serialVersionUID = 8984531431674978949L;

	private PreferencesService.TopupMode topupMode;

	private String cellNumber;

	private String countryCode;

	private String cellLabel;
	
	private String cellSource;

	private String discountCoupon;

	private Long priceId;

	private Price price;

	private Long phoneId;

    private CreditRequest creditRequest;

    private Long billId;

	private List<FormField> extraFields;

	private String operator;

	private Float amount;

	private String currency;

	private long transportCardId;

	private String type;

	private long code;

	private String description;

	public PreferencesService.TopupMode getTopupMode() {
		return topupMode;
	}

	public void setTopupMode(final PreferencesService.TopupMode topupMode) {
		set("topup_mode", topupMode == null ? null : topupMode.name().toLowerCase(Locale.US));
		this.topupMode = topupMode;
	}

	/**
	 * Keeps the Price and records its id through setPriceId. A Price with a null id therefore
	 * throws there, after the field has already been set.
	 */
	public void setPrice(Price price) {
		this.price = price;
		setPriceId(price.getPriceId());
    }

    public Price getPrice() {
        return price;
    }

	/**
	 * priceId must be non-null. It is sent as a string, for example 42L becomes "42".
	 */
	public void setPriceId(Long priceId) {
		set("price_id", priceId.toString());
		this.priceId = priceId;
	}

	public Long getPriceId() {
		return priceId;
	}

	public String getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(String cellNumber) {
		set("cell_number", cellNumber);
		this.cellNumber = cellNumber;
	}

	public String getCellSource() {
		return cellSource;
	}

	public void setCellSource(String cellSource) {
		set("cell_source", cellSource);
		this.cellSource = cellSource;
	}

	public String getDiscountCoupon() {
		return discountCoupon;
	}

	public void setDiscountCoupon(String discountCoupon) {
		set("discount_coupon", discountCoupon);
		this.discountCoupon = discountCoupon;
	}

	public String getCellLabel() {
		return cellLabel;
	}

	public void setCellLabel(String cellLabel) {
		set("cell_label", cellLabel);
		this.cellLabel = cellLabel;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * The country code is sent under the key "country".
	 */
	public void setCountryCode(String countryCode) {
		set("country", countryCode);
		this.countryCode = countryCode;
	}

	public Long getPhoneId() {
		return phoneId;
	}

	/**
	 * Kept only in the field; no keyed value is recorded.
	 */
	public void setPhoneId(Long phoneId) {
		this.phoneId = phoneId;
	}

    public CreditRequest getCreditRequest() {
        return creditRequest;
    }

    public void setCreditRequest(CreditRequest creditRequest) {
        this.creditRequest = creditRequest;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * billId must be non-null. A value above zero is what makes isUtility true.
     */
    public void setBillId(Long billId) {
        set("bill_id", billId.toString());
        this.billId = billId;
    }

    /**
     * Before writing the new list's name/value pairs, sets every key of the previous list to null,
     * so a field dropped from the new list keeps no old value. Passing null only does the
     * clearing.
     */
    public void setExtraFields(final List<FormField> extraFields) {
		if (this.extraFields != null) {
			for (final FormField f : this.extraFields) {
				set(f.getName(), null);
			}
		}
		if (extraFields != null) {
			for (final FormField f : extraFields) {
				set(f.getName(), f.getValue());
			}
		}
		this.extraFields = extraFields;
	}

	public List<FormField> getExtraFields() {
		return extraFields;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		set("operator", operator == null ? null : operator.toLowerCase(Locale.US));
		this.operator = operator;
	}

	public void setAmount(Float amount) {
		set("amount", amount);
		this.amount = amount;
	}

	/**
	 * Unboxes the Float, so it throws if no amount was set.
	 */
	public float getAmount() {
		return amount;
	}

	public void setCurrency(String currency) {
		set("currency", currency);
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public long getTransportCardId() {
		return transportCardId;
	}

	/**
	 * Any non-zero id marks the cart as a transport recharge.
	 */
	public void setTransportCardId(long transportCardId) {
		set("user_transport_cardid", transportCardId);
		this.transportCardId = transportCardId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		set("type", type);
		this.type = type;
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		set("code", code);
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		set("description", description);
		this.description = description;
	}

	public static NewShoppingCart newInstance(Phone cell) {
		final NewShoppingCart shoppingCart = new NewShoppingCart();
        // The concatenation runs before the null check. With area "11" and number "912345678" it
        // gives "11912345678". When the area code is null, the branch below uses the number alone.
        final String cellNumber = cell.getAreaCode() + cell.getNumber();
        if (cell.getAreaCode() != null) {
            shoppingCart.setCellNumber(cellNumber);
        } else {
            shoppingCart.setCellNumber(cell.getNumber());
        }
		shoppingCart.setCountryCode(cell.getCountryCode());
		// setCellLabel and setCellSource are called only for non-empty values.
		if (!TextUtils.isEmpty(cell.getLabel())) {
			shoppingCart.setCellLabel(cell.getLabel());
		}
		if (!TextUtils.isEmpty(cell.getSource())) {
			shoppingCart.setCellSource(cell.getSource());
		}
		shoppingCart.setPhoneId(cell.getId());
		shoppingCart.setOperator(cell.getOperatorId());
		// The price id is taken only when the phone has one.
		if (cell.getPriceId() != null) {
			shoppingCart.setPriceId(cell.getPriceId());
		}
		return shoppingCart;
	}


	/**
	 * Fills a transport recharge. The currency is always "BRL", and the int card id widens to
	 * long.
	 */
	public static NewShoppingCart newInstance(int cardId, float amount, TransportProduct product) {
		final NewShoppingCart shoppingCart = new NewShoppingCart();
		shoppingCart.setTransportCardId(cardId);
		shoppingCart.setAmount(amount);
		shoppingCart.setCode(Long.valueOf(product.getCode()));
		shoppingCart.setCurrency("BRL");
		shoppingCart.setType(product.getType());
		shoppingCart.setDescription(product.getLocalized_message());

		return shoppingCart;
	}

	public boolean isUtility() {
		// True only for a positive bill id; null or zero means the cart is not a utility bill.
		return getBillId() != null && getBillId() > 0;
	}

	public boolean isTransport() {
		return transportCardId != 0;
	}
}
