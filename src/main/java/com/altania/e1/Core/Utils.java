/*
 * Builds barcode images for printing and switches kiosk-style restrictions (status bar, navigation
 * keys, power key, keyguard) on a few Android terminal models. Each restriction method reads
 * system properties by reflection to identify the device, then uses one of three routes: a hidden
 * StatusBarManager call, broadcast intents, or boolean setters on the "mdmservice" system service.
 * The barcode methods map a numeric type to a ZXing format and pass it to createBarcode, which
 * encodes the data and crops the white margins into an ARGB bitmap. Most of them then rescale that
 * bitmap to a width derived from the print mode. Encoding failures return null instead of
 * throwing.
 */
package com.altania.e1.Core;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.altania.e1.Impressora.Utilidades.Utilidades;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import unnamed.Failures;

/**
 * Classe para execucao de atividades especificas.<br>
 * Tais atividades agilizam e/ou facilitam o desenvolvimento
 *
 */
public class Utils {
	/**
	 * Required by every restriction and broadcast method. The constructor guarantees it is
	 * non-null.
	 */
	private Context mContext;
	/**
	 * Static, so every instance shares one lock, made by the first instance that finds a
	 * KeyguardManager. TelaBloqueio re-enables through the same lock that disabled the keyguard.
	 */
	private static KeyguardManager.KeyguardLock mKeyguardLock;
	private static final String STATUS_BAR_VISIBLE   = "android.intent.action.STATUS_BAR_VISIBLE";
	private static final String STATUS_BAR_GONE      = "android.intent.action.STATUS_BAR_GONE";
	private static final String NAVIGATION_BAR_VISIBLE   = "android.intent.action.NAVIGATION_BAR_VISIBLE";
	private static final String NAVIGATION_BAR_GONE      = "android.intent.action.NAVIGATION_BAR_GONE";
	private static final String XC_ACTION_POWER_KEY_ENABLE = "android.intent.action.ACTION_POWER_KEY_ENABLE";
	/**
	 * Compared against ro.wp.product.model, while the other two model constants are compared
	 * against ro.product.device.
	 */
	private static final String EP5855 = "Q2";
	private static final String MINIPDV_M10 = "Pace_2_Lite";
	private static final String TAG = "UTILS KIOSK";
	private static final String M11PRO = "HM-1005";

	/**
	 * Rejects a null context before storing anything: Failures.nullArgument throws a
	 * NullPointerException, so construction never completes without a context.
	 */
	public Utils(Context context) {
		if (context != null) {
			mContext = context;
		}
		else {
			Failures.nullArgument("Context não pode ser null!");
		}
		// On devices without a keyguard service, the lock from an earlier instance (or none) stays
		// in place and only a warning is logged.
		KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (km != null) {
			if (mKeyguardLock == null) {
				mKeyguardLock = km.newKeyguardLock("lock");
			}
		} else {
			Log.w(TAG, "KeyguardManager não disponível neste dispositivo");
		}
	}

	/**
	 * Looks up a public method named methodName that takes one primitive boolean on the MDM
	 * service object and invokes it with value. A missing service, missing method or any exception
	 * thrown by the call is only logged, so callers never see a failure and later calls still run.
	 */
	private void setFeature(String methodName, boolean value) {
		try {
			Object mdm = getMdmObject();
			if (mdm == null) {
				Log.e(TAG, "MDM não inicializado");
				return;
			}
			Method method = mdm.getClass().getMethod(methodName, boolean.class);
			method.invoke(mdm, value);
			Log.i(TAG, methodName + " -> " + value);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Método não encontrado: " + methodName, e);
		} catch (Exception e) {
			Log.e(TAG, "Erro ao definir " + methodName, e);
		}
	}

	private void disableStatusBar() { setFeature("setStatusBarExpandPanelDisabled", true); }
	private void enableStatusBar() { setFeature("setStatusBarExpandPanelDisabled", false); }

	private void disablePowerKey() { setFeature("setPowerKeyDisabled", true); }
	private void enablePowerKey() { setFeature("setPowerKeyDisabled", false);}

	private void disableBackButton() { setFeature("setBackButtonDisabled", true); }
	private void enableBackButton() { setFeature("setBackButtonDisabled", false); }

	private void disableHomeButton() { setFeature("setHomeButtonDisabled", true); }
	private void enableHomeButton() { setFeature("setHomeButtonDisabled", false); }

