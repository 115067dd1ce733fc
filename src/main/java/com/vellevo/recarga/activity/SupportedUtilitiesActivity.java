package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Utility;
import com.vellevo.recarga.widget.LogoItemAdapter;

import java.util.List;

/**
 * Read-only list of the utility companies whose bills can be paid. The router passes the list as
 * JSON under Utility's class name.
 */
public class SupportedUtilitiesActivity extends AbstractActivity {

    @Inject
    ImageLoader imageLoader;

    @Override
    protected String getActivityName() {
        return "SupportedUtilities";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_generic_recyclerview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.supported_utilities_title);
        }

        List<Utility> utilities = preferencesService.fromJson(getIntent().getStringExtra(Utility.class.getName()),
                new TypeToken<List<Utility>>() {}.getType());

        // Without a list there is nothing to show: the error is reported and the screen closes.
        if (utilities == null) {
            errorService.onError(R.string.error_msg);
            finish();
            return;
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LogoItemAdapter<Utility>(this, utilities, imageLoader, R.layout.list_item, false));
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}
