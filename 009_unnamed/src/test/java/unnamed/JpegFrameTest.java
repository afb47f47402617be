/*
 * Builds JPEGs in memory with ImageIO's writer, editing its native metadata to set luma sampling
 * factors and a restart interval. It checks that JpegFrame.decode gives the same size as ImageIO's
 * own decoding and every RGB channel within a tolerance of it. Emu is created once before any
 * test, since the decoded Image is read through Emu.pixel. Truncated and progressive files must
 * make decode throw IOException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emu;

/** The client's own JPEG decoder against ImageIO's decoding of JPEGs made here. */
public class JpegFrameTest {

	/**
	 * Name of ImageIO's native JPEG metadata format; its tree holds the sof, componentSpec and dri
	 * nodes edited below.
	 */
	private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

	@BeforeClass
	public static void device() throws Exception {
		new Emu();
	}

	/** A smooth picture of width x height as JPEG, luma sampled h x v, restart interval restart MCUs. */
	private static byte[] jpeg(int width, int height, int h, int v, int restart, boolean progressive)
			throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(210, 40, 30), width, height, new Color(20, 110, 230)));
		g.fillRect(0, 0, width, height);
		g.setPaint(new GradientPaint(0, height, new Color(250, 230, 40, 200), width, 0, new Color(30, 200, 60, 0)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		// grey grain for high-frequency coefficients (zero runs of 16 and more)
		Random random = new Random(9);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The fixed seed gives the same picture and file on every run. On average one
				// pixel in four gets an offset from -20 to 20, added alike to all three channels
				// and clamped to 0..255.
				int grain = random.nextInt(4) == 0 ? random.nextInt(41) - 20 : 0;
				Color c = new Color(img.getRGB(x, y));
				img.setRGB(x, y, new Color(clamp(c.getRed() + grain), clamp(c.getGreen() + grain),
						clamp(c.getBlue() + grain)).getRGB());
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.9f);
		if (progressive) {
			param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		}
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
		IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(FORMAT);
		IIOMetadataNode sof = (IIOMetadataNode) tree.getElementsByTagName("sof").item(0);
		IIOMetadataNode luma = (IIOMetadataNode) sof.getElementsByTagName("componentSpec").item(0);
		// Only the first component, luma, is changed; chroma keeps its default factors. So 1x1,
		// 2x1 and 2x2 give the 4:4:4, 4:2:2 and 4:2:0 layouts tested.
		luma.setAttribute("HsamplingFactor", String.valueOf(h));
		luma.setAttribute("VsamplingFactor", String.valueOf(v));
		if (restart > 0) {
			IIOMetadataNode dri = new IIOMetadataNode("dri");
			dri.setAttribute("interval", String.valueOf(restart));
			// The dri node goes ahead of sof so the restart interval is declared before the frame
			// and its scan.
			sof.getParentNode().insertBefore(dri, sof);
		}
		// getAsTree hands back a copy, so the edits take effect only once the tree is set back.
		meta.setFromTree(FORMAT, tree);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(img, null, meta), param);
		// Closing flushes the cached stream into out; reading out before that could miss the end
		// of the file.
		stream.close();
		return out.toByteArray();
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/** Decodes with JpegFrame and ImageIO; every channel of every pixel within the tolerance. */
	private static void assertDecodesLikeImageIO(byte[] data, int tolerance) throws IOException {
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
		Image image = JpegFrame.decode(data);
		assertEquals(expected.getWidth(), image.getWidth());
		assertEquals(expected.getHeight(), image.getHeight());
		int worst = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int a = Emu.pixel(image, x, y);
				int b = expected.getRGB(x, y);
				// Shifts 0, 8 and 16 compare blue, green and red; the alpha byte is not compared.
				for (int shift = 0; shift < 24; shift += 8) {
					worst = Math.max(worst, Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)));
				}
			}
		}
		assertTrue("channel off by " + worst, worst <= tolerance);
	}

	@Test
	public void decodesSamplingLayouts() throws IOException {
		// 4:4:4, 4:2:2 and 4:2:0, sized so that the last MCU column and row are partial
		assertDecodesLikeImageIO(jpeg(37, 23, 1, 1, 0, false), 10);
		// With 2x1 luma an MCU is 16x8 pixels, so 37 = 2 x 16 + 5 leaves a last column 5 wide.
		// With 2x2 the MCU is 16x16, and 23 = 16 + 7 leaves a last row 7 high.
		assertDecodesLikeImageIO(jpeg(37, 23, 2, 1, 0, false), 10);
		assertDecodesLikeImageIO(jpeg(37, 23, 2, 2, 0, false), 10);
	}

	@Test
	public void followsRestartMarkers() throws IOException {
		// With 2x2 sampling the MCUs are 16x16: 4 across and 3 down, 12 in all. An interval of 3
		// puts markers RST0 to RST2 between them, so finding 0xFF 0xD1 proves a second restart was
		// written.
		byte[] data = jpeg(64, 40, 2, 2, 3, false);
		assertTrue(indexOf(data, (byte) 0xd1) > 0);
		assertDecodesLikeImageIO(data, 10);
	}

	private static int indexOf(byte[] data, byte marker) {
		// Stops one byte short of the end so data[i + 1] exists. A coded 0xFF in entropy data is
		// stuffed with 0x00, so a match is a real marker.
		for (int i = 0; i + 1 < data.length; i++) {
			if (data[i] == (byte) 0xff && data[i + 1] == marker) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void rejectsTruncatedAndProgressiveInput() throws IOException {
		byte[] whole = jpeg(64, 40, 2, 2, 0, false);
		// Each entry must make decode throw IOException: the file cut at half its length, and a
		// whole but progressive file. Returning normally fails the test.
		byte[][] bad = { Arrays.copyOf(whole, whole.length / 2), jpeg(64, 40, 2, 2, 0, true) };
		for (byte[] data : bad) {
			try {
				JpegFrame.decode(data);
				fail("decoded bad input");
			} catch (IOException expected) {
			}
		}
	}
}
