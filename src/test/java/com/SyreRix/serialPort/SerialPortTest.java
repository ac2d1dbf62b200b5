/*
 * Checks how SerialPort picks its device path from system properties, how it refuses bad line
 * settings, and a real exchange over a pseudo-terminal pair. The path cases read the private
 * serialPortPath field right after construction, so the choice is made when the port is built. The
 * round trip needs the socat tool and the right to link /dev/ttyS8, the path that rk3562 maps to.
 * The other end of the pair plays the scale, reading requests and writing replies.
 */
package com.SyreRix.serialPort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The serial port's path and line rules, and a round trip through socat's pseudo-terminal pair. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    /**
     * Sets one property, builds a port, reads the path it picked, then overwrites that key with an
     * empty value before the next case.
     */
    private static String caminho(String chave, String valor) {
        ShadowSystemProperties.override(chave, valor);
        String caminho = ReflectionHelpers.getField(new SerialPort(), "serialPortPath");
        ShadowSystemProperties.override(chave, "");
        return caminho;
    }

    @Test
    public void placaDecideAPorta() {
        assertEquals("/dev/ttyS8", caminho("ro.board.platform", "rk3562"));
        assertEquals("/dev/ttyS1", caminho("ro.board.platform", "ums9230"));
        assertEquals("/dev/ttyS1", caminho("ro.build.fingerprint", "vendor/rk3576_u/build:14/user"));
        assertEquals("/dev/ttyS4", caminho("ro.build.fingerprint", "vendor/rk3566_r/build:11/user"));
        // An uppercase cpu name with no OEM id gives ttyS3, as the lowercase one does with the
        // short id W23; only the longer W23-... id moves it to ttyS4.
        assertEquals("/dev/ttyS3", caminho("ro.board.platform.cpu", "RK3288"));
        ShadowSystemProperties.override("sys.neostra_oem_id", "W23");
        assertEquals("/dev/ttyS3", caminho("ro.board.platform.cpu", "rk3288"));
        ShadowSystemProperties.override("sys.neostra_oem_id", "W23-0000000000000000000000000000");
        assertEquals("/dev/ttyS4", caminho("ro.board.platform.cpu", "rk3288"));
        // The OEM id property stays set from here on; with an unknown platform, abrir reports -12.
        ShadowSystemProperties.override("ro.board.platform", "desconhecida");
        assertEquals(-12, new SerialPort().abrir(9600, 8, 'N', 1));
    }

    @Test
    public void configuracaoInvalidaERecusada() {
        ShadowSystemProperties.override("ro.board.platform", "rk3562");
        SerialPort porta = new SerialPort();
        // Each bad setting has its own code: baud 300, 9 data bits, parity X and 3 stop bits give
        // -815 to -818 in that order.
        assertEquals(-815, porta.abrir(300, 8, 'N', 1));
        assertEquals(-816, porta.abrir(9600, 9, 'N', 1));
        assertEquals(-817, porta.abrir(9600, 8, 'X', 1));
        assertEquals(-818, porta.abrir(9600, 8, 'N', 3));
    }

    @Test
    public void idaEVoltaPeloParDoSocat() throws Exception {
        File par = new File(Files.createTempDirectory("serial").toFile(), "par");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS8",
                "pty,raw,echo=0,link=" + par).inheritIO().start();
        try {
            // Waits at most 50 × 100 ms = 5 s for socat to create both links.
            for (int i = 0; i < 50 && !(par.exists() && new File("/dev/ttyS8").exists()); i++) {
                Thread.sleep(100);
            }
            ShadowSystemProperties.override("ro.board.platform", "rk3562");
            SerialPort porta = new SerialPort();
            assertEquals(0, porta.abrir(9600, 8, 'N', 1));
            // A second abrir on an open port gives -6 and leaves the first open, as the later
            // reads show.
            assertEquals(-6, porta.abrir(9600, 8, 'N', 1));
            byte[] resposta = new byte[16];
            try (DataInputStream balancaLe = new DataInputStream(new FileInputStream(par));
                 FileOutputStream balancaEscreve = new FileOutputStream(par)) {
                // Only length bytes go out, 2 of the 3; available() of 0 below shows that 0x7F
                // never reached the other end.
                assertEquals(2, porta.escrever(new byte[] {0x05, 0x0D, 0x7F}, 2));
                byte[] pedido = new byte[2];
                balancaLe.readFully(pedido);
                assertArrayEquals(new byte[] {0x05, 0x0D}, pedido);
                assertEquals(0, balancaLe.available());
                balancaEscreve.write("01,250".getBytes());
                // With continuousRead false, ler returns the 6 bytes already waiting, fewer than
                // the 16 the buffer allows.
                assertEquals(6, porta.ler(resposta, 16, false));
                assertEquals("01,250", new String(resposta, 0, 6));

                // The scale must answer only after it reads the request, so it runs on its own
                // thread while directIO writes 0x05 and then reads the reply.
                Thread balanca = new Thread(() -> {
                    try {
                        if (balancaLe.readByte() == 0x05) {
                            balancaEscreve.write("00,875".getBytes());
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                balanca.start();
                assertEquals(6, porta.directIO(new byte[] {0x05}, 1, resposta, 16, false));
                assertEquals("00,875", new String(resposta, 0, 6));
                balanca.join();
            }
            socat.destroy();
            socat.waitFor();
            // Once socat exits, a read on the still-open port gives -1; closing still succeeds,
            // and after that every call gives -4.
            assertEquals(-1, porta.ler(resposta, 16, false));
            assertEquals(0, porta.fechar());
            assertEquals(-4, porta.fechar());
            assertEquals(-4, porta.escrever(new byte[] {0x05}, 1));
            assertEquals(-4, porta.ler(resposta, 16, false));
            assertEquals(-4, porta.directIO(new byte[] {0x05}, 1, resposta, 16, false));
        } finally {
            // Runs again when an assertion failed before the first destroy, so socat does not
            // outlive the test.
            socat.destroy();
            socat.waitFor();
        }
        // socat removes its link when it exits, so the temp path is gone.
        assertTrue(!par.exists());
    }
}
