/*
 * Shows the recharge screen's list of phones and contacts and routes a chosen entry toward topping
 * it up. User phones and address-book contacts load in parallel through userService and
 * shareService. Each result is split on a background task into a shared ListsWrapper of SIM
 * phones, recent phones, favorites and all contacts. A copy of that wrapper is rendered through
 * one RecyclerView adapter that chains five sub-adapters under section headers. Clicking a contact
 * resolves and validates its number before opening the providers or prices screen, and invalid,
 * failed or empty cases fall back to the new-phone screen. The NewPhone read from the arguments,
 * when international, filters the lists and is copied into each NewPhone sent onward.
 */
package com.vellevo.recarga.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.RegexValidation;
import com.vellevo.recarga.services.PhoneNumberService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.ImageCache;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.ContactsAdapter;
import com.vellevo.recarga.widget.FullItemViewHolder;
import com.vellevo.recarga.widget.PhonesAdapter;
import com.vellevo.recarga.widget.SelectableItemViewHolder;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class RechargeFragmentTab extends AbstractPhoneFragment implements PhonesAdapter.PhoneCallback {
    /**
     * VIEW_PAGER_ID holds the id of a ViewPager and NEW_PHONE_PAGE the page index that
     * goToNewPhone switches to.
     */
    public static final String VIEW_PAGER_ID = PhoneFragment.class.getName() + ".VIEW_PAGER_ID";
    public static final String NEW_PHONE_PAGE = PhoneFragment.class.getName() + ".NEW_PHONE_PAGE";
    public static final String NEW_PHONE_COUNTRY = PhoneFragment.class.getName() + ".NEW_PHONE_COUNTRY";
    /**
     * Static, so one inflated view is shared by every instance of this fragment, and onCreateView
     * detaches it from any old parent before replacing it.
     */
    private static View rootView = null;
    /**
     * Raw results of the current load. Null means that request has not answered yet, which noData
     * relies on.
     */
    private List<Contact> lastContacts;
    private List<Phone> lastPhones;
    private ContactsAdapter allContactsAdapter;
    private ContactsAdapter favoritesAdapter;
    private PhonesAdapter phonesAdapter;
    private PhonesAdapter meAdapter;
    /**
     * Previous search query, which handleSearch uses to decide whether to narrow the current
     * results. loadData clears it.
     */
    private String lastSearch;
    /**
     * Last rendered copy of the lists, which loadData re-renders without reloading unless a
     * refresh is forced.
     */
    ListsWrapper listsWrapper;

    /**
     * Set from the NEW_USER_MODE argument, and only changes the tracking name.
     */
    private boolean newUserMode = false;

    private RecyclerView recyclerView;
    private SimpleSectionedAdapter sectionedAdapter;
    private SimpleItemAdapter newPhoneAdapter;
    private View rowOffline;
    private View rowBonus;
    private View searchStub;
    @Inject
    ImageCache imageCache;
    @Inject
    ShareService shareService;
    @Inject
    PhoneNumberService phoneNumberService;
    /**
     * NewPhone passed in the arguments. When it is international, it filters phones and contacts
     * and supplies the attributes copied by setInternationalNewPhoneAttributes.
     */
    private NewPhone newPhone;

    @Override
    protected String getViewName() {
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null check covers calls that arrive before trackingService is set.
        if (trackingService != null) {
            if (isVisibleToUser) {
                trackingService.activityStart(null, getViewTrackingName());
            } else {
                trackingService.activityStop(null, getViewTrackingName());
            }
        }
    }

    /**
     * Example: new-user mode in offline top-up mode gives HomeNewUserOffline. Offline is checked
     * first, so with both modes on the name still ends in Offline.
     */
    private String getViewTrackingName() {
        String name;
        if (newUserMode) {
            name = "HomeNewUser";
        } else {
            name = "RechargeRepeatUser";
        }
        if (isOfflineTopupMode()) {
            name += "Offline";
        } else if (isBonusTopupMode()) {
            name += "Bonus";
        }
        return name;
    }


    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.contacts_new_title);
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    /**
     * Collects one load's lists. The done flags let fillListsWrapper add phones and contacts once
     * each, even though both request callbacks pass the same wrapper.
     */
    class ListsWrapper {

        boolean phonesDone = false;
        boolean contactsDone = false;

        final List<Phone> mePhones = new LinkedList<>();
        final List<Phone> phones = new LinkedList<>();
        final List<Contact> favorites = new LinkedList<>();
        final List<Contact> contacts = new LinkedList<>();

        private ListsWrapper() {}
    }

    @Override
    protected boolean showTabs() {
        // Tabs are shown when there are no arguments or when USE_TABS is absent.
        return getArguments() != null ? getArguments().getBoolean(PhoneFragment.USE_TABS, true) : true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        handleArguments();

        // The toolbar's progress spinner is removed for this screen. The cast assumes the host
        // activity is an AbstractRecargaActivity.
        Toolbar toolbar = ((AbstractRecargaActivity) getActivity()).getToolbar();
        if (toolbar != null) {
            View spinner = toolbar.findViewById(R.id.toolbar_progress_spinner);
            if (spinner != null) {
                toolbar.removeView(spinner);
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the shared rootView is detached before a new one is
        // inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = super.wrapLayout(inflater, R.layout.activity_recharge, container);
        } catch (InflateException ignored) {}

        UIUtils.setupUI(getActivity(), rootView);

        syncUIToCountry(preferencesService.getCountryCode());

        final View.OnClickListener addNewPhoneListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNewPhone(null);
            }
        };

        int size = (int) getResources().getDimension(R.dimen.list_item_height_small);
        ContactImageLoader imageLoader = new ContactImageLoader(getActivity(), size) {

            @Override
            protected Bitmap processBitmap(Object data) {
                // Bitmaps are not decoded once the fragment is detached or its activity is
                // finishing.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return null;
                }
                return super.processBitmap(data);
            }
        };
        imageLoader.addImageCache(imageCache);
        rowOffline = rootView.findViewById(R.id.offline_message_stub);
        rowOffline.setVisibility(View.GONE);

        rowBonus = rootView.findViewById(R.id.bonus_message_stub);
        rowBonus.setVisibility(View.GONE);

        searchStub = rootView.findViewById(R.id.search_stub);
        searchStub.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        List<SimpleItemAdapter.SimpleItem> simpleItems = new ArrayList<>();
        // Under the RechargeNewSearch A/B test, the list starts with an add-new-number row and
        // uses the inline search view. Otherwise newPhoneAdapter stays empty and search comes from
        // the options menu.
        if (preferencesService.abTest("RechargeNewSearch")) {
            simpleItems.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_new_number, getString(R.string.contacts_new_add_new_number), null, addNewPhoneListener));
            searchStub.setVisibility(View.VISIBLE);
            enableSearchView();
        } else  {
            searchStub.setVisibility(View.GONE);
        }
        newPhoneAdapter = new SimpleItemAdapter(getActivity(), simpleItems, R.layout.list_item_wrap_icon);
        // meAdapter and phonesAdapter get this fragment as PhoneCallback, so deletePhone and
        // topUpPhone below handle their row actions.
        meAdapter = new PhonesAdapter(getActivity(), imageLoader, this,
                isOfflineTopupMode(), R.layout.list_item_select_contact);
        phonesAdapter = new PhonesAdapter(getActivity(), imageLoader, this,
                isOfflineTopupMode(), R.layout.list_item_select_contact);
        favoritesAdapter = new ContactsAdapter(recyclerView.getContext(), imageLoader);
        favoritesAdapter.setShowSeparator(false);
        allContactsAdapter = new ContactsAdapter(recyclerView.getContext(), imageLoader);
        allContactsAdapter.setShowSeparator(false);

        // Concatenates the sub adapters: new phone, me, recent phones, favorites, all contacts
        RecyclerView.Adapter<RecyclerView.ViewHolder> sectionItemAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            // These view types identify which sub-adapter owns a row and are also passed to that
            // sub-adapter as its viewType.
            private final int NEW_PHONE_TYPE = 1;
            private final int ME_TYPE = 2;
            private final int PHONE_TYPE = 3;
            private final int FAVORITE_TYPE = 4;
            private final int CONTACT_TYPE = 5;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch(viewType) {
                    case NEW_PHONE_TYPE:
                        viewHolder = newPhoneAdapter.onCreateViewHolder(viewGroup, viewType);
                        break;
                    case PHONE_TYPE:
                        viewHolder = phonesAdapter.onCreateViewHolder(viewGroup, viewType);
                        break;
                    case ME_TYPE:
                        viewHolder = meAdapter.onCreateViewHolder(viewGroup, viewType);
                        break;
                    case FAVORITE_TYPE:
                        viewHolder = favoritesAdapter.onCreateViewHolder(viewGroup, viewType);
                        break;
                    case CONTACT_TYPE:
                        viewHolder = allContactsAdapter.onCreateViewHolder(viewGroup, viewType);
                        break;
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                switch(viewHolder.getItemViewType()) {
                    case NEW_PHONE_TYPE:
                        newPhoneAdapter.onBindViewHolder((SimpleItemViewHolder) viewHolder, i);
                        break;
                    case ME_TYPE:
                        meAdapter.onBindViewHolder(
                                (FullItemViewHolder) viewHolder,
                                i - newPhoneAdapter.getItemCount());
                        break;
                    case PHONE_TYPE:
                        phonesAdapter.onBindViewHolder(
                                (FullItemViewHolder) viewHolder,
                                i - (newPhoneAdapter.getItemCount() + meAdapter.getItemCount()));
                        break;
                    case FAVORITE_TYPE:
                         favoritesAdapter.onBindViewHolder(
                                 (SelectableItemViewHolder) viewHolder,
                                 i - (newPhoneAdapter.getItemCount() +
                                         meAdapter.getItemCount() +
                                         phonesAdapter.getItemCount()));
                        break;
                    case CONTACT_TYPE:
                        allContactsAdapter.onBindViewHolder(
                                (SelectableItemViewHolder) viewHolder,
                                i - (newPhoneAdapter.getItemCount() +
                                        meAdapter.getItemCount() +
                                        phonesAdapter.getItemCount() +
                                        favoritesAdapter.getItemCount()));
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // Total across all five sub-adapters, and the order of the sum does not matter.
                return newPhoneAdapter.getItemCount() +
                        meAdapter.getItemCount() +
                        allContactsAdapter.getItemCount() +
                        favoritesAdapter.getItemCount() +
                        phonesAdapter.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                int itemViewType;
                if (position < newPhoneAdapter.getItemCount()) {
                   itemViewType = NEW_PHONE_TYPE;
                } else if (position < newPhoneAdapter.getItemCount() + meAdapter.getItemCount()) {
                    itemViewType = ME_TYPE;
                } else if ((position < newPhoneAdapter.getItemCount() +
                                meAdapter.getItemCount() +
                                phonesAdapter.getItemCount())) {
                    itemViewType = PHONE_TYPE;
                } else if (position < newPhoneAdapter.getItemCount() +
                                meAdapter.getItemCount() +
                                phonesAdapter.getItemCount() +
                                favoritesAdapter.getItemCount()) {
                    itemViewType = FAVORITE_TYPE;
                } else {
                    itemViewType = CONTACT_TYPE;
                }
                return itemViewType;
            }
        };

        allContactsAdapter.setOnItemClickListener(contactClickListener);
        favoritesAdapter.setOnItemClickListener(contactClickListener);
        // The sectioned adapter wraps the chained one and inserts header rows at the positions set
        // by renderData or handleSearch.
        sectionedAdapter = new SimpleSectionedAdapter(getActivity(), sectionItemAdapter, R.layout.list_header_contact, android.R.id.title);

        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.setAdapter(sectionedAdapter);
        // Forces a fresh load on every view creation instead of re-rendering a cached copy.
        loadData(true);

        rootView.findViewById(R.id.contacts_add_new_floating_button)
                .setOnClickListener(addNewPhoneListener);

		return rootView;
	}

    /**
     * Resolves the contact's number into a NewPhone, validates it, and then opens the providers or
     * prices screen. An invalid number or any failure opens the new-phone screen prefilled
     * instead.
     */
    RecyclerViewArrayAdapter.OnItemClickListener<Contact> contactClickListener = new RecyclerViewArrayAdapter.OnItemClickListener<Contact>() {

        @Override
        public void onItemClick(View view, final Contact contact) {
            startProgress();
            phoneNumberService
                .getNewPhone(contact.getPhone(),
                             preferencesService.getCountryCode(),
                             contact.getName())
                .then(new DoneCallback<NewPhone>() {

                    @Override
                    public void onDone(final NewPhone newPhone) {
                        stopProgress();
                        // Shared by validation and routing failures: the error is reported, then
                        // the user can correct the number.
                        final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {

                            @Override
                            public void onFail(Throwable error) {
                                errorService.onFail(error);
                                goToNewPhone(newPhone);
                            }
                        };
                        validatePhone(newPhone)
                                .then(new DoneCallback<Boolean>() {

                                    @Override
                                    public void onDone(Boolean valid) {
                                        if (valid != null && valid) {
                                            newPhone.setSource("AddressBook");
                                            setInternationalNewPhoneAttributes(newPhone);
                                            routerService.startProvidersOrPricesActivity(getActivity(), newPhone).fail(failCallback);
                                        } else {
                                            goToNewPhone(newPhone);
                                        }
                                    }
                                }, failCallback);
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable error) {
                        stopProgress();
                        errorService.onFail(error);
                        // When the number cannot be resolved, the NewPhone is built from the
                        // contact's raw phone and the preferred country.
                        goToNewPhone(getNewPhone(contact));
                    }
                });
        }
    };

    /**
     * Resolves to false rather than rejecting when validation cannot be done. That happens when
     * there is no generalContext yet, in which case a load is started so a later try can succeed.
     * It also happens when the international context fails to load. International numbers are
     * checked against the context for the fragment's own newPhone country, and others go through
     * validate.
     */
    private Promise<Boolean, Throwable, Void> validatePhone(final NewPhone newPhone) {
        final Deferred<Boolean, Throwable, Void> deferred = new DeferredObject<>();
        Promise<Boolean, Throwable, Void> promise;
        if (generalContext == null) {
            loadData();
            promise = deferred.resolve(false);
        } else {
            if (isNewPhoneIsInternational()) {
                contextService
                    .getGeneralContext(this.newPhone.getCountryCode())
                    .done(new DoneCallback<GeneralContext>() {

                        @Override
                        public void onDone(GeneralContext generalContext) {
                            deferred.resolve(validatePhoneWithCountryPreferences(newPhone, generalContext.getConfig(), generalContext));
                        }
                    })
                    .fail(new FailCallback<Throwable>() {

                        @Override
                        public void onFail(Throwable error) {
                            deferred.resolve(false);
                        }
                    });
            } else {
                deferred.resolve(validate(newPhone));
            }

            promise = deferred.promise();
        }

        return promise;
    }

    /**
     * A number passes here only when its country code equals the user's preferred country.
     * Otherwise the result is false.
     */
    private boolean validate(NewPhone newPhone) {
        boolean valid = false;
        if (generalContext == null) {
            loadData();
        } else if (preferencesService.getCountryCode().equals(newPhone.getCountryCode())) {
            valid = validatePhoneWithCountryPreferences(newPhone, generalContext.getConfig(), generalContext);
        }

        return valid;
    }

    /**
     * Checks length bounds, then every regex. Example: with area code bounds 2..3 and number
     * bounds 6..8, area code 11 and number 1234567 pass the lengths, and 111234567 must then match
     * each regex. An area code maximum of 0 skips the area-code check.
     */
    private boolean validatePhoneWithCountryPreferences(NewPhone newPhone, CountryPreferences config, GeneralContext context) {
        boolean valid;
        CharSequence areaCode = newPhone.getAreaCode();
        CharSequence number = newPhone.getNumber();

        if (config.getAreaCodeMaxLength() != 0 &&
                (areaCode.length() > config.getAreaCodeMaxLength() ||
                areaCode.length() < config.getAreaCodeMinLength())) {
            valid = false;
        } else if (number.length() > config.getPhoneNumberMaxLength() ||
                number.length() < config.getPhoneNumberMinLength()) {
            valid = false;
        } else {
            valid = true;
            // Regexes run on the area code and number joined without a separator, and
            // String.matches needs the whole string to match.
            String phone = areaCode.toString() + number.toString();
            // Every configured regex must match
            for (RegexValidation validation : context.getRegexValidations()) {
                if (!phone.matches(validation.getRegex())) {
                    valid = false;
                    break;
                }
            }

        }
        return valid;
    }

    /**
     * Without a ViewPager id and page in the arguments, NewPhoneActivity is started. Otherwise the
     * target page is shown, and when the pager uses a FragmentPagerAdapter, the NewPhone is
     * written as JSON into the bundle taken from that page fragment's arguments.
     */
    private void goToNewPhone(final NewPhone newPhone) {
        // A null newPhone passes through unchanged.
        setInternationalNewPhoneAttributes(newPhone);
        if (getArguments() == null || getArguments().getInt(VIEW_PAGER_ID) == 0 ||
            getArguments().getInt(NEW_PHONE_PAGE, -1) == -1) {
            startNewPhoneActivity(newPhone);
        } else {
            ViewPager viewPager = (ViewPager) getActivity().findViewById(getArguments().getInt(VIEW_PAGER_ID));
            int page = getArguments().getInt(NEW_PHONE_PAGE);
            if (viewPager.getAdapter() instanceof FragmentPagerAdapter) {
                Fragment fragment = ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(page);
                Bundle bundle = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
                bundle.putString(PhoneFragment.NEW_PHONE, preferencesService.toJson(newPhone));
            }
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * True when both loads answered with empty lists, or, without the RechargeNewSearch test,
     * while contacts have not arrived. Callers then send the user to the new-phone screen.
     */
    protected boolean noData() {
        return (lastPhones != null && lastPhones.isEmpty() && lastContacts != null && lastContacts.isEmpty()) ||
                (!preferencesService.abTest("RechargeNewSearch") && lastContacts == null);
    }

    @Override
    protected void loadData() {
        loadData(false);
    }

    /**
     * Updates the offline and bonus rows, then re-renders the cached listsWrapper, or starts a
     * fresh load when forced or when nothing is cached.
     */
    protected void loadData(boolean forceRefresh) {
        // Cleared so the next search does not compare its length with an old query.
        lastSearch = null;
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        rowOffline.setVisibility(isOfflineTopupMode() ? View.VISIBLE : View.GONE);
        if (rowBonus != null) {
            if (isBonusTopupMode()) {
                rowBonus.setVisibility(View.VISIBLE);
                TextView textView = (TextView) rootView.findViewById(R.id.bonus_advice_message);
                Bonus bonus = preferencesService.getActiveBonus();
                // The bonus message replaces the layout's text only when there is an active bonus
                // with a non-empty message.
                if (bonus != null && textView != null && !TextUtils.isEmpty(bonus.getMessage())) {
                    textView.setText(bonus.getMessage());
                }
            } else {
                rowBonus.setVisibility(View.GONE);
            }
        }

        if (listsWrapper != null && !forceRefresh) {
            renderData(listsWrapper);
        } else {
            fillListsWrapper();
        }
    }

    /**
     * Runs on the main thread with a copy of the lists. It replaces every adapter's items and
     * builds a header only for each non-empty list, at the position where that list starts.
     */
    final void renderData(ListsWrapper listsWrapper) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        allContactsAdapter.resetItems(listsWrapper.contacts);
        phonesAdapter.resetItems(listsWrapper.phones);
        meAdapter.resetItems(listsWrapper.mePhones);
        favoritesAdapter.resetItems(listsWrapper.favorites);
        recyclerView.getAdapter().notifyDataSetChanged();

        List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        // Example: with 1 new-phone row, 1 SIM phone, 2 recent phones and 3 favorites, headers go
        // at positions 1, 2, 4 and 7.
        if (listsWrapper.mePhones.size() > 0) {
            sections.add(new SimpleSectionedAdapter.Section(newPhoneAdapter.getItemCount(),
                                                            getString(R.string.contacts_me)));
        }
        if (listsWrapper.phones.size() > 0) {
            sections.add(new SimpleSectionedAdapter.Section(
                    newPhoneAdapter.getItemCount() + listsWrapper.mePhones.size(),
                    getString(R.string.contacts_recent_topups)));
        }
        if (listsWrapper.favorites.size() > 0) {
            sections.add(new SimpleSectionedAdapter.Section(
                    newPhoneAdapter.getItemCount() + listsWrapper.mePhones.size() + listsWrapper.phones.size(),
                    getString(R.string.favorites)));
        }
        if (listsWrapper.contacts.size() > 0) {
            sections.add(new SimpleSectionedAdapter.Section(
                    newPhoneAdapter.getItemCount() + listsWrapper.mePhones.size() + listsWrapper.phones.size() + listsWrapper.favorites.size(),
                    getString(R.string.contacts_all)));
        }
        sectionedAdapter.setSections(sections);
    }

    /**
     * Starts the phone and contact requests together with one fresh wrapper. Each callback stores
     * its list and schedules a background fill, so the screen renders once per non-empty answer.
     * lastPhones and lastContacts are reset so noData sees both as pending.
     */
    private void fillListsWrapper() {
        final ListsWrapper listsWrapper = new ListsWrapper();
        lastPhones = null;
        lastContacts = null;
        final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                errorService.onFail(error);
                if (noData()) {
                    goToNewPhone(null);
                }
            }
        };
        // In offline top-up mode, phones come only from local storage.
        AbstractService.Strategy strategy = isOfflineTopupMode() ?
                AbstractService.Strategy.LOCAL :
                AbstractService.Strategy.LOCAL_AND_REMOTE;
        userService.getPhones(strategy, true).then(new DoneCallback<List<Phone>>() {

            @Override
            public void onDone(List<Phone> phones) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing() ||
                        phones == null) {
                    return;
                }
                lastPhones = phones;
                // The contacts known so far, possibly null, are passed along, and the fill adds
                // only what is new to the wrapper.
                if (!lastPhones.isEmpty()) {
                    fillListsWrapperAsync(listsWrapper, lastPhones, lastContacts);
                } else if (noData()) {
                    goToNewPhone(null);
                }
            }

        }, failCallback);

        shareService.getContactsWithPhone(true).then(new DoneCallback<List<Contact>>() {
            @Override
            public void onDone(List<Contact> contacts) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing() ||
                        contacts == null) {
                    return;
                }
                lastContacts = contacts;
                if (!lastContacts.isEmpty()) {
                    fillListsWrapperAsync(listsWrapper, lastPhones, lastContacts);
                } else if (noData()) {
                    goToNewPhone(null);
                }
            }

        }, failCallback);
    }

    /**
     * Fills the wrapper on a background thread under the fragment's lock, the same monitor that
     * fillListsWrapper synchronizes on. It hands a copy to onPostExecute, so the shared wrapper
     * can keep changing when the other request answers without altering the lists being shown.
     */
    private void fillListsWrapperAsync(final ListsWrapper listsWrapper,
                                       final List<Phone> phones,
                                       final List<Contact> contacts) {
        AsyncTask<Void, Void, ListsWrapper> task = new AsyncTask<Void, Void, ListsWrapper>() {

            @Override
            protected ListsWrapper doInBackground(Void... args) {
                synchronized (RechargeFragmentTab.this) {
                    return copyListsWrapper(fillListsWrapper(listsWrapper, phones, contacts));
                }
            }

            @Override
            protected void onPostExecute(ListsWrapper listsWrapper) {
                // onPostExecute runs on the main thread, where the copy becomes the cached
                // listsWrapper.
                RechargeFragmentTab.this.listsWrapper = listsWrapper;
                renderData(listsWrapper);
            }
        };
        task.execute();
    }

    /**
     * Copies the list contents into new lists, while the Phone and Contact objects themselves are
     * shared.
     */
    private ListsWrapper copyListsWrapper(ListsWrapper source) {
        ListsWrapper copy = new ListsWrapper();
        copy.phonesDone = source.phonesDone;
        copy.contactsDone = source.contactsDone;
        copy.mePhones.addAll(source.mePhones);
        copy.phones.addAll(source.phones);
        copy.favorites.addAll(source.favorites);
        copy.contacts.addAll(source.contacts);
        return copy;
    }

    /**
     * Each of the two blocks runs at most once per wrapper, guarded by its done flag, so a second
     * call after the other list arrives adds only the new part. Phones with source SIM go to
     * mePhones and other phones to phones.
     */
    final synchronized ListsWrapper fillListsWrapper(ListsWrapper listsWrapper,
                                                     List<Phone> phones,
                                                     List<Contact> contacts) {
        if (!listsWrapper.phonesDone && phones != null) {
            listsWrapper.phonesDone = true;
            // Phone types are matched against contacts here and again when contacts arrive, so
            // whichever list comes second still links them.
            fillPhoneData(phones, contacts);
            for (Phone phone : phones) {
                if (shouldSkipPhone(phone)) {
                    continue;
                }
                if ("SIM".equals(phone.getSource())) {
                    listsWrapper.mePhones.add(phone);
                } else {
                    listsWrapper.phones.add(phone);
                }
            }
        }
        if (!listsWrapper.contactsDone && contacts != null) {
            listsWrapper.contactsDone = true;
            fillPhoneData(phones, contacts);
            for (Contact contact : contacts) {
                if (shouldSkipContact(contact)) {
                    continue;
                }
                // Null Frequent or Starred flags count as false.
                boolean frequent = contact.getFrequent() != null && contact.getFrequent();
                boolean starred = contact.getStarred() != null && contact.getStarred();
                if (frequent || starred) {
                    // Favorites get a new Contact built from each entry, while the pass below
                    // keeps and marks the original objects.
                    listsWrapper.favorites.add(new Contact(contact));
                }
            }

            // Sorting first makes the earliest contact in alphabetical order the primary holder of
            // its name.
            Utils.sortAlphabetically(contacts);
            Map<String, Contact> newContacts = new HashMap<>();

            for (Contact contact : contacts) {
                if (shouldSkipContact(contact)) {
                    continue;
                }
                String displayName = contact.getName();
                // Example: two contacts named Ana give one primary and one secondary entry, and a
                // contact with an empty name is always secondary. Both are still listed.
                if (!TextUtils.isEmpty(displayName) && !newContacts.keySet().contains(displayName)) {
                    newContacts.put(displayName, contact);
                } else {
                    contact.setSecondary(true);
                }
                listsWrapper.contacts.add(contact);
            }
        }
        return listsWrapper;
    }

    /**
     * Sets each kept phone's type from a contact whose normalized number equals the phone's
     * normalized formatted number. If several contacts match, the last one in contacts wins.
     * Nothing is matched until both lists are present.
     */
    private void fillPhoneData(List<Phone> phones, List<Contact> contacts) {
        if (phones != null) {
            for (Phone phone : phones) {
                if (shouldSkipPhone(phone)) {
                    continue;
                }
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        if (Utils.normalizeCellPhoneNumber(phone.getFormattedNumber()).equals(Utils.normalizeCellPhoneNumber(contact.getPhone()))) {
                            phone.setType(contact.getPhoneType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only in international mode: a phone is dropped when its country code is set and
     * differs from newPhone's. Phones without a country code stay.
     */
    private boolean shouldSkipPhone(Phone phone) {
        return isNewPhoneIsInternational() && phone.getCountryCode() != null
                && !phone.getCountryCode().equals(newPhone.getCountryCode());
    }

    /**
     * Applies only in international mode, and only when the service gives a non-zero region code
     * for newPhone's country. Example: if it returns 54, null numbers and numbers starting with +1
     * are skipped, while numbers starting with +54 and numbers without a leading plus stay.
     */
    private boolean shouldSkipContact(Contact contact) {
        boolean shouldSkip = false;
        if (isNewPhoneIsInternational()) {
            // Skip contacts without a number or with the international prefix of another country
            int regionCode = phoneNumberService.getRegionCodeForNumber(newPhone.getCountryCode());
            if (regionCode != 0) {
                String phoneNumber = contact.getPhone();
                if (phoneNumber == null) {
                    shouldSkip = true;
                } else if (phoneNumber.charAt(0) == '+' && !phoneNumber.startsWith("+" + String.valueOf(regionCode))) {
                    shouldSkip = true;
                }
            }
        }
        return shouldSkip;
    }

    private boolean isNewPhoneIsInternational() {
        return newPhone != null && newPhone.isInternational();
    }

    /**
     * Progress is started before leaving. The NewPhone goes as JSON under PhoneFragment.NEW_PHONE
     * when present.
     */
    public void startNewPhoneActivity(final NewPhone newPhone) {
        startProgress();
        Intent intent = new Intent(getActivity(), NewPhoneActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        if (getArguments() != null) {
            // The fragment's arguments, including the modes, go to the new activity.
            intent.putExtras(getArguments());
        }
        if (newPhone != null) {
            intent.putExtra(PhoneFragment.NEW_PHONE, preferencesService.toJson(newPhone));
        }
        startActivity(intent);
    }

    @Override
    public void deletePhone(final Phone phone) {
        String message = String.format(getActivity().getString(R.string.confirm_delete_title), phone.getFormattedNumber());
		new DialogHelper(getActivity()).showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if (phone.getId() == null) {
                    preferencesService.setHideSimDetectedNumber(phone.getNumber());
                    loadData(true);
                } else {
                    startProgress();
                    userService.deletePhone(phone.getId())
                            .done(new DoneCallback<Void>() {

                                @Override
                                public void onDone(Void void1) {
                                    loadData(true);
                                }
                            })
                            .fail(errorService)
                            .always(new AlwaysCallback<Void, Throwable>() {

                                @Override
                                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                    stopProgress();
                                }
                            });
                }
			}
		}, message, getString(R.string.confirm_delete));
	}

    @Override
    public void topUpPhone(Phone phone) {
        if (phone.getPrices() != null && !phone.getPrices().isEmpty()) {
            routerService.startPricesActivity(getActivity(), phone);
        } else {
            routerService.startProvidersOrPricesActivity(getActivity(), getNewPhone(phone)).fail(errorService);
        }
    }

    /**
     * Copies the phone's number parts and label onto a NewPhone that already holds the
     * international attributes.
     */
    private NewPhone getNewPhone(Phone phone) {
        NewPhone newPhone = getNewPhone();
        newPhone.setNumber(phone.getNumber());
        newPhone.setAreaCode(phone.getAreaCode());
        newPhone.setCountryCode(phone.getCountryCode());
        newPhone.setFormattedNumber(phone.getFormattedNumber());
        newPhone.setLabel(phone.getLabel());

        return newPhone;
    }

    /**
     * A contact has a single phone string, so it fills both the number and the formatted number,
     * and the country comes from the user's preferences.
     */
    private NewPhone getNewPhone(Contact contact) {
        NewPhone newPhone = getNewPhone();
        newPhone.setNumber(contact.getPhone());
        newPhone.setCountryCode(preferencesService.getCountryCode());
        newPhone.setFormattedNumber(contact.getPhone());
        newPhone.setLabel(contact.getName());

        return newPhone;
    }

    private NewPhone getNewPhone() {
        NewPhone newPhone = new NewPhone();
        setInternationalNewPhoneAttributes(newPhone);
        return newPhone;
    }

    /**
     * Copies the international flag, source country, provider and card from the fragment's
     * newPhone. Does nothing if either object is null.
     */
    private void setInternationalNewPhoneAttributes(NewPhone newPhone) {
        if (newPhone != null && this.newPhone != null) {
            newPhone.setIsInternational(this.newPhone.isInternational());
            newPhone.setSourceCountryCode(this.newPhone.getSourceCountryCode());
            newPhone.setProviderId(this.newPhone.getProviderId());
            newPhone.setCardId(this.newPhone.getCardId());
        }
    }

    /**
     * Keeps the inline SearchView expanded and hides its magnifier icon by giving it zero width
     * and no drawable. An empty query restores the cached lists through loadData, and other text
     * filters contacts.
     */
    private void enableSearchView() {
        SearchView sv = (SearchView) rootView.findViewById(R.id.searchView);
        sv.setIconifiedByDefault(false);
        sv.setIconified(false);

        ImageView icon = (ImageView) sv.findViewById(R.id.search_mag_icon);
        icon.setAdjustViewBounds(true);
        icon.setMaxWidth(0);
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        icon.setImageDrawable(null);

        LinearLayout plate = (LinearLayout) sv.findViewById(R.id.search_plate);
        plate.setBackgroundColor(getResources().getColor(R.color.white));
        sv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        sv.setQueryHint(Html.fromHtml("<font color = #9e9f9f>" + getResources().getString(R.string.contacts_search_hint) + "</font>"));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (TextUtils.isEmpty(query)) {
                    // loadData without a refresh re-renders listsWrapper, which brings back the
                    // sections that handleSearch cleared.
                    loadData();
                } else {
                    handleSearch(query);
                }
                return true;
            }
        });
    }


    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The menu search is used only when the RechargeNewSearch test is off. Otherwise the
        // inline view set up in onCreateView is used.
        if (!preferencesService.abTest("RechargeNewSearch")) {
            inflater.inflate(R.menu.contact_list, menu);
    		menu.findItem(R.id.action_send).setVisible(false);
    		// Associate searchable configuration with the SearchView
    		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    		final MenuItem menuItem = menu.findItem(R.id.action_search);
    		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
    		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    		searchView.setIconifiedByDefault(true);
    		searchView.setQueryHint(getString(R.string.wincredit_contacts_select_contacts_title));
    		MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
    			@Override
    			public boolean onMenuItemActionExpand(MenuItem item) {
    				return true;
    			}
    			@Override
    			public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search restores the full cached lists.
                    loadData();
    				return true;
    			}
    		});
    		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    			@Override
    			public boolean onQueryTextSubmit(String query) {
    				return false;
    			}

    			@Override
    			public boolean onQueryTextChange(String newText) {
    				handleSearch(newText);
    				return true;
    			}
    		});
        }
    }

    /**
     * Filters contacts only: the me, recent and favorites adapters are emptied, and a single All
     * header is placed after the new-phone rows. A longer query narrows the items already shown,
     * while an empty or shorter one starts again from listsWrapper.contacts. Example: typing an
     * then ann filters the an results, but deleting back to an refilters the full list.
     */
    private void handleSearch(String newText) {
        List<Contact> currentContacts = allContactsAdapter.getItems();
        List<Contact> source = currentContacts;
        if (listsWrapper != null &&
                (TextUtils.isEmpty(newText) || (lastSearch != null && newText.length() < lastSearch.length()))) {
            source = listsWrapper.contacts;
        }
        lastSearch = newText;
        List<Contact> filteredContacts = Utils.filter(source, newText);
        meAdapter.getItems().clear();
        phonesAdapter.getItems().clear();
        favoritesAdapter.getItems().clear();
        allContactsAdapter.animateTo(filteredContacts);
        List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        sections.add(new SimpleSectionedAdapter.Section(newPhoneAdapter.getItemCount(),
                getString(R.string.contacts_all)));

        sectionedAdapter.setSections(sections);
        sectionedAdapter.notifyDataSetChanged();
        // The list is scrolled to the top only when something matched.
        if (!filteredContacts.isEmpty()) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkOnline is skipped in offline top-up mode.
        if (!isOfflineTopupMode()) {
            checkOnline();
        }
        // Arguments are read again on every resume, so a NEW_PHONE value placed in the bundle
        // after creation takes effect.
        handleArguments();
    }

    @Override
    protected boolean preloadCreditCards() {
        return false;
    }

    private void handleArguments() {
        // Handle arguments (new user mode, new phone)
        Bundle arguments = getArguments();
        if (arguments != null) {
            newUserMode = arguments.getBoolean(PhoneFragment.NEW_USER_MODE, false);
            try {
                // A parse failure is reported through trackingService and leaves newPhone as it
                // was.
                newPhone = preferencesService.fromJson(arguments.getString(PhoneFragment.NEW_PHONE), NewPhone.class);
            } catch (Exception e) {
                trackingService.error(e);
            }
        }
    }


}
