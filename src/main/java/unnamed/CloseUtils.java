/*
 * Closes a resource after a failure without hiding that failure.
 */
package unnamed;

import java.io.Closeable;

public final class CloseUtils {
    /** Closes c; a failure of the close is added to error as suppressed. */
    public static void closeSuppressed(Closeable c, Throwable error) {
        try {
            c.close();
        } catch (Throwable closeError) {
            error.addSuppressed(closeError);
        }
    }
}
