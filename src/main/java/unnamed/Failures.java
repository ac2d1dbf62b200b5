/*
 * Throws the E1 SDK's argument and device errors with the given message.
 */
package unnamed;

public final class Failures {
    public static void nullArgument(String mensagem) {
        throw new NullPointerException(mensagem);
    }

    public static void unsupported(String mensagem) {
        throw new UnsupportedOperationException(mensagem);
    }
}
