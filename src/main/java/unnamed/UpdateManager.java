/*
 * Downloads an update APK over HTTPS, checks it, and hands it to PackageInstaller, posting
 * progress and error events to the main thread. download streams the body to a file while hashing
 * it, counting bytes and throttling progress events. verifyPackage checks the archive's package
 * name and version code against the installed app. installApk copies the file into a new install
 * session, whose result comes back through a broadcast PendingIntent. Static state ties these
 * steps together: busy is cleared by sendError, activityRef and lockRetryPending restore kiosk
 * lock-task mode, and sessionId holds the last session created.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eltano.eltano_pdv.AtualizacaoReceptor;
import com.eltano.eltano_pdv.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Baixa, confere e instala a atualização do próprio app pelo PackageInstaller,
 * avisando o app do andamento pelo canal de estado.
 */
public abstract class UpdateManager {
    /**
     * Accepts only names of the form eltano-pdv-<n>.<n>.<n>-<n>.apk, for example
     * eltano-pdv-1.2.3-45.apk, anchored at both ends.
     */
    public static final RegexMatcher apkNamePattern =
            new RegexMatcher("^eltano-pdv-\\d+\\.\\d+\\.\\d+-\\d+\\.apk$");
    /**
     * Exactly 64 lowercase hex characters, the same format download builds with %02x, so an
     * uppercase hash would fail the equals check there.
     */
    public static final RegexMatcher sha256Pattern = new RegexMatcher("^[0-9a-f]{64}$");
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Set elsewhere when an update run starts; sendError resets it to false so a new run can begin
     * after a failure.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Events are posted through this handler so they reach the channel on the main looper, even
     * when they are raised on the executor thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile UpdateChannel eventChannel;
    /**
     * Weak, so holding the activity here never keeps it alive; every reader must handle get()
     * returning null.
     */
    public static volatile WeakReference activityRef;
    /**
     * Stays true until retryLockTask manages to restore or confirm lock-task mode.
     */
    public static volatile boolean lockRetryPending;
    /**
     * Starts at -1 and stays there until installApk creates a session.
     */
    public static volatile int sessionId = -1;

