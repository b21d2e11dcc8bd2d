package de.talvorio.simpay;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES mit der PIN als Schlüssel (ihre UTF-8-Bytes, mit Nullen auf 16 Bytes gebracht). Gleiche
 * PIN und gleiche Daten geben immer die gleichen Bytes, so kann der Server den Prüfwert des
 * Zahlungscodes nachrechnen.
 */
public class MCrypt {
	private final SecretKeySpec keyspec;

	public MCrypt(String key) {
		keyspec = new SecretKeySpec(Arrays.copyOf(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), 16), "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec);
		return cipher.doFinal(data);
	}
}
