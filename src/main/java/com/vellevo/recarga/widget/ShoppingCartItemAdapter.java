/*
 * Binds each cart item into a row with an optional network image, four HTML texts and a control
 * chosen by the item's nullable checked flag. A null flag on a removable item gives a remove
 * button; a non-null flag gives a checkbox. Button taps and checkbox changes call back into
 * ShoppingCartActivity to remove or add the item.
 */
package com.vellevo.recarga.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.ShoppingCart;

import java.util.List;

public class ShoppingCartItemAdapter extends RecyclerViewArrayAdapter<ShoppingCart.Item, ShoppingCartItemViewHolder<ShoppingCart.Item>> {

    protected ShoppingCartActivity context;

	private ImageLoader imageLoader;

	public ShoppingCartItemAdapter(ShoppingCartActivity context, List<ShoppingCart.Item> itemList, ImageLoader imageLoader) {
		super(itemList);
		this.context = context;
		this.imageLoader = imageLoader;
	}

	@Override
    public ShoppingCartItemViewHolder<ShoppingCart.Item> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_list_item, parent, false);
		return new ShoppingCartItemViewHolder<>(view);
	}

	@Override
    public void onBindViewHolder(ShoppingCartItemViewHolder holder, final ShoppingCart.Item item) {

        // Only absolute URIs, meaning ones with a scheme, are loaded; empty or relative values
        // hide the icon. The cast below requires the layout's icon to be a NetworkImageView.
        if (!TextUtils.isEmpty(item.getImage()) && Uri.parse(item.getImage()).isAbsolute()) {
            ((NetworkImageView) holder.icon).setImageUrl(item.getImage(), imageLoader);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        UIUtils.setHtmlTextOrHide(holder.title, item.getTitle());
        UIUtils.setHtmlTextOrHide(holder.summary, item.getDescription());
        UIUtils.setHtmlTextOrHide(holder.content, item.getAmount());
        UIUtils.setHtmlTextOrHide(holder.hint, item.getAmountLabel());

        // Null means the item has no checkbox state, which selects the remove button path instead
        // of the checkbox path.
        Boolean checked = item.isChecked();
        // removeItem gets false from this button and true from the checkbox path.
        if (item.isRemovable() && checked == null) {
            holder.button1.setVisibility(View.VISIBLE);
            holder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.removeItem(item, false);
                }
            });
        } else {
            holder.button1.setVisibility(View.GONE);
        }

        final CheckBox checkBox = holder.checkBox;
        LinearLayout checkboxLayout = holder.checkBoxLayout;

        if (checked != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkboxLayout.setVisibility(View.VISIBLE);
            // The previous listener is cleared before setChecked, so restoring a recycled row's
            // state cannot fire another item's add or remove.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setEnabled(true);
            checkBox.setChecked(checked);
            // A removable item toggles freely: unchecking removes it and checking adds it again.
            if (item.isRemovable()) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            context.removeItem(item, true);
                        } else {
                            context.addProduct(item);
                        }
                    }
                });
            } else {
                // A non-removable item that is already checked is locked. An unchecked one can be
                // checked once, after which the box disables itself so it cannot be unchecked.
                if (checked) {
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                context.addProduct(item);
                                checkBox.setEnabled(false);
                            }
                        }
                    });
                }
            }
        } else {
            checkBox.setVisibility(View.GONE);
            checkboxLayout.setVisibility(View.GONE);
        }

		// Hidden for plain cart items; ShoppingCartProductAdapter shows it after calling this
		// method.
		holder.button2.setVisibility(View.GONE);
	}
}
