/*
 * Iterates ints from first toward last, moving by step, and stops after returning last itself; for
 * example first 1, last 5, step 2 yields 1, 3, 5. The loop ends only when next equals last, so
 * last must be first plus a whole number of steps.
 */
package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator
{
    private final int step;
    private final int last;
    private boolean nextPending;
    private int next;

    @Override
    public boolean hasNext()
    {
        return nextPending;
    }

    @Override
    public int nextInt()
    {
        var x = next;

        if (x == last)
        {
            if (nextPending)
                nextPending = false;

            else
                throw new NoSuchElementException();
        }
        else
            next += step;

        return x;
    }

    public IntRangeIterator(int first, int last, int step)
    {
        this.step = step;
        this.last = last;
        // A range is empty when step points away from last; for example first 5, last 1, step 1
        // gives false, and nextInt then throws at once.
        nextPending = (step > 0) ? (first <= last) : (first >= last);
        next = (!nextPending) ? last : first;
    }
}