    public static void download(
            String url, String expectedSha256, long expectedSize, File out) {
        try {
            out.delete();
            HttpsURLConnection connection;
            try {
                // A plain http URL gives a connection that fails the HttpsURLConnection cast. The
                // ClassCastException is caught below and reported as REDE.
                connection = (HttpsURLConnection) new URL(url).openConnection();
                // With redirects off, a 3xx reply fails the 200 check and becomes an HTTP error
                // instead of being followed.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new UpdateException(
                            "HTTP",
                            "O servidor não entregou a atualização (resposta "
                                    + responseCode
                                    + "). Tente de novo em instantes.");
                }
            } catch (UpdateException updateException) {
                // Rethrown as is so the HTTP code is not replaced by the generic REDE error below.
                throw updateException;
            } catch (Exception ex) {
                throw new UpdateException(
                        "REDE",
                        "Sem conexão com o servidor"
                                + " para baixar a atualização. Confira a internet do equipamento"
                                + " e tente de novo.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try {
                InputStream inputStream = connection.getInputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(out);
                    try {
                        byte[] buffer = new byte[65536];
                        long lastProgressAt = 0;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            total += read;
                            // Stops as soon as the server sends more than the published size. For
                            // example, with expectedSize 1000, a read that brings total to 1010
                            // aborts before writing those bytes.
                            if (total > expectedSize) {
                                throw new UpdateException(
                                        "TAMANHO",
                                        "O arquivo da atualização não confere"
                                                + " com o publicado. Tente de novo.");
                            }
                            fileOutputStream.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            long currentTimeMillis = System.currentTimeMillis();
                            // Progresso no máximo a cada 300 ms.
                            if (currentTimeMillis - lastProgressAt >= 300) {
                                mainHandler.post(new EventRunnable(2, MapUtils.of(
                                        new ParamPair("fase", "baixando"),
                                        new ParamPair("recebido", total),
                                        new ParamPair("total", expectedSize))));
                                lastProgressAt = currentTimeMillis;
                            }
                        }
                    } catch (Throwable error) {
                        // Closes the file without letting a close failure hide the original error,
                        // then rethrows it.
                        CloseUtils.closeSuppressed(fileOutputStream, error);
                        throw error;
                    }
                    fileOutputStream.close();
                } catch (Throwable error) {
                    CloseUtils.closeSuppressed(inputStream, error);
                    throw error;
                }
                inputStream.close();
            } catch (UpdateException updateException) {
                // Size errors from the loop keep their TAMANHO code. Any other I/O failure while
                // reading becomes REDE.
                throw updateException;
            } catch (Exception ex) {
                throw new UpdateException(
                        "REDE",
                        "A conexão caiu durante o download"
                                + " da atualização. Tente de novo.");
            } finally {
                connection.disconnect();
            }
            // Hash em hexadecimal minúsculo.
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            String actualSha256 = sb.toString();
            // Also catches short bodies. If 900 of 1000 bytes arrive before end of stream, no size
            // error is thrown in the loop, but total != expectedSize fails here with code SHA.
            if (total != expectedSize
                    || !actualSha256.equals(expectedSha256)) {
                throw new UpdateException(
                        "SHA",
                        "O arquivo da atualização não confere com o publicado."
                                + " Tente de novo.");
            }
            // One last event with recebido equal to total, sent only after verification, so the
            // app sees the download as complete even if the last chunk fell inside the 300 ms
            // throttle.
            mainHandler.post(new EventRunnable(2, MapUtils.of(
                    new ParamPair("fase", "baixando"),
                    new ParamPair("recebido", total),
                    new ParamPair("total", expectedSize))));
        } catch (Throwable unexpected) {
            // The declared RuntimeException is never returned; rethrow always throws, and this
            // form lets the compiler accept the catch.
            throw rethrow(unexpected);
        }
    }

    public static void verifyPackage(Context context, File apk)
            throws PackageManager.NameNotFoundException, UpdateException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new UpdateException(
                    "PACOTE", "O arquivo baixado não é um aplicativo válido. Tente de novo.");
        }
        // Rejects an archive signed under any other package name before the install session is
        // ever opened.
        if (!Equality.areEqual(info.packageName, context.getPackageName())) {
            throw new UpdateException(
                    "PACOTE", "O arquivo baixado não é deste aplicativo.");
        }
        PackageInfo current = pm.getPackageInfo(context.getPackageName(), 0);
        long atualCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? VersionUtils.versionCodeOf(current) : current.versionCode;
        long novoCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? VersionUtils.versionCodeOf(info) : info.versionCode;
        // Equal codes are rejected too. With installed code 41 and archive code 41, this throws
        // VERSAO.
        if (novoCode <= atualCode) {
            throw new UpdateException(
                    "VERSAO",
                    "Este equipamento já está com a versão"
                            + " publicada (ou uma mais nova).");
        }
    }

    public static boolean isLockTaskActive(MainActivity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Any state but LOCK_TASK_MODE_NONE counts as pinned.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** Em modo quiosque, indica se a instalação exige soltar a tela fixada. */
    public static boolean isInstallBlockedByLockTask(Context context) {
        // True only when the activity is still alive, lock-task mode is active, and either the API
        // level is below 26 or the app may not request package installs.
        try {
            Reference ref = activityRef;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null && isLockTaskActive(activity)) {
                    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            || !context.getPackageManager().canRequestPackageInstalls();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.w("VendasApp", "atualização: conferir quiosque/permissão falhou", ex);
            return false;
        }
    }

    public static void installApk(Context context, File apk)
            throws IOException {
        try {
            PackageInstaller pi = context.getPackageManager().getPackageInstaller();
            // Abandons every earlier session of this app so stale sessions don't pile up. A
            // failure on one is logged and the loop moves on.
            for (PackageInstaller.SessionInfo old : pi.getMySessions()) {
                try {
                    pi.abandonSession(old.getSessionId());
                } catch (Exception ex) {
                    Log.w("VendasApp", "sessão antiga não abandonada", ex);
                }
            }
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SessionParamsHelper.configure(params);
            }
            int id = pi.createSession(params);
            // Recorded before writing, so sessionId identifies the session even if the copy below
            // fails.
            sessionId = id;
            try {
                PackageInstaller.Session session = pi.openSession(id);
                try {
                    OutputStream out = session.openWrite("app.apk", 0L, apk.length());
                    try {
                        FileInputStream fileInputStream = new FileInputStream(apk);
                        try {
                            byte[] buffer = new byte[262144];
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                        } catch (Throwable error) {
                            CloseUtils.closeSuppressed(fileInputStream, error);
                            throw error;
                        }
                        fileInputStream.close();
                        // Flushes the written bytes to storage before the stream is closed and the
                        // session committed.
                        session.fsync(out);
                    } catch (Throwable error) {
                        CloseUtils.closeSuppressed(out, error);
                        throw error;
                    }
                    out.close();
                    // The session id travels as an extra so the receiver can tell which session
                    // the result belongs to.
                    Intent intent =
                            new Intent(context, AtualizacaoReceptor.class)
                                    .setAction("com.eltano.pdv.ATUALIZACAO_RESULTADO")
                                    .putExtra("eltano_sessao", id);
                    // The request code is the session id, so each session gets its own
                    // PendingIntent instead of reusing an earlier one.
                    PendingIntent receptor =
                            PendingIntent.getBroadcast(
                                    context,
                                    id,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                                    ? PendingIntent.FLAG_MUTABLE : 0));
                    // O resultado da instalação volta pelo receptor explícito.
                    session.commit(receptor.getIntentSender());
                } catch (Throwable error) {
                    CloseUtils.closeSuppressed(session, error);
                    throw error;
                }
                session.close();
            } catch (Throwable error) {
                // Any failure after createSession abandons that session. An error from abandoning
                // is swallowed so the original error is the one rethrown.
                try {
                    pi.abandonSession(id);
                } catch (Exception ignored) {
                }
                throw error;
            }
        } catch (Throwable unexpected) {
            throw rethrow(unexpected);
        }
    }

    public static void retryLockTask() {
        // Does nothing unless a retry was requested. The flag stays set when the activity is gone
        // or startLockTask throws, so a later call tries again.
        if (!lockRetryPending) {
            return;
        }
        Reference ref = activityRef;
        MainActivity activity = ref == null ? null : (MainActivity) ref.get();
        if (activity == null) {
            return;
        }
        try {
            if (!isLockTaskActive(activity)) {
                activity.startLockTask();
            }
            // Cleared also when the screen was already pinned, since nothing is left to restore.
            lockRetryPending = false;
        } catch (Exception ex) {
            Log.w(
                    "VendasApp",
                    "atualização: fixar a tela de novo falhou (nova tentativa na volta ao app)",
                    ex);
        }
    }

    public static void sendState(Map state) {
        try {
            // The volatile field is read once, so the null check and the send use the same
            // channel.
            UpdateChannel ch = eventChannel;
            if (ch != null) {
                ch.send("estado", state, null);
            }
        } catch (Exception ex) {
            Log.w("VendasApp", "atualização: aviso ao app falhou", ex);
        }
    }

    public static void sendError(String codigo, String mensagem) {
        // Cleared before the event is posted, so the app can start a new update as soon as it sees
        // the error.
        busy.set(false);
        Map map = MapUtils.of(new ParamPair("fase", "erro"), new ParamPair("codigo", codigo), new ParamPair("mensagem", mensagem));
        mainHandler.post(new EventRunnable(2, map));
    }

    /** Relança a exceção sem precisar declará-la. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception, checked or not,
        // propagates unchanged.
        throw (T) thrown;
    }
}
