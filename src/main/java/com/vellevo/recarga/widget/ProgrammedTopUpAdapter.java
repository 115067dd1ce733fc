/*
 * Lists programmed top-ups, replacing the row at the last position with a button that starts a new
 * one. Other rows reuse a list_item view whose ViewHolder is kept in its tag. ViewHolderPopulator
 * fills each row's title and details with fallbacks.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.util.Utils;

public class ProgrammedTopUpAdapter extends ArrayAdapter<ProgrammedTopUp> {

    private View.OnClickListener newProgrammedTopUpListener;

    /**
     * Holds the button of the most recently built add row.
     */
    private Button button;
    private ViewHolderPopulator populator;

    public ProgrammedTopUpAdapter(Context context, int textViewResourceId, View.OnClickListener newProgrammedTopUpListener) {
        super(context, textViewResourceId);
        this.newProgrammedTopUpListener = newProgrammedTopUpListener;
        this.populator = new ViewHolderPopulator(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        LayoutInflater inflater;
        // The last position always shows the add button, so whatever item sits there is never
        // displayed. Its view is inflated anew each time and tagged with the Button.
        if (position == getCount() - 1) {
            inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_progtopup_add_button, parent, false);
            button = (Button)view.findViewById(R.id.progtopup_button_new);
            button.setOnClickListener(newProgrammedTopUpListener);
            view.setTag(button);
            return view;
        } else if (view == null || view.getTag() != null && view.getTag() instanceof Button) {
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item, parent, false);
        }

        holder = (ViewHolder)view.getTag();
        // A new view has no tag yet; its holder is built and its icon hidden only once.
        if (holder == null) {
            holder = new ViewHolder();
            holder.cellnumber = (TextView)view.findViewById(android.R.id.title);
            holder.details = (TextView)view.findViewById(android.R.id.summary);
            view.findViewById(android.R.id.icon).setVisibility(View.GONE);
            view.setTag(holder);
        }

        ProgrammedTopUp topup = getItem(position);
        populator.populate(holder, topup);

        return view;
    }

    class ViewHolder {
        TextView cellnumber;
        TextView details;
    }

    class ViewHolderPopulator {
        private Context context;

        public ViewHolderPopulator(Context context) {
            this.context = context;
        }

        public void populate(ViewHolder vh, ProgrammedTopUp topup) {
            // The title falls back from the wallet title to the message to the formatted
            // cellphone; details fall back to formatted details when empty.
            if (topup.isTargetWallet()) {
                vh.cellnumber.setText(getContext().getString(R.string.progtopup_target_wallet_title));
            } else if(!TextUtils.isEmpty(topup.getMessage())) {
                vh.cellnumber.setText(topup.getMessage());
            } else {
                vh.cellnumber.setText(Utils.prettyPrintCellphone(topup));
            }

            if (!TextUtils.isEmpty(topup.getDetails())) {
                vh.details.setText(topup.getDetails());
            } else {
                vh.details.setText(Utils.prettyPrintDetails(getContext(), topup));
            }
        }
    }
}
