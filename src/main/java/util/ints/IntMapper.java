/*
 * Maps an int to an int through one shared instance that returns Random.Default.nextBits(value),
 * an int whose low value bits are random and whose upper bits are zero; for example apply(3) gives
 * 0 through 7. The Delegate held in Companion forwards each call to getInstance.
 */
package util.ints;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

public abstract class IntMapper
{
    public abstract int apply(int value);

    // Forwards every call to the shared default instance
    public static final class Delegate extends IntMapper implements Serializable
    {
        public Delegate(DefaultConstructorMarker defaultConstructorMarker)
        {
            this();
        }

        @Override
        public int apply(int value)
        {
            return IntMapper.getInstance().apply(value);
        }

        private Delegate()
        {
        }
    }

    public static final Delegate Companion = new Delegate(null);
    private static final IntMapper instance;

    public static final IntMapper getInstance()
    {
        return instance;
    }

    static
    {
        // Companion is built before this assignment, which works because Delegate looks up the
        // instance only when called.
        instance = new IntMapper()
        {
            @Override
            public int apply(int value)
            {
                return Random.Default.nextBits(value);
            }
        };
    }
}
