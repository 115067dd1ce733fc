/*
 * Carries barcode-scanning settings as plain fields: the accepted format names, a prompt, flags
 * for image capture, beep, pure-barcode and try-harder decoding, and the permitted code lengths.
 * getDefault builds one fixed preset, and the no-argument constructor leaves every field at its
 * Java default.
 */
package com.vellevo.recarga.entities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilitiesConfig {

    private List<String> supportedBarcodeFormats;
    private String scanPrompt;
    private boolean barcodeImageEnabled;
    private boolean beepEnabled;
    private boolean pureBarcode;
    private boolean tryHarder;
    /**
     * Null on an instance from the no-argument constructor. The array is stored and returned
     * without copying, so changes through either reference are shared.
     */
    private int[] allowedLengths;

    public UtilitiesConfig(){}
    
    public List<String> getSupportedBarcodeFormats() {
        return supportedBarcodeFormats;
    }

    public void setSupportedBarcodeFormats(final List<String> supportedBarcodeFormats) {
        this.supportedBarcodeFormats = supportedBarcodeFormats;
    }

    public String getScanPrompt() {
        return scanPrompt;
    }

    public void setScanPrompt(final String scanPrompt) {
        this.scanPrompt = scanPrompt;
    }

    public boolean getBarcodeImageEnabled() {
        return barcodeImageEnabled;
    }

    public void setBarcodeImageEnabled(boolean barcodeImageEnabled) {
        this.barcodeImageEnabled = barcodeImageEnabled;
    }

    public boolean getBeepEnabled() {
        return beepEnabled;
    }

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
    }

    public boolean getPureBarcode() {
        return pureBarcode;
    }

    public void setPureBarcode(boolean pureBarcode) {
        this.pureBarcode = pureBarcode;
    }

    public boolean getTryHarder() {
        return tryHarder;
    }

    public void setTryHarder(boolean tryHarder) {
        this.tryHarder = tryHarder;
    }

    public int[] getAllowedLengths() {
		return allowedLengths;
	}

	public void setAllowedLengths(int[] allowedLengths) {
		this.allowedLengths = allowedLengths;
	}

	/**
	 * Each call returns a new instance, so changing one does not affect another. Its format list
	 * is unmodifiable, and adding to it throws UnsupportedOperationException. beepEnabled stays
	 * false and scanPrompt stays null because neither is set here.
	 */
	public static UtilitiesConfig getDefault() {
        final UtilitiesConfig config = new UtilitiesConfig();
        config.setSupportedBarcodeFormats(Collections.unmodifiableList(Arrays.asList("ITF")));
        config.setBarcodeImageEnabled(true);
        config.setPureBarcode(true);
        config.setTryHarder(true);
        // A one-element array, so 44 is the only allowed length in this preset.
        config.setAllowedLengths(new int[] {44});
        return config;
    }
}
