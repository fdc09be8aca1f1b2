/*
 * Runs the library as an app would under Robolectric. It signs the app with a certificate, seals
 * and opens a short buffer, and writes an encrypted file through a stream. It then reads the file
 * back whole, and reads four bytes at an offset through a random-access handle before finishing.
 */
package com.zentemex.jp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library. Run it with: mvn test -Dtest=KSLExample
 */
@RunWith(RobolectricTestRunner.class)
public class KSLExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The host's part: Android gives an installed app its signing certificate.
		byte[] certificate = getClass().getResourceAsStream("/app1.der").readAllBytes();
		// KSL.get fails when the package has no signature, so this has to run before it.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };

		// The app's part.
		KSL ksl = KSL.get(context);
		byte[] secret = ksl.encrypt("Hello, KSL".getBytes(StandardCharsets.UTF_8), KSL.CIPHER_KC2);
		System.out.println("encrypted: " + secret.length + " bytes");
		System.out.println("decrypted: " + new String(ksl.decrypt(secret), StandardCharsets.UTF_8));

		String path = new File(context.getFilesDir(), "notes.ksf").getPath();
		try (KSLOutputStream out = ksl.openFile(path, KSL.FLAG_TRUNCATE_ALWAYS, KSL.CIPHER_AES)) {
			out.write("Meeting at noon, room 4".getBytes(StandardCharsets.UTF_8));
		}
		try (KSLInputStream in = ksl.openFileReadOnly(path)) {
			System.out.println("file: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Byte 11 of the written text starts "noon". posRead fills all four bytes of part and
		// leaves the position unchanged.
		KSLRandomAccessFile file = ksl.openRandomAccessFileReadOnly(path);
		byte[] part = new byte[4];
		file.posRead(part, 11);
		System.out.println("at offset 11: " + new String(part, StandardCharsets.UTF_8));
		file.close();
		// The file is closed first. A later KSL.get then starts a new instance.
		ksl.finish();
	}
}
