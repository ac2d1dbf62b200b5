/*
 * The app's side of an update run: UpdateManager.sendState hands every state map to it, on the
 * main thread, as send("estado", state, null).
 */
package unnamed;

public interface UpdateChannel {
    void send(String evento, Object dados, Object extra);
}
