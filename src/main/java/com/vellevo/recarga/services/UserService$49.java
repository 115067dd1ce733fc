package com.vellevo.recarga.services;

import com.vellevo.recarga.entities.Contact;

/**
 * Sends the contact data that fillContactData found on the device to the server. Nobody waits on
 * the answer; a failure is only reported (FillContactDataFailCallback).
 */
class UserService$49 implements Runnable {

    final UserService this$0;
    final Contact val$contact;
    final String val$source;

    UserService$49(UserService this$0, Contact contact, String source) {
        this.this$0 = this$0;
        this.val$contact = contact;
        this.val$source = source;
    }

    @Override
    public void run() {
        this$0.putContactData(val$contact, val$source).fail(new FillContactDataFailCallback(this));
    }
}
