package com.vellelia.dee.integration.util;

/**
 * Estimates the memory a message payload takes, for the oversize warnings: strings, arrays,
 * collections and maps are measured with their content. Handed on to Lucene's estimator.
 */
public final class RamUsageEstimator {

    private RamUsageEstimator() {
    }

    public static long sizeOf(Object o) {
        return org.apache.lucene.util.RamUsageEstimator.sizeOfObject(o);
    }
}
