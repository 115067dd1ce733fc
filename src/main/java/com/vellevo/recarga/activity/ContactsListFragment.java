/*
 * Shows a list of contacts that the hosting screen's invite callback loads asynchronously, and
 * sends either one tapped contact or a multi-selection back through that callback. Boolean
 * fragment arguments, keyed by the constants below, switch on the loading image, multi-selection,
 * search, the two headers and section separators. onCreate builds the image loader and selector,
 * onCreateView wires the select-all checkbox, and onActivityCreated builds the adapters and starts
 * the load. After each change, sync brings the select-all checkbox and the title in line with the
 * selector. The invite callback must be set before onActivityCreated, because get() is called on
 * it there without a null check.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.ContactsAdapter;
import com.vellevo.recarga.widget.MultiSelector;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdeferred.DoneCallback;

/**
 * Subclasses supply the layout, which must contain recyclerview, toggle_select_checkbox,
 * select_all_header and win_credit_header; the activity itself must contain
 * win_credit_contact_progress.
 */
public abstract class ContactsListFragment extends AbstractRecargaFragment {

    public static final String CONTACT_LOADING_IMG = "com.vellevo.recarga.ContactLoadingImg";
    public static final String MULTI_SELECTION = "com.vellevo.recarga.MultiSelection";
    public static final String SEARCHABLE = "com.vellevo.recarga.Searchable";
    public static final String SELECT_ALL_HEADER = "com.vellevo.recarga.SelectAllHeader";
    /**
     * Unlike the other keys, this one is read as an int extra from the activity's intent, not from
     * the fragment arguments.
     */
    public static final String SELECT_COUNT = "com.vellevo.recarga.SelectCount";
    public static final String SECTION_SEPARATOR = "com.vellevo.recarga.SectionSeparator";
    public static final String WIN_CREDIT_HEADER = "com.vellevo.recarga.WinCreditHeader";
    private ContactImageLoader mImageLoader;
    private RecyclerView recyclerView;
    private CheckBox toggleSelectView;
    private ContactsAdapter contactsAdapter;
    private SearchView searchView;
    protected ShareService.InviteCallback inviteCallback;
    private List<Contact> contacts;
    private MultiSelector<Contact> multiSelector;
    private SimpleSectionedAdapter sectionedAdapter;
    /**
     * Starts empty and is handed to the sectioned adapter as is; nothing in this class adds
     * sections.
     */
    private List<SimpleSectionedAdapter.Section> sections = new ArrayList<SimpleSectionedAdapter.Section>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null view name leaves the monitoring interaction name unchanged.
        String viewName = getViewName();
        if (viewName != null) {
            NewRelic.setInteractionName(viewName);
        }

        ((RecargaApplication) getActivity().getApplication()).inject(this);

        setHasOptionsMenu(true);

