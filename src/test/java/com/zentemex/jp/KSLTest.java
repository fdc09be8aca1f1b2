/*
 * Tests the library's lifecycle, memory encryption, gene cards and error messages under
 * Robolectric. Signing is simulated by writing signatures into the shadowed package info. restart
 * finishes any running library, re-signs and gets a new one, so results under app1.der and
 * app2.der can be compared. KSL methods throw KSLException, which code() unwraps, while the static
 * KSLFile calls return status codes, and several tests check that the two agree.
 */
package com.zentemex.jp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class KSLTest {
	/**
	 * 59 ASCII bytes. The phrase lets the tests search sealed output for leaked plaintext.
	 */
	static final byte[] DATA = "The quick brown fox jumps over the lazy dog, twice or more.".getBytes(StandardCharsets.UTF_8);

	final Application app = RuntimeEnvironment.getApplication();

	/** Gives the app a signing certificate (or any bytes as its signature), as the host does. */
	static void sign(Context app, byte[] signature) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(signature) };
	}

	static void sign(Context app, String certificate) throws Exception {
		sign(app, KSLTest.class.getResourceAsStream("/" + certificate).readAllBytes());
	}

	/** Finishes the library, whichever way the test left it, and starts it under another certificate. */
	static KSL restart(Context app, String certificate) throws Exception {
		stop(app);
		sign(app, certificate);
		return KSL.get(app);
	}

	static void stop(Context app) {
		try {
			// KSL.get throws when the current signature can't start the library, and then there is
			// nothing to finish.
			KSL.get(app).finish();
		} catch (KSLException e) {
			// not started, and it can't start
		}
	}

	@Before
	public void setUp() throws Exception {
		sign(app, "app1.der");
	}

	@After
	public void tearDown() {
		stop(app);
	}

	static int code(ThrowingRunnable r) {
		// Fails unless r throws KSLException, and returns its code for comparison.
		return assertThrows(KSLException.class, r).getErrorCode();
	}

	@Test
	public void startsAndFinishes() {
		KSL ksl = KSL.get(app);
		// get returns the same instance until finish is called. The next get after that returns a
		// new one.
		assertEquals(ksl, KSL.get(app));
		ksl.finish();
		// After finish, raw calls report KSL_ERR_NOT_INITIALIZED.
		assertEquals(KSLNative.KSL_ERR_NOT_INITIALIZED, KSLFile.memoryEncrypt(new byte[200], DATA, new int[1], KSL.CIPHER_AES));
		KSL again = KSL.get(app);
		assertNotSame(ksl, again);
		assertArrayEquals(DATA, again.decrypt(again.encrypt(DATA, KSL.CIPHER_AES)));
		again.finish();

		// The raw init and finish pair also works on its own. Finishing twice reports not
		// initialized.
		assertEquals(KSLNative.KSL_OK, KSLFile.init(app));
		assertEquals(KSLNative.KSL_OK, KSLFile.finish(app));
		assertEquals(KSLNative.KSL_ERR_NOT_INITIALIZED, KSLFile.finish(app));
		assertEquals(KSLNative.KSL_ERR_INVALID_ARGUMENT, KSLFile.init(null));
	}

	@Test
	public void refusesAppsWithoutSignatureOrIdentification() throws Exception {
		// get fails with ERR_NO_SECURITY_INFO both with no signatures and with three bytes that
		// are not a certificate.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
		assertEquals(KSLException.ERR_NO_SECURITY_INFO, code(() -> KSL.get(app)));
		sign(app, new byte[] { 1, 2, 3 });
		assertEquals(KSLException.ERR_NO_SECURITY_INFO, code(() -> KSL.get(app)));

		sign(app, "app1.der");
		// With a valid certificate, no Wi-Fi MAC address and the phone-state permission off, get
		// cannot initialize. Granting the permission lets it start.
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setReadPhoneStatePermission(false);
		assertEquals(KSLException.ERR_CANT_INITIALIZE, code(() -> KSL.get(app)));
		phone.setReadPhoneStatePermission(true);
		KSL.get(app).finish();
	}

	@Test
	public void givesLibInfo() {
		KSLLibInfo info = KSL.get(app).getLibInfo();
		assertEquals(1, info.KLI_version);
		assertEquals(5, info.KLI_APG_ID);
		assertTrue(info.KLI_KSF_header_len > 0);
		KSLLibInfo raw = new KSLLibInfo();
		assertEquals(KSLNative.KSL_OK, KSLFile.getLibInfo(raw));
		// The wrapper and the raw call report the same header length.
		assertEquals(info.KLI_KSF_header_len, raw.KLI_KSF_header_len);
	}

	static byte[] openCard(byte[] card, KeyPair pair) throws Exception {
		// The card has to decrypt with the RSA private key under OAEP padding with SHA-1.
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		return rsa.doFinal(card);
	}

	@Test
	public void createsGeneCardForTheKeysOwner() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		byte[] pub = pair.getPublic().getEncoded();

		byte[] identity = openCard(KSL.get(app).createGeneCard(pub), pair);
		assertEquals(32, identity.length);
		int[] length = { 0 };
		// A null buffer makes the raw call report the needed size in length[0]. The second call
		// then fills a buffer of that size.
		assertEquals(KSLNative.KSL_OK, KSLFile.createGeneCard(null, pub, length));
		byte[] card = new byte[length[0]];
		assertEquals(KSLNative.KSL_OK, KSLFile.createGeneCard(card, pub, length));
		assertArrayEquals(identity, openCard(card, pair));
		// A 10-byte buffer is too small, and a two-byte public key is refused.
		assertEquals(KSLNative.KSL_ERR_INVALID_ARGUMENT, KSLFile.createGeneCard(new byte[10], pub, length));
		assertEquals(KSLException.ERR_INVALID_ARGUMENT, code(() -> KSL.get(app).createGeneCard(new byte[] { 1, 2 })));

		// Under app2.der the card opens to different bytes, so its content depends on the signing
		// certificate.
		byte[] other = openCard(restart(app, "app2.der").createGeneCard(pub), pair);
		assertFalse(Arrays.equals(identity, other));
	}

	@Test
	public void encryptsMemoryWithEachCipher() {
		KSL ksl = KSL.get(app);
		for (int cipher : new int[] { KSL.CIPHER_DEFAULT, KSL.CIPHER_AES, KSL.CIPHER_KC2 }) {
			byte[] sealed = ksl.encrypt(DATA, cipher);
			// Every cipher adds 128 bytes: 59 bytes of DATA seal to 187.
			assertEquals(DATA.length + 128, sealed.length);
			assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("quick brown"));
			assertArrayEquals(DATA, ksl.decrypt(sealed));
		}
		// Empty input round-trips, and cipher 7 is refused.
		assertArrayEquals(new byte[0], ksl.decrypt(ksl.encrypt(new byte[0], KSL.CIPHER_KC2)));
		assertEquals(KSLException.ERR_INVALID_ARGUMENT, code(() -> ksl.encrypt(DATA, 7)));

		// out is sized at exactly the data length plus 128. length is passed from encrypt into
		// decrypt and ends at 59.
		byte[] out = new byte[DATA.length + 128], back = new byte[DATA.length];
		int[] length = { 0 };
		assertEquals(KSLNative.KSL_OK, KSLFile.memoryEncrypt(out, DATA, length, KSL.CIPHER_KC2));
		assertEquals(KSLNative.KSL_OK, KSLFile.memoryDecrypt(back, out, length));
		assertArrayEquals(DATA, back);
		assertEquals(DATA.length, length[0]);
		// A buffer one byte below data plus 128 is refused, and so is a 127-byte sealed buffer.
		assertEquals(KSLNative.KSL_ERR_INVALID_ARGUMENT, KSLFile.memoryEncrypt(new byte[DATA.length + 127], DATA, length, KSL.CIPHER_AES));
		assertEquals(KSLNative.KSL_ERR_INVALID_ARGUMENT, KSLFile.memoryDecrypt(back, new byte[127], length));
	}

	@Test
	public void refusesTamperedOrForeignBuffers() throws Exception {
		byte[] sealed = KSL.get(app).encrypt(DATA, KSL.CIPHER_AES);
		// A one-bit change at any of these indexes, all inside the 187-byte buffer, makes
		// decryption fail.
		for (int at : new int[] { 0, 40, 60, 128 + 5 }) {
			byte[] tampered = sealed.clone();
			tampered[at] ^= 1;
			assertEquals(KSLException.ERR_CANT_DECRYPT, code(() -> KSL.get(app).decrypt(tampered)));
		}
		// A restart under the same certificate still opens the buffer. A restart under app2.der
		// cannot.
		KSL same = restart(app, "app1.der");
		assertArrayEquals(DATA, same.decrypt(sealed));
		KSL other = restart(app, "app2.der");
		assertEquals(KSLException.ERR_CANT_DECRYPT, code(() -> other.decrypt(sealed)));
	}

	@Test
	public void describesErrorCodes() {
		assertEquals("Decryption failed", new KSLException(KSLException.ERR_CANT_DECRYPT).getMessage());
		// A code with no known message falls back to this text.
		assertEquals("Unknown error code: 99", new KSLException(99).getMessage());
	}
}
