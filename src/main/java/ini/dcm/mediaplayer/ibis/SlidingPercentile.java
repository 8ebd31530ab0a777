/*
 * Holds the most recent samples up to a total weight limit and answers weighted percentile queries
 * over their values. addSample keeps the list in arrival order and trims weight from the oldest
 * end, while getPercentile re-sorts it by value. sortOrder records the current order, so
 * back-to-back calls of one kind skip sorting. Up to five evicted Sample objects are kept for
 * reuse.
 */
package ini.dcm.mediaplayer.ibis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlidingPercentile {
    private final int maxWeight;
    private final ArrayList<Sample> samples;
    private final Sample[] recycledSamples;

    private int nextIndex;
    // 1 = sorted by index, 0 = sorted by value, -1 = unsorted
    private int sortOrder;
    private int totalWeight;
    private int recycledCount;

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        this.recycledSamples = new Sample[5];
        this.samples = new ArrayList<>();
        this.sortOrder = -1;
    }

    /**
     * Example with maxWeight 10: after samples of weight 4 and 4, adding weight 5 gives a total of
     * 13 and an excess of 3. The oldest sample's weight of 4 exceeds 3, so it is cut to 1 and the
     * total becomes 10. A single sample heavier than maxWeight is cut down to maxWeight once older
     * samples are gone.
     */
    public void addSample(int weight, float value, Object data) {
        // Eviction works from index 0, so the list must be back in arrival order first.
        this.sortByIndex();
        Sample newSample;
        if (this.recycledCount > 0) {
            newSample = this.recycledSamples[--recycledCount];
        } else {
            newSample = new Sample();
        }

        newSample.index = this.nextIndex++;
        newSample.weight = weight;
        newSample.value = value;
        newSample.data = data;
        this.samples.add(newSample);
        this.totalWeight += weight;

        while (true) {
            while (totalWeight > maxWeight) {
                int excessWeight = totalWeight - maxWeight;
                Sample oldestSample = this.samples.get(0);
                // A whole sample is removed only when its weight fits within the excess; otherwise
                // it is shortened, which leaves the total exactly at maxWeight.
                if (oldestSample.weight <= excessWeight) {
                    this.totalWeight -= oldestSample.weight;
                    this.samples.remove(0);
                    if (this.recycledCount < 5) {
                        this.recycledSamples[this.recycledCount++] = oldestSample;
                    }
                } else {
                    oldestSample.weight -= excessWeight;
                    this.totalWeight -= excessWeight;
                }
            }

            return;
        }
    }

    /**
     * Returns the value of the first sample, in value order, at which the accumulated weight
     * reaches percentile times total weight. Example: values 1, 3 and 5 with weights 2, 2 and 6 at
     * percentile 0.5 give a target of 5, first reached at the third sample, so 5 is returned.
     */
    public float getPercentile(float percentile) {
        this.sortByValue();
        float desiredWeight = percentile * (float) this.totalWeight;
        int accumulatedWeight = 0;

        for (int i = 0; i < this.samples.size(); ++i) {
            Sample currentSample = this.samples.get(i);
            accumulatedWeight += currentSample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return currentSample.value;
            }
        }

        // Reached when there are no samples, giving NaN, or when the target exceeds the total
        // weight, as with a percentile above 1, giving the largest value.
        return this.samples.isEmpty() ? Float.NaN : this.samples.get(this.samples.size() - 1).value;
    }

    private void sortByIndex() {
        if (this.sortOrder != 1) {
            Collections.sort(this.samples, INDEX_COMPARATOR);
            this.sortOrder = 1;
        }
    }

    private void sortByValue() {
        if (this.sortOrder != 0) {
            Collections.sort(this.samples, VALUE_COMPARATOR);
            this.sortOrder = 0;
        }
    }

    /**
     * Returns each sample's data object in arrival order, oldest first.
     */
    public List getSampleData() {
        this.sortByIndex();
        ArrayList<Object> list = new ArrayList<>(this.samples.size());

        for (Sample sample : this.samples) {
            list.add(sample.data);
        }

        return list;
    }

    private static final Comparator INDEX_COMPARATOR = new Comparator() {
        public int compareByIndex(Sample a, Sample b) {
            return a.index - b.index;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByIndex((Sample) o1, (Sample) o2);
        }
    };

    private static final Comparator VALUE_COMPARATOR = new Comparator() {

        public int compareByValue(Sample a, Sample b) {
            return a.value < b.value ? -1 : (b.value < a.value ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByValue((Sample) o1, (Sample) o2);
        }
    };

    /**
     * index records arrival order from nextIndex, and weight may be reduced by trimming in
     * addSample; the private constructor means only SlidingPercentile creates samples.
     */
    public static class Sample {
        public int weight;
        public int index;
        public float value;
        public Object data;

        private Sample() {
        }

    }
}
