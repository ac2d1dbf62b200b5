/*
 * Work posted to UpdateManager.mainHandler by the installer's result: kind 2 shows the error
 * code and message on the app's screen and frees it for a new update.
 */
package unnamed;

public final class StatusRunnable implements Runnable {
    private final String codigo;
    private final int kind;
    private final String mensagem;

    public StatusRunnable(String codigo, int kind, String mensagem) {
        this.codigo = codigo;
        this.kind = kind;
        this.mensagem = mensagem;
    }

    @Override
    public void run() {
        if (kind == 2) {
            UpdateManager.sendError(codigo, mensagem);
        }
    }
}
