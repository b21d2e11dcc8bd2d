package de.talvorio.simpay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.io.FileDescriptor;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import simpayserver.SimPayServer;

/** The stubs/ server, fresh from its seed for each test, and waiting for the app's AsyncTasks. */
final class TestSupport {
	private TestSupport() {}

	static SimPayServer server() {
		SimPayServer server = SimPayServer.start();
		server.reset();
		return server;
	}

	/** Runs the main looper until done holds (the app's requests run on real threads), 20 s at most. */
	static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads a QR code off a bitmap as the scanner app would (needs @GraphicsMode(NATIVE)). */
	static String scanQr(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** The check value of a payment code (server-api.md), computed apart from the app's classes. */
	static String checkValue(String text, String aKey, String pin) throws Exception {
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(pin.getBytes(StandardCharsets.UTF_8), 16), "AES"));
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : sha.digest(aes.doFinal(Base64.getDecoder().decode(aKey)))) hex.append(String.format("%02X", b));
		return hex.substring(32);
	}

	/** A payment code as the payment screen makes it (aId#cents#now#comment#check), for the collector's scan. */
	static String paymentCode(int aId, long cents, String comment, String aKey, String pin) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = aId + "#" + cents + "#" + utc.format(new Date()) + "#" + (comment.isEmpty() ? "-" : comment) + "#";
		return text + checkValue(text, aKey, pin);
	}

	/** A server giving every call the same reply, over HTTPS with the stand-in's key. */
	static HttpsServer crafted(String reply) throws Exception {
		char[] pass = "simpay".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/tls/server.p12")) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, reply.length());
			ex.getResponseBody().write(reply.getBytes("UTF-8"));
			ex.close();
		});
		s.start();
		return s;
	}

	static String host(HttpsServer s) {
		return "localhost:" + s.getAddress().getPort();
	}

	/**
	 * Robolectric's ShadowLinux.open chooses "r" or "rw" by the permission bits (IoBridge passes
	 * 0666) instead of the flags, so BitmapFactory.decodeFile on a logo not yet cached creates an
	 * empty cache file, which ImageManager then takes for the cached logo. A device answers ENOENT.
	 * robolectric.properties sets it for every test.
	 */
	@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
	public static class DeviceOpen extends ShadowLinux {
		@Implementation
		protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
			if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && !new File(path).exists()) {
				throw new ErrnoException("open", OsConstants.ENOENT);
			}
			return super.open(path, flags, mode);
		}
	}
}
