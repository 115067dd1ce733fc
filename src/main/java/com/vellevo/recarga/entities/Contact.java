/*
 * Serializable contact record holding name, email, phone, photo, contact frequency and account
 * details, plus display flags for list sections. Gson maps the phone from either a "phone" or a
 * "number" key. The copy constructor duplicates every field through the getters, and
 * getDefaultRandomBkg picks a background value lazily and keeps it.
 */
package com.vellevo.recarga.entities;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.vellevo.recarga.util.Utils;

import java.io.Serializable;

public class Contact implements Serializable {

    private String name;
    private String email;
    /**
     * When reading, Gson accepts either "phone" or "number"; when writing, it always uses "phone".
     */
    @SerializedName(value = "phone", alternate = "number")
    private String phone;
    @Expose(serialize = false, deserialize = false)
    private String photoUri;
    /**
     * These are boxed, so an unset value stays null, while the setters take primitives and can
     * never store null.
     */
    private Boolean frequent;
    private Boolean starred;
    private Long lastTimeContacted;
    private String accountType;
    private Uri lookupUri;
    private boolean secondary;
    private boolean sectionFirst;
    private String phoneType;
    /**
     * 0 marks that no background has been chosen yet.
     */
    private int defaultRandomBkg = 0;
    private String androidLookupKey;

    public Contact() {
    }

    /**
     * Boolean and Long values are copied as stored, so null stays null, and the Uri reference is
     * shared. Reading the source's background through its getter picks one for the source if it
     * had none, so both objects then hold the same value.
     */
    public Contact(Contact contact) {
        name = contact.getName();
        email = contact.getEmail();
        phone = contact.getPhone();
        photoUri = contact.getPhotoUri();
        frequent = contact.getFrequent();
        starred = contact.getStarred();
        lastTimeContacted = contact.getLastTimeContacted();
        accountType = contact.getAccountType();
        lookupUri = contact.getLookupUri();
        secondary = contact.isSecondary();
        sectionFirst = contact.isSectionFirst();
        phoneType = contact.getPhoneType();
        defaultRandomBkg = contact.getDefaultRandomBkg();
        androidLookupKey = contact.getAndroidLookupKey();
    }

    public Contact(String name) {
        this.name = name;
    }

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setFrequent(boolean frequent) {
        this.frequent = frequent;
    }

    public Boolean getFrequent() {
        return frequent;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }

    public Long getLastTimeContacted() {
        return lastTimeContacted;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        this.lookupUri = lookupUri;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public boolean isSectionFirst() {
        return sectionFirst;
    }

    public void setSectionFirst(boolean sectionFirst) {
        this.sectionFirst = sectionFirst;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getAndroidLookupKey() {
        return androidLookupKey;
    }

    public void setAndroidLookupKey(String androidLookupKey) {
        this.androidLookupKey = androidLookupKey;
    }

    /**
     * Null fields print as the text "null"; for example, a contact with only a name prints that
     * name followed by three nulls.
     */
    @Override
    public String toString() {
        return getName() + " " + getPhone() + " " + getEmail() + " " + getAccountType();
    }

    /**
     * Draws a value on the first call and caches it. If Utils.getDefaultRandomBkg returns 0, the
     * next call draws again.
     */
    public int getDefaultRandomBkg() {
        if (defaultRandomBkg == 0)
            defaultRandomBkg = Utils.getDefaultRandomBkg();
        return defaultRandomBkg;
    }
}
