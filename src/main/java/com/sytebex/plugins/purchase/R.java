package com.sytebex.plugins.purchase;

/**
 * Placeholder R class without any resource constants.
 */
public final class R {
    private R() {}
}
