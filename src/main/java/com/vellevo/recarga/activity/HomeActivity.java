/*
 * Start screen of the app. It hosts HomeFragment in the drawer shell with the new-recharge item
 * selected, loads the exit-dialog settings from the general context, and starts an intent that
 * arrives marshalled into its launch intent. Back either shows an exit confirmation or records the
 * app close and leaves.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.ExitDialogConfig;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.DoneCallback;

import javax.inject.Inject;

public class HomeActivity extends AbstractDrawerActivity {

    @Inject
    ContextService contextService;

    private ExitDialogConfig exitDialogConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // exitDialogConfig stays null until this promise resolves, so a back press before then
        // passes null to Utils.showExitDialog.
        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                HomeActivity.this.exitDialogConfig = generalContext.getExitDialogConfig();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // The byte extra is a marshalled Intent: it is unmarshalled, rewound to position 0 so
            // reading starts at the beginning, and rebuilt; the parcel is recycled whether or not
            // the extra was present.
            Parcel parcel = Parcel.obtain();
            byte[] b = intent.getByteArrayExtra(RouterService.EXTRA_SERIALIZED_INTENT);
            if (b != null) {
                parcel.unmarshall(b, 0, b.length);
                parcel.setDataPosition(0);
                Intent deserializedIntent = new Intent();
                deserializedIntent.readFromParcel(parcel);
                startActivity(deserializedIntent);
            }
            parcel.recycle();
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new HomeFragment();
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_newrecharge;
    }

    @Override
    public void onBackPressed() {
        boolean shouldShowDialog = false;
        // A finishing activity never shows the dialog and goes straight to the close path.
        if (!isFinishing()) {
            shouldShowDialog = Utils.showExitDialog(preferencesService, exitDialogConfig);
        }

        if (shouldShowDialog) {
            // show confirmation dialog
            new DialogHelper(this).showExitDialog();
            // Stores through preferencesService that the exit dialog was just shown.
            preferencesService.setExitDialogLastSeen();
        } else {
            trackingService.trackAppClose();
            super.onBackPressed();
        }
    }
}
