/*
 * Renders a list of FormField entries as TextInputLayout inputs, each with an error line below it.
 * Typing writes the value back into the holder's current FormField through a TextWatcher set up
 * once per holder. validate marks empty required fields with an error and clears stale errors,
 * then rebinds every holder ever created so the messages appear without an adapter notification.
 * An editor action listener must be set before binding for fields to get Next/Done IME actions.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FormField;

import java.util.ArrayList;
import java.util.List;

public class FormFieldAdapter extends RecyclerViewArrayAdapter<FormField, FormFieldAdapter.ViewHolder<FormField>> {

    protected Context context;
    private TextView.OnEditorActionListener onEditorActionListener;
    /**
     * Every holder created so far. Entries are never removed, so refreshHolders rebinds all of
     * them, including ones scrolled out of view.
     */
    protected List<ViewHolder> holders = new ArrayList<>();

    public FormFieldAdapter(Context context, List<FormField> listItens) {
        super(listItens);
        this.context = context;
    }

    public TextView.OnEditorActionListener getOnEditorActionListener() {
        return onEditorActionListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    @Override
    public ViewHolder<FormField> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_field, parent, false);
        ViewHolder<FormField> viewHolder = new ViewHolder<>(view);

        holders.add(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder<FormField> holder, FormField item) {
        holder.labelText.setTag(item.getLabel());
        holder.labelText.setHint(item.getLabel());
        // setText fires the holder's watcher, which hides the error line. The error block below
        // therefore has to run after this line, or a freshly shown error would be hidden.
        holder.labelText.getEditText().setText(item.getValue());

        // Only the exact type "number" gets a numeric keyboard; null or any other type gets plain
        // text.
        if (item.getType() != null && item.getType().equals("number")) {
            holder.labelText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            holder.labelText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        }

        if (onEditorActionListener != null) {
            holder.labelText.getEditText().setOnEditorActionListener(onEditorActionListener);
            // The field equal to the last item gets Done and the others get Next; with three
            // fields, only the third shows Done. Because equals is used, an earlier field equal to
            // the last one would also get Done.
            if (item.equals(getItems().get(getItemCount() - 1))) {
                holder.labelText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                holder.labelText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        }

        if (item.hasError()){
            holder.errorText.setText(item.getError());
            holder.errorText.setVisibility(View.VISIBLE);
        } else{
            holder.errorText.setText(null);
            holder.errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with [required and empty, optional with an old error], the first field gets the
     * required message, the second is cleared, the holders are rebound and false is returned. When
     * nothing changes, no rebind happens.
     */
    public boolean validate() {
        boolean isValid = true;
        boolean shouldRefresh = false;

        for (int i=0; i<getItemCount(); i++)
        {
            FormField item = getItem(i);

            if (item.getRequired() && TextUtils.isEmpty(item.getValue())) {
                item.setError(context.getString(R.string.form_field_required));
                isValid = false;
            } else if (item.hasError()){
                item.setError(null);
                shouldRefresh = true;
            }
        }

        if (!isValid || shouldRefresh) {
            refreshHolders();
        }

        return isValid;
    }

    /**
     * Calls onBindViewHolder directly with each holder's own item rather than notifying the
     * adapter.
     */
    private void refreshHolders() {
        for (ViewHolder holder : holders) {
            onBindViewHolder(holder, (FormField) holder.item);
        }
    }

    public static class ViewHolder<I> extends RecyclerViewArrayAdapter.ItemViewHolder<I>  {

        public final TextInputLayout labelText;
        public final TextView errorText;

        public ViewHolder(View view) {
            super(view, false);
            labelText = (TextInputLayout) view.findViewById(R.id.form_field);
            errorText = (TextView) view.findViewById(R.id.form_field_error);

            // The watcher reads the holder's item at each edit, so it follows rebinding to a new
            // field. An edit hides the error line at once, but the FormField keeps its error until
            // the next validate.
            labelText.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    FormField field = (FormField) item;
                    field.setValue(s.toString());
                    errorText.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
