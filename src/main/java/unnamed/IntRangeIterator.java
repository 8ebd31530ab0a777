/*
 * Iterates integers from first towards last in fixed steps, tracking the next value and whether
 * one remains.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIteratorBase {
    public final int end;
    public boolean hasNextFlag;
    public int next;
    public final int step;

    /**
     * The range is empty when the step points away from last, e.g. first=5, last=1, step=1; then
     * next starts at last with the flag cleared.
     */
    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        if (step <= 0 ? first < last : first > last) {
            notEmpty = false;
        }
        this.hasNextFlag = notEmpty;
        this.next = !notEmpty ? last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextFlag;
    }

    @Override
    public int nextInt() {
        // Iteration stops only when next equals end exactly, so last must be reachable from first
        // in whole steps: first=1, last=7, step=2 yields 1, 3, 5, 7.
        int value = this.next;
        // Reaching end clears the flag and returns end once; a later call throws.
        if (value == this.end) {
            if (!this.hasNextFlag) {
                throw new NoSuchElementException();
            }
            this.hasNextFlag = false;
            return value;
        }
        this.next = this.step + value;
        return value;
    }
}
