/*
 * Turns each finished download into a bits-per-second sample and feeds it to two EWMAs with
 * different half-lives. It reports the lower of the two, so a drop shows up quickly while a rise
 * is adopted only as the slower average catches up. Time to first byte is tracked by a third EWMA
 * whose sample weight shrinks as latency grows. Until enough weight builds up, fixed defaults are
 * returned.
 */
package org.telegram.messenger.broadcast;

/**
 * Estimates bandwidth by sampling download speed using an exponentially weighted moving average
 * technique. Keeps a "fast" and a "slow" average; the estimate is the minimum of the two.
 */
public final class EwmaBandwidthEstimator {
    public static final double DEFAULT_ESTIMATE_BPS = 500_000;
    public static final double SLOW_HALF_LIFE = 9;
    public static final double FAST_HALF_LIFE = 3;

    private static final double MIN_DELAY_MS = 50;
    private static final double MIN_WEIGHT = 0.001;
    private static final double DEFAULT_TTFB_MS = 100;

    private final Ewma slow = new Ewma(SLOW_HALF_LIFE);
    private final Ewma fast = new Ewma(FAST_HALF_LIFE);
    private final Ewma ttfb = new Ewma(SLOW_HALF_LIFE);
    private final double defaultEstimate;

    public EwmaBandwidthEstimator(double defaultEstimate) {
        this.defaultEstimate = defaultEstimate;
    }

    /**
     * Adds a sample based on download speed.
     * @param durationMs Time it took to receive payload in milliseconds.
     * @param bytes Number of bytes that were read.
     */
    public void sample(double durationMs, long bytes) {
        if (bytes <= 0) {
            return;
        }
        // Durations under 50 ms are clamped. For example, 100000 bytes in 200 ms gives 800000 bits
        // / 0.2 s = 4000000 bps.
        double bandwidth = 8 * bytes / (Math.max(durationMs, MIN_DELAY_MS) / 1000);
        fast.sample(1, bandwidth);
        slow.sample(1, bandwidth);
    }

    public void sampleTTFB(double ttfbMs) {
        // The weight is sqrt(2) at 0 ms and about 0.86 at 1000 ms, so slow responses count less;
        // the stored value is never below 5 ms.
        double w = Math.sqrt(2) * Math.exp(-Math.pow(ttfbMs / 1000, 2) / 2);
        ttfb.sample(w, Math.max(ttfbMs, 5));
    }

    public boolean canEstimate() {
        // Only the fast average is checked, since sample gives both the same weights and they
        // become ready together.
        return fast.getTotalWeight() >= MIN_WEIGHT;
    }

    public double getEstimate() {
        if (canEstimate()) {
            return Math.min(fast.getEstimate(), slow.getEstimate());
        } else {
            return defaultEstimate;
        }
    }

    public double getEstimateTTFB() {
        return ttfb.getTotalWeight() >= MIN_WEIGHT ? ttfb.getEstimate() : DEFAULT_TTFB_MS;
    }

    static final class Ewma {
        final double halfLife;
        private final double alpha;
        private double estimate;
        private double totalWeight;

        Ewma(double halfLife) {
            this.halfLife = halfLife;
            // alpha is the decay per unit of weight, 0.5^(1/halfLife); for a half-life of 3 it is
            // about 0.794, so the old estimate's share halves after 3 units of weight.
            this.alpha = halfLife != 0 ? Math.exp(Math.log(0.5) / halfLife) : 0;
        }

        void sample(double weight, double value) {
            // A fractional weight decays the old estimate proportionally less.
            double adjAlpha = Math.pow(alpha, weight);
            this.estimate = value * (1 - adjAlpha) + adjAlpha * this.estimate;
            this.totalWeight += weight;
        }

        double getTotalWeight() {
            return this.totalWeight;
        }

        double getEstimate() {
            if (alpha != 0) {
                // This removes the bias from starting at 0. After one sample of weight 1, the raw
                // estimate is value*(1-alpha) and the factor is 1-alpha, so the first sample is
                // returned exactly.
                double zeroFactor = 1 - Math.pow(alpha, this.totalWeight);
                if (zeroFactor != 0) {
                    return this.estimate / zeroFactor;
                }
            }
            return this.estimate;
        }
    }
}
