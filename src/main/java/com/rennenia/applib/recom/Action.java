package com.rennenia.applib.recom;

/**
 * One stored action report: the recommendation method, what happened (DISPLAY, CLICK_WHEN_ONLINE,
 * CLICK_WHEN_OFFLINE, INSTALLED) and the package it happened to.
 */
public class Action {

    /**
     * The recommendation method in use when the action was reported, as the report stored it.
     */
    public int method;
    public String action;
    public String packa;

    public Action(int method, String action, String packa) {
        this.method = method;
        this.action = action;
        this.packa = packa;
    }
}
