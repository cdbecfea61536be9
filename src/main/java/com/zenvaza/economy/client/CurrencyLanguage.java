package com.zenvaza.economy.client;

import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.CurrencySettings;

import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Client side label override. Translated text is passed through
 * {@link CurrencySettings#localize(String)}; every other method is forwarded to the wrapped
 * language unchanged.
 */
public final class CurrencyLanguage extends Language {

    /**
     * This is never a CurrencyLanguage itself, because install always wraps the unwrapped base, so
     * overrides never stack.
     */
    private final Language delegate;
    private final CurrencySettings settings;

    private CurrencyLanguage(Language delegate, CurrencySettings settings) {
        this.delegate = delegate;
        this.settings = settings;
    }

    /**
     * Installs, reinstalls or removes the override to match {@link CurrencySettings#active()}.
     * Safe to call every client tick; it does nothing when the effective language is unchanged.
     *
     * @return {@code true} when the active language changed
     */
    public static boolean install() {
        CurrencySettings active = CurrencySettings.active();
        Language currentInstance = Language.getInstance();

        // Default settings need no override, so an installed wrapper is removed by restoring its
        // delegate.
        if (active.isDefault()) {
            if (currentInstance instanceof CurrencyLanguage installed) {
                inject(installed.delegate);
                return true;
            }
            return false;
        }

        Language base = currentInstance;
        if (currentInstance instanceof CurrencyLanguage installed) {
            // The same settings are already installed, so there is nothing to do. This keeps the
            // per-tick call cheap.
            if (installed.settings.equals(active)) {
                return false;
            }
            // Changed settings rewrap the original language rather than the old wrapper.
            base = installed.delegate;
        }
        // Nothing is installed while no language instance exists yet.
        if (base == null) {
            return false;
        }
        try {
            inject(new CurrencyLanguage(base, active));
            return true;
        } catch (Throwable throwable) {
            // A broken override must never take the client down with it; the labels simply keep
            // the vanilla wording.
            ZenvazaEconomyMod.LOGGER.warn("Could not install the currency label override, keeping the default wording: {}",
                    throwable.toString());
            return false;
        }
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        // The fallback passes through localize too, so missing keys also get the currency wording.
        return settings.localize(delegate.getOrDefault(key, fallback));
    }

    @Override
    public boolean has(String key) {
        // Key presence is unchanged, since the override only rewrites the values.
        return delegate.has(key);
    }

    @Override
    public boolean isDefaultRightToLeft() {
        return delegate.isDefaultRightToLeft();
    }

    @Override
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return delegate.getVisualOrder(text);
    }

    @Override
    public Map<String, String> getLanguageData() {
        return delegate.getLanguageData();
    }

    @Override
    public Component getComponent(String key) {
        return delegate.getComponent(key);
    }
}
