/*
 * Shows, in one RecyclerView, the bill details the server returned for a barcode, any extra form
 * fields the bill needs, and a footer action. onAttach takes the UtilityInfo from the host
 * UtilityConfirmationActivity, so the fragment only works inside that activity type. onCreateView
 * merges three adapters into one composite adapter that lays out info items, then fields, then
 * footer. A sectioned adapter wraps it and adds a header before the fields. The IME send action on
 * a field and a footer click both run validateAndSave, and getNewShoppingCart builds the cart from
 * the bill id and its form fields.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FormField;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.widget.FooterAdapter;
import com.vellevo.recarga.widget.FooterViewHolder;
import com.vellevo.recarga.widget.FormFieldAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;
import com.vellevo.recarga.widget.UtilityInfoItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UtilityConfirmationFragment extends AbstractPreShoppingCartFragment {
    /**
     * Set in onAttach, which runs before onCreateView; it is null when the host could not decode
     * its intent.
     */
    private UtilityInfo utilityInfo;

    @Override
    protected String getViewName() {
        return "UtilityConfirmation";
    }

    @Override
    public CharSequence getActionBarTitle(Context ctx) {
        return ctx.getText(R.string.utilities_verify_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_utility_confirmation, container);

        UIUtils.setupUI(getActivity(), view);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);

        // Without bill data, no adapter is set. The error is reported and the screen navigates
        // home.
        if (utilityInfo != null) {
            final UtilityInfoItemAdapter infoAdapter = new UtilityInfoItemAdapter(utilityInfo.getItems());
            List<FormField> extraFields = utilityInfo.getFormFields();
            // A null field list becomes an empty one, so the field adapter and the position
            // arithmetic below work with zero fields.
            if(extraFields == null){
                extraFields = Collections.emptyList();
            }
            fieldAdapter = new FormFieldAdapter(getActivity(), extraFields);
            // The send key on any form field submits, just like the footer.
            fieldAdapter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        validateAndSave();
                        handled = true;
                    }
                    return handled;
                }
            });

            final FooterAdapter<UtilityInfo> footerAdapter = new FooterAdapter<UtilityInfo>(utilityInfo);
            footerAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<UtilityInfo>() {
                @Override
                public void onItemClick(View view, UtilityInfo object) {
                    validateAndSave();
                }
            });

            // Composite adapter: positions run through info items, then form fields, then the
            // footer, each range delegated to its own adapter with a local index.
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // These ids are also passed through as the viewType to each sub-adapter's
                // onCreateViewHolder.
                private final int UTILITY_ITEM_TYPE = 1;
                private final int FIELD_TYPE = 2;
                private final int FOOTER_TYPE = 3;

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder viewHolder = null;

                    switch (viewType){
                        case UTILITY_ITEM_TYPE:
                            viewHolder = infoAdapter.onCreateViewHolder(parent, viewType);
                            break;
                        case FIELD_TYPE:
                            viewHolder = fieldAdapter.onCreateViewHolder(parent, viewType);
                            break;
                        case FOOTER_TYPE:
                            viewHolder = footerAdapter.onCreateViewHolder(parent, viewType);
                            break;
                    }

                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

                    switch (viewHolder.getItemViewType()){
                        case UTILITY_ITEM_TYPE:
                            infoAdapter.onBindViewHolder((SimpleItemViewHolder) viewHolder, position);
                            break;
                        case FIELD_TYPE:
                            // The offsets turn global positions into local ones. With 4 info
                            // items, 2 fields and 1 footer, position 5 binds field index 1 and
                            // position 6 binds footer index 0.
                            fieldAdapter.onBindViewHolder((FormFieldAdapter.ViewHolder) viewHolder, position - infoAdapter.getItemCount());
                            break;
                        case FOOTER_TYPE:
                            footerAdapter.onBindViewHolder((FooterViewHolder) viewHolder, position - (infoAdapter.getItemCount() + fieldAdapter.getItemCount()));
                            break;
                    }
                }

                @Override
                public int getItemCount() {
                    // Recomputed on each call, so the total follows any change in the
                    // sub-adapters' counts.
                    return infoAdapter.getItemCount() + fieldAdapter.getItemCount() + footerAdapter.getItemCount();
                }

                @Override
                public int getItemViewType(int position) {
                    // With 4 info items and 2 fields, positions 0 to 3 are items, 4 and 5 are
                    // fields, and anything from 6 on is footer.
                    return position < infoAdapter.getItemCount() ?
                            UTILITY_ITEM_TYPE :
                            position < (infoAdapter.getItemCount() + fieldAdapter.getItemCount()) ?
                                    FIELD_TYPE : FOOTER_TYPE;
                }
            };

            SimpleSectionedAdapter sectionedAdapter = new SimpleSectionedAdapter(getActivity(), adapter);
            ArrayList<SimpleSectionedAdapter.Section> sections = new ArrayList<SimpleSectionedAdapter.Section>();
            // The header is placed at the index of the first field, right after the info items,
            // and is added only when at least one field exists.
            if ( extraFields != null && !extraFields.isEmpty())
                sections.add(new SimpleSectionedAdapter.Section(infoAdapter.getItemCount(), getString(R.string.utilities_extra_fields_header)));
            sectionedAdapter.setSections(sections);

            recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
            recyclerView.setAdapter(sectionedAdapter);
        } else {
            errorService.onError(R.string.error_msg);
            home();
        }

        return view;
    }

    /**
     * Created only in onCreateView's non-null branch. validate is reached only through listeners
     * set up in that same branch.
     */
    private FormFieldAdapter fieldAdapter;


    /** Validates data and starts the action to save data, if validation passes. */
    private void validateAndSave() {
        if (validate()) {
            save();
        }
    }

    /** Validates data and returns true if valid data was entered, false otherwise.*/
    private boolean validate() {
        // The outcome rests entirely on the field adapter's own checks.
        return fieldAdapter.validate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be UtilityConfirmationActivity; any other host throws
        // ClassCastException.
        utilityInfo = ((UtilityConfirmationActivity)getActivity()).getUtilityInfo();
    }

    @Override
    protected NewShoppingCart getNewShoppingCart() {
        NewShoppingCart shoppingCart = new NewShoppingCart();
        shoppingCart.setBillId(utilityInfo.getId());
        // Passes the raw form-field list from UtilityInfo, which may be null, unlike the adapter,
        // which got an empty list in that case.
        shoppingCart.setExtraFields(utilityInfo.getFormFields());
        return shoppingCart;
    }

    @Override
    protected boolean preloadCreditCards() {
        return true;
    }

    @Override
    protected boolean isOffline() {
        return false;
    }
}
