/*
 * Tests encrypted files end to end. Each test gets a fresh library signed with app1.der and a path
 * in a temporary folder. It writes through streams, random-access handles or raw KSLFile calls,
 * then checks both the decrypted view and the bytes stored after the header. Stream and
 * random-access calls throw KSLException, which code() turns into its error code. KSLFile and
 * handle methods return their codes directly.
 */
package com.zentemex.jp;

import static com.zentemex.jp.KSLTest.DATA;
import static com.zentemex.jp.KSLTest.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSLFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final Application app = RuntimeEnvironment.getApplication();
	KSL ksl;
	String path;

	@Before
	public void setUp() throws Exception {
		// restart finishes whatever an earlier test left running.
		ksl = KSLTest.restart(app, "app1.der");
		path = new File(folder.getRoot(), "data.ksf").getPath();
	}

	@After
	public void tearDown() {
		KSLTest.stop(app);
	}

	void write(int flags, int cipher) throws Exception {
		try (OutputStream out = ksl.openFile(path, flags, cipher)) {
			out.write(DATA);
		}
	}

	byte[] stored() throws Exception {
		byte[] file = Files.readAllBytes(new File(path).toPath());
		// Drops the header, whose length the library reports, and keeps only the stored data
		// bytes.
		return Arrays.copyOfRange(file, ksl.getLibInfo().KLI_KSF_header_len, file.length);
	}

	@Test
	public void streamsAFileThroughEncryption() throws Exception {
		write(KSL.FLAG_CREATE_NEW, KSL.CIPHER_DEFAULT);
		byte[] stored = stored();
		// File encryption adds nothing per byte here: the 59 bytes of DATA take 59 stored bytes
		// after the header, while memory encryption adds 128.
		assertEquals(DATA.length, stored.length);
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("quick brown"));
		try (KSLInputStream in = ksl.openFileReadOnly(path)) {
			assertArrayEquals(DATA, in.readAllBytes());
		}
		try (KSLInputStream in = ksl.openFileReadOnly(path)) {
			// The plain view gives back the stored bytes without decrypting them.
			assertArrayEquals(stored, in.getPlainInputStream().readAllBytes());
		}
		try (KSLOutputStream out = ksl.openFile(path, KSL.FLAG_OPEN_EXISTING, KSL.CIPHER_KC2)) {
			// Writing through the plain view stores DATA as it is, so the stored bytes then equal
			// DATA.
			out.getPlainInputStream().write(DATA);
		}
		assertArrayEquals(DATA, stored());
	}

	@Test
	public void opensByFlags() throws Exception {
		assertEquals(KSLException.ERR_NO_ENTRY, code(() -> ksl.openFileReadOnly(path)));
		assertEquals(KSLException.ERR_NO_ENTRY, code(() -> ksl.openFile(path, KSL.FLAG_OPEN_EXISTING, KSL.CIPHER_AES)));
		write(KSL.FLAG_OPEN_ALWAYS, KSL.CIPHER_AES);
		assertEquals(KSLException.ERR_FILE_EXISTS, code(() -> ksl.openFile(path, KSL.FLAG_CREATE_NEW, KSL.CIPHER_AES)));
		assertEquals(KSLException.ERR_INVALID_ARGUMENT, code(() -> ksl.openFile(path, 9, KSL.CIPHER_AES)));

		KSLInputStream in = ksl.openFileReadOnly(path);
		// The handle is called directly, so the code comes back as a return value and is not
		// thrown.
		assertEquals(KSLException.ERR_NO_ACCESS, in.handle.write(DATA, new int[1]));
		in.close();
		assertEquals(KSLException.ERR_INVALID_HANDLE, code(() -> in.read()));

		// Truncating leaves no data after the header.
		ksl.openFile(path, KSL.FLAG_TRUNCATE_ALWAYS, KSL.CIPHER_AES).close();
		assertEquals(0, stored().length);
	}

	@Test
	public void accessesAFileAtAnyOffset() throws Exception {
		for (int cipher : new int[] { KSL.CIPHER_AES, KSL.CIPHER_KC2 }) {
			byte[] expected = new byte[300];
			Arrays.fill(expected, (byte) 'x');
			KSLRandomAccessFile file = ksl.openRandomAccessFile(path, KSL.FLAG_TRUNCATE_ALWAYS, cipher);
			assertEquals(300, file.write(expected));
			// 300 bytes of 'x' go in first. DATA's 59 bytes then overwrite offsets 77 to 135, and
			// expected is patched the same way.
			assertEquals(DATA.length, file.posWrite(DATA, 77));
			System.arraycopy(DATA, 0, expected, 77, DATA.length);
			// From the end of the 300-byte file, -30 gives 270. SEEK_CUR then adds 5 for 275. A
			// negative absolute position is refused.
			file.setPos(-30, KSLNative.KSL_SEEK_END);
			assertEquals(270, file.getPos());
			file.setPos(5, KSLNative.KSL_SEEK_CUR);
			assertEquals(275, file.getPos());
			assertEquals(KSLException.ERR_INVALID_ARGUMENT, code(() -> file.setPos(-1, KSLNative.KSL_SEEK_SET)));
			file.sync();
			file.close();

			KSLRandomAccessFile read = ksl.openRandomAccessFileReadOnly(path);
			// The latest read ends at 101 + 150 = 251, inside the file, so each call returns the
			// full 150 bytes.
			for (int offset : new int[] { 0, 13, 64, 101 }) {
				byte[] part = new byte[150];
				assertEquals(150, read.posRead(part, offset));
				assertArrayEquals(Arrays.copyOfRange(expected, offset, offset + 150), part);
			}
			read.setPos(290, KSLNative.KSL_SEEK_SET);
			// Only 300 - 290 = 10 bytes remain. The next read, at end of file, returns 0.
			assertEquals(10, read.read(new byte[20]));
			assertEquals(0, read.read(new byte[20]));
			read.close();
		}
	}

	@Test
	public void handlesRawFiles() throws Exception {
		KSLFile file = new KSLFile();
		int[] length = { 0 };
		// A KSLFile that has not been opened returns KSL_ERR and does not throw.
		assertEquals(KSLNative.KSL_ERR, file.read(new byte[4], length));
		assertEquals(KSLNative.KSL_OK, file.openFile(path, KSL.FLAG_CREATE_NEW, KSL.CIPHER_KC2));
		assertEquals(KSLNative.KSL_OK, file.write(DATA, length));
		assertEquals(DATA.length, length[0]);
		assertEquals(KSLNative.KSL_OK, file.fsync());
		KSLFileInfo info = new KSLFileInfo();
		assertEquals(KSLNative.KSL_OK, file.getFileInfo(info));
		assertEquals(DATA.length, info.KFI_filelen);
		assertEquals(KSL.CIPHER_KC2, info.KFI_data_cipher);

		long[] pos = { 0 };
		assertEquals(KSLNative.KSL_OK, file.getPos(pos));
		assertEquals(DATA.length, pos[0]);
		assertEquals(KSLNative.KSL_OK, file.setPos(4, KSLNative.KSL_SEEK_SET));
		byte[] back = new byte[5];
		assertEquals(KSLNative.KSL_OK, file.read(back, length));
		assertArrayEquals(Arrays.copyOfRange(DATA, 4, 9), back);
		assertEquals(KSLNative.KSL_OK, file.posRead(back, 10, length));
		assertArrayEquals(Arrays.copyOfRange(DATA, 10, 15), back);

		// posReadPlain returns stored bytes 10 to 14 past the header, not decrypted data.
		assertEquals(KSLNative.KSL_OK, file.posReadPlain(back, 10, length));
		assertArrayEquals(Arrays.copyOfRange(stored(), 10, 15), back);
		assertEquals(KSLNative.KSL_ERR_INVALID_ARGUMENT, file.setPos(0, 3));
		assertEquals(KSLNative.KSL_OK, file.close());
		assertEquals(KSLNative.KSL_ERR, file.close());
	}

	@Test
	public void refusesForeignAndBrokenFiles() throws Exception {
		write(KSL.FLAG_CREATE_NEW, KSL.CIPHER_AES);
		// The bytes are read before the restart so they can be written back, altered, after it.
		byte[] file = Files.readAllBytes(new File(path).toPath());
		KSL other = KSLTest.restart(app, "app2.der");
		assertEquals(KSLException.ERR_CANT_DECRYPT, code(() -> other.openFileReadOnly(path)));

		// Flipping one bit at byte 33 fails the header check. A 10-byte file of zeros is reported
		// as broken instead.
		file[33] ^= 1;
		Files.write(new File(path).toPath(), file);
		assertEquals(KSLException.ERR_KSF_HEADER, code(() -> other.openFileReadOnly(path)));
		Files.write(new File(path).toPath(), new byte[10]);
		assertEquals(KSLException.ERR_BROKEN_FILE, code(() -> other.openFileReadOnly(path)));
	}
}
