package de.talvorio.simpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.io.FileDescriptor;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

import simpayserver.SimPayServer;

/** The stubs/ server, fresh from its seed for each test, and waiting for the app's AsyncTasks. */
final class TestSupport {
	private TestSupport() {}

	static SimPayServer server() {
		// Robolectric's native runtime fills its JNI class table (JniConstants) once, with the JNIEnv
		// of whichever thread last asked (libnativehelper's g_init_env), so two threads asking at once
		// abort the JVM ("Class not found: java/nio/FloatBuffer"). Under NATIVE graphics this fills it
		// here, on the test thread, before the app's threads run; under LEGACY it costs nothing.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(1));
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

	/** A payment code as the payment screen makes it (aId#cents#now#comment#check), for the collector's scan. */
	static String paymentCode(int aId, long cents, String comment, String aKey, String pin) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = aId + "#" + cents + "#" + utc.format(new Date()) + "#" + (comment.isEmpty() ? "-" : comment) + "#";
		return text + SimPayServer.checkValue(text, aKey, pin);
	}

	/** A server giving every call the same reply, over HTTPS with the stand-in's key. */
	static HttpsServer crafted(String reply) throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(SimPayServer.ssl()));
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

	/** Points an activity's server failover list (ServerDomains, ServerUrlUser, ServerMaxID) at other servers. */
	static void servers(Activity activity, String[] domains, String[] urls) {
		ReflectionHelpers.setField(activity, "ServerDomains", domains);
		ReflectionHelpers.setField(activity, "ServerUrlUser", urls);
		ReflectionHelpers.setField(activity, "ServerMaxID", domains.length - 1);
	}

	/** A request as a browser or curl sends it to the stand-in (body null: GET), redirects followed. */
	private static HttpURLConnection http(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) { out.write(body); }
		}
		c.getResponseCode();
		return c;
	}

	/** The reply of a request that must succeed. */
	static String text(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	static String get(String url) throws Exception {
		return text(http(url, null, null));
	}

	static String post(String url, String type, String body) throws Exception {
		return text(http(url, type, body.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Where a request that must succeed ends, redirects followed, its reply read. A reply left unread
	 * goes back to the keep-alive cache only when a GC finalizes its stream, and Conscrypt's finalizer
	 * (Robolectric's TLS) may close the socket under it; the next request there fails, and the JDK's
	 * retry then follows a redirect without its request line (the stand-in's 400 "Bad request line").
	 */
	static String end(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = http(url, type, body);
		text(c);
		return c.getURL().toString();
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
