/*
 * Stored payment card as the app holds it, converted to and from the payment library's Card. The
 * Card constructor and toCard copy the same fields in opposite directions, with adaptType and
 * adaptBrand translating between the library's brand enum and the short type codes in the
 * constants. Equality and hashing go by the numeric id when it is set, and by identity otherwise.
 * A card built with fakeAdd true stands for the add-card entry and changes only the text that
 * getDescription returns.
 */
package com.vellevo.recarga.entities;

import android.content.Context;

import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.recarga.R;

public class CreditCard {
    /**
     * These are the type codes stored in type; they match the strings that adaptType returns and
     * adaptBrand accepts.
     */
    public static final String VISA = "V";
    public static final String AMEX = "A";
    public static final String MASTERCARD = "M";
    public static final String DISCOVER = "D";
    public static final String JCB = "J";
    /**
     * Filled by the Card constructor but not written back by toCard, so it does not survive a
     * round trip.
     */
    private NewCard newCard;
    public static final String ELO = "ELO";
    public static final String AURA = "AURA";
    public static final String HIPER = "HIPER";
    public static final String HIPERCARD = "HIPERCARD";
    public static final String MAIS = "CARTAO_MAIS";


    private Long id;
    private String expirationDate;
    /**
     * Starts true; neither conversion touches it.
     */
    private Boolean csc = true;
    private String last4;
    private String name;
    private String cardHolderName;
    private String token;
    private String type;
    private boolean debit;
    private boolean photoVerified = false;
    private boolean showPhotoValidationOption = false;
    private boolean softDescriptorVerified = false;
    private boolean showSoftDescriptorValidationOption = false;
    /**
     * When true, getDescription returns the add-card label instead of the card label.
     */
    private boolean fakeAdd;

    public CreditCard() {
    }

    /**
     * customerCardId must be numeric, because Long.parseLong throws on any other text. csc is not
     * read from the Card and keeps its default.
     */
    public CreditCard(Card card) {
        if (card.getCustomerCardId() != null) {
            setId(Long.parseLong(card.getCustomerCardId()));
        }
        setNewCard(card.getNewcard());
        if (card.getCardholder() != null) {
            setCardHolderName(card.getCardholder().getName());
        }
        setLast4(card.getLast4());
        setExpirationDate(card.getExpiryDate());
        setToken(card.getToken());
        // Set directly rather than through a setter; a null brand gives a null type.
        this.type = adaptType(card.getBrand());
        // Only a DEBIT type sets debit. Any other type, including null, reads as not debit and
        // comes back as CREDIT from toCard.
        setDebit(card.getType() == AbstractCard.Type.DEBIT);
        setName(card.getBrandName());
        setPhotoVerified(card.isPhotoVerified());
        setSoftDescriptorVerified(card.isSoftDescriptorVerified());
        setShowPhotoValidationOption(card.isShowPhotoValidationOption());
        setShowSoftDescriptorValidationOption(card.isShowSoftDescriptorValidationOption());
    }

