/*
 * Puts a number between two texts, as the installer's messages read.
 */
package unnamed;

public final class TextFormat {
    public static String format(int numero, String antes, String depois) {
        return antes + numero + depois;
    }
}
