/*
 * Shows the user's saved transport cards in one RecyclerView, with an "add card" row at the top, a
 * section title, and then one row per card. onCreateView joins a SimpleItemAdapter for the header
 * row and a TransportCardAdapter for the cards into one composite adapter, and wraps it in a
 * SimpleSectionedAdapter. Both adapters share the cards list. loadData fills that list on each
 * resume and on each delete. Tapping a card registers it with the service and opens its products.
 * The second card listener offers a delete option, which asks for confirmation, deletes the card
 * and then reloads the list.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.payments.android.util.DialogHelper;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportCard;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.ImageCache;
import com.vellevo.recarga.widget.FullItemViewHolder;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;
import com.vellevo.recarga.widget.TransportCardAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class TransportCardsFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<TransportCard> {

    @Inject
    ImageCache imageCache;

    private FloatingActionButton fabButton;
    private RecyclerView recyclerView;
    private TransportCardAdapter cardsAdapter;
    /**
     * The only list of cards: TransportCardAdapter reads it and loadData replaces its contents, so
     * it must be changed in place and never reassigned.
     */
    private List<TransportCard> cards = new ArrayList<>();
    /**
     * Adapter position where the card rows begin, which is the number of header items (1 here).
     * The section title is placed there.
     */
    private int headerPosition;
    private ContactImageLoader mImageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.fragment_transport_cards_list, container);

        UIUtils.setupUI(getActivity(), view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        // Shared by the floating button and the header row. It passes the number of cards loaded
        // so far to the add-card screen.
        View.OnClickListener addCardClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                routerService.startTransportAddCardActivity(getActivity(), Intent.ACTION_INSERT,
                    cards.size());
            }
        };

        fabButton = (FloatingActionButton) view.findViewById(R.id.floating_button);
        fabButton.setOnClickListener(addCardClickListener);

        int imageWidth = (int) getResources().getDimension(R.dimen.list_item_height_small);
        mImageLoader = new ContactImageLoader(getActivity(), imageWidth) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Gives back no bitmap once the fragment is detached or its activity is finishing,
                // so no bitmap is made for a screen that is going away.
                return isAdded() && getActivity() != null && !getActivity().isFinishing()
                    ? super.processBitmap(data) : null;
            }
        };
        mImageLoader.addImageCache(imageCache);

        final List<SimpleItemAdapter.SimpleItem> headerItems = new ArrayList<>();

        headerItems.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_add_circle_white_36dp, R.color.accent, getString(R.string.transport_add_card_title),
            null, addCardClickListener));

        final SimpleItemAdapter simpleAdapter = new SimpleItemAdapter(getActivity(), headerItems);

        // Read after the header list is filled, so its value counts the add-card row.
        headerPosition = simpleAdapter.getItemCount();

        // The fragment is the main click listener. The second listener offers a list of options
        // for a card.
        cardsAdapter = new TransportCardAdapter(recyclerView.getContext(), cards, this,
            new RecyclerViewArrayAdapter.OnItemClickListener<TransportCard>() {
                @Override
                public void onItemClick(View view, final TransportCard item) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        String[] options =
                            getActivity().getResources().getStringArray(R.array.delete_more_options);
                        DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the first option, index 0, leads to deletion. Any other
                                    // choice just closes the dialog.
                                    if (which == 0) {
                                        deleteTransportCard(item);
                                    }
                                }
                            };
                        DialogHelper dialogHelper = new DialogHelper(getActivity());
                        dialogHelper.listOptionsAlertDialog(options, dialogClickListener).show();
                    }
                }
            });

        // Composite adapter: positions below the header count belong to simpleAdapter and the rest
        // belong to cardsAdapter. The view types 1 and 2 are its own values and are passed on to
        // the child adapters.
        RecyclerView.Adapter itemAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            private final int ACTION_TYPE = 1;
            private final int CARD_TYPE = 2;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                switch (viewType) {
                    case ACTION_TYPE:
                        holder = simpleAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    case CARD_TYPE:
                        holder = cardsAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    // Only the two types from getItemViewType occur, so the null holder is never
                    // reached in practice.
                    default:
                        break;
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case ACTION_TYPE:
                        simpleAdapter.onBindViewHolder((SimpleItemViewHolder) holder, position);
                        break;
                    case CARD_TYPE:
                        // Moves the position into the card list's own range. With one header row,
                        // position 3 becomes card index 2.
                        cardsAdapter.onBindViewHolder((FullItemViewHolder) holder,
                            position - simpleAdapter.getItemCount());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return simpleAdapter.getItemCount() + cardsAdapter.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                return position < simpleAdapter.getItemCount() ? ACTION_TYPE : CARD_TYPE;
            }
        };

        List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        sections.add(new SimpleSectionedAdapter.Section(headerPosition,
            getString(R.string.transport_card_list_header)));

        // The sectioned adapter wraps itemAdapter, so RecyclerView only sees it. Data changes must
        // be reported through recyclerView.getAdapter().
        RecyclerView.Adapter sectionedAdapter = new SimpleSectionedAdapter(getActivity(), itemAdapter);

        ((SimpleSectionedAdapter) sectionedAdapter).setSections(sections);

        recyclerView.setAdapter(sectionedAdapter);

        return view;
    }

    private void loadData() {
        // Uses local and remote data. The callback skips all work if the fragment is detached or
        // the activity is finishing by the time it arrives.
        userService.getTransportCards(AbstractService.Strategy.LOCAL_AND_REMOTE)
            .then(new DoneCallback<List<TransportCard>>() {
                @Override
                public void onDone(List<TransportCard> result) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        // With no cards, it opens the add-card screen and finishes this activity.
                        // It still goes on to replace the list.
                        if (result.isEmpty()) {
                            routerService.startTransportAddCardActivity(getActivity());
                            getActivity().finish();
                        }
                        cards.clear();
                        cards.addAll(result);
                        // Notifies the outer sectioned adapter, because that is the one attached
                        // to the RecyclerView.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }, errorService);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so cards added in another screen show up on return.
        loadData();
    }

    /**
     * Asks for confirmation with a title built from the card's id. The deletion itself uses the
     * user-card id, not the card id.
     */
    public void deleteTransportCard(final TransportCard item) {
        String title = String.format(getActivity().getString(R.string.confirm_delete_title), item.getCardid());

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress stays shown through the delete and a REFRESH fetch. It is stopped only
                // after both succeed, and then the list is reloaded. Failures go to errorService.
                startProgress();
                userService.deleteTransportCard(item.getUserTransportCardid()).then(
                    new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            userService.getTransportCards(AbstractService.Strategy.REFRESH)
                                .then(new DoneCallback<List<TransportCard>>() {
                                    @Override
                                    public void onDone(List<TransportCard> result) {
                                        stopProgress();
                                        loadData();
                                    }
                                }, errorService);
                        }
                    }, errorService);
            }
        };

        com.vellevo.recarga.util.DialogHelper dialogHelper = new com.vellevo.recarga.util.DialogHelper(getActivity());
        dialogHelper.showConfirmAlertBuilder(confirmListener, title,
            getString(R.string.confirm_delete));
    }

    @Override
    protected String getViewName() {
        return "TransportCardsList";
    }

    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_card_list_title);
    }

    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public void onItemClick(View view, TransportCard item) {

        // Registers the tapped card with its id, alias and type. The returned product list is then
        // handed to the products screen.
        uiLifecycleHelper.startProgress();

        userService.addTransportCard(item.getCardid(), item.getAlias(), item.getCardType())
            .then(new DoneCallback<TransportProductsList>() {
                @Override
                public void onDone(TransportProductsList products) {
                    routerService.startTransportProductsActivity(getActivity(), products, true);
                }
            }, errorService);
    }

}
