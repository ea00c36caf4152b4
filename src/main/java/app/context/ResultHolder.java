package app.context;

import app.context.m_2;

/**
 * Process-wide singleton that keeps a per-thread value.
 */
public final class ResultHolder {

    /** Singleton instance. */
    public static final ResultHolder INSTANCE = new ResultHolder();

    private static final ThreadLocal current = new ThreadLocal();

    private ResultHolder() { }

    /**
     * Stores {@code result} for the current thread.
     *
     * @param result the value to keep for this thread.
     */
    public final void setCurrent(m_2 result) {
        current.set(result);
    }

}
