package com.vellevo.recarga.entities;

/**
 * Personal data kept for identity checks. Fields left null are not changed by an update, so a
 * profile holding only an address updates just the address. birthdate is text in the server's
 * date format.
 */
public class UserProfile {

    private String firstName;
    private String lastName;
    private String mothersName;
    private String birthdate;
    private Document document;
    private Phone phone;
    private Address address;

    public UserProfile() {
    }

    /**
     * Copies the profile so that its document and phone can be edited without touching the
     * original. The address is shared, since it is only ever replaced, not edited.
     */
    public UserProfile(UserProfile profile) {
        this.firstName = profile.getFirstName();
        this.lastName = profile.getLastName();
        this.mothersName = profile.getMothersName();
        this.birthdate = profile.getBirthdate();
        this.document = profile.getDocument() != null ? new Document(profile.getDocument()) : null;
        if (profile.getPhone() != null) {
            this.phone = new Phone();
            this.phone.setNumber(profile.getPhone().getNumber());
            this.phone.setAreaCode(profile.getPhone().getAreaCode());
            this.phone.setCountryCode(profile.getPhone().getCountryCode());
        }
        this.address = profile.getAddress();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMothersName() {
        return mothersName;
    }

    public void setMothersName(String mothersName) {
        this.mothersName = mothersName;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Phone getPhone() {
        return phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