    public CreditCard(boolean fakeAdd) {
        this.fakeAdd = fakeAdd;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Boolean getCsc() {
        return csc;
    }

    public void setCsc(Boolean csc) {
        this.csc = csc;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    /**
     * For example, last4 "1234" gives the card label, a space and "1234"; a null last4 prints as
     * "null".
     */
    public String getDescription(Context context) {
        if (fakeAdd) {
            return context.getString(R.string.shopping_cart_credit_cart_add);
        }
        return context.getResources().getString(R.string.shopping_cart_credit_card_label) + " " + getLast4();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * An id of 42 becomes customerCardId "42". A card holder object is created even when the name
     * is null, and a null type gives a null brand.
     */
    public Card toCard() {
        Card card = new Card();
        if (id != null) {
            card.setCustomerCardId(id.toString());
        }
        card.setCardholder(new Card.Cardholder(cardHolderName));
        card.setLast4(last4);
        card.setExpiryDate(expirationDate);
        card.setType(debit ? AbstractCard.Type.DEBIT : AbstractCard.Type.CREDIT);
        card.setBrand(adaptBrand(type));
        card.setBrandName(name);
        card.setToken(token);
        card.setPhotoVerified(photoVerified);
        card.setSoftDescriptorVerified(softDescriptorVerified);
        card.setShowPhotoValidationOption(showPhotoValidationOption);
        card.setShowSoftDescriptorValidationOption(showSoftDescriptorValidationOption);
        return card;
    }

    /**
     * Maps each listed brand to its code, for example MASTERCARD to "M" and CARTAO_MAIS to
     * "CARTAO_MAIS". A null brand, or one not in the switch, returns null.
     */
    static String adaptType(AbstractCard.Brand brand) {
        if (brand != null) {
            switch (brand) {
                case VISA:
                    return "V";
                case AMEX:
                    return "A";
                case MASTERCARD:
                    return "M";
                case ELO:
                    return "ELO";
                case AURA:
                    return "AURA";
                case DISCOVER:
                    return "D";
                case JCB:
                    return "J";
                case HIPER:
                    return "HIPER";
                case HIPERCARD:
                    return "HIPERCARD";
                case CARTAO_MAIS:
                    return MAIS;

            }
        }
        return null;
    }

    /**
     * Matches exactly and case-sensitively against the same codes, so "V" gives VISA but "v" or an
     * unknown code gives null.
     */
    static AbstractCard.Brand adaptBrand(String type) {
        if (type != null) {
            if (type.equals("V")) {
                return AbstractCard.Brand.VISA;
            } else if (type.equals("A")) {
                return AbstractCard.Brand.AMEX;
            } else if (type.equals("M")) {
                return AbstractCard.Brand.MASTERCARD;
            } else if (type.equals("ELO")) {
                return AbstractCard.Brand.ELO;
            } else if (type.equals("AURA")) {
                return AbstractCard.Brand.AURA;
            } else if (type.equals("D")) {
                return AbstractCard.Brand.DISCOVER;
            } else if (type.equals("J")) {
                return AbstractCard.Brand.JCB;
            } else if (type.equals("HIPER")) {
                return AbstractCard.Brand.HIPER;
            } else if (type.equals("HIPERCARD")) {
                return AbstractCard.Brand.HIPERCARD;
            } else if (type.equals("CARTAO_MAIS")) {
                return AbstractCard.Brand.CARTAO_MAIS;
            }

        }
        return null;
    }

    /**
     * Two cards with the same id are equal whatever their other fields. A card with an id never
     * equals one without, and two cards without ids are equal only when they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CreditCard) {
            if (id != null) {
                return id.equals(((CreditCard) obj).id);
            } else {
                if (((CreditCard) obj).id == null) {
                    return super.equals(obj);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Consistent with equals: the same id gives the same hash, and a missing id falls back to the
     * identity hash. Changing the id with setId while the card sits in a hash set or map therefore
     * breaks lookup.
     */
    @Override
    public int hashCode() {
        if (id != null) {
            return id.hashCode();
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

    public void setShowSoftDescriptorValidationOption(boolean showSoftDescriptorValidationOption) {
        this.showSoftDescriptorValidationOption = showSoftDescriptorValidationOption;
    }

    /**
     * True when either verification flag is set.
     */
    public boolean isVerified() {
        return softDescriptorVerified || photoVerified;
    }

    /**
     * True when either validation option is offered, whether or not the card is already verified.
     */
    public boolean isVerifiable() {
        return showPhotoValidationOption || showSoftDescriptorValidationOption;
    }

    public boolean isDebit() {
        return debit;
    }

    public void setDebit(boolean debit) {
        this.debit = debit;
    }

    public NewCard getNewCard() {
        return newCard;
    }

    public void setNewCard(NewCard newCard) {
        this.newCard = newCard;
    }
}
