/*
 * A failed update step: codigo is the short code the screen shows (HTTP, REDE, SHA...), the
 * message the text for the user.
 */
package unnamed;

public class UpdateException extends Exception {
    public final String codigo;

    public UpdateException(String codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
    }
}
