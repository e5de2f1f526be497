package com.welbera.middleware.emvl2lib;

/**
 * The service-based RuPay settings the welbera kernel keeps: the acquirer's PRMacq key data for
 * non-legacy services, in the form the kernel takes it.
 */
public class RupayServiceConfig {
    /**
     * The array is held as given and returned as is, so the caller and this config share it.
     */
    private final byte[] prMacqNonLegacies;

    public RupayServiceConfig(byte[] prMacqNonLegacies) {
        this.prMacqNonLegacies = prMacqNonLegacies;
    }

    public byte[] getPrMacqNonLegacies() {
        return prMacqNonLegacies;
    }
}
