/*
 * Runs MainActivity's update request against a local HTTPS server that serves apk bytes built by
 * aapt, then reads back the texts the app showed. The server replies with the shared status and
 * body, so each test sets them before asking. The hash is the lowercase SHA-256 hex of those bytes
 * and the size is their length. busy is cleared before each test so that one test's run cannot
 * make the next request be ignored.
 */
package com.eltano.eltano_pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.UpdateManager;

/** The update job end to end: a local HTTPS server serves apks that aapt packages. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoTest {
    private static File dir;
    private static HttpsServer server;
    /**
     * volatile because the server's handler threads read these while the test thread sets them.
     */
    private static volatile int status = 200;
    private static volatile byte[] body;
    /**
     * Counter that gives each served apk a new file name.
     */
    private static int versao;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("atualizacao").toFile();
        File keystore = new File(dir, "server.p12");
        // A fresh self-signed RSA key for localhost, valid for two days, in a PKCS12 keystore.
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-storepass", "segredo",
                "-keystore", keystore.getPath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "segredo".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "segredo".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's
        // self-signed certificate.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Makes HttpsURLConnection clients in this JVM trust the server without their own setup.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 takes any free port; url() reads the one chosen.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // A length of -1 sends no body when the status is not 200.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void livre() {
        UpdateManager.busy.set(false);
        status = 200;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // Fails with the command line as the message when the tool exits non-zero.
        assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    /** An update apk packaged by aapt. */
    static byte[] apk(String pacote, int versionCode) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        // A minimal manifest with only a package and a versionCode, enough for the package checks.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pacote + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        // Named by package and version so apks from different calls do not share a file.
        File apk = new File(dir, pacote + versionCode + ".apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        return Files.readAllBytes(apk.toPath());
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Lowercase hex, two digits per byte, 64 characters in all; the request check rejects
            // the uppercase form.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String url(String esquema, String nome) {
        return esquema + "://localhost:" + server.getAddress().getPort() + "/" + nome;
    }

    static List<String> atualiza(String url, String sha256, long tamanho) throws Exception {
        List<String> telas = new ArrayList<>();
        // Passes the request Intent and the list to Iniciar.abre; the list then holds the texts
        // the screen showed, in order, as the tests read it.
        Iniciar.abre(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", url).putExtra("sha256", sha256).putExtra("tamanho", tamanho), telas);
        return telas;
    }

    /**
     * Serves apk and asks for it by its published hash and size; returns the last text shown. Each
     * call takes a new name, since Robolectric keeps the first apk it parsed at a path.
     */
    static String atualiza(byte[] apk) throws Exception {
        body = apk;
        String nome = "eltano-pdv-1.2.3-" + ++versao + ".apk";
        return ultima(atualiza(url("https", nome), sha256(apk), apk.length));
    }

    static String ultima(List<String> telas) {
        return telas.isEmpty() ? "" : telas.get(telas.size() - 1);
    }

    static void assertMostra(String codigo, String tela) {
        // The trailing comma keeps a code from matching a longer code that starts with it.
        assertTrue(tela, tela.contains("codigo=" + codigo + ","));
    }

    @Test
    public void baixaConfereEInstala() throws Exception {
        byte[] apk = apk("com.eltano.pdv", 2);
        body = apk;
        List<String> telas = atualiza(url("https", "eltano-pdv-1.2.3-45.apk"), sha256(apk), apk.length);
        // Robolectric's installer answers each commit at once without a status, which the
        // receptor shows as FALHA (código 1); the state before that answer is the download's end.
        String fim = telas.get(telas.size() - 2);
        assertTrue(fim, fim.contains("fase=baixando, recebido=" + apk.length + ", total=" + apk.length));
        // Exactly one session was committed for the update's package, under the id UpdateManager
        // kept.
        List<PackageInstaller.SessionInfo> sessoes = Iniciar.sessoesConfirmadas();
        assertEquals(1, sessoes.size());
        assertEquals(UpdateManager.sessionId, sessoes.get(0).getSessionId());
        assertEquals("com.eltano.pdv", sessoes.get(0).getAppPackageName());
    }

    @Test
    public void downloadQueNaoConfereMostraSeuCodigo() throws Exception {
        byte[] apk = apk("com.eltano.pdv", 2);
        body = apk;
        String nome = "eltano-pdv-1.2.3-45.apk";
        status = 404;
        assertMostra("HTTP", ultima(atualiza(url("https", nome), sha256(apk), apk.length)));
        status = 200;
        // Announcing one byte fewer than served gives TAMANHO, while one byte more gives SHA, as a
        // wrong hash with the right size does.
        assertMostra("TAMANHO", ultima(atualiza(url("https", nome), sha256(apk), apk.length - 1)));
        assertMostra("SHA", ultima(atualiza(url("https", nome), sha256(new byte[1]), apk.length)));
        assertMostra("SHA", ultima(atualiza(url("https", nome), sha256(apk), apk.length + 1)));
        // Plain http to the TLS server ends in REDE.
        assertMostra("REDE", ultima(atualiza(url("http", nome), sha256(apk), apk.length)));
    }

    @Test
    public void pacoteQueNaoAtualizaEsteAppERecusado() throws Exception {
        // Version codes 1 and 0 of the app's own package are refused as VERSAO, while 2 passes in
        // the first test; another package name gives PACOTE.
        assertMostra("VERSAO", atualiza(apk("com.eltano.pdv", 1)));
        assertMostra("VERSAO", atualiza(apk("com.eltano.pdv", 0)));
        assertMostra("PACOTE", atualiza(apk("com.outro.app", 2)));
    }

    @Test
    public void pedidoInvalidoNaoBaixaNada() throws Exception {
        String sha = sha256(new byte[1]);
        // Each bad request is refused before any download: a name outside the app's pattern, an
        // uppercase hash, or a size of 0.
        assertMostra("PEDIDO", ultima(atualiza(url("https", "outro-1.2.3-45.apk"), sha, 10)));
        assertMostra("PEDIDO", ultima(atualiza(url("https", "eltano-pdv-1.2.3-45.apk"), sha.toUpperCase(), 10)));
        assertMostra("PEDIDO", ultima(atualiza(url("https", "eltano-pdv-1.2.3-45.apk"), sha, 0)));
    }

    @Test
    public void pedidoDuranteOutraAtualizacaoEIgnorado() throws Exception {
        UpdateManager.busy.set(true);
        // With busy already set, the request is dropped and nothing at all is shown.
        assertEquals(new ArrayList<>(), atualiza(url("https", "eltano-pdv-1.2.3-45.apk"), sha256(new byte[1]), 1));
    }
}
