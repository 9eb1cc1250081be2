/*
 * Tests cover SizeFormatter output around unit boundaries, SettingsStore's typed reads over a
 * preferences file that stores values as strings, and ExpiryTimer's per-key expiry in whole
 * seconds. They also run two stream round trips. The serial StreamUtils encodes lists and nullable
 * items, read back in write order with a reader lambda that mirrors each item's writeTo. The io
 * StreamUtils reads up to a byte limit across short reads and writes whole arrays.
 */
package valnonix.apps.libcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.expiry.ExpiryTimer;
import valnonix.apps.libcommon.format.SizeFormatter;
import valnonix.apps.libcommon.format.ByteUnit;
import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.libcommon.serial.StreamWritable;
import valnonix.apps.libcommon.settings.SettingsStore;

/** Size formatting, typed settings, the expiry timer and the stream helpers. */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

	@Test
	public void sizeFormatting() {
		// Below 1024 bytes the unit is B; whole multiples print with no decimals ("1KB", "5MB")
		// and others with two, as in 1536 / 1024 = 1.5, which gives "1.50KB".
		assertEquals("1023B", SizeFormatter.formatSizeWithUnit(1023));
		assertEquals("1KB", SizeFormatter.formatSizeWithUnit(1024));
		assertEquals("1.50KB", SizeFormatter.formatSizeWithUnit(1536));
		assertEquals("5MB", SizeFormatter.formatSizeWithUnit(5L << 20));
		// 7 << 29 is 3.5 × 2^30 bytes, so "3.50GB".
		assertEquals("3.50GB", SizeFormatter.formatSizeWithUnit(7L << 29));
		// GB is the largest unit: 5 << 40 bytes is 5 × 1024 GB and prints as "5120GB".
		assertEquals("5120GB", SizeFormatter.formatSizeWithUnit(5L << 40));
		// One byte short of a megabyte still picks KILO_BYTE.
		assertEquals(ByteUnit.KILO_BYTE, SizeFormatter.bestUnit((1L << 20) - 1));
		// formatSize picks the unit but leaves out its name (2048 bytes gives "2.00"), while
		// formatSizeIn forces the given unit: 512 bytes in KILO_BYTE is "0.50".
		assertEquals("2.00", SizeFormatter.formatSize(2048, true));
		assertEquals("0.50", SizeFormatter.formatSizeIn(512, ByteUnit.KILO_BYTE, false));
	}

	@Test
	public void settingsStoreAndExpiryTimer() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("foundation", Context.MODE_PRIVATE);
		SettingsStore store = new SettingsStore(prefs);
		// putInt stores the text "42", and getInt takes its default as a string, parsed when the
		// key is missing ("7" gives 7).
		store.putInt("n", 42);
		assertEquals("42", prefs.getString("n", null));
		assertEquals(42, store.getInt("n", "7"));
		assertEquals(7, store.getInt("missing", "7"));
		prefs.edit().putInt("raw", 5).putString("word", "x").putBoolean("flag", true).apply();
		// A value of another type or an unparseable string gives the default.
		assertEquals(7, store.getInt("raw", "7"));
		assertEquals(7, store.getInt("word", "7"));
		assertEquals("d", store.getString("flag", "d"));
		assertFalse(store.getBoolean("word", false));
		assertTrue(store.getBoolean("flag", false));
		// putBoolean overwrites the stored true, and the next read returns false even with a
		// default of true.
		store.putBoolean("flag", false);
		assertFalse(store.getBoolean("flag", true));

		// The timer keeps its time in the "foundationTimer" file under "last", with a 60-second
		// period; a key that was never recorded counts as expired.
		ExpiryTimer timer = new ExpiryTimer(context, "foundationTimer", "last", 60);
		assertTrue(timer.isExpired());
		timer.record();
		assertFalse(timer.isExpired());
		// Times are whole seconds in the preferences file.
		SharedPreferences timerPrefs = context.getSharedPreferences("foundationTimer", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis() / 1000;
		// A tolerance of one second allows the clock to cross a second boundary between record and
		// this check.
		assertTrue(Math.abs(timerPrefs.getLong("last", 0) - now) <= 1);
		timerPrefs.edit().putLong("last", now - 58).apply();
		// 58 seconds ago is inside the 60-second period; exactly 60 seconds ago counts as expired.
		assertFalse(timer.isExpired());
		timerPrefs.edit().putLong("last", now - 60).apply();
		assertTrue(timer.isExpired());
		timer.record();
		// Each key keeps its own time.
		assertTrue(new ExpiryTimer(context, "foundationTimer", "other", 60).isExpired());
		// A new timer on the same file and key sees the time just recorded, so the state lives in
		// the preferences, not in the instance.
		assertFalse(new ExpiryTimer(context, "foundationTimer", "last", 60).isExpired());
	}

	/**
	 * Item writes only its name with writeUTF, and the reader lambdas below read it back with
	 * readUTF.
	 */
	static final class Item implements StreamWritable {
		final String name;
		Item(String name) { this.name = name; }
		@Override public void writeTo(DataOutputStream out) throws IOException { out.writeUTF(name); }
	}

	@Test
	public void streamRoundTrips() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StreamUtils.writeList(out, Arrays.asList(new Item("a"), new Item("b")));
		StreamUtils.writeList(out, Arrays.<Item>asList());
		// The expected format is a boolean flag, false for null and true for present, with the
		// item's own bytes after true.
		StreamUtils.writeNullable(out, null);
		StreamUtils.writeNullable(out, new Item("c"));
		out.writeInt(99);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		List<Item> list = StreamUtils.readList(in, i -> new Item(i.readUTF()));
		assertEquals(2, list.size());
		assertEquals("b", list.get(1).name);
		// The empty list round-trips as an empty list.
		assertTrue(StreamUtils.readList(in, i -> new Item(i.readUTF())).isEmpty());
		assertFalse(in.readBoolean());
		assertTrue(in.readBoolean());
		assertEquals("c", in.readUTF());
		// The trailing 99 reads back intact, so no read above took more bytes than its write
		// produced.
		assertEquals(99, in.readInt());

		// io.StreamUtils: at most maxSize bytes, across short reads; the rest stays unread.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		// Each read is capped at 1000 bytes, so readBytes must loop: 12345 bytes take 13 reads, 12
		// full ones and one of 345.
		InputStream trickle = new ByteArrayInputStream(data) {
			@Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1000)); }
		};
		byte[] head = valnonix.apps.libcommon.io.StreamUtils.readBytes(trickle, 12345);
		assertArrayEquals(Arrays.copyOf(data, 12345), head);
		// The next byte is data[12345]; since 12345 = 48 × 256 + 57, it is 57, and & 0xff matches
		// the unsigned value that read() returns.
		assertEquals(data[12345] & 0xff, trickle.read());
		// A stream shorter than the limit yields just its 3 bytes, with no padding up to 10.
		assertEquals(3, valnonix.apps.libcommon.io.StreamUtils.readBytes(new ByteArrayInputStream(new byte[3]), 10).length);
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		valnonix.apps.libcommon.io.StreamUtils.writeBytes(sink, data);
		assertArrayEquals(data, sink.toByteArray());
	}
}
