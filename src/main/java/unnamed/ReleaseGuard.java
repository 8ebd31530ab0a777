/*
 * Tracks whether something has been released. checkReleased throws IllegalStateException once the
 * flag is set, and create returns the implementation backed by a volatile flag.
 */
package unnamed;

public abstract class ReleaseGuard
{
    public static ReleaseGuard create()
    {
        return new ReleaseGuardImpl();
    }

    public abstract void setReleased(boolean released);

    public abstract void checkReleased();

    public static class ReleaseGuardImpl
            extends ReleaseGuard
    {
        /**
         * The flag is volatile so that a release recorded on one thread is seen by checkReleased
         * on another.
         */
        public volatile boolean released;

        public ReleaseGuardImpl()
        {
        }

        @Override
        public void setReleased(boolean released)
        {
            // Passing false clears the flag, after which checkReleased passes again.
            this.released = released;
        }

        @Override
        public void checkReleased()
        {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
