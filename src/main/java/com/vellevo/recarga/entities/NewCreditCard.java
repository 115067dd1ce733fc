/*
 * Converts a NewCard into a JsonModel, copying each value both into a typed field and into the
 * JSON map under its own key. Most setters write the JSON key and then the field, so the two views
 * match. setCvc touches only the field and setType(String) only the JSON key, so those values can
 * differ between the views. The constructor also parses the expiry date and copies the
 * cardholder's data when a cardholder is present.
 */
package com.vellevo.recarga.entities;

import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;

public class NewCreditCard extends JsonModel {

	private static final long serialVersionUID = -4424293596824632743L;

	private String owner;
	private String ownerAddress;
	private String ownerZipCode;
	private String ownerCountry;
	private String ownerDocument;
	private Long expirationMonth;
	private Long expirationYear;
    private String state;
    private String city;

	private CreditCardType type;
	private String number;
    private String cvc;
    private String token;
    private String bin;
    private String last4;

    public NewCreditCard(NewCard newCard) {
        this.setNumber(newCard.getNumber());
        // The brand string is mapped to a CreditCardType by CreditCard.adaptType before reaching
        // setType, which reads its code.
        this.setType(com.vellevo.recarga.entities.CreditCard.adaptType(newCard.getBrand()));
        this.setToken(newCard.getToken());
        this.setBin(newCard.getBin());
        this.setLast4(newCard.getLast4());
        // The expiry is split on "/": "07/25" gives month 7 and year 25, stored as parsed with no
        // century added. A value without "/" sets only the month. Non-digit or empty parts,
        // including "", make Long.parseLong throw NumberFormatException out of the constructor.
        String date = newCard.getExpiryDate();
        if (date != null) {
            String[] split = date.split("/");
            if (split.length > 0) {
                this.setExpirationMonth(Long.parseLong(split[0]));
                if (split.length > 1) this.setExpirationYear(Long.parseLong(split[1]));
            }
        }
        // When there is no cardholder, owner, address, zip, country, document, state and city stay
        // null and are absent from the JSON.
        Person person = newCard.getCardholder();
        if (person != null) {
            this.setOwner(person.getName());
            this.setOwnerAddress(person.getStreet());
            this.setOwnerZipCode(person.getZip());
            this.setOwnerCountry(person.getCountry());
            this.setOwnerDocument(person.getDocument());
            this.setState(person.getState());
            this.setCity(person.getCity());
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
		// Writing null removes the "number" key from the JSON map while the field becomes null.
		this.set("number", number);
        this.number = number;
    }

    public void setToken(String token) {
        this.set("token", token);
        this.token = token;
    }

    public void setBin(String bin) {
        this.set("bin", bin);
        this.bin = bin;
    }

    public void setLast4(String last4) {
        this.set("last4", last4);
        this.last4 = last4;
    }

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		// The JSON key is "name", not "owner". Likewise ownerAddress goes to "address" and
		// ownerZipCode to "zip", so the JSON keys and the field names differ.
		this.set("name", owner);
		this.owner = owner;
	}

	public String getOwnerAddress() {
		return ownerAddress;
	}

	public void setOwnerAddress(String ownerAddress) {
		this.set("address", ownerAddress);
		this.ownerAddress = ownerAddress;
	}

	public String getOwnerZipCode() {
		return ownerZipCode;
	}

	public void setOwnerZipCode(String ownerZipCode) {
		this.set("zip", ownerZipCode);
		this.ownerZipCode = ownerZipCode;
	}

	public String getOwnerCountry() {
		return ownerCountry;
	}

	public void setOwnerCountry(String ownerCountry) {
		this.set("country", ownerCountry);
		this.ownerCountry = ownerCountry;
	}

	public Long getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(Long expirationMonth) {
		// Stored as Long in both views; passing null clears the JSON key.
		this.set("expiration_month", expirationMonth);
		this.expirationMonth = expirationMonth;
	}

	public Long getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(Long expirationYear) {
		this.set("expiration_year", expirationYear);
		this.expirationYear = expirationYear;
	}

    public CreditCardType getType() {
        return type;
    }

    /**
     * type must be non-null because its code is read first. The JSON gets the code and the field
     * gets the enum.
     */
    public void setType(CreditCardType type) {
		this.set("type", type.getCode());
        this.type = type;
    }

    /**
     * Only the JSON key changes; the type field, and so getType, keeps its previous value.
     */
    public void setType(String type) {
        this.set("type", type);
    }

	public String getOwnerDocument() {
		return ownerDocument;
	}

	public void setOwnerDocument(String ownerDocument) {
		this.set("document", ownerDocument);
		this.ownerDocument = ownerDocument;
	}

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.set("state", state);
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.set("city", city);
        this.city = city;
    }

    public String getCvc() {
        return cvc;
    }

    /**
     * cvc is kept only in the field and never enters the JSON map, so it is absent from getModel
     * and toString.
     */
    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getToken() {
        return token;
    }

    public String getBin() {
        return bin;
    }

    public String getLast4() {
        return last4;
    }

}
