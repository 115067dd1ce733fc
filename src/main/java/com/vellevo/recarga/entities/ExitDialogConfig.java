package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Exit dialog settings. target is a user type or "all"; limit is the minimum time in milliseconds
 * between two showings.
 */
public class ExitDialogConfig {

    private String target;
    private long limit;
    private String title;
    private boolean exitButton;
    /**
     * Names of the tips the dialog may show.
     */
    private List<String> tips;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isExitButton() {
        return exitButton;
    }

    public void setExitButton(boolean exitButton) {
        this.exitButton = exitButton;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }
}
