package com.zenvaza.economy.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base client screen that disables Minecraft's custom-GUI blur for the
 * lifetime of every Zenvaza shop/admin screen.
 */
public abstract class ZenvazaScreen extends Screen {

    /**
     * Held as plain objects because ZenvazaUi passes back its own state: [0] is the option, [1] is
     * the previous value.
     */
    private Object blurOption;
    private Object previousBlurValue;
    private boolean blurCaptured;

    protected ZenvazaScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        captureAndDisableBlur();
        super.init();
    }

    @Override
    public void removed() {
        restoreBlur();
        super.removed();
    }

    @Override
    public void onClose() {
        restoreBlur();
        super.onClose();
    }

    private void captureAndDisableBlur() {
        // init runs again on resize. Without this guard, the already disabled value would
        // overwrite the saved one.
        if (blurCaptured) return;

        Object[] state = ZenvazaUi.captureAndDisableMenuBlur(Minecraft.getInstance());
        // A null state leaves blur as it is and marks nothing to restore.
        if (state == null) return;

        blurOption = state[0];
        previousBlurValue = state[1];
        blurCaptured = true;
    }

    private void restoreBlur() {
        if (!blurCaptured) return;
        ZenvazaUi.restoreMenuBlur(blurOption, previousBlurValue);
        // Clearing the flag makes the second call from removed or onClose do nothing.
        blurCaptured = false;
        blurOption = null;
        previousBlurValue = null;
    }
}
