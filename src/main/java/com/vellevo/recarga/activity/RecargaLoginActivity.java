/*
 * Shows a username and password login screen; a click on the login button checks that both fields
 * are filled, then calls the injected authentication service and, when its promise is done, starts
 * the home screen through the router, with failures passed to the error service. The action bar is
 * hidden, the menu key is swallowed, and a screen touch hides the soft keyboard.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.vellevo.recarga.R;
import com.vellevo.recarga.services.AuthenticationService;

import javax.inject.Inject;

import org.jdeferred.DoneCallback;

public class RecargaLoginActivity extends AbstractActivity {
    @Inject
    AuthenticationService authenticationService;

    private EditText userText,passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_recarga);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        userText=(EditText) findViewById(R.id.username);
        passwordText=(EditText)findViewById(R.id.password);
        Button loginButton=(Button)findViewById(R.id.loginButton_obvatia);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validate()) {
                    // Field text is sent exactly as typed; on a rejected login only the error
                    // service runs and no navigation happens.
                    authenticationService.loginWithRecarga(userText.getText().toString(),passwordText.getText().toString()).then(new DoneCallback<com.obvatia.android.services.AuthenticationService.State>() {
                        @Override
                        public void onDone(com.obvatia.android.services.AuthenticationService.State result) {
                            routerService.startHomeActivity(RecargaLoginActivity.this);
                        }
                    }, errorService);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so no options menu opens; other keys keep the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    protected boolean validate(){
        // The user field is checked first, so with both empty only it shows an error; text of only
        // spaces passes because nothing is trimmed.
        if(userText.getText().toString().equals("")){
            userText.setError(getString(R.string.login_obvatia_user_incomplete));
            return false;
        }
        if(passwordText.getText().toString().equals("")){
            passwordText.setError(getString(R.string.login_obvatia_password_incomplete));
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hide the soft keyboard when the screen is touched
        try
        {
            // Without a focused view the touch is reported as unhandled.
            if(getCurrentFocus()!=null)
            {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        }
        catch(Exception e)
        {
            // A failure here is logged and the touch falls through to return false.
            trackingService.error(e);
        }

        return false;
    }

    @Override
    protected String getActivityName() {
        return "RecargaLogin";
    }
}
