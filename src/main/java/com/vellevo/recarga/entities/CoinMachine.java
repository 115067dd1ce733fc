/*
 * Game state for one coin machine: a result code, played and next dates, a play counter and
 * display texts. The boolean checks combine these values to say whether a play is allowed, is
 * waiting on a timer, or is disabled.
 */
package com.vellevo.recarga.entities;

import java.util.List;

public class CoinMachine {
    /**
     * These are the result codes checked by isWin and isLose; any other value counts as neither.
     */
    private static final int RESULT_WIN = 1;
    private static final int RESULT_LOSE = 2;
    public static final String GAME_NAME = "game_name";
    private String id;
    private Long nextDate;
    private String playText;
    private String message;
    private String title;
    /**
     * isWin, isLose and getResult unbox this value, so it must be set before any of them, or
     * canPlay, is called.
     */
    private Integer result;
    private Long playedDate;
    private List<CallToAction> callToActions;
    private String notice;
    private Integer counter;
    private Integer maxPlays = 3;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    /**
     * For example, result 1 with no played date is playable; result 1 with a played date, or
     * result 3, is not.
     */
    public boolean canPlay() {
        return (isWin() || isLose()) && !wasPlayed();
    }

    public boolean isWin() {
        return result == RESULT_WIN;
    }

    public boolean isLose() {
        return result == RESULT_LOSE;
    }

    public boolean wasPlayed() {
        return playedDate != null;
    }

    /**
     * For example, played 1000 and next 5000 gives true; a next date equal to the played date, or
     * no next date, gives false.
     */
    public boolean hasTimer() {
        return wasPlayed() && nextDate != null && !nextDate.equals(playedDate);
    }

    /**
     * nextDate is checked for null first, but playedDate is unboxed in the last test, so a future
     * nextDate also needs a played date. For example, now 3000, played 1000 and next 5000 gives
     * true.
     */
    public boolean timerNotReady() {
        return getNextDate() != null && System.currentTimeMillis() < getNextDate() && playedDate < nextDate;
    }

    public boolean isDisabled() {
        return wasPlayed() && nextDate == null;
    }

    public int getResult() {
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPlayText() {
        return playText;
    }

    public void setPlayText(String playText) {
        this.playText = playText;
    }

    public Long getNextDate() {
        return nextDate;
    }

    public void setNextDate(Long nextDate) {
        this.nextDate = nextDate;
    }

    public Long getPlayedDate() {
        return playedDate;
    }

    public void setPlayedDate(Long playedDate) {
        this.playedDate = playedDate;
    }

    public List<CallToAction> getCallToActions() {
        return callToActions;
    }

    public void setCallToActions(List<CallToAction> callToActions) {
        this.callToActions = callToActions;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public Integer getMaxPlays() {
        return maxPlays;
    }

    /**
     * counter is unboxed, so it must be set. With the default maxPlays of 3, counter 2 gives true
     * and counter 3 gives false.
     */
    public boolean hasPlays() {
        return maxPlays > 0 && counter < maxPlays;
    }
}
