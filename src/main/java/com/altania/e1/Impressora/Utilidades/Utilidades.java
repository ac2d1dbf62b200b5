/*
 * Sizes in pixels that Core.Utils asks for before it draws a code: the QR code's side and a
 * barcode's width, both from the module counts that ZXing's encoders give for the data.
 */
package com.altania.e1.Impressora.Utilidades;

import com.google.zxing.WriterException;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

public class Utilidades {
	/**
	 * Lado do QR Code em pixels: sizeModule vezes o lado, em modulos, da matriz que os dados
	 * geram.
	 */
	public static int tam2px(int sizeModule, String data) throws WriterException {
		return sizeModule * Encoder.encode(data, ErrorCorrectionLevel.L).getMatrix().getWidth();
	}

	/**
	 * Largura do codigo de barras em pixels: mode vezes os modulos do CODE 128 dos dados; 0 sem
	 * dados.
	 */
	public static int larg2px(int mode, String data) {
		if (data.isEmpty()) {
			return 0;
		}
		return mode * new Code128Writer().encode(data).length;
	}
}
