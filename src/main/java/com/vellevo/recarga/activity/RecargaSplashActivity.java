/*
 * Sends a logged-in user on to the inherited home start, and anyone else to the login screen.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;

public class RecargaSplashActivity extends SplashActivity {
    @Override
    protected void startHomeActivity(Intent intent) {
        if(authenticationService.isLogged()) {
            super.startHomeActivity(intent);
        }else{
            startActivity(new Intent(this, RecargaLoginActivity.class));
        }
    }
}
