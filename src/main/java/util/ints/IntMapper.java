package util.ints;

import java.io.Serializable;

import n1.g_2;

public abstract class IntMapper
{
    public abstract int apply(int value);

    // Forwards every call to the shared default instance
    public static final class Delegate extends IntMapper implements Serializable
    {
        public Delegate(g_2 defaultConstructorMarker)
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
        instance = h1.b_2.a.a();
    }
}