	private void disableTaskButton() { setFeature("setTaskButtonDisabled", true); }
	private void enableTaskButton() { setFeature("setTaskButtonDisabled", false);}

	/**
	 * Returns null when the "mdmservice" system service is absent. setFeature checks for that
	 * before any reflection.
	 */
	private Object getMdmObject() {
		Object o = mContext.getSystemService("mdmservice");
		if (o == null) {
			Log.w(TAG, "MDM Service não disponível neste dispositivo");
		}
		return o;
	}

	/**
	 * The device is identified in a fixed order: EP5855 by model property, then MINIPDV_M10, then
	 * M11PRO by device property. Any other device goes to Failures.unsupported. Each branch
	 * re-reads the property through reflection.
	 */
	public void desabilitaBarraStatus() {
		if (getProperty("ro.wp.product.model", "").trim().equals(EP5855)) {
			setBarStatus(1);
		}
		else if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
			// On MINIPDV_M10 the keyguard is disabled before the status-bar-gone broadcast.
			// habilitaBarraStatus undoes both in the same order.
			TelaBloqueio(false);
			sendBroadcast(STATUS_BAR_GONE);
		}else if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			disableStatusBar();
		}else{
		Failures.unsupported("Dispositivo não suportado");
		}
	}


	/**
	 * true re-enables the keyguard and false disables it, both through the shared static lock.
	 */
	private void TelaBloqueio(boolean bloqueio){
		if(bloqueio){
			mKeyguardLock.reenableKeyguard();
		}else{
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * Mirror of desabilitaBarraStatus: the same device order, with value 0 for hideBars, keyguard
	 * re-enabled, the visible broadcast, or the MDM flag cleared.
	 */
	public void habilitaBarraStatus() {
		if (getProperty("ro.wp.product.model", "").trim().equals(EP5855)) {
			setBarStatus(0);
		}
		else if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
			TelaBloqueio(true);
			sendBroadcast(STATUS_BAR_VISIBLE);
		}else if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			enableStatusBar();
		}else {
			Failures.unsupported("Dispositivo não suportado");
		}
	}

	/**
	 * Unlike the bar methods, every device other than M11PRO falls through to the broadcast route
	 * instead of being reported as unsupported.
	 */
	public void desabilitaBotaoPower() {
		if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			disablePowerKey();
		} else {
			setDisable(XC_ACTION_POWER_KEY_ENABLE, "powerkey");
		}
	}

	public void habilitaBotaoPower() {
		if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			enablePowerKey();
		} else {
			setEnable(XC_ACTION_POWER_KEY_ENABLE, "powerkey");
		}
	}

	/**
	 * On M11PRO the navigation bar is disabled as three separate MDM flags. Each setFeature call
	 * catches its own errors, so a failure on one button does not stop the other two.
	 */
	public void desabilitaBarraNavegacao() {
		if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
			sendBroadcast(NAVIGATION_BAR_GONE);
		}
		else if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			disableBackButton();
			disableHomeButton();
			disableTaskButton();
		}else{
			Failures.unsupported("Dispositivo não suportado");
		}

	}

	public void habilitaBarraNavegacao() {
		if (getProperty("ro.product.device", "").trim().equals(MINIPDV_M10)) {
			sendBroadcast(NAVIGATION_BAR_VISIBLE);
		}
		else if (getProperty("ro.product.device", "").trim().equals(M11PRO)) {
			enableBackButton();
			enableHomeButton();
			enableTaskButton();
		}else {
			Failures.unsupported("Dispositivo não suportado");
		}

	}

	/**
	 * Metodo Habilitar/Desabilita StatusBar.
	 *
	 * @param status int
	 *            Valores: 1=Desabilita,
	 *            0-Habilita
	 */
	@SuppressLint("PrivateApi")
	private void setBarStatus(int status) {
		// Looks up hideBars(int) on android.app.StatusBarManager by reflection and invokes it on
		// the "statusbar" service. The four checked reflection exceptions are printed and
		// swallowed, so the caller cannot tell whether it worked.
		try {
			Object statusbar = mContext.getSystemService("statusbar");
			Method method = Class.forName(
					"android.app.StatusBarManager").getMethod("hideBars", int.class);
			method.invoke(statusbar, status);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envia um broadcast com a acao informada e o extra KEY igual a 1 (habilita)
	 *
	 * @param ACTION
	 *            String Acao do Intent
	 * @param KEY
	 *            String Nome do extra enviado no Intent
	 */
	private void setEnable(String ACTION, String KEY) {
		Intent intent = new Intent(ACTION);
		intent.addFlags(0x01000000);
		// The receiver gets the on/off state as an int extra under KEY: 1 here, 0 in setDisable.
		intent.putExtra(KEY, 1);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Envia um broadcast com a acao informada e o extra KEY igual a 0 (desabilita)
	 *
	 * @param ACTION
	 *            String Acao do Intent
	 * @param KEY
	 *            String Nome do extra enviado no Intent
	 */
	private void setDisable(String ACTION, String KEY) {
		Intent intent = new Intent(ACTION);
		intent.addFlags(0x01000000);
		intent.putExtra(KEY, 0);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Envia um broadcast com a acao informada
	 *
	 * @param ACTION
	 *            String Acao do Intent
	 */
	private void sendBroadcast(String ACTION) {
		// Carries no extras or flags, only the action string. Used for the MINIPDV_M10 bar
		// actions.
		Intent intent = new Intent(ACTION);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Calls the static SystemProperties.get(key, default) by reflection. The receiver passed to
	 * invoke is ignored for static methods. Any Exception is printed and any other Throwable is
	 * swallowed, and both return def, so callers always get a String when def is non-null.
	 */
	@SuppressLint("PrivateApi")
	private static String getProperty(String arg, String def) {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class, String.class);
			return (String) get.invoke(systemProperties, arg, def);
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Returns an empty string when the property is unset or unreadable, because "" is passed as
	 * the default.
	 */
	public String obtemNumeroSerie() {
		return getProperty("ro.serialno", "");
	}

	public String obtemVersaoFirmware() {
		return getProperty("ro.product.version", "");
	}

	/**
	 * Metodo para gerar QR Code a partir de uma sequencia de caracteres
	 * e retornar um objeto Bitmap
	 *
	 * @param data
	 *            Dados para gerar QR Code
	 * @param sizeModule
	 *            int tamanho
	 * @param level
	 *            int Nivel de correcao de erros
	 * @return Bitmap Objeto Bitmap
	 */
	public Bitmap GetQRCodeBitmap(String data, int sizeModule, int level) {
		Bitmap bitmap;
		ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.L;
		// level is compared with the character codes of '1', '2' and '3' (49, 50, 51), not with
		// the integers 1 to 3. So level 49 selects M, while level 1 falls to the default and keeps
		// L.
		switch (level) {
		case '1':
			correctionLevel = ErrorCorrectionLevel.M;
			break;
		case '2':
			correctionLevel = ErrorCorrectionLevel.Q;
			break;
		case '3':
			correctionLevel = ErrorCorrectionLevel.H;
			break;
		default:
			break;
		}
		EnumMap<EncodeHintType, Object> hints = new EnumMap<>(
				EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);

		try {
			// The same pixel value is used for width and height, so the requested area is square
			// before createBarcode crops the margins.
			int size = Utilidades.tam2px(sizeModule, data);
			bitmap = createBarcode(data, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Metodo para gerar codigo de barras FULL Code a partir de uma sequencia de
	 * bytes e retornar um objeto Bitmap
	 *
	 * @param type
	 *            int Tipo de codigo de barras
	 * @param data
	 *            Dados para gerar codigo de barras
	 * @param height
	 *            int Altura em pixels
	 * @param mode
	 *            int Modo de impressao
	 * @return Bitmap Objeto BitMap
	 */
	@SuppressLint("NewApi")
	public static Bitmap GetCodeFullBitmap(int type, String data, int height, int mode) {
		Bitmap bitmap;
		BarcodeFormat barcodeFormat = BarcodeFormat.UPC_A;

		switch (type) {
		case 0:
			barcodeFormat = BarcodeFormat.UPC_A;
			break;
		case 1:
			barcodeFormat = BarcodeFormat.UPC_E;
			break;
		case 2:
			barcodeFormat = BarcodeFormat.EAN_13;
			break;
		case 3:
			barcodeFormat = BarcodeFormat.EAN_8;
			break;
		case 4:
			barcodeFormat = BarcodeFormat.CODE_39;
			break;
		case 5:
			barcodeFormat = BarcodeFormat.ITF;
			break;
		case 6:
			barcodeFormat = BarcodeFormat.CODABAR;
			break;
		case 7:
			barcodeFormat = BarcodeFormat.CODE_93;
			break;
		case 8:
			barcodeFormat = BarcodeFormat.CODE_128;
			break;
		default:
			break;
		}

		// For CODE_128 (type 8) the first two characters are dropped before encoding, so data must
		// have at least two characters. The height also grows by 170 pixels, and that enlarged
		// height is used for both encoding and scaling.
		if (type == 8) {
			data = data.substring(2);
			height = height + 170;
		}

		try {
			// Encoded at a fixed width of 1000 pixels, then stretched or shrunk horizontally to
			// correctedWidth. An unknown type keeps UPC_A.
			bitmap = createBarcode(data, barcodeFormat, 1000, height, new EnumMap<>(EncodeHintType.class));
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		// The width comes from the trimmed data, so for CODE_128 the two dropped characters are
		// not counted.
		int correctedWidth = Utilidades.larg2px(mode, data);

		long inicioTempoEmMilisegundos = System.currentTimeMillis();
		Bitmap bitmap_novo = Bitmap.createScaledBitmap(bitmap, correctedWidth,
				height, true);
		long terminoTempoEmMilisegundos = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		System.out.println("Tempo para redimensionar bitmap: "
				+ terminoTempoEmMilisegundos + " ms");
		return bitmap_novo;
	}

	/**
	 * Metodo para gerar codigo de barras a partir de uma sequencia de bytes e
	 * retornar um objeto Bitmap
	 *
	 * @param type
	 *            int Tipo de codigo de barras
	 * @param data
	 *            Dados para gerar codigo de barras
	 * @param height
	 *            int Altura em pixels
	 * @param mode
	 *            int Modo de impressao
	 * @return Bitmap Objeto BitMap
	 */
	@SuppressLint("NewApi")
	public static Bitmap GetBarCodeBitmap(int type, String data, int height, int mode) {
		Bitmap bitmap;
		BarcodeFormat barcodeFormat = BarcodeFormat.UPC_A;
		Log.i("DADO QRCODE", "DADOs" + data);
		switch (type) {
		case 0:
			barcodeFormat = BarcodeFormat.UPC_A;
			break;
		case 1:
			barcodeFormat = BarcodeFormat.UPC_E;
			break;
		case 2:
			barcodeFormat = BarcodeFormat.EAN_13;
			break;
		case 3:
			barcodeFormat = BarcodeFormat.EAN_8;
			break;
		case 4:
			barcodeFormat = BarcodeFormat.CODE_39;
			break;
		case 5:
			barcodeFormat = BarcodeFormat.ITF;
			break;
		case 6:
			barcodeFormat = BarcodeFormat.CODABAR;
			break;
		case 7:
			barcodeFormat = BarcodeFormat.CODE_93;
			break;
		case 8:
			barcodeFormat = BarcodeFormat.CODE_128;
			break;
		default:
			break;
		}

		// Same prefix removal as GetCodeFullBitmap for CODE_128, but the height is left unchanged.
		if (type == 8) {
			data = data.substring(2);
		}

		try {
			bitmap = createBarcode(data, barcodeFormat, 1000, height, new EnumMap<>(EncodeHintType.class));
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		// Largura proporcional ao modo informado
		int correctedWidth = Math.round(mode * 0.8F * 83.46457F);

		long inicioTempoEmMilisegundos = System.currentTimeMillis();
		Bitmap bitmap_novo = Bitmap.createScaledBitmap(bitmap, correctedWidth,
				height, true);
		long terminoTempoEmMilisegundos = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		System.out.println("Tempo para redimensionar bitmap: "
				+ terminoTempoEmMilisegundos + " ms");
		return bitmap_novo;
	}

	/**
	 * Metodo para gerar codigo de barras CODE128 a partir de uma sequencia de
	 * bytes e retornar um objeto Bitmap
	 *
	 * @param data
	 *            Dados para gerar codigo de barras
	 * @param height
	 *            int Altura em pixels
	 * @param mode
	 *            int Modo de impressao
	 * @return Bitmap Objeto BitMap
	 */
	public static Bitmap GetCode128Bitmap(String data, int height, int mode) {
		Bitmap bitmap;

		// Always drops the first two characters, so data shorter than two characters throws
		// StringIndexOutOfBoundsException before any encoding.
		data = data.substring(2);
		try {
			bitmap = createBarcode(data, BarcodeFormat.CODE_128, 1000, height, new EnumMap<>(EncodeHintType.class));
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		int correctedWidth = Utilidades.larg2px(mode, data);

		long inicioTempoEmMilisegundos = System.currentTimeMillis();
		Bitmap bitmap_novo = Bitmap.createScaledBitmap(bitmap, correctedWidth,
				height, true);
		long terminoTempoEmMilisegundos = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		System.out.println("Tempo para redimensionar bitmap: "
				+ terminoTempoEmMilisegundos + " ms");

		return bitmap_novo;
	}




	/**
	 * Metodo para gerar PDF417 a partir de uma sequencia de bytes e
	 * retornar um objeto Bitmap
	 *
	 * @param RowInit
	 *            int Dimensao minima do PDF417 (0 assume 2)
	 * @param RowEnd
	 *            int Dimensao minima do PDF417 (0 assume 2)
	 * @param ColInit
	 *            int Largura em pixels
	 * @param ColEnd
	 *            int Altura em pixels
	 * @param Correction
	 *            int Nivel de correcao (caractere ASCII do digito)
	 * @param ReducedSecurity
	 *            int 1 para modo compacto
	 * @param Data
	 *            String Dados para gerar PDF417
	 * @return Bitmap Objeto BitMap
	 */
	public Bitmap GetPDF417Bitmap(int RowInit, int RowEnd, int ColInit, int ColEnd, int Correction, int ReducedSecurity, String Data) {
		Bitmap bitmap ;
		// A zero RowInit or RowEnd becomes 2. Negative values are passed on unchanged.
		if (RowInit==0) {
			RowInit=2;
		}
		if (RowEnd == 0) {
			RowEnd=2;
		}
		// A negative ColInit (used as the pixel width) or ColEnd (used as the pixel height)
		// returns null before encoding. Zero is passed through.
		if (ColInit<0) {
			return null;
		}
		if (ColEnd<0) {
			return null;
		}
		EnumMap<EncodeHintType, Object> hints = new EnumMap<>(
				EncodeHintType.class);

		// ZXing's Dimensions takes minCols, maxCols, minRows, maxRows. So RowInit is the minimum
		// column count, capped at 30 columns, and RowEnd is the minimum row count, capped at 90
		// rows.
		hints.put(EncodeHintType.PDF417_DIMENSIONS,new Dimensions(RowInit, 30, RowEnd, 90));
		// Correction arrives as an ASCII digit, so subtracting 48 turns '0'..'8' (48..56) into
		// levels 0..8. For example, '5' (53) becomes level 5.
		hints.put(EncodeHintType.ERROR_CORRECTION,Correction - 48);
		// Only the value 1 turns compact mode on. Every other value gives a full PDF417.
		hints.put(EncodeHintType.PDF417_COMPACT, (ReducedSecurity == 1));

		try {
			bitmap = createBarcode(Data, BarcodeFormat.PDF_417, ColInit, ColEnd, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Metodo auxiliar para construir os objetos Bitmap, Drawable ou Image
	 *
	 * @param data
	 *            String Dados para gerar o Bitmap
	 * @param format
	 *            Tipo do formato de impressao
	 * @param overrallWidth
	 *            int Largura em pixels
	 * @param overrallHeight
	 *            int Altura em pixels
	 * @param hints
	 *            EnumMap<EncodeHintType, Object> Eh uma espécie de Tabela Hash mas que os dados devem
	 *            ser obrigatoriamente os Tipos de Mapeamento Fornecidos na classe
	 *            EncodeHintType (engloba pequenas especificações de HintTypes)
	 * @return Bitmap Objeto Bitmap
	 */
	@SuppressLint("NewApi")
	private static Bitmap createBarcode(String data, BarcodeFormat format, int overrallWidth, int overrallHeight,
			Map<EncodeHintType, Object> hints)
			throws WriterException {
		// Writes into the caller's map, so charset and zero margin override any values the caller
		// set. A null map skips these hints entirely.
		if (hints != null) {
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // Set charset to use for byte[] segments
			hints.put(EncodeHintType.MARGIN, 0);
		}
		BitMatrix encoded;
		Bitmap bitmap;

		long inicioTempoEmMilisegundos = System.currentTimeMillis();
		try {
			// An IllegalArgumentException from ZXing, such as characters a format cannot hold,
			// becomes a null return. A WriterException propagates to the caller.
			encoded = new MultiFormatWriter().encode(data, format, overrallWidth, overrallHeight, hints);
		} catch (IllegalArgumentException iaex) {
			iaex.printStackTrace();
			return null;
		}
		final long terminoTempoEmMilisegundos_1 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;

		final int[][] vetorTemp;
		int[] vetor;

		final int w = encoded.getWidth();
		final int h = encoded.getHeight();

		inicioTempoEmMilisegundos = System.currentTimeMillis();
		// The BitMatrix is read as get(x, y) and stored row-major as [y][x]. A set module becomes
		// opaque black and an unset one opaque white.
		vetorTemp = new int[h][w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				vetorTemp[i][j] = encoded.get(j, i) ? Color.BLACK : Color.WHITE;
			}
		}
		long terminoTempoEmMilisegundos_2 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		long terminoTempoEmMilisegundos_3;

		// Localiza a area ocupada pelo codigo para remover as margens brancas
		inicioTempoEmMilisegundos = System.currentTimeMillis();
		// The bounds start inverted so the first dark pixel sets both minimum and maximum. Any
		// white margin ZXing still adds is removed this way.
		int inicioX = Integer.MAX_VALUE;
		int inicioY = Integer.MAX_VALUE;
		int fimX = 0;
		int fimY = 0;

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (vetorTemp[y][x] != Color.WHITE) {
					if (x < inicioX) {
						inicioX = x;
					}
					if (x > fimX) {
						fimX = x;
					}
					if (y < inicioY) {
						inicioY = y;
					}
					if (y > fimY) {
						fimY = y;
					}
				}
			}
		}
		terminoTempoEmMilisegundos_3 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;

		long terminoTempoEmMilisegundos_4;
		long terminoTempoEmMilisegundos_5;
		long terminoTempoEmMilisegundos_6;
		// Bounds are inclusive, hence the +1. For example, dark pixels only at x = 1..3 and y =
		// 0..2 in a 5×3 matrix give a 3×3 crop.
		int vetorTempLargura = fimX - inicioX + 1;
		int bitmapAltura = fimY - inicioY + 1;
		inicioTempoEmMilisegundos = System.currentTimeMillis();
		int[][] margens = new int[bitmapAltura][vetorTempLargura];
		// Advances inicioY together with i, so the starting row is consumed here and is not reused
		// afterwards.
		for (int i = 0; inicioY < fimY + 1 && i < bitmapAltura; i++, inicioY++) {
			System.arraycopy(vetorTemp[inicioY], inicioX, margens[i], 0, vetorTempLargura);
		}
		terminoTempoEmMilisegundos_4 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		inicioTempoEmMilisegundos = System.currentTimeMillis();
		// Flattens the cropped rows into one row-major array with stride vetorTempLargura, which
		// is the layout setPixels expects.
		vetor = new int[vetorTempLargura * bitmapAltura];
		for (int i = 0; i < bitmapAltura; i++) {
			System.arraycopy(margens[i], 0, vetor, i * vetorTempLargura, vetorTempLargura);
		}
		terminoTempoEmMilisegundos_5 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;
		inicioTempoEmMilisegundos = System.currentTimeMillis();
		// The bitmap has exactly the cropped size, so its dimensions can differ from the width and
		// height requested from ZXing.
		bitmap = Bitmap.createBitmap(vetorTempLargura, bitmapAltura, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(vetor, 0, vetorTempLargura, 0, 0, vetorTempLargura, bitmapAltura);
		terminoTempoEmMilisegundos_6 = System.currentTimeMillis()
				- inicioTempoEmMilisegundos;

		// These timing lines go to standard output only and do not affect the returned bitmap.
		System.out.println("Tempo para codificar dados: "
				+ terminoTempoEmMilisegundos_1 + " ms");
		System.out.println("Tempo para gerar matriz: "
				+ terminoTempoEmMilisegundos_2 + " ms");
		System.out.println("Tempo para varrer matriz: "
				+ terminoTempoEmMilisegundos_3 + " ms");
		System.out.println("Tempo para remover margens: "
				+ terminoTempoEmMilisegundos_4 + " ms");
		System.out.println("Tempo para gerar vetor: "
				+ terminoTempoEmMilisegundos_5 + " ms");
		System.out.println("Tempo para gerar bitmap: "
				+ terminoTempoEmMilisegundos_6 + " ms");
		System.out
				.println("Tempo total (createBarcode): "
						+ (terminoTempoEmMilisegundos_1
								+ terminoTempoEmMilisegundos_2
								+ terminoTempoEmMilisegundos_3
								+ terminoTempoEmMilisegundos_4
								+ terminoTempoEmMilisegundos_5 + terminoTempoEmMilisegundos_6)
						+ " ms");
		return bitmap;
	}
}
