package com.vellevo.recarga.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Pass-through to the system phone picker. It returns the picker's result (the chosen phone's
 * data Uri) to its caller and finishes. It never needs login, so the sign-up phone form can use it.
 */
public class AddressBookActivity extends AbstractRecargaActivity {

    private static final int PICK_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_PHONE);
            } catch (ActivityNotFoundException e) {
                trackingService.error("AddressBook", e);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHONE) {
            setResult(resultCode, data);
            finish();
        }
    }
}
