/*
 * Shows a list of email addresses in a dialog. When one is tapped, it is returned to the target
 * fragment as an activity result and the dialog closes.
 */
package com.vellevo.recarga.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.widget.MyEmailsAdapter;

import java.util.List;

public class ChangeEmailDialogFragment extends CustomDialogFragment {
	private List<String> emails;
	private ListView listView;

	public ChangeEmailDialogFragment() {
		super(R.layout.dialog_change_email);
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// With a null or empty list, the dialog is returned without wiring the list view.
		// setEmails must be called before the dialog is created for any rows to show.
		if (emails != null && emails.size() > 0) {
			listView = (ListView)dialog.findViewById(R.id.detected_emails_list);
			final ArrayAdapter<String> adapter = new MyEmailsAdapter(getActivity(), R.layout.simple_text_view_item, emails);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					// send the selected email back to the target fragment
					Intent intent = new Intent();
					intent.putExtra("selected_email", adapter.getItem(position));
					// The target fragment and request code must have been set with
					// setTargetFragment. The chosen address travels under the selected_email
					// extra, with RESULT_OK.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dialog.dismiss();
				}
			});
		}

		return dialog;
	}
}
