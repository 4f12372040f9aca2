/*
 * Keeps a sliding window of weighted float samples and answers weighted percentile queries over
 * it; after each add, the total weight is at or below maxWeight. New samples push out weight from
 * the oldest ones, and the oldest is trimmed in part when only some of its weight must go. The one
 * list is sorted by arrival index for adding and by value for queries, and sortState records its
 * current order so repeated calls of one kind skip the sort. Up to five evicted Sample objects are
 * kept for reuse.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class WeightedPercentileTracker {

    private static final int SORT_ORDER_NONE = -1;
    private static final int SORT_ORDER_BY_VALUE = 0;
    private static final int SORT_ORDER_BY_INDEX = 1;

    private static final Comparator<Sample> byIndexComparator = new Comparator<Sample>() {
        @Override
        public int compare(Sample lhs, Sample rhs) {
            // Indexes come from an increasing counter, so subtraction puts the oldest first.
            return lhs.index - rhs.index;
        }
    };

    private static final Comparator<Sample> byValueComparator = new Comparator<Sample>() {
        @Override
        public int compare(Sample lhs, Sample rhs) {
            return lhs.value < rhs.value ? -1 : rhs.value < lhs.value ? 1 : 0;
        }
    };

    private final int maxWeight;
    private final Sample[] samplePool;
    private final ArrayList<Sample> samples;

    private int totalWeight;
    private int nextIndex;
    private int pooledCount;

    /**
     * Holds one of the SORT_ORDER constants; it starts at NONE so the first add or query sorts.
     */
    private int sortState;

    /**
     * @param maxWeight The maximum permitted total weight to include in the percentiles.
     */
    public WeightedPercentileTracker(int maxWeight) {
        this.maxWeight = maxWeight;
        samplePool = new Sample[5];
        samples = new ArrayList<>();
        sortState = SORT_ORDER_NONE;
    }

    /**
     * Adds a sample.
     *
     * @param weight The weight of the sample.
     * @param value The value of the sample.
     */
    public void addSample(int weight, float value) {
        // Oldest-first order is needed so that eviction below can take from index 0.
        ensureSortedByIndex();
        Sample newSample;
        // Takes a pooled Sample when one is free, so steady adding and evicting allocates less.
        if (pooledCount > 0) {
            newSample = samplePool[--pooledCount];
        } else {
            newSample = new Sample();
        }
        newSample.index = nextIndex++;
        newSample.weight = weight;
        newSample.value = value;
        samples.add(newSample);
        totalWeight += weight;

        // With maxWeight 10 and weights 4 then 5 held, adding 3 gives 12: the excess of 2 is below
        // 4, so the oldest drops to weight 2 and the total is 10. Adding 6 instead gives 15: the 4
        // is removed, leaving 11, then the 5 is trimmed to 4.
        while (totalWeight > maxWeight) {
            int excessWeight = totalWeight - maxWeight;
            Sample oldestSample = samples.get(0);
            if (oldestSample.weight <= excessWeight) {
                totalWeight -= oldestSample.weight;
                samples.remove(0);
                // Evicted samples beyond the five pool slots are left to the garbage collector.
                if (pooledCount < 5) {
                    samplePool[pooledCount++] = oldestSample;
                }
            } else {
                oldestSample.weight -= excessWeight;
                totalWeight -= excessWeight;
            }
        }
    }

    /**
     * Gets a percentile from the samples.
     *
     * @param percentile The requested percentile in the range [0.0, 1.0].
     * @return The requested percentile, or {@link Float#NaN} if no samples have been added.
     */
    public float getPercentile(float percentile) {
        ensureSortedByValue();
        // With values 1.0, 2.0 and 5.0 weighing 2, 3 and 5, the total is 10, so percentile 0.5
        // targets 5; the weights add up to 2, then 5, and 2.0 is returned.
        float desiredWeight = percentile * totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample currentSample = samples.get(i);
            accumulatedWeight += currentSample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return currentSample.value;
            }
        }
        // Reached when there are no samples or the desired weight exceeds the accumulated weight.
        return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
    }

    private void ensureSortedByIndex() {
        if (sortState != SORT_ORDER_BY_INDEX) {
            Collections.sort(samples, byIndexComparator);
            sortState = SORT_ORDER_BY_INDEX;
        }
    }

    private void ensureSortedByValue() {
        if (sortState != SORT_ORDER_BY_VALUE) {
            Collections.sort(samples, byValueComparator);
            sortState = SORT_ORDER_BY_VALUE;
        }
    }

    /**
     * Mutable holder for one sample; its private constructor keeps creation inside the tracker.
     */
    static class Sample {
        public int index;
        public int weight;
        public float value;

        private Sample() {
        }
    }
}
