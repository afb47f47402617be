package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rasterises an AWT font into the remote screen client's font archive form (see unnamed.Archive):
 * [i16 lineHeight][u16 count] count x {[u16 char][u8 width][one bit a pixel, row by row]}. The
 * stand-in server uses it for glyph requests; main writes the client's built-in font /r.mf
 * (archive index 1, ASCII 32-126): {@code java -cp stubs/target/classes stubs.BitmapFont r.mf}.
 */
public final class BitmapFont {

	private final Font font;
	private final int lineHeight;
	private final int ascent;

	/** Archive 1 is the plain font, every other archive the bold one. */
	public BitmapFont(int archive) {
		font = new Font(Font.SANS_SERIF, archive == 1 ? Font.PLAIN : Font.BOLD, archive == 1 ? 11 : 14);
		FontMetrics metrics = metrics();
		lineHeight = metrics.getHeight();
		ascent = metrics.getAscent();
	}

	private FontMetrics metrics() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setFont(font);
		FontMetrics m = g.getFontMetrics();
		g.dispose();
		return m;
	}

	/** The archive bytes holding the glyphs of the characters given. */
	public byte[] archive(String characters) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(lineHeight);
		out.writeShort(characters.length());
		FontMetrics metrics = metrics();
		for (char c : characters.toCharArray()) {
			int width = Math.max(1, metrics.charWidth(c));
			BufferedImage img = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.setFont(font);
			g.drawString(String.valueOf(c), 0, ascent);
			g.dispose();
			byte[] bits = new byte[(width * lineHeight + 7) / 8];
			for (int i = 0; i < width * lineHeight; i++) {
				if ((img.getRGB(i % width, i / width) & 0xff) > 127) {
					bits[i >> 3] |= 0x80 >> (i & 7);
				}
			}
			out.writeChar(c);
			out.writeByte(width);
			out.write(bits);
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		StringBuilder ascii = new StringBuilder();
		for (char c = 32; c < 127; c++) {
			ascii.append(c);
		}
		FileOutputStream out = new FileOutputStream(args[0]);
		out.write(1);
		out.write(new BitmapFont(1).archive(ascii.toString()));
		out.close();
	}
}
