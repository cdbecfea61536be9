/*
 * Picks the shop title: the translation key while branding is default, otherwise the branding text
 * rendered against the active currency settings as a literal.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.config.BrandingSettings;
import com.zenvaza.economy.config.CurrencySettings;

import net.minecraft.network.chat.Component;

public final class ScreenTitles {
    private ScreenTitles() {}

    public static Component shopTitle() {
        BrandingSettings branding = BrandingSettings.active();
        if (branding.isDefault()) {
            return Component.translatable(BrandingSettings.SHOP_TITLE_TRANSLATION_KEY);
        }
        return Component.literal(branding.render(CurrencySettings.active()));
    }
}
