/*
 * Builds a confirmation dialog for an order's cross-sell items, with one text line per confirm
 * line. Each line may be followed by an input for the field at the same index: a phone input
 * prefilled from the order's new shopping cart, or a spinner of choices. setConfirmLines and
 * setConfirmFields must be called before the dialog is created. Each input view gets its list
 * index as view id. getConfirmFields and validate later use that id to find the view in the stored
 * dialog, so both work only after onCreateDialog has run.
 */
package com.vellevo.recarga.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.util.FontTextViewLight;
import com.vellevo.recarga.widget.PhoneInput;

import java.util.List;

@SuppressLint("ValidFragment")
public class CrossSellsConfirmDialogFragment extends CustomDialogFragment {

	private final Activity activity;
	private final Order order;
	private List<String> confirmLines;
	private List<Order.CrossSells.Item.Field> confirmFields;
	private GeneralContext generalContext;
	/**
	 * Kept so that getConfirmFields and validate can look up the input views after creation.
	 */
	private Dialog dialog;

	public CrossSellsConfirmDialogFragment(Order order, Activity activity, GeneralContext generalContext) {
		super(R.layout.dialog_cross_sells_confirm);
		this.order = order;
		this.activity = activity;
		this.generalContext = generalContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = super.onCreateDialog(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		LinearLayout bodyContainer = (LinearLayout)dialog.findViewById(R.id.body_pop_open);
		// Lines and fields pair by index. A line with no field at its index, or whose field is
		// neither phone nor choice, gets text only.
		for (int i=0;i<confirmLines.size();i++) {
			String line = confirmLines.get(i);
			FontTextViewLight confirmInfo = new FontTextViewLight(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			confirmInfo.setLayoutParams(lp);
			float size = activity.getResources().getDimension(R.dimen.txtS);
			// getDimension returns pixels and setTextSize takes scaled pixels by default, so
			// dividing by density converts back; for example, 24px at density 2.0 gives 12.
			size = size / getResources().getDisplayMetrics().density;
			confirmInfo.setTextSize(size);
			confirmInfo.setText(line);
			bodyContainer.addView(confirmInfo);
			if (confirmFields != null && i < confirmFields.size()) {
				Order.CrossSells.Item.Field field = confirmFields.get(i);
				if (fieldIsPhone(field)) {
					// phone field
					NewShoppingCart newShoppingCart = order.getShoppingCart().getNewShoppingCart();
					PhoneInput phoneInput = new PhoneInput(activity, generalContext);
					confirmInfo.setLayoutParams(lp);
					phoneInput.setLayoutParams(lp);
					phoneInput.setNumber(newShoppingCart.getCellNumber());
					phoneInput.setCountryCode(newShoppingCart.getCountryCode());
					phoneInput.setId(i);
					bodyContainer.addView(phoneInput);
					phoneInput.handlePhoneInput(dialog);
				} else if (fieldIsChoice(field)) {
					// dropdown
					Spinner spinner = (Spinner)inflater.inflate(R.layout.dialog_cross_sells_spinner, null);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, field.getChoicesLabels());
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Preselects the middle label: 5 labels select index 2, and 4 labels also
					// select index 2.
					spinner.setSelection(field.getChoicesLabels().size() / 2);
					spinner.setId(i);
					spinner.setLayoutParams(lp);
					bodyContainer.addView(spinner);
				}
			}
		}
		return dialog;
	}

	private boolean fieldIsChoice(Order.CrossSells.Item.Field field) {
		return "choice".equals(field.getType());
	}

	private boolean fieldIsPhone(Order.CrossSells.Item.Field field) {
		return "phone".equals(field.getType());
	}

	@Override
	public void setTitle(String title) {
		// A null title falls back to the default subscription confirmation title string.
		if (title == null) title = activity.getString(R.string.confirm_subscription_dialog_title);
		super.setTitle(title);
	}

	public void setConfirmLines(List<String> confirmLines) {
		this.confirmLines = confirmLines;
	}

	public List<String> getConfirmLines() {
		return confirmLines;
	}

	public void setConfirmFields(List<Order.CrossSells.Item.Field> confirmFields) {
		// if there is a phone field, set the number in the field from the new shopping cart
		if (confirmFields != null) {
			for (int i = 0; i < confirmFields.size(); i++) {
				Order.CrossSells.Item.Field field = confirmFields.get(i);
				if (fieldIsPhone(field)) {
					field.setValue(order.getShoppingCart().getNewShoppingCart().getCellNumber());
				}
			}
		}
		this.confirmFields = confirmFields;
	}

	public List<Order.CrossSells.Item.Field> getConfirmFields() {
		// each field's input view has the field's index as its id
		if (confirmFields != null) {
			for (int i = 0; i < confirmFields.size(); i++) {
				Order.CrossSells.Item.Field field = confirmFields.get(i);
				if (fieldIsPhone(field)) {
					PhoneInput phoneInput = (PhoneInput) dialog.findViewById(i);
					field.setValue(phoneInput.getNumber());
				} else if (fieldIsChoice(field)) {
					Spinner spinner = (Spinner) dialog.findViewById(i);
					int position = spinner.getSelectedItemPosition();
					// The spinner position indexes the labels but is used on getChoices, so
					// choices and choice labels must have the same order and length.
					field.setValue(field.getChoices().get(position));
				}
			}
		}
		return confirmFields;
	}

	public boolean validate() {
		// each field's input view has the field's index as its id
		boolean result = true;
		if (confirmFields != null) {
			for (int i = 0; i < confirmFields.size(); i++) {
				Order.CrossSells.Item.Field field = confirmFields.get(i);
				if (fieldIsPhone(field)) {
					PhoneInput phoneInput = (PhoneInput) dialog.findViewById(i);
					// The non-short-circuit &= runs validate on every phone input, even after one
					// has failed, and the result is false if any fails. Choice fields are not
					// checked.
					result &= phoneInput.validate();
				}
			}
		}
		return result;
	}
}
