package app.ui;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of a JPEG stream as clockwise degrees (0, 90, 180 or 270); every
 * malformed, missing or unsupported case yields 0.
 */
public abstract class ExifOrientationReader {

	public static int getExifOrientation(InputStream in) {
		if (in == null) {
			return 0;
		}

		int len;
		byte[] buf = new byte[8];

		// walk the JPEG markers until the APP1 segment carrying the EXIF header
		while (true) {
			if (!readFully(in, buf, 2) || (buf[0] & 0xFF) != 0xFF) {
				len = 0;
				break;
			}

			int marker = buf[1] & 0xFF;

			// fill bytes, SOI and TEM have no length field
			if (marker == 0xFF || marker == 0xD8 || marker == 0x01) {
				continue;
			}

			// EOI or SOS: image data starts, no EXIF segment found
			if (marker == 0xD9 || marker == 0xDA) {
				return 0;
			}

			if (!readFully(in, buf, 2)) {
				return 0;
			}

			len = readUnsigned(buf, 0, 2, false);
			if (len < 2) {
				Log.e("Exif", "Invalid length");
				return 0;
			}
			len -= 2;

			if (marker == 0xE1 && len >= 6) {
				if (!readFully(in, buf, 6)) {
					return 0;
				}

				len -= 6;

				if (readUnsigned(buf, 0, 4, false) == 0x45786966 && readUnsigned(buf, 4, 2, false) == 0) {
					break;
				}
			}

			try {
				long skipped;
				while (len > 0 && (skipped = in.skip(len)) > 0) {
					len -= skipped;
				}
			} catch (IOException e) {
				return 0;
			}
		}

		// Here len is what remains of the APP1 segment after the 6-byte EXIF header; 8 bytes or
		// fewer cannot hold the TIFF header plus an entry count.
		if (len <= 8) {
			Log.i("Exif", "Orientation not found");
			return 0;
		}

		byte[] tiff = new byte[len];
		if (!readFully(in, tiff, len)) {
			return 0;
		}

		int orderWord = readUnsigned(tiff, 0, 4, false);
		boolean littleEndian;
		if (orderWord == 0x49492A00 || orderWord == 0x4D4D002A) {
			littleEndian = (orderWord == 0x49492A00);
		} else {
			Log.e("Exif", "Invalid byte order");
			return 0;
		}

		// offset of the first IFD entry, just after its 2-byte entry count
		int offset = readUnsigned(tiff, 4, 4, littleEndian) + 2;
		if (offset < 10 || offset > len) {
			Log.e("Exif", "Invalid offset");
			return 0;
		}

		int tagCount = readUnsigned(tiff, offset - 2, 2, littleEndian);
		len -= offset;

		// Each IFD entry is 12 bytes (tag, type, count, value); len guards the read of a full
		// entry even when tagCount claims more.
		while (tagCount-- > 0 && len >= 12) {
			int tag = readUnsigned(tiff, offset, 2, littleEndian);
			if (tag == 0x0112) {
				// The SHORT orientation value sits left-justified in the 4-byte value field at
				// entry offset 8.
				int value = readUnsigned(tiff, offset + 8, 2, littleEndian);
				switch (value) {
				case 1:
					return 0;
				case 3:
					return 180;
				case 6:
					return 90;
				case 8:
					return 270;
				}
				Log.i("Exif", "Unsupported orientation");
				return 0;
			}

			offset += 12;
			len -= 12;
		}

		Log.i("Exif", "Orientation not found");
		return 0;
	}

	/**
	 * Reads len bytes (1 to 4) as an unsigned integer; a 4-byte value with the top bit set comes
	 * out negative.
	 */
	private static int readUnsigned(byte[] data, int offset, int len, boolean littleEndian) {
		int step, value;

		if (littleEndian) {
			offset += len - 1;
			step = -1;
		} else {
			step = 1;
		}

		value = 0;
		while (len-- > 0) {
			value = (value << 8) | (data[offset] & 0xFF);
			offset += step;
		}
		return value;
	}

	/**
	 * Reads len bytes over as many read calls as the stream needs; a stream that ends first counts
	 * as failure.
	 */
	private static boolean readFully(InputStream stream, byte[] buffer, int len) {
		try {
			int done = 0, count;
			while (done < len && (count = stream.read(buffer, done, len - done)) > 0) {
				done += count;
			}
			return done == len;
		} catch (IOException e) {
			return false;
		}
	}
}
