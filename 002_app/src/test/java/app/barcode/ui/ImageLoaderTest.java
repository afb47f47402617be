/*
 * Draws a QR Code into an RGB photo and encodes it as PNG. It then checks that ImageLoader.read,
 * running under a started emulator, returns the encoded text.
 */
package app.barcode.ui;

import static org.junit.Assert.assertEquals;

import app.barcode.BarCodeDecoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import testkit.Emu;

public class ImageLoaderTest {

	/** A camera snapshot (a PNG, as the camera gives it) is turned into grey levels and decoded. */
	@Test
	public void snapshotIsDecoded() throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, 4);
		// With a 4-module margin requested, ZXing scales the symbol to fill the 150x150 pixel
		// matrix.
		BitMatrix m = new MultiFormatWriter().encode("http://example.com/", BarcodeFormat.QR_CODE, 150, 150, hints);
		BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// These offsets centre the square: (320 - 150) / 2 = 85 across and (240 - 150) / 2
				// = 45 down.
				int u = x - 85, v = y - 45;
				boolean dark = u >= 0 && v >= 0 && u < 150 && v < 150 && m.get(u, v);
				// Uses off-black and off-white colours, so the decode cannot rely on exact pure
				// values.
				photo.setRGB(x, y, dark ? 0x202830 : 0xE0E0D0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(photo, "png", png);
		Emu emu = new Emu();
		emu.start(BarCodeDecoder.class);
		// The emulator starts before any Image is created, and the finally block destroys it even
		// when the assertion fails.
		try {
			Image snapshot = Image.createImage(png.toByteArray(), 0, png.size());
			assertEquals("http://example.com/", ImageLoader.read(snapshot, new byte[1][]));
		} finally {
			emu.destroy();
		}
	}
}
