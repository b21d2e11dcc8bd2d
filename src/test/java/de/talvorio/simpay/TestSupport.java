package de.talvorio.simpay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileDescriptor;
import java.util.function.BooleanSupplier;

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
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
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
