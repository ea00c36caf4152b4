package app.context;

/**
 * Abstract base whose constructor passes {@code null} to the super constructor.
 */
public abstract class BaseHandler extends o1.a_2 {
    /** Shared instance of {@link NullCallback}. */
    public static final NullCallback EMPTY = new NullCallback(null);

    /** Empty implementation of {@code o1.e_2.c_2}. */
    public static final class NullCallback implements o1.e_2.c_2 {
        public NullCallback(u1.b_2 marker) {
            this();
        }

        private NullCallback() { }
    }

    protected BaseHandler() {
        super(null);
    }

}
