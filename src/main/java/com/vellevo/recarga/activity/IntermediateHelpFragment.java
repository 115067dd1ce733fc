/*
 * Lists a fixed set of Helpshift FAQ shortcuts plus one entry for the full FAQ list. Each tap logs
 * a navigation event and then opens the content through HelpshiftWrapper. The items are built in
 * onCreateView in display order and handed to a SimpleItemAdapter.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.util.HelpshiftWrapper;

import java.util.ArrayList;
import java.util.List;

public class IntermediateHelpFragment extends AbstractRecargaFragment {

    @Override
    protected String getViewName() {
        return "IntermediateHelp";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getText(R.string.action_help);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_intermediate_help, container);

        List<SimpleItemAdapter.SimpleItem> items = new ArrayList<>();

        // Four single questions come first; each shows its title from string resources and opens
        // by its publish id.
        addFAQ(items, "7", getString(R.string.helpshift_faq_id_7));
        addFAQ(items, "81", getString(R.string.helpshift_faq_id_81));
        addFAQ(items, "18", getString(R.string.helpshift_faq_id_18));
        addFAQ(items, "120", getString(R.string.helpshift_faq_id_120));

        // The last item opens the whole FAQ list rather than one question.
        items.add(new SimpleItemAdapter.SimpleItem(getString(R.string.action_help), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackingService.event("Nav", "IntermediateHelp", "ShowFAQs");
                HelpshiftWrapper.showFAQs(getActivity());
            }
        }));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.setAdapter(new SimpleItemAdapter(getActivity(), items, R.layout.list_item_small));

        return view;
    }

    /**
     * The listener captures the id, which also names the tracked event, so id 7 is logged as
     * ShowFAQ-7.
     */
    private void addFAQ(List<SimpleItemAdapter.SimpleItem> items, final String questionPublishId, String title){
        items.add(new SimpleItemAdapter.SimpleItem(title, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackingService.event("Nav", "IntermediateHelp", "ShowFAQ-"+questionPublishId);
                HelpshiftWrapper.showFAQ(getActivity(), questionPublishId);
            }
        }));
    }
}
