/*
 * Shows the app offers a user can install for a free top-up, with a progress panel and, once the
 * required apps are done, a bonus dialog. onAttach parses the progress object from the JSON in the
 * fragment arguments, and loadData fills the list and the panel from it. onPause drops the object,
 * so the next onResume asks routerService for a fresh intent, stores it on the activity and parses
 * the progress again from its extras. If that intent targets the receipt screen, that screen is
 * started instead. Asynchronous callbacks check isAdded and the activity before touching views.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.FreeTopupReceipt;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.FormatUtils;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.DividerItemDecoration;
import com.vellevo.recarga.widget.InstallAppItemAdapter;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class InstallRecommendedAppsFragment extends AbstractRecargaFragment {

    /**
     * Key for the source string passed by the launching activity; onAttach reads it and onResume
     * hands it to routerService.getInstallRecommendedAppsIntent.
     */
    public static String ARGUMENT_SOURCE = "InstallRecommendedAppsFragment.source";
    public static String SOURCE_VERIFY_PHONE = "ua";
    public static String SOURCE_ONGOING = "url";
    public static String SOURCE_RECEIPT = "receipt";
    public static String SOURCE_USER_ACTION = "ua";
    public static String SOURCE_URL = "url";


    /**
     * Default source, kept when there are no arguments; onAttach also resets a null source to this
     * value.
     */
    private String source = SOURCE_USER_ACTION;
    private FreeTopupProgress freeTopupProgress;
    private List<AppOffer> apps;
    private View progressLayout;
    private View headerLayout;
    private RecyclerView recyclerView;
    private TextView title;
    private TextView remainingApps;
    private ProgressBar remainingAppsProgress;
    private TextView message;
    private TextView installedApps;
    private TextView verifiedApps;
    private TextView headerTextView;
    /**
     * Read from the arguments in onAttach; when true, loadData shows the header with the
     * free-top-up title and hides the progress panel.
     */
    private boolean receiptFlow;

    @Override
    public CharSequence getActionBarTitle(Context context) {
        // Win-credit progress gets the download-apps title; otherwise an A/B test picks one of two
        // titles, and a null preferencesService falls through to the newer title.
        if(freeTopupProgress != null && freeTopupProgress.isWinCredit()){
            return context.getString(R.string.home_download_apps_text);
        }else if(preferencesService != null && preferencesService.abTest("RAFOldTexts")){
            return context.getString(R.string.win_freetopup_actionbar_title_old);
        }else {
            return context.getString(R.string.win_freetopup_actionbar_title);
        }
    }

    @Override
    public CharSequence getActionBarSubtitle(Context context) {
        // Win-credit progress has no subtitle.
        if(freeTopupProgress != null && freeTopupProgress.isWinCredit()){
            return null;
        }else {
            return context.getString(R.string.win_topup_subtitle_first);
        }
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected String getViewName() {
        return "InstallRecommendedApps";
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_install_recommended_apps, container);

        UIUtils.setupUI(getActivity(), view);

        // onAttach has usually cached the progress already, so this returns that object unless the
        // arguments carried none.
        freeTopupProgress = getFreeTopupProgress(false);

        // The flag tells the adapter whether the list is in win-credit mode.
        InstallAppItemAdapter adapter = new InstallAppItemAdapter(getActivity(), freeTopupProgress != null && freeTopupProgress.isWinCredit());

        // The adapter's own list is kept so loadData can refill it in place and then notify the
        // adapter.
        apps = adapter.getItems();

        progressLayout = view.findViewById(R.id.win_freetopup_install_apps_progress_layout);
        title = (TextView) view.findViewById(R.id.win_freetopup_install_apps_title);
        remainingApps = (TextView) view.findViewById(R.id.win_freetopup_remaining_apps);
        remainingAppsProgress = (ProgressBar) view.findViewById(R.id.win_freetopup_remaining_apps_progress);
        message = (TextView) view.findViewById(R.id.win_freetopup_install_apps_message);
        installedApps = (TextView) view.findViewById(R.id.label_apps_installed);
        verifiedApps = (TextView) view.findViewById(R.id.label_apps_verified);
        headerLayout = view.findViewById(R.id.win_freetopup_install_apps_header_layout);
        headerTextView = (TextView) view.findViewById(R.id.header_title);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1, true));
        recyclerView.setAdapter(adapter);
        // Scrolling is left to the nested scroll view wrapper returned by getWrapperLayout.
        recyclerView.setNestedScrollingEnabled(false);

        loadData();

        trackingService.event("Nav", "InstallRecommendedApps", "Show");

        return view;
    }

    /**
     * Rebuilds the list and panels from freeTopupProgress. It is called from onCreateView and
     * again after onResume has fetched a new intent; with no progress it reports an error and
     * routes home.
     */
    private void loadData() {
        if(notReadyOrFinishing()){
            return;
        }

        // Both panels start hidden so a reload never leaves a stale section visible.
        headerLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        if(freeTopupProgress != null){

            // Only offers the adapter considers clickable are listed and counted; for example,
            // three eligible offers of which two are clickable, one opened and one installed, give
            // two rows with verified 1 and installed 1.
            apps.clear();

            int verified = 0;
            int installed = 0;

            for(AppOffer appOffer : freeTopupProgress.getEligibleAppOffers()){
                if(InstallAppItemAdapter.isClickable(getActivity(), appOffer)){
                    apps.add(appOffer);

                    if(appOffer.getOpened()){
                        verified++;
                    }
                    if(isAlreadyInstalled(appOffer)){
                        installed++;
                    }
                }
            }

            recyclerView.getAdapter().notifyDataSetChanged();

            // In the receipt flow the header takes the place of the progress panel and uses the
            // same A/B-tested title as the action bar.
            if(receiptFlow){
                String label = preferencesService.abTest("RAFOldTexts") ? getString(R.string.win_freetopup_actionbar_title_old) : getString(R.string.win_freetopup_actionbar_title) ;
                headerTextView.setText(label);
                headerLayout.setVisibility(View.VISIBLE);
            }

            FreeTopupProgress.ProgressInfo progressInfo = freeTopupProgress.getProgressInfo();

            if(progressInfo != null && !receiptFlow){

                progressLayout.setVisibility(View.VISIBLE);

                title.setText(progressInfo.getMessage());
                title.setVisibility(View.VISIBLE);

                // Each text row of the panel is shown only when its server text is non-empty.
                if(TextUtils.isEmpty(progressInfo.getProgressText())){
                    remainingApps.setVisibility(View.GONE);
                }else {
                    remainingApps.setText(progressInfo.getProgressText());
                    remainingApps.setVisibility(View.VISIBLE);
                }

                if(TextUtils.isEmpty(progressInfo.getInstalledTitle())){
                    installedApps.setVisibility(View.GONE);
                }else {
                    // The installed and verified labels pair the server title with the counts from
                    // the loop above.
                    installedApps.setText(FormatUtils.separateWithColon(progressInfo.getInstalledTitle(), installed));
                    installedApps.setVisibility(View.VISIBLE);
                }

                if(TextUtils.isEmpty(progressInfo.getVerifiedTitle())){
                    verifiedApps.setVisibility(View.GONE);
                }else {
                    verifiedApps.setText(FormatUtils.separateWithColon(progressInfo.getVerifiedTitle(), verified));
                    verifiedApps.setVisibility(View.VISIBLE);
                }

                if(TextUtils.isEmpty(progressInfo.getDescription())){
                    message.setVisibility(View.GONE);
                }else {
                    message.setText(progressInfo.getDescription());
                    message.setVisibility(View.VISIBLE);
                }

                // The bar runs on a 0 to 100 scale; a missing or negative progress shows as 0, and
                // a value of 40 fills 40 of 100.
                if(progressInfo.getShowProgressBar()){
                    remainingAppsProgress.setMax(100);
                    if(progressInfo.getProgress() == null || progressInfo.getProgress() < 0){
                        remainingAppsProgress.setProgress(0);
                    }else {
                        remainingAppsProgress.setProgress(progressInfo.getProgress());
                    }
                    remainingAppsProgress.setVisibility(View.VISIBLE);
                }else {
                    remainingAppsProgress.setVisibility(View.GONE);
                }
            }else {
                progressLayout.setVisibility(View.GONE);
            }

            // Completion needs a receipt with a non-empty message and an available bonus. The
            // balance and the bonus are then refreshed, and the dialog uses the refreshed bonus.
            if(freeTopupProgress.getFreeTopupReceipt() != null && !TextUtils.isEmpty(freeTopupProgress.getFreeTopupReceipt().getMessage()) && freeTopupProgress.getFreeTopupReceipt().isBonusAvailable()){
                trackingService.event("Nav", "InstallRecommendedApps", "RequiredAppsInstalled");

                userService.getBalance(AbstractService.Strategy.REFRESH);

                final FreeTopupReceipt receipt = freeTopupProgress.getFreeTopupReceipt();
                // errorService is passed as the fail callback, so a failed bonus refresh shows no
                // dialog.
                userService
                        .getBonus(AbstractService.Strategy.REFRESH)
                        .then(new DoneCallback<Bonus>() {
                            @Override
                            public void onDone(Bonus bonus) {
                                // The bonus may arrive after the user has left, so nothing is
                                // shown once the fragment is detached or the activity is
                                // finishing.
                                if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                                    return;
                                }
                                showCompletionDialog(receipt, bonus);
                            }
                        }, errorService);
            }
        }else {
            trackingService.error("freeTopupProgress == null", getClass().getName());
            // After the error is handled, whatever its outcome, the user is sent home.
            errorService.onError(new Exception(getString(R.string.error_msg))).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                    routerService.startHomeActivity(getActivity());
                }
            });
        }

        // The spinner that onResume may have started is stopped on both branches; only the early
        // not-ready return skips this.
        stopProgress();
    }

    private boolean isAlreadyInstalled(AppOffer appOffer) {
        // An offer counts as installed only if the server marks it installed and the package is
        // also present on the device.
        return appOffer.getInstalled() && Utils.isPackageInstalled(getActivity(), appOffer.getPackageName());
    }

    private void showCompletionDialog(FreeTopupReceipt receipt, final Bonus bonus) {

        final String bonusLabel = getString(R.string.bonus_dialog_pos_label);

        // The bonus is stored as active before the dialog opens, whichever button the user then
        // picks.
        preferencesService.setActiveBonus(bonus);

        // The positive button opens the bonus recharge screen with this bonus; the negative one
        // calls home().
        DialogInterface.OnClickListener bonusListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                routerService.startRechargeBonusActivity(getActivity(), bonus);
            }
        };

        String cancelLabel = getString(R.string.bonus_dialog_neg_label);

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                home();
            }
        };

        DialogHelper dialogHelper = new DialogHelper(getActivity());
        dialogHelper.showCustomDialog(receipt.getTitle(),
                R.drawable.img_trophy,
                receipt.getMessage(),
                "RecargaBonusReceiptDialog",
                bonusLabel,
                bonusListener,
                cancelLabel,
                cancelListener,
                Gravity.CENTER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Caching the progress here lets the first onResume find it set and skip the router round
        // trip; a fragment without arguments leaves it null, so onResume fetches it.
        freeTopupProgress = getFreeTopupProgress(false);

        if(getArguments() != null){
            receiptFlow = getArguments().getBoolean("com.vellevo.recarga.ReceiptFlow", false);
            source = getArguments().getString(ARGUMENT_SOURCE);
            if(source == null){
                source = SOURCE_USER_ACTION;
            }
        }
    }

    // Returns the cached progress, or parses it from the fragment arguments (on a reload, from the
    // activity's current intent).
    private FreeTopupProgress getFreeTopupProgress(boolean forceReload){

        // Because of this cache, a reload only happens while the field is null; onResume calls
        // with forceReload only after onPause has cleared it.
        if(freeTopupProgress != null){
            return freeTopupProgress;
        }

        try {
            // A reload reads the extras of the activity's current intent, which the onResume
            // callback has just replaced; any parsing exception yields null.
            Bundle args = forceReload ? getActivity().getIntent().getExtras() : getArguments();
            if(args != null){
                String str = args.getString(FreeTopupProgress.class.getName());
                if(str != null){
                    freeTopupProgress = preferencesService.fromJson(str, FreeTopupProgress.class);
                    return freeTopupProgress;
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the progress makes the next onResume fetch and parse it again, so coming back
        // to this screen shows the current state.
        freeTopupProgress = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any spinner left from an earlier round is stopped before deciding whether to start a new
        // one.
        stopProgress();

        if(freeTopupProgress == null){
            startProgress();

            DoneCallback<Intent> doneCallback = new DoneCallback<Intent>() {
                @Override
                public void onDone(Intent intent) {
                    if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                        return;
                    }

                    // If the router answers with the receipt screen, that activity is started and
                    // this screen is not reloaded.
                    if(FreeTopupReceiptActivity.class.getName().equals(intent.getComponent().getClassName())){
                        getActivity().startActivity(intent);
                    }else {
                        // Otherwise the new intent replaces the activity's own, so
                        // getFreeTopupProgress(true) and later restarts read its extras.
                        getActivity().setIntent(intent);
                        freeTopupProgress = getFreeTopupProgress(true);
                        loadData();
                    }
                }
            };

            FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if(!isAdded() || getActivity() == null || getActivity().isFinishing()){
                        return;
                    }

                    // On failure the spinner stops, errorService reports the error and the user is
                    // sent home.
                    stopProgress();
                    errorService.onFail(result);
                    routerService.startHomeActivity(getActivity());
                }
            };

            routerService.getInstallRecommendedAppsIntent(getActivity(), source).then(doneCallback, failCallback);
        }
    }

}
