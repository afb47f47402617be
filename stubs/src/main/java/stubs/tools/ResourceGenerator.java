// Build tool, not part of the program: writes the bitmap fonts and the plain placeholder images
// that 004_part loads from /res/ (the first commit ships none). Run once on the PC; its output is
// committed under 004_part/src/main/resources/res/.
//   java -cp stubs/target/classes stubs.tools.ResourceGenerator 004_part/src/main/resources/res
package stubs.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class ResourceGenerator {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        new File(dir, "font").mkdirs();
        new File(dir, "reader").mkdirs();
        // BitmapFont: /res/font/<scheme.font_name><size>.fnt; plain 8, 12 and 16 cover the fallback.
        for (int size : new int[] {8, 12, 16}) {
            font(size);
        }
        keys();
        int frame = 0xFF808080, fill = 0xFFFFFFFF, dark = 0xFF404040;
        throbber();
        box("menu_bg.png", 1, 20, dark, dark);
        box("menu_button.png", 100, 20, dark, 0xFF202020);   // five slots, one off screen
        box("menu_box.png", 10, 10, frame, fill);
        box("darken.png", 8, 8, 0x80000000, 0x80000000);
        box("dialog_nw.png", 7, 7, frame, fill);
        edge("dialog_n.png", 7, 7, frame, fill);
        box("ad_tt_box.png", 30, 30, frame, fill);
        box("miniview_tt_box.png", 30, 30, frame, fill);
        box("miniview_tt_overlay.png", 30, 30, 0, 0);
        box("action_button.png", 60, 20, frame, dark);
        box("icon.png", 32, 32, dark, 0xFF3070C0);
        box("dot_on.png", 6, 6, fill, fill);
        box("dot_off.png", 6, 6, frame, frame);
        box("launcher_selection_box.png", 12, 12, 0xFFE0B025, 0);
        box("launcher_move_box.png", 12, 12, 0xFFC04040, 0);
        box("launcher_nametag_box.png", 12, 12, frame, dark);
        box("broken.png", 16, 16, frame, 0xFFE0E0E0);
        box("clock.png", 16, 16, frame, fill);
        box("reader/corner.png", 6, 6, frame, fill);
        edge("reader/line.png", 6, 6, frame, fill);
        box("reader/leftarrow.png", 6, 10, frame, frame);
        box("reader/default.png", 32, 32, frame, 0xFFE0E0E0);
        box("reader/loading.png", 32, 32, frame, fill);
        box("reader/tt.png", 10, 6, frame, fill);
        toggles("checkbox.png", false);
        toggles("radio.png", true);
        BufferedImage bg = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        fillImage(bg, 0xFF203040);
        ImageIO.write(bg, "jpg", new File(dir, "launcherbg.jpg"));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(probe, "jpg", new File(dir, "test.jpg"));
    }

    /** 224 little-endian u16 x offsets of chars 32..255, then a PNG atlas; black pixels are ink. */
    static void font(int size) throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(f);
        int[] x = new int[225];
        for (int c = 32; c < 256; c++) {
            x[c - 31] = x[c - 32] + Math.max(1, drawable(f, c) ? fm.charWidth(c) : fm.charWidth(' '));
        }
        BufferedImage atlas = new BufferedImage(x[224], fm.getAscent() + fm.getDescent(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, atlas.getWidth(), atlas.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(f);
        for (int c = 32; c < 256; c++) {
            if (drawable(f, c)) {
                g.drawString(String.valueOf((char) c), x[c - 32], fm.getAscent());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 224; i++) {
            out.write(x[i]);
            out.write(x[i] >> 8);
        }
        ImageIO.write(atlas, "png", out);
        write("font/sans" + size + ".fnt", out.toByteArray());
    }

    static boolean drawable(Font f, int c) {
        return !Character.isISOControl(c) && f.canDisplay(c);
    }

    /** Menu: 13 x 13 cells side by side; cell n labels the item picked with key n. */
    static void keys() throws IOException {
        BufferedImage img = argb(13 * 12, 13);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        String labels = " 1234567890*";
        for (int i = 1; i < 12; i++) {
            g.setColor(new Color(0x404040));
            g.fillRect(i * 13, 0, 12, 12);
            g.setColor(Color.WHITE);
            g.drawString(labels.substring(i, i + 1), i * 13 + 3, 10);
        }
        ImageIO.write(img, "png", new File(dir, "font/keys.png"));
    }

    /** Square frames in a row: a dot going round. */
    static void throbber() throws IOException {
        BufferedImage img = argb(16 * 8, 16);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.GRAY);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            g.fillOval(i * 16 + 6 + (int) (5 * Math.cos(a)), 6 + (int) (5 * Math.sin(a)), 4, 4);
        }
        ImageIO.write(img, "png", new File(dir, "throbber.png"));
    }

    /** Four frames: off, on, hovered off, hovered on. */
    static void toggles(String name, boolean round) throws IOException {
        BufferedImage img = argb(13 * 4, 13);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 4; i++) {
            g.setColor(i >= 2 ? new Color(0xFFF4D0) : Color.WHITE);
            g.fillRect(i * 13, 0, 12, 12);
            g.setColor(Color.DARK_GRAY);
            if (round) {
                g.drawOval(i * 13, 0, 12, 12);
            } else {
                g.drawRect(i * 13, 0, 12, 12);
            }
            if (i % 2 == 1) {
                g.fillRect(i * 13 + 3, 3, 7, 7);
            }
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    /** A filled box with a one-pixel frame. */
    static void box(String name, int w, int h, int frame, int fill) throws IOException {
        BufferedImage img = argb(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                img.setRGB(x, y, border ? frame : fill);
            }
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    /** A top edge: frame colour in the first row, fill below. */
    static void edge(String name, int w, int h, int frame, int fill) throws IOException {
        BufferedImage img = argb(w, h);
        fillImage(img, fill);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, 0, frame);
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    static BufferedImage argb(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void fillImage(BufferedImage img, int argb) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, argb);
            }
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
