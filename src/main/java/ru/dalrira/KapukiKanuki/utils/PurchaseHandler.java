/*
 * Base class for a store back end. Every hook has a default that reports nothing available: null
 * names, code -1, disabled and inactive. A subclass overrides only what it supports, and results
 * reach the caller through the PurchaseListener stored by setListener.
 */
package ru.dalrira.KapukiKanuki.utils;

import android.app.Activity;

public abstract class PurchaseHandler {

    public interface PurchaseListener {
        void onPriceChanged(String priceLabel);
        void onAccessChanged(boolean isActive, String error);
        void onSubscriptionChanged(boolean success, String error);
    }
    protected PurchaseListener listener;

    public void onStart() {}
    public void onEvent(Activity activity, String name, int argument) {}
    public String[] getItemNames() { return null; }
    public String getItemName(int itemType) { return null; }
    public int getDefaultCode() { return -1; }
    public boolean isEnabled() { return false; }
    public boolean isActive() { return false; }
    public void onAction(Activity activity, String param) {}

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }
}
