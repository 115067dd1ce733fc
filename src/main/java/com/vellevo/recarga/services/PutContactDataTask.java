package com.vellevo.recarga.services;

import com.vellevo.recarga.entities.Contact;

/**
 * Sends the contact data that fillContactData found on the device to the server. Nobody waits on
 * the answer; a failure is only reported (FillContactDataFailCallback).
 */
class PutContactDataTask implements Runnable {

    final UserService userService;
    final Contact contact;
    final String source;

    PutContactDataTask(UserService userService, Contact contact, String source) {
        this.userService = userService;
        this.contact = contact;
        this.source = source;
    }

    @Override
    public void run() {
        userService.putContactData(contact, source).fail(new FillContactDataFailCallback(this));
    }
}
