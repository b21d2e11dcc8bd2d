package de.talvorio.simpay;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;

/**
 * Zeichnet den Text data als Code im Format format (z.B. QR_CODE) auf dimension x dimension
 * Pixel. Nur Text wird kodiert; contents und type bleiben dafür ungenutzt. Fehlerkorrektur H,
 * weil ActivityGeneratePayment das Logo über die Mitte des Codes legt.
 */
public class QRCodeEncoder {
	private final String data;
	private final BarcodeFormat format;
	private final int dimension;

	public QRCodeEncoder(String data, Bundle contents, String type, String format, int dimension) {
		this.data = data;
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(data, format, dimension, dimension,
				Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H));
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