        mImageLoader = new ContactImageLoader(getActivity()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Returns null instead of decoding once the fragment is detached or its activity
                // is finishing, so no bitmap is produced for a dead screen.
                return (!ContactsListFragment.this.isAdded() || ContactsListFragment.this.getActivity() == null
                        || ContactsListFragment.this.getActivity().isFinishing()) ? null : super.processBitmap(data);
            }
        };

        // getArguments() must be non-null here and in the later lifecycle methods; a missing key
        // reads as false.
        if (getArguments().getBoolean(CONTACT_LOADING_IMG)){
            mImageLoader.setLoadingImage(R.drawable.ic_account_circle_white_36dp);
        }

        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        multiSelector = new MultiSelector<Contact>();
        // With MULTI_SELECTION false, the list runs in single-tap mode: a tap invites that contact
        // at once.
        multiSelector.setSelectable(getArguments().getBoolean(MULTI_SELECTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, getLayoutResource(), container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        toggleSelectView = (CheckBox) view.findViewById(R.id.toggle_select_checkbox);
        toggleSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already flipped the box, so its new state is applied to every item
                // in the adapter; after a search that is only the filtered rows.
                boolean selected = toggleSelectView.isChecked();
                for (int i = 0; i < contactsAdapter.getItemCount(); i++) {
                    Contact contact = contactsAdapter.getItem(i);
                    multiSelector.setSelected(contact, selected);
                }
                contactsAdapter.notifyDataSetChanged();
                sync();
            }
        });

        View selectAllHeader = view.findViewById(R.id.select_all_header);
        View winCreditHeader = view.findViewById(R.id.win_credit_header);

        selectAllHeader.setVisibility((getArguments().getBoolean(SELECT_ALL_HEADER)) ? View.VISIBLE : View.GONE);
        winCreditHeader.setVisibility((getArguments().getBoolean(WIN_CREDIT_HEADER)) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the activity does not implement the callback, the value passed to setInviteCallback
        // is kept.
        if (getActivity() instanceof ShareService.InviteCallback) {
            this.inviteCallback = (ShareService.InviteCallback) getActivity();
        }

        // The progress view is looked up in the activity's layout, not in this fragment's view.
        final View progressView = getActivity().findViewById(R.id.win_credit_contact_progress);
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        contactsAdapter = new ContactsAdapter(recyclerView.getContext(), mImageLoader, multiSelector);
        contactsAdapter.setShowSeparator(getArguments().getBoolean(SECTION_SEPARATOR));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // In multi-select mode a tap only refreshes the checkbox and title, and no listener is set
        // when there is no action bar.
        if (multiSelector.isSelectable()) {
            if (actionBar != null) {
                contactsAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<Contact>() {
                    @Override
                    public void onItemClick(View view, Contact contact) {
                        sync();
                    }
                });
            }
        } else {
            contactsAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<Contact>() {
                @Override
                public void onItemClick(View view, Contact contact) {
                    invite(contact);
                }
            });
        }

        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        sectionedAdapter = new SimpleSectionedAdapter(getActivity(), contactsAdapter);
        sectionedAdapter.setSections(sections);
        recyclerView.setAdapter(sectionedAdapter);

        inviteCallback.get().then(new DoneCallback<List<Contact>>() {
            @Override
            public void onDone(List<Contact> result) {
                // Skips the update if the screen is gone by the time the load finishes.
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()){
                    contacts = result;
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Items and selections are reset before refilling, so a repeated load does not
                    // duplicate rows or keep stale picks.
                    contactsAdapter.getItems().clear();
                    multiSelector.clearSelections();
                    contactsAdapter.getItems().addAll(contacts);
                    //Select N contacts after retrieve
                    int selectCount = getActivity().getIntent().getIntExtra(SELECT_COUNT, 12);
                    // The first N contacts are preselected, with N taken from the intent and
                    // capped by the list size. For example, 30 contacts and no extra select 12,
                    // while 5 contacts select all 5.
                    int maxSelectCount = Math.min(selectCount, contacts.size());
                    for (int i = 0; i < maxSelectCount; i++) {
                        Contact contact = contacts.get(i);
                        multiSelector.setSelected(contact, true);
                    }
                    // Text typed into search before the load finished is applied to the new list.
                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())){
                        handleSearch(searchView.getQuery().toString());
                    }
                    contactsAdapter.notifyDataSetChanged();
                    sync();
                }
            }
        }, new org.jdeferred.FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable e) {
                errorService.onFail(e);
                // On failure only the spinner is hidden; the list stays hidden.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    protected void invite(){
        invite(null);
    }

    /**
     * A given contact is invited alone; otherwise the selection is. An empty selection closes the
     * activity without setting a result; otherwise the selection is copied into a list and sent.
     */
    protected void invite(Contact contact){
        // A passed contact is sent alone. Otherwise the whole selection is sent, including
        // contacts hidden by the current search filter.
        Set<Contact> selectedItems = contact != null ? Collections.singleton(contact) : multiSelector.getSelectedItems();
        if (selectedItems.isEmpty()) {
            getActivity().finish();
        } else {
            startProgress();
            // The set is copied into a new ArrayList, so the callback gets a list separate from
            // the selector's set.
            inviteCallback.invite(new ArrayList<Contact>(selectedItems)).then(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // On success the activity closes with RESULT_OK. On failure the progress stops
                    // and the user stays on the list.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()){
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }, new org.jdeferred.FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable e) {
                    stopProgress();
                    errorService.onFail(e);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.setPauseWork(false);
    }

    protected void sync(){
        // The count covers every selected contact, not only the visible ones.
        final int size = multiSelector.getSelectedItems().size();

        // sync can run from onCreateOptionsMenu before onCreateView or onActivityCreated have set
        // these fields.
        if (toggleSelectView != null && contactsAdapter != null){
            // The box is checked only when the adapter is non-empty and all of its current rows
            // are selected; an empty list leaves it unchecked.
            boolean checked = contactsAdapter.getItemCount() > 0 && multiSelector.getSelectedItems()
                    .containsAll(contactsAdapter.getItems());
            // setChecked is called only when the state differs.
            if (checked != toggleSelectView.isChecked()){
                toggleSelectView.setChecked(checked);
            }
        }

        syncTitle(multiSelector.isSelectable(), size);
    }

    protected void syncTitle(boolean multiSelect, int selectCount){
        CharSequence title = getActionBarTitle(getActivity(), multiSelect, selectCount);
        // A null title leaves both the action bar and the search hint untouched.
        if (title != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
            if (searchView != null) {
                // The title replaces the fixed hint set in onCreateOptionsMenu.
                searchView.setQueryHint(title);
            }
        }
    }

    /**
     * The default ignores both selection arguments; a subclass can override this to show, for
     * example, the selected count.
     */
    public CharSequence getActionBarTitle(Context context, boolean multiSelect, int selectCount){
        return super.getActionBarTitle(context);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            inflater.inflate(R.menu.contact_list, menu);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            final MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search item is hidden unless SEARCHABLE is true, but its view is still
            // configured.
            searchItem.setVisible(getArguments().getBoolean(SEARCHABLE, false));
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.wincredit_contacts_select_contacts_title));
            // Each keystroke refilters the list. Submit returns false, leaving the search view's
            // default submit handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    handleSearch(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });

            final MenuItem sendItem = menu.findItem(R.id.action_send);
            // Send appears only in multi-select mode.
            sendItem.setVisible(multiSelector.isSelectable());
            View actionView = MenuItemCompat.getActionView(sendItem);
            if (actionView != null) {
                // A custom action view does not raise onOptionsItemSelected by itself, so its
                // click is routed there to reach the send case.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(sendItem);
                    }
                });
            }
            // Runs after the hint is set, so a non-null title replaces it.
            sync();
        }
    }

    private void handleSearch(String query){
        // Filtering always starts from the full loaded list, not from the adapter's current rows,
        // so narrowing and widening the query both work.
        List<Contact> filter = Utils.filter(contacts, query);
        contactsAdapter.animateTo(filter);
        contactsAdapter.notifyDataSetChanged();
        // Scrolls back to the top only when there are rows to show.
        if (!filter.isEmpty()) {
            recyclerView.scrollToPosition(0);
        }
        sync();
        // Once a search has run, the separator follows the query and no longer follows the
        // SECTION_SEPARATOR argument: it is shown for empty text and hidden otherwise.
        if (!TextUtils.isEmpty(query)) {
            contactsAdapter.setShowSeparator(false);
        } else {
            contactsAdapter.setShowSeparator(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_send:
                // Sends the current selection; an empty selection just closes the activity.
                invite();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * An alternative to the activity implementing the callback. It must be called before
     * onActivityCreated, and an implementing activity takes its place there.
     */
    public void setInviteCallback(ShareService.InviteCallback inviteCallback) {
        this.inviteCallback = inviteCallback;
    }

    /**
     * Resource that will be associated with this fragment.
     * @return a layout resource id
     */
    protected abstract int getLayoutResource();
}
