/*
 * Shows the installment choice for a payment as a tappable label and lets the user pick one from a
 * list dialog, reporting each pick back to a parent fragment or activity that supplies the
 * installment data. The listener is bound in onAttach and cleared in onDetach, and onStart fills
 * the label from it. The selection is kept in a field and applied through setSelectedInstallment,
 * which updates the label, records a tracking event and notifies the listener. Promise-returning
 * methods let callers obtain an installment, opening the dialog when none is chosen yet. They also
 * let callers offer an alternative installment after a payment error.
 */
package com.vellevo.payments.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.services.UserCanceledException;
import com.obvatia.android.services.events.EventsService;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public abstract class AbstractInstallmentsFragment extends AbstractFragment {

    /**
     * Injected via the module class that each subclass returns from getInjectModule; it records
     * the dialog's show, select and cancel events.
     */
    @Inject TrackingService trackingService;

    /**
     * Implemented by the parent fragment or the host activity, checked in that order in onAttach;
     * it owns the installment list, and list positions are used as the dialog's choice indexes.
     */
    public interface OnInstallmentSelectedListener {
        List<Installment> getInstallments();
        String getInstallmentsLabel();
        boolean hasInstallments();
        void onInstallmentSelected(Installment paymentMethod);
    }

    /**
     * Non-null only between onAttach and onDetach, so every use first checks it for null.
     */
    private OnInstallmentSelectedListener listener;

    private View rootView;

    private TextView installmentsLabel;

    /**
     * Survives view recreation and list reloads until onInstallmentsUpdated clears it, so loadData
     * can re-apply it instead of falling back to the default.
     */
    private Installment selectedInstallment;

    /**
     * Set once a no-funds alternative has been picked and never cleared here, so handleError
     * offers that dialog at most once per fragment instance.
     */
    private boolean previosInstallmentNoFunds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // The inflated view is kept so loadData can hide the whole section when there are no
        // installments.
        this.rootView = inflater.inflate(R.layout.fragment_installments, container, false);
        this.installmentsLabel = (TextView) this.rootView.findViewById(R.id.shopping_cart_installments_label);
        this.installmentsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned promise is ignored; the selection reaches the listener through
                // setSelectedInstallment.
                selectInstallment();
            }
        });
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onCreateView, so rootView and the label exist by the time loadData checks
        // them.
        loadData();
    }

    /**
     * Does nothing until the view exists; it shows the section only when the listener reports
     * installments, and hides it otherwise.
     */
    private void loadData() {
        if (this.rootView != null) {
            if (this.listener != null && this.listener.hasInstallments()) {
                this.installmentsLabel.setText(Html.fromHtml(this.listener.getInstallmentsLabel()));
                if (this.selectedInstallment != null) {
                    setSelectedInstallment(this.selectedInstallment);
                }
                else {
                    // Every installment flagged as default is applied in turn, so if several are
                    // flagged, the last one stays selected and the listener is notified once per
                    // flagged item.
                    for (Installment installment : this.listener.getInstallments()) {
                        if (installment.getDefaultSelection() != null && installment.getDefaultSelection()) {
                            setSelectedInstallment(installment);
                        }
                    }
                }
                this.rootView.setVisibility(View.VISIBLE);
            } else {
                this.rootView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing the selection first makes loadData pick the default from the new list instead of
     * keeping an item from the old one.
     */
    public void onInstallmentsUpdated() {
        this.selectedInstallment = null;
        loadData();
    }

    /**
     * Before the view exists, only the field is set, with no label update, tracking or callback;
     * loadData re-applies the stored value later in onStart.
     */
    public void setSelectedInstallment(Installment installment) {
        this.selectedInstallment = installment;
        if (installmentsLabel != null) {
            installmentsLabel.setText(Html.fromHtml(installment.getDescription()));
            trackingService.trackAppEvent(new EventsService.Event()
                .withName("Installments Dialog - Selected")
                .withProperty("Description", installment.getDescription()));
            if (listener != null) {
                listener.onInstallmentSelected(installment);
            }
        }
    }

    public Installment getSelectedInstallment() {
        return this.selectedInstallment;
    }

    /**
     * Resolves at once with the current selection if there is one. Otherwise it opens the
     * selection dialog and forwards its result or rejection. When the listener reports no
     * installments, it resolves with null, which signals that none is needed. A null listener
     * still goes to selectInstallment, which rejects.
     */
    public Promise<Installment, Throwable, Void> getInstallment() {
        final Deferred<Installment, Throwable, Void> deferred = new DeferredObject<Installment, Throwable, Void>();
        Installment installment = getSelectedInstallment();
        if (installment != null) {
            deferred.resolve(installment);
        } else {
            if (listener == null || listener.hasInstallments()) {
                selectInstallment().then(new DoneCallback<Installment>() {
                    @Override
                    public void onDone(Installment param) {
                        deferred.resolve(param);
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable param) {
                        deferred.reject(param);
                    }
                });
            } else {
                deferred.resolve(null);
            }
        }
        return deferred.promise();
    }

    /**
     * Offers a reduced list after a payment failure. Rejects with null when the fragment is not
     * attached, its activity is finishing, there are no installments or nothing is selected yet.
     */
    public Promise<Installment, Throwable, Void> selectInstallmentNoFunds(CharSequence title, CharSequence message) {
        Promise<Installment, Throwable, Void> promise;
        final Deferred<Installment, Throwable, Void> deferred = new DeferredObject<Installment, Throwable, Void>();
        if (this.listener != null) {
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                if (this.listener.hasInstallments() && selectedInstallment != null) {
                    // Offer the first installment if another one was selected, otherwise all the others
                    final List<Installment> installments = new ArrayList<Installment>();
                    // For a list of three, a selection at position 2 offers only position 0. A
                    // selection at position 0, or one not found in the list (index -1), offers
                    // positions 1 and 2.
                    if (this.listener.getInstallments().indexOf(this.selectedInstallment) > 0) {
                        installments.add(this.listener.getInstallments().get(0));
                    } else {
                        for (int i = 1; i < this.listener.getInstallments().size(); i++) {
                            installments.add(this.listener.getInstallments().get(i));
                        }
                    }

                    CharSequence[] choices = new CharSequence[installments.size()];
                    for (int i = 0; i < installments.size(); i++) {
                        choices[i] = Html.fromHtml(installments.get(i).getDescription());
                    }
                    promise = new DialogHelper(getActivity()).listOptionsPromise(choices, title, message)
                        .then(new org.jdeferred.DoneFilter<Integer, Installment>() {
                            @Override
                            public Installment filterDone(Integer intValue) {
                                // The dialog index refers to the reduced list built above, not to
                                // the listener's full list.
                                Installment installment = installments.get(intValue);
                                setSelectedInstallment(installment);
                                // Only the promise returned by then reaches callers; this deferred
                                // is resolved here as well, and the check avoids resolving it
                                // twice.
                                if (deferred.isPending()) {
                                    deferred.resolve(installment);
                                }
                                return installment;
                            }
                        });
                } else {
                    promise = new DeferredObject<Installment, Throwable, Void>().reject(null);
                }
            } else {
                promise = new DeferredObject<Installment, Throwable, Void>().reject(null);
            }
        } else {
            promise = new DeferredObject<Installment, Throwable, Void>().reject(new RuntimeException("listener == null"));
        }
        return promise;
    }

    /**
     * Lists every installment in listener order, so the chosen index maps straight back to
     * listener.getInstallments(). The rejection is null when the fragment cannot show a dialog or
     * has nothing to offer, and a RuntimeException when no listener is bound.
     */
    public Promise<Installment, Throwable, Void> selectInstallment() {
        Promise<Installment, Throwable, Void> promise;
        if (this.listener != null) {
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                if (this.listener.hasInstallments()) {
                    CharSequence[] choices = new CharSequence[this.listener.getInstallments().size()];
                    for (int i = 0; i < this.listener.getInstallments().size(); i++) {
                        choices[i] = Html.fromHtml(this.listener.getInstallments().get(i).getDescription());
                    }
                    trackingService.trackAppEvent("Installments Dialog - Show");
                    promise = new DialogHelper(getActivity()).listOptionsPromise(choices,
                        this.listener.getInstallmentsLabel(), null)
                        .then(new org.jdeferred.DoneFilter<Integer, Installment>() {
                            @Override
                            public Installment filterDone(Integer intValue) {
                                // Reads the listener's list again when the choice arrives, so the
                                // list must not change while the dialog is open.
                                Installment installment = listener.getInstallments().get(intValue);
                                setSelectedInstallment(installment);
                                return installment;
                            }
                        });
                    // Only a UserCanceledException is tracked as a cancel; other rejections pass
                    // through to the caller untracked.
                    promise.fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable rejection) {
                            if (rejection instanceof UserCanceledException) {
                                trackingService.trackAppEvent("Installments Dialog - Cancel");
                            }
                        }
                    });
                } else {
                    promise = new DeferredObject<Installment, Throwable, Void>().reject(null);
                }
            } else {
                promise = new DeferredObject<Installment, Throwable, Void>().reject(null);
            }
        } else {
            promise = new DeferredObject<Installment, Throwable, Void>().reject(new RuntimeException("listener == null"));
        }
        return promise;
    }

    /**
     * Offers one retry with another installment, titled and worded from the original rejection
     * through errorService. After a successful pick, later calls reject with null.
     */
    public Promise<Installment, Throwable, Void> handleError(final Throwable rejection) {
        Promise<Installment, Throwable, Void> promise;
        if (this.listener != null && this.listener.hasInstallments() && !this.previosInstallmentNoFunds) {
            promise = selectInstallmentNoFunds(errorService.getTitle(rejection), errorService.getMessage(rejection))
                .then(new DoneCallback<Installment>() {
                    @Override
                    public void onDone(Installment param) {
                        previosInstallmentNoFunds = true;
                        trackingService.event("Nav", "InstallmentNoFundsCCErrorDialog", "Show");
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable param) {
                        // A user cancel is reported as the cancel itself, while any other dialog
                        // failure reports the original payment error instead.
                        if (param instanceof UserCanceledException) {
                            errorService.onError(param);
                        } else {
                            errorService.onError(rejection);
                        }
                    }
                });
        } else {
            promise = new DeferredObject<Installment, Throwable, Void>().reject(null);
        }
        return promise;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A parent fragment takes priority over the activity, so a nested fragment reports to its
        // parent even if the activity also implements the interface.
        if (getParentFragment() != null && getParentFragment() instanceof OnInstallmentSelectedListener) {
            this.listener = (OnInstallmentSelectedListener) getParentFragment();
        } else if (getActivity() instanceof OnInstallmentSelectedListener) {
            this.listener = (OnInstallmentSelectedListener) activity;
        } else {
            // Failing at attach time makes a missing interface show up immediately rather than as
            // silent null-listener rejections later.
            throw new ClassCastException("Must implement OnInstallmentSelectedListener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the fragment from calling a detached host; later selection
        // calls then reject with "listener == null".
        this.listener = null;
    }

    /**
     * Each subclass supplies the module used to inject fields such as trackingService.
     */
    @Override
    protected abstract Class<?> getInjectModule();

}
