/*
 * Models a saved payment card: its lifecycle status, the last four digits and BIN, cardholder
 * name, brand, two verification paths (photo and soft descriptor), and a transient CVC with a
 * linked NewCard. Identity follows the strongest key available. equals and hashCode both prefer
 * the customer card id, then the token, then the superclass comparison. Two objects for the same
 * stored card therefore compare equal even when their other fields differ.
 */
package com.vellevo.payments.android.model;

/**
 * A model class representing a user's credit card.
 */
public class Card extends AbstractCard {
	
    public enum Status {
        DELETED,
        CREATED, 
        AUTHORIZED, 
        REJECTED
    }

    /**
     * New instances start as CREATED, and only setStatus changes it.
     */
    private Status status = Status.CREATED;

    private String last4;
    private String bin; // first 6
    private Cardholder cardholder;
    private String brandName;
	private boolean photoVerified = false;
	private boolean showPhotoValidationOption = false;
	private boolean softDescriptorVerified = false;
	private boolean showSoftDescriptorValidationOption = false;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public Cardholder getCardholder() {
        return cardholder;
    }

    public void setCardholder(Cardholder cardholder) {
        this.cardholder = cardholder;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    @Override
    public boolean equals(Object obj) {
        // Keys are tried in order, and a key counts when this card has it or both cards lack it.
        // If this card has a customer card id, the result is that id's equality, so a card without
        // an id never equals it. If only the other card has an id, the result is false. Tokens are
        // then handled the same way. The superclass decides only when neither card has an id or a
        // token. Anything that is not a Card is unequal.
        if (obj instanceof Card) {
            // if this card has a customerCardId use that for comparison
            if (this.getCustomerCardId() != null) {
                return this.getCustomerCardId().equals(((Card) obj).getCustomerCardId());
            } else if (((Card) obj).getCustomerCardId() == null) {

                // if this card has a token use that for comparison
                if (this.getToken() != null) {
                    return this.getToken().equals(((Card) obj).getToken());
                } else if (((Card) obj).getToken() == null) {

                    // otherwise fall back to the default comparison
                    return super.equals(obj);
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same key priority as equals, so cards that are equal by id or by token also
        // hash alike.
        if (this.getCustomerCardId() != null) {
            return this.getCustomerCardId().hashCode();
        } else if (this.getToken() != null) {
            return this.getToken().hashCode();
        }
        return super.hashCode();
    }

    public boolean isPhotoVerified() {
		return photoVerified;
	}
    
    public void setPhotoVerified(boolean photoVerified) {
		this.photoVerified = photoVerified;
	}

	public boolean isShowPhotoValidationOption() {
		return showPhotoValidationOption;
	}

	public void setShowPhotoValidationOption(boolean showPhotoValidationOption) {
		this.showPhotoValidationOption = showPhotoValidationOption;
	}

	public boolean isSoftDescriptorVerified() {
		return softDescriptorVerified;
	}

	public void setSoftDescriptorVerified(boolean softDescriptorVerified) {
		this.softDescriptorVerified = softDescriptorVerified;
	}

	public boolean isShowSoftDescriptorValidationOption() {
		return showSoftDescriptorValidationOption;
	}

	public void setShowSoftDescriptorValidationOption(
			boolean showSoftDescriptorValidationOption) {
		this.showSoftDescriptorValidationOption = showSoftDescriptorValidationOption;
	}

	public boolean isVerified() {
		// True when either verification has succeeded; one is enough.
		return softDescriptorVerified || photoVerified;
	}

	public boolean isVerifiable() {
		// True when at least one of the two verification options is to be offered.
		return showPhotoValidationOption || showSoftDescriptorValidationOption;
	}

	/**
	 * Sets a temporary CVC for the card.
	 */
	public void setTempCvc(String cvc) {
		this.tempCvc = cvc;
	}
	
	/**
	 * @return The temporary CVC for the card, if any.
	 */
	public String getTempCvc() {
		return tempCvc;		
	}
	
	/**
	 * @return The {@link NewCard} associated with this card, if any.
	 */
	public NewCard getNewcard() {
		return newcard;
	}
	
	public void setNewcard(NewCard newcard) {
		this.newcard = newcard;
	}
	
    /**
     * These two fields take no part in equals or hashCode, so setting them never changes a card's
     * identity.
     */
    private String tempCvc;
    private NewCard newcard;

    /**
     * Holds the cardholder's name.
     */
    public static final class Cardholder {
        private String name;

        public Cardholder() {
        }

        public Cardholder(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }
    }
}
