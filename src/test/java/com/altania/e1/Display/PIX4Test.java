/*
 * Drives the PIX4 display's static calls through one sale and through the calls it refuses,
 * reading the screen from the latest log line the display writes. An Activity is set on PIX4
 * before every test. The display keeps its state between calls, so the sale test ends by
 * disconnecting.
 */
package com.altania.e1.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A sale shown on the PIX 4 customer display, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PIX4Test {
    private Activity activity;

    @Before
    public void conecta() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PIX4.setActivity(activity);
    }

    private static String tela() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PIX4_Simulado");
        // Throws when the display has written no log line yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void vendaNoDisplay() throws Exception {
        File png = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40×20 PNG in the cache dir is the image the screen must later report as 40x20.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0, PIX4.AbreConexaoDisplay());
        assertTrue(PIX4.ObtemConexao());
        assertEquals(0, PIX4.InicializaDisplay());
        PIX4.InicializaLayoutPagamento("10,00", "1,00", "9,00");
        PIX4.ApresentaListaCompras("Café", "4,00");
        PIX4.ApresentaListaCompras("Pão", "6,00");
        assertEquals(0, PIX4.AdicionaFormaPagamento(3, "9,00"));
        assertEquals(0, PIX4.ApresentaTextoColorido("Obrigado", 1, 20, 10, 5, "#00FF00"));
        assertEquals(0, PIX4.ApresentaQrCode("00020126PIX", 5, 100, 50));
        // Images are loaded by full path and then shown by file name only.
        assertEquals(0, PIX4.CarregaImagemDisplay("", png.getPath(), 0, 1));
        assertEquals(0, PIX4.ApresentaImagemDisplay("logo.png", 0, 0, 1));
        // The colour #00FF00 comes back as #FF00FF00, with an opaque alpha in front; the lists
        // keep the order in which the calls were made.
        assertEquals("Tela: textos=['Obrigado' tamanho 20 em (10,5) cor #FF00FF00]"
                + " qrcodes=['00020126PIX' tamanho 5 em (100,50)] imagens=[logo.png 40x20 em (0,0)]"
                + " pagamento=[subtotal 10,00, desconto 1,00, total 9,00, itens [Café 4,00, Pão 6,00],"
                + " formas [tipo 3 9,00]]", tela());
        assertTrue(PIX4.ObtemVersaoFirmware() > 0);
        assertEquals(0, PIX4.ReinicializaDisplay());
        // ReinicializaDisplay clears texts, QR codes, images and the payment layout.
        assertEquals("Tela: textos=[] qrcodes=[] imagens=[] pagamento=-", tela());
        assertEquals(0, PIX4.DesconectarDisplay());
        assertFalse(PIX4.ObtemConexao());
    }

    @Test
    public void chamadasQueODisplayRecusa() {
        // Before AbreConexaoDisplay, both initialising and showing text are refused; after it, a
        // colour that is not hex, empty text, an image never loaded and a missing file each give a
        // negative code.
        assertTrue(PIX4.InicializaDisplay() < 0);
        assertTrue(PIX4.ApresentaTextoColorido("Oi", 1, 20, 0, 0, "#000000") < 0);
        PIX4.AbreConexaoDisplay();
        assertTrue(PIX4.ApresentaTextoColorido("Oi", 1, 20, 0, 0, "verde-limao") < 0);
        assertTrue(PIX4.ApresentaTextoColorido("", 1, 20, 0, 0, "#000000") < 0);
        assertTrue(PIX4.ApresentaImagemDisplay("nunca.png", 0, 0, 1) < 0);
        assertTrue(PIX4.CarregaImagemDisplay("", "/nao/existe.png", 0, 1) < 0);
    }
}
