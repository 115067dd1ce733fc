/*
 * Aggregate of configuration held as sub-objects, string maps, sets and lists, almost all behind
 * plain getters and setters that store and return references. setAttributions compiles a map of
 * regex strings into Patterns once. isAttribuible then checks an installer package name against
 * the pattern stored under a key, answering true whenever no check can be applied. A few members
 * avoid nulls: regexValidations starts as an empty list, utilitiesConfig starts from
 * UtilitiesConfig.getDefault(), and getWebViewRedirects substitutes an empty list. The nested
 * Item, NotificationsConfig, PriceExtraInfo and SmsReceiptConfig are plain holders.
 */
package com.vellevo.recarga.entities;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class GeneralContext {

    public static final String PLACEHOLDER_AREA_CODE = "prefix";
    public static final String PLACEHOLDER_NUMBER = "suffix";

    public static final String ATTRIBUTION_ADWORDS = "adwords";
    public static final String ATTRIBUTION_APPSFLYER = "appsflyer";
    public static final String ATTRIBUTION_FACEBOOK = "facebook";

    /**
     * Starts as an empty list, so getRegexValidations returns non-null unless setRegexValidations
     * is later given null.
     */
    private List<RegexValidation> regexValidations = new ArrayList<>();
    private Map<String, String> placeholders;
    private CountryPreferences config;
    private SmsDataValidations smsDataValidations;
    private Map<String, String> states;
    private Map<String, String> operatorsMappings;
    private SmsReceiptConfig smsReceiptConfig;
    private OfflinePreferences offlineTopupConfig;
    private SyncConfig syncConfig;
    private List<Tip> tips;
    private CellPhoneVerificationConfig cellPhoneVerificationConfig;
    private List<String> webViewRedirects;
    private Set<String> enabledCountries;
    private Set<String> nonLuhnCheckedBINs;
    private ExitDialogConfig exitDialogConfig;
    private AppInstallNotification openAppInstallNotification;
    private Map<String, PriceExtraInfo> pricesInfo;
    private LowBalanceNotificationsConfig lowBalanceNotificationsConfig;
    private AppInstallNotification appInstallNotification;
    private NotificationsConfig notificationsConfig;
    /**
     * Pre-filled from UtilitiesConfig.getDefault(), so it is populated even if never set. A later
     * setUtilitiesConfig(null) does clear it.
     */
    private UtilitiesConfig utilitiesConfig = UtilitiesConfig.getDefault();
    /**
     * Read through getWalkthroughScreens, whose name differs from the field's. This class has no
     * setter for it, so only code writing the field directly fills it.
     */
    private List<WalkthroughScreen> onBoardingScreens;
    private List<Item> alternativePayments;


    /**
     * Returns the live list rather than a copy; edits made through it change this object's state.
     */
    public List<RegexValidation> getRegexValidations() {
        return regexValidations;
    }

    public void setRegexValidations(List<RegexValidation> regexValidations) {
        this.regexValidations = regexValidations;
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    public CountryPreferences getConfig() {
        return config;
    }

    public void setConfig(CountryPreferences config) {
        this.config = config;
    }


    public SmsDataValidations getSmsDataValidations() {
        return smsDataValidations;
    }

    public void setSmsDataValidations(SmsDataValidations smsDataValidations) {
        this.smsDataValidations = smsDataValidations;
    }

    public LowBalanceNotificationsConfig getLowBalanceNotificationsConfig() {
        return lowBalanceNotificationsConfig;
    }

    public void setLowBalanceNotificationsConfig(LowBalanceNotificationsConfig lowBalanceNotificationsConfig) {
        this.lowBalanceNotificationsConfig = lowBalanceNotificationsConfig;
    }

    public Map<String, String> getStates() {
        return states;
    }

    public void setStates(Map<String, String> states) {
        this.states = states;
    }

    public OfflinePreferences getOfflineTopupConfig() {
        return offlineTopupConfig;
    }

    public void setOfflineTopupConfig(OfflinePreferences offlineTopupConfig) {
        this.offlineTopupConfig = offlineTopupConfig;
    }

    public SyncConfig getSyncConfig() {
        return syncConfig;
    }

    public void setSyncConfig(SyncConfig syncConfig) {
        this.syncConfig = syncConfig;
    }

    public CellPhoneVerificationConfig getCellPhoneVerificationConfig() {
        return cellPhoneVerificationConfig;
    }

    public void setCellPhoneVerificationConfig(CellPhoneVerificationConfig cellPhoneVerificationConfig) {
        this.cellPhoneVerificationConfig = cellPhoneVerificationConfig;
    }

    public Map<String, String> getOperatorsMappings() {
        return operatorsMappings;
    }

    public void setOperatorsMappings(Map<String, String> operatorsMappings) {
        this.operatorsMappings = operatorsMappings;
    }

    public Set<String> getEnabledCountries() {
        return enabledCountries;
    }

    public void setEnabledCountries(Set<String> enabledCountries) {
        this.enabledCountries = enabledCountries;
    }

    public Set<String> getNonLuhnCheckedBINs() {
        return nonLuhnCheckedBINs;
    }

    public void setNonLuhnCheckedBINs(Set<String> nonLuhnCheckedBINs) {
        this.nonLuhnCheckedBINs = nonLuhnCheckedBINs;
    }

    public List<Tip> getTips() {
        return tips;
    }

    public void setTips(List<Tip> tips) {
        this.tips = tips;
    }

    public ExitDialogConfig getExitDialogConfig() {
        return exitDialogConfig;
    }

    public void setExitDialogConfig(ExitDialogConfig exitDialogConfig) {
        this.exitDialogConfig = exitDialogConfig;
    }

    public SmsReceiptConfig getSmsReceiptConfig() {
        return smsReceiptConfig;
    }

    public void setSmsReceiptConfig(SmsReceiptConfig smsReceiptConfig) {
        this.smsReceiptConfig = smsReceiptConfig;
    }


    public AppInstallNotification getOpenAppInstallNotification() {
        return openAppInstallNotification;
    }

    public void setOpenAppInstallNotification(AppInstallNotification openAppInstallNotification) {
        this.openAppInstallNotification = openAppInstallNotification;
    }

    public AppInstallNotification getAppInstallNotification() {
        return appInstallNotification;
    }

    public void setAppInstallNotification(AppInstallNotification appInstallNotification) {
        this.appInstallNotification = appInstallNotification;
    }

    public Map<String, PriceExtraInfo> getPricesInfo() {
        return pricesInfo;
    }

    public void setPricesInfo(Map<String, PriceExtraInfo> pricesInfo) {
        this.pricesInfo = pricesInfo;
    }


    public UtilitiesConfig getUtilitiesConfig() {
        return utilitiesConfig;
    }

    public void setUtilitiesConfig(UtilitiesConfig utilitiesConfig) {
        this.utilitiesConfig = utilitiesConfig;
    }

    public NotificationsConfig getNotificationsConfig() {
        return notificationsConfig;
    }

    public void setNotificationsConfig(NotificationsConfig notificationsConfig) {
        this.notificationsConfig = notificationsConfig;
    }

    /**
     * Falls back to a new empty list when unset, so callers can iterate without a null check.
     * Items added to that fallback are lost, because each call builds a fresh list and nothing
     * stores it.
     */
    public List<String> getWebViewRedirects() {
        return webViewRedirects != null ? webViewRedirects : new ArrayList<>();
    }

    public void setWebViewRedirects(List<String> webViewRedirects) {
        this.webViewRedirects = webViewRedirects;
    }

    public List<WalkthroughScreen> getWalkthroughScreens() {
        return onBoardingScreens;
    }

    public List<Item> getAlternativePayments() {
        return alternativePayments;
    }

    public void setAlternativePayments(List<Item> alternativePayments) {
        this.alternativePayments = alternativePayments;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing GeneralContext and cannot
     * be created without one.
     */
    public class Item {
        private String name;
        private String title;
        private String subtitle;
        private String message;
        private String imageUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    /**
     * The include and exclude patterns are kept as plain strings; nothing here compiles or
     * validates them.
     */
    public static class NotificationsConfig {
        private String includeRegex;
        private String excludeRegex;

        public String getIncludeRegex() {
            return includeRegex;
        }

        public void setIncludeRegex(String includeRegex) {
            this.includeRegex = includeRegex;
        }

        public String getExcludeRegex() {
            return excludeRegex;
        }

        public void setExcludeRegex(String excludeRegex) {
            this.excludeRegex = excludeRegex;
        }
    }

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors. Instances live in pricesInfo, keyed by string.
     */
    public static class PriceExtraInfo {
        String summary;
        String title;
        String body;

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    public static class SmsReceiptConfig {
        String regExp;
        List<String> groups;
        /**
         * Starts true, so a config whose notify is never set reports true. The other two fields
         * start null.
         */
        Boolean notify = true;

        public Boolean getNotify() {
            return notify;
        }

        public void setNotify(Boolean notify) {
            this.notify = notify;
        }

        public List<String> getGroups() {
            return groups;
        }

        public void setGroups (List<String> groups) {
            this.groups = groups;
        }

        public String getRegExp() {
            return regExp;
        }

        public void setRegExp(String regExp) {
            this.regExp = regExp;
        }
    }
    /**
     * Compiled form of the map given to setAttributions, using the same keys. It stays null until
     * a non-null map is set, and while null isAttribuible returns true for everything.
     */
    private Map<String, Pattern> attributions;

    /**
     * Returns false only when installerPackage is non-empty, the pattern map is loaded, a pattern
     * exists for attr, and the entire package name fails that pattern. matches() needs a full
     * match, not a substring. Every other case returns true: a null or empty package, no map, or
     * an unknown key. Example: with "com\\.x.*" under key "k", ("k", "com.x.app") gives true,
     * ("k", "org.y") gives false, and ("other", "org.y") gives true.
     */
    public boolean isAttribuible(String attr, String installerPackage) {
        if (!TextUtils.isEmpty(installerPackage) && attributions != null) {
            Pattern pattern = attributions.get(attr);
            if (pattern != null && !pattern.matcher(installerPackage).matches()) {
                return false;
            }
        }
        return true;
    }

    public void setAttributions(Map<String, String> attributionsPatterns) {
        // A null argument leaves any previously compiled patterns in place.
        if (attributionsPatterns != null) {
            try {
                // The map is replaced before compiling. If a pattern is null or invalid, the
                // exception is logged and attributions keeps only the entries compiled before it,
                // which depends on HashMap iteration order.
                attributions = new HashMap<>(attributionsPatterns.size());
                for (Map.Entry<String, String> entry : attributionsPatterns.entrySet())
                    attributions.put(entry.getKey(), Pattern.compile(entry.getValue()));
            } catch (Exception e) {
                Log.e("Config", "setAttributionsPatterns", e);
            }
        }
    }
}
