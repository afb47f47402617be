package app.vision;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import png.PngFilter;
import testkit.Emu;

/** Symbols drawn at test time with ZXing's writers, read back through OcrReader.recognize. */
public class OcrReaderTest {

	static PngFilter frame(BarcodeFormat format, String text, double degrees) throws Exception {
		return frame(format, text, degrees, 150);
	}

	/** A 320x240 luminance frame (0..127, rows padded to 4, bottom-up) with the symbol turned by degrees, pixels wide. */
	static PngFilter frame(BarcodeFormat format, String text, double degrees, double pixels) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, 0);
		hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		BitMatrix m = new MultiFormatWriter().encode(text, format, 0, 0, hints);
		int w = 320, h = 240, stride = (w + 3) / 4 * 4, n = m.getWidth();
		double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees)), scale = n / pixels;
		byte[] buf = new byte[stride * h + 16];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x - w / 2.0, dy = y - h / 2.0;
				int u = (int) Math.floor((c * dx + s * dy) * scale + n / 2.0);
				int v = (int) Math.floor((c * dy - s * dx) * scale + n / 2.0);
				boolean dark = u >= 0 && v >= 0 && u < n && v < n && m.get(u, v);
				buf[(h - 1 - y) * stride + x] = (byte) (dark ? 10 : 115);
			}
		}
		PngFilter filter = new PngFilter();
		filter.width = w;
		filter.height = h;
		filter.buffer = buf;
		return filter;
	}

	@Test
	public void readsQrCodeStraightAndRotated() throws Exception {
		String text = "http://example.com/";
		assertEquals(text, new OcrReader().recognize(frame(BarcodeFormat.QR_CODE, text, 0)));
		assertEquals(text, new OcrReader().recognize(frame(BarcodeFormat.QR_CODE, text, 30)));
	}

	/** Loaded as the suite start loads the MIDlet's classes, the reader still reaches ZXing's decoders. */
	@Test
	public void readsQrCodeWhenLoadedAsTheSuiteStartLoadsIt() throws Exception {
		String text = "http://example.com/";
		PngFilter in = frame(BarcodeFormat.QR_CODE, text, 0);
		ClassLoader suite = Emu.suiteLoader("app.vision.OcrReader");
		Object filter = suite.loadClass("png.PngFilter").newInstance();
		for (String field : new String[] {"width", "height", "buffer"}) {
			filter.getClass().getField(field).set(filter, PngFilter.class.getField(field).get(in));
		}
		Class<?> reader = suite.loadClass("app.vision.OcrReader");
		assertEquals(text, reader.getMethod("recognize", filter.getClass()).invoke(reader.newInstance(), filter));
	}

	@Test
	public void readsDataMatrixStraightAndRotated() throws Exception {
		String text = "Hello 123";
		assertEquals(text, new OcrReader().recognize(frame(BarcodeFormat.DATA_MATRIX, text, 0)));
		assertEquals(text, new OcrReader().recognize(frame(BarcodeFormat.DATA_MATRIX, text, -30)));
		String longer = "http://example.com/"; // 18x18 modules
		assertEquals(longer, new OcrReader().recognize(frame(BarcodeFormat.DATA_MATRIX, longer, 0)));
		assertEquals(longer, new OcrReader().recognize(frame(BarcodeFormat.DATA_MATRIX, longer, 25)));
		// Read after a failed QR Code candidate, whose per-cell grid must not be used for it
		assertEquals(longer, new OcrReader().recognize(frame(BarcodeFormat.DATA_MATRIX, longer, -35, 80)));
	}

	/** Two bars three rows tall, labelled row by row as the finder search labels them: each keeps its own region. */
	@Test
	public void labelsEachOfTwoBarsAsItsOwnRegion() {
		AngleSearch search = new AngleSearch();
		int[] slots = new int[26 * 20];
		int[] count = new int[1];
		int[][] rows = new int[2][];
		for (int y = 0; y < 3; y++) {
			rows[y & 1] = new int[] {0, 2, -1, 10, 12, -1};
			int[] prev = y == 0 ? new int[0] : rows[1 - (y & 1)];
			assertEquals(1, search.mergeEdges(y, prev, prev.length / 3, rows[y & 1], 2, slots, count));
		}
		assertEquals(2, slots[0]); // the first bar's rightmost x
		assertEquals(2, slots[26 + 4]); // the second bar's bottom row
	}

	@Test
	public void findsNoTextWithoutSymbol() throws Exception {
		PngFilter filter = new PngFilter();
		filter.width = 320;
		filter.height = 240;
		filter.buffer = new byte[320 * 240 + 16];
		java.util.Arrays.fill(filter.buffer, (byte) 115);
		assertEquals("", new OcrReader().recognize(filter));
	}
}
