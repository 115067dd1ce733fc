/*
 * Collects per-SIM device details (IMEI, SIM serial, ready state, line number, operator name and
 * country ISO) once and serves them from a lazily built singleton. For each property getInstance
 * first calls the standard single-SIM TelephonyManager method, then tries three method-name
 * variants by reflection, each called for slot 0 and slot 1, stopping at the first variant whose
 * two calls both succeed. The standard reading for SIM1 survives only when every variant fails on
 * its slot-0 call. Values are read once and never refreshed, so later calls return the cached
 * object whatever context they pass.
 */
package com.vellevo.recarga.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class TelephonyInfo {
    /**
     * Built on the first getInstance call and kept for the life of the process; nothing resets it.
     */
    private static TelephonyInfo telephonyInfo;
    private String imeiSIM1;
    private String imeiSIM2;
    private String serialSIM1;
    private String serialSIM2;
    private String operatorSIM1;
    private String operatorSIM2;
    private String lineSIM1;
    private String lineSIM2;
    private String countrySIM1;
    private String countrySIM2;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;

    public final String getImeiSIM1() {
        return imeiSIM1;
    }

    public final String getImeiSIM2() {
        return imeiSIM2;
    }

    public final boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    public final boolean isSIM2Ready() {
        return isSIM2Ready;
    }

    public final String getLineSIM1() {
        return lineSIM1;
    }

    public final String getLineSIM2() {
        return lineSIM2;
    }

    public final String getOperatorSIM1() {
        return operatorSIM1;
    }

    public final String getOperatorSIM2() {
        return operatorSIM2;
    }

    /**
     * Depends only on a reflective slot-1 IMEI read returning non-null; the standard path leaves
     * imeiSIM2 null, so a device with no working slot-1 variant reports false.
     */
    public final boolean isDualSIM() {
        return imeiSIM2 != null;
    }

    public final String getSerialSIM1() {
        return serialSIM1;
    }

    public final String getSerialSIM2() {
        return serialSIM2;
    }

    public final String getCountrySIM1() {
        return countrySIM1;
    }

    public final String getCountrySIM2() {
        return countrySIM2;
    }

    private TelephonyInfo() {}

    /**
     * The context is used only on the first call, to obtain the TelephonyManager; later calls
     * ignore it.
     */
    public static TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {

            telephonyInfo = new TelephonyInfo();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            /*
             * Getting IMEI Code
             */

            // Standard or transparent way
            try {
                // Any exception here, such as a SecurityException when the phone-state permission
                // is missing, leaves both IMEI fields null instead of failing construction.
                telephonyInfo.imeiSIM1 = telephonyManager.getDeviceId();
                telephonyInfo.imeiSIM2 = null;
            } catch (Exception e) {
                telephonyInfo.imeiSIM1 = null;
                telephonyInfo.imeiSIM2 = null;
            }

            // Vendor-specific dual SIM methods, tried one after another
            try {
                // A variant counts only if both slot calls succeed; when slot 0 works and slot 1
                // throws, imeiSIM1 already holds the slot-0 value before the next name is tried,
                // and keeps it if later variants fail. A method that is found but returns null
                // overwrites the standard reading with null.
                telephonyInfo.imeiSIM1 = getStringBySlot(telephonyManager, "getDeviceDs", 0);
                telephonyInfo.imeiSIM2 = getStringBySlot(telephonyManager, "getDeviceDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.imeiSIM1 = getStringBySlot(telephonyManager, "getDeviceIdGemini", 0);
                    telephonyInfo.imeiSIM2 = getStringBySlot(telephonyManager, "getDeviceIdGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        // The last variant is the standard name with an int slot argument; if it
                        // is missing too, the empty catch keeps whatever the earlier steps stored.
                        telephonyInfo.imeiSIM1 = getStringBySlot(telephonyManager, "getDeviceId", 0);
                        telephonyInfo.imeiSIM2 = getStringBySlot(telephonyManager, "getDeviceId", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }



            /*
             * Getting SIM Card Serial
             */

            try {
                // Same order as the IMEI block: standard read, then the Ds, Gemini and plain-name
                // slot variants, with the same partial-overwrite behaviour.
                telephonyInfo.serialSIM1 = telephonyManager.getSimSerialNumber();
                telephonyInfo.serialSIM2 = null;
            } catch (Exception e) {
                telephonyInfo.serialSIM1 = null;
                telephonyInfo.serialSIM2 = null;
            }

            // Others
            try {
                telephonyInfo.serialSIM1 = getStringBySlot(telephonyManager, "getSimSerialNumberDs", 0);
                telephonyInfo.serialSIM2 = getStringBySlot(telephonyManager, "getSimSerialNumberDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.serialSIM1 = getStringBySlot(telephonyManager, "getSimSerialNumberGemini", 0);
                    telephonyInfo.serialSIM2 = getStringBySlot(telephonyManager, "getSimSerialNumberGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        telephonyInfo.serialSIM1 = getStringBySlot(telephonyManager, "getSimSerialNumber", 0);
                        telephonyInfo.serialSIM2 = getStringBySlot(telephonyManager, "getSimSerialNumber", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }


            /*
             * Getting SIM Card State
             */
            try {
                telephonyInfo.isSIM1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
                // SIM2 counts as not ready until a slot variant reports otherwise.
                telephonyInfo.isSIM2Ready = false;
            } catch (Exception e) {
                telephonyInfo.isSIM1Ready = false;
                telephonyInfo.isSIM2Ready = false;
            }

            // Others
            try {
                // Uses getSIMStateBySlot because the result must be compared with SIM_STATE_READY
                // rather than kept as text.
                telephonyInfo.isSIM1Ready = getSIMStateBySlot(telephonyManager, "getSimStateDs", 0);
                telephonyInfo.isSIM2Ready = getSIMStateBySlot(telephonyManager, "getSimStateDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.isSIM1Ready = getSIMStateBySlot(telephonyManager, "getSimStateGemini", 0);
                    telephonyInfo.isSIM2Ready = getSIMStateBySlot(telephonyManager, "getSimStateGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        telephonyInfo.isSIM1Ready = getSIMStateBySlot(telephonyManager, "getSimState", 0);
                        telephonyInfo.isSIM2Ready = getSIMStateBySlot(telephonyManager, "getSimState", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }

            /*
             * Getting Phone Number
             */
            try {
                // If the standard call throws, both line numbers stay null unless a slot variant
                // supplies them.
                telephonyInfo.lineSIM1 = telephonyManager.getLine1Number();
                telephonyInfo.lineSIM2 = null;
            } catch (Exception e) {
                telephonyInfo.lineSIM1 = null;
                telephonyInfo.lineSIM2 = null;
            }

            // Others
            try {
                telephonyInfo.lineSIM1 = getStringBySlot(telephonyManager, "getLine1NumberDs", 0);
                telephonyInfo.lineSIM2 = getStringBySlot(telephonyManager, "getLine1NumberDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.lineSIM1 = getStringBySlot(telephonyManager, "getLine1NumberGemini", 0);
                    telephonyInfo.lineSIM2 = getStringBySlot(telephonyManager, "getLine1NumberGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        telephonyInfo.lineSIM1 = getStringBySlot(telephonyManager, "getLine1Number", 0);
                        telephonyInfo.lineSIM2 = getStringBySlot(telephonyManager, "getLine1Number", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }


            /*
             * Getting SIM Operator Name
             */
            try {
                // Operator names follow the same standard-then-variant order; an exception from
                // the standard call nulls both fields first.
                telephonyInfo.operatorSIM1 = telephonyManager.getSimOperatorName();
                telephonyInfo.operatorSIM2 = null;
            } catch (Exception e) {
                telephonyInfo.operatorSIM1 = null;
                telephonyInfo.operatorSIM2 = null;
            }

            // Others
            try {
                telephonyInfo.operatorSIM1 = getStringBySlot(telephonyManager, "getSimOperatorNameDs", 0);
                telephonyInfo.operatorSIM2 = getStringBySlot(telephonyManager, "getSimOperatorNameDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.operatorSIM1 = getStringBySlot(telephonyManager, "getSimOperatorNameGemini", 0);
                    telephonyInfo.operatorSIM2 = getStringBySlot(telephonyManager, "getSimOperatorNameGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        telephonyInfo.operatorSIM1 = getStringBySlot(telephonyManager, "getSimOperatorName", 0);
                        telephonyInfo.operatorSIM2 = getStringBySlot(telephonyManager, "getSimOperatorName", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }


            /*
             * Getting SIM Country ISO
             */
            try {
                // Country codes follow the same order; the value is kept exactly as the called
                // method returns it, with no case change.
                telephonyInfo.countrySIM1 = telephonyManager.getSimCountryIso();
                telephonyInfo.countrySIM2 = null;
            } catch (Exception e) {
                telephonyInfo.countrySIM1 = null;
                telephonyInfo.countrySIM2 = null;
            }

            // Others
            try {
                telephonyInfo.countrySIM1 = getStringBySlot(telephonyManager, "getSimCountryIsoDs", 0);
                telephonyInfo.countrySIM2 = getStringBySlot(telephonyManager, "getSimCountryIsoDs", 1);
            } catch (GeminiMethodNotFoundException e) {
                try {
                    telephonyInfo.countrySIM1 = getStringBySlot(telephonyManager, "getSimCountryIsoGemini", 0);
                    telephonyInfo.countrySIM2 = getStringBySlot(telephonyManager, "getSimCountryIsoGemini", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    try {
                        telephonyInfo.countrySIM1 = getStringBySlot(telephonyManager, "getSimCountryIso", 0);
                        telephonyInfo.countrySIM2 = getStringBySlot(telephonyManager, "getSimCountryIso", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }
                }
            }
        }

        return telephonyInfo;
    }


    /**
     * Looks the method up on the manager's runtime class, which may be a vendor subclass, so
     * public inherited and added methods are both found; only a signature taking a single int
     * matches. Any exception, including one thrown by the method itself, is rethrown as
     * GeminiMethodNotFoundException, so a method that exists but fails is treated like a missing
     * one. Returns the result's toString(), or null when the method returns null.
     */
    private static String getStringBySlot(TelephonyManager telephonyManager, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {
        String imei = null;

        try {

            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            java.lang.reflect.Method getSimID = telephonyClass.getMethod(predictedMethodName, int.class);
            Object ob_phone = getSimID.invoke(telephonyManager, slotID);

            if (ob_phone != null) {
                imei = ob_phone.toString();
            }
        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return imei;
    }

    /**
     * Parses the result's toString() as an int and compares it with SIM_STATE_READY; a non-numeric
     * result throws NumberFormatException inside the try and surfaces as
     * GeminiMethodNotFoundException, while a null result gives false without an exception.
     */
    private static boolean getSIMStateBySlot(TelephonyManager telephonyManager, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        boolean isReady = false;

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            java.lang.reflect.Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, int.class);
            Object ob_phone = getSimStateGemini.invoke(telephonyManager, slotID);

            if (ob_phone != null) {
                int simState = Integer.parseInt(ob_phone.toString());
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    isReady = true;
                }
            }
        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return isReady;

    }

    /**
     * Prints every public method of the manager's runtime class, with its declaring class, to
     * standard output; a ClassNotFoundException is swallowed and prints nothing.
     */
    public static void printTelephonyManagerMethodNamesForThisDevice(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass;
        try {

            telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method[] methods = telephonyClass.getMethods();

            for (int idx = 0; idx < methods.length; idx++) {
                System.out.println("\n" + methods[idx] + " declared by " + methods[idx].getDeclaringClass());
            }
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Checked exception that lets each variant chain move on to the next method name; its message
     * is the name that failed.
     */
    private static class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

}
