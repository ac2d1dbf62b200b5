/*
 * Exercises Utils under Robolectric. The model in ro.product.device decides how the status bar,
 * navigation bar and power key are blocked, and serial number and firmware come from system
 * properties. Drawn codes are decoded back and sized by Utilidades' rules. Each test gets a fresh
 * Utils over the application, and broadcasts and keyguard state are read from Robolectric's
 * shadows. The MDM case registers its own service object before any call.
 */
package com.altania.e1.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemProperties;

import mdm.MdmService;

/** Kiosk restrictions by device model, device info and barcode images. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Utils utils;

    @Before
    public void cria() {
        utils = new Utils(app);
    }

    private void dispositivo(String device) {
        ShadowSystemProperties.override("ro.product.device", device);
    }

    /**
     * Action of the newest broadcast the app sent; throws when none was sent.
     */
    private String ultimoBroadcast() {
        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        return enviados.get(enviados.size() - 1).getAction();
    }

    /**
     * Whether Robolectric reports the keyguard lock as enabled; on this model it is disabled along
     * with the status bar and enabled again with the bar.
     */
    private boolean teclaTravada() {
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        return shadowOf(km.newKeyguardLock("teste")).isEnabled();
    }

    @Test
    public void m10UsaBroadcastsETelaDeBloqueio() {
        dispositivo("Pace_2_Lite");
        utils.desabilitaBarraStatus();
        assertFalse(teclaTravada());
        assertEquals("android.intent.action.STATUS_BAR_GONE", ultimoBroadcast());
        utils.habilitaBarraStatus();
        assertTrue(teclaTravada());
        assertEquals("android.intent.action.STATUS_BAR_VISIBLE", ultimoBroadcast());
        utils.desabilitaBarraNavegacao();
        assertEquals("android.intent.action.NAVIGATION_BAR_GONE", ultimoBroadcast());
        utils.habilitaBarraNavegacao();
        assertEquals("android.intent.action.NAVIGATION_BAR_VISIBLE", ultimoBroadcast());
    }

    @Test
    public void m11ProUsaOServicoMdm() {
        dispositivo("HM-1005");
        MdmService mdm = new MdmService();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("mdmservice", mdm);
        utils.desabilitaBarraStatus();
        utils.desabilitaBarraNavegacao();
        utils.desabilitaBotaoPower();
        // The three disabling calls set all five flags, and their three opposites clear them all.
        assertTrue(mdm.statusBarExpandPanelDisabled && mdm.backButtonDisabled && mdm.homeButtonDisabled
                && mdm.taskButtonDisabled && mdm.powerKeyDisabled);
        utils.habilitaBarraStatus();
        utils.habilitaBarraNavegacao();
        utils.habilitaBotaoPower();
        assertFalse(mdm.statusBarExpandPanelDisabled || mdm.backButtonDisabled || mdm.homeButtonDisabled
                || mdm.taskButtonDisabled || mdm.powerKeyDisabled);
    }

    @Test
    public void outroDispositivoSoTemOBotaoPower() {
        dispositivo("outro");
        utils.desabilitaBotaoPower();
        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        // One action serves both ways: the powerkey extra is 0 to block and 1 to free, and the -1
        // default would show a missing extra.
        assertEquals("android.intent.action.ACTION_POWER_KEY_ENABLE", enviados.get(0).getAction());
        assertEquals(0, enviados.get(0).getIntExtra("powerkey", -1));
        utils.habilitaBotaoPower();
        assertEquals(1, enviados.get(1).getIntExtra("powerkey", -1));
        // On other models the bars have no method, so all four calls throw instead of doing
        // nothing.
        assertThrows(UnsupportedOperationException.class, utils::desabilitaBarraStatus);
        assertThrows(UnsupportedOperationException.class, utils::habilitaBarraStatus);
        assertThrows(UnsupportedOperationException.class, utils::desabilitaBarraNavegacao);
        assertThrows(UnsupportedOperationException.class, utils::habilitaBarraNavegacao);
    }

    @Test
    public void contextoNuloERecusado() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> new Utils(null));
        assertEquals("Context não pode ser null!", e.getMessage());
    }

    @Test
    public void numeroDeSerieEFirmwareVemDasPropriedades() {
        ShadowSystemProperties.override("ro.serialno", "E1X123");
        ShadowSystemProperties.override("ro.product.version", "2.4.1");
        assertEquals("E1X123", utils.obtemNumeroSerie());
        assertEquals("2.4.1", utils.obtemVersaoFirmware());
    }

    /** Reads a code back from the bitmap's pixels, with a white border for the readers. */
    private static String le(Reader reader, Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int borda = 20;
        int[] pixels = new int[(w + 2 * borda) * (h + 2 * borda)];
        // Every pixel starts opaque white, so the border reads as a blank margin.
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        // The offset borda·(w+2·borda)+borda is the canvas pixel at row 20, column 20, and the
        // stride is the canvas width; for the 84-pixel QR that is 20·124+20 = 2500, with a stride
        // of 124.
        bitmap.getPixels(pixels, borda * (w + 2 * borda) + borda, w + 2 * borda, 0, 0, w, h);
        BinaryBitmap imagem = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w + 2 * borda, h + 2 * borda, pixels)));
        // TRY_HARDER asks ZXing to spend more effort finding the code.
        return reader.decode(imagem, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    @Test
    public void codigosDeBarrasSaoLidosDeVoltaNoTamanhoDasRegras() throws Exception {
        Bitmap qr = utils.GetQRCodeBitmap("PIX 00020126", 4, '1');
        // The side is the module count times 4, as Utilidades.tam2px gives it; this text fits a
        // 21-module version 1 matrix, so the side is 84 pixels.
        int lado = 4 * Encoder.encode("PIX 00020126", ErrorCorrectionLevel.L).getMatrix().getWidth();
        assertEquals(lado, qr.getWidth());
        assertEquals(lado, qr.getHeight());
        assertEquals("PIX 00020126", le(new QRCodeReader(), qr));

        Bitmap ean = Utils.GetCodeFullBitmap(2, "5901234123457", 80, 3);
        // The width is 3 times the CODE 128 module count of the digits, even though the image is
        // read as EAN-13, so the size rule and the drawn symbology differ for this type.
        assertEquals(3 * new Code128Writer().encode("5901234123457").length, ean.getWidth());
        assertEquals(80, ean.getHeight());
        assertEquals("5901234123457", le(new EAN13Reader(), ean));

        // The {B prefix is left out of both the width and the decoded text; this type does not
        // keep the requested height of 30 and gives 200 instead.
        Bitmap full128 = Utils.GetCodeFullBitmap(8, "{BPEDIDO-42", 30, 2);
        assertEquals(2 * new Code128Writer().encode("PEDIDO-42").length, full128.getWidth());
        assertEquals(200, full128.getHeight());
        assertEquals("PEDIDO-42", le(new Code128Reader(), full128));

        Bitmap barras = Utils.GetBarCodeBitmap(8, "{BPEDIDO-42", 60, 4);
        // This method's width comes from a fixed factor, not the module count: round(4 × 0.8 ×
        // 83.46457) = round(267.09) = 267 pixels.
        assertEquals(Math.round(4 * 0.8F * 83.46457F), barras.getWidth());
        assertEquals("PEDIDO-42", le(new Code128Reader(), barras));

        Bitmap code128 = Utils.GetCode128Bitmap("{BPEDIDO-42", 60, 2);
        assertEquals(2 * new Code128Writer().encode("PEDIDO-42").length, code128.getWidth());
        // Unlike type 8 of GetCodeFullBitmap, this method keeps the requested height of 60.
        assertEquals(60, code128.getHeight());
        assertEquals("PEDIDO-42", le(new Code128Reader(), code128));

        // For PDF417 only the decoded text is checked, not the size.
        Bitmap pdf = utils.GetPDF417Bitmap(0, 0, 400, 200, '2', 0, "NFC-e 3519");
        assertEquals("NFC-e 3519", le(new PDF417Reader(), pdf));
    }

    @Test
    public void semDadosOuComTamanhoNegativoNaoHaImagem() {
        // An empty text, a CODE 128 prefix with nothing after it, or a negative width or height
        // each give null, not an empty image.
        assertNull(utils.GetQRCodeBitmap("", 4, '1'));
        assertNull(Utils.GetCodeFullBitmap(2, "", 80, 3));
        assertNull(Utils.GetBarCodeBitmap(2, "", 80, 3));
        assertNull(Utils.GetCode128Bitmap("{B", 60, 2));
        assertNull(utils.GetPDF417Bitmap(0, 0, -1, 200, '2', 0, "NFC-e"));
        assertNull(utils.GetPDF417Bitmap(0, 0, 400, -1, '2', 0, "NFC-e"));
    }
}
