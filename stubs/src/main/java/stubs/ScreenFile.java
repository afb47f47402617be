package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in ScreenServer: turns a screen file (text, one directive a line, see
 * screenserver/screens/README.txt) into the client's messages 16, 38, 50 and 11, and an update
 * file into message 37 or 42.
 */
final class ScreenFile {

	/** A message to send: its type and payload. */
	static final class Update {
		final int type;
		final byte[] payload;

		Update(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	private final ScreenServer server;
	private final List<List<String>> lines = new ArrayList<List<String>>();

	ScreenFile(ScreenServer server, byte[] text) {
		this.server = server;
		for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
			List<String> words = words(line);
			if (!words.isEmpty() && !words.get(0).startsWith("#")) {
				lines.add(words);
			}
		}
	}

	/** Splits a line at blanks; "quoted text" is one word, with \n standing for a line break. */
	private static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r') {
				i++;
			} else if (c == '"') {
				int end = line.indexOf('"', i + 1);
				words.add(line.substring(i + 1, end).replace("\\n", "\n"));
				i = end + 1;
			} else {
				int end = i;
				while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
					end++;
				}
				words.add(line.substring(i, end).trim());
				i = end;
			}
		}
		return words;
	}

	/** The "key value" pairs after the first skip words. */
	private static Map<String, String> pairs(List<String> words, int skip) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = skip; i + 1 < words.size(); i += 2) {
			map.put(words.get(i), words.get(i + 1));
		}
		return map;
	}

	private static int num(Map<String, String> map, String key, int fallback) {
		String v = map.get(key);
		return v == null ? fallback : (int) Long.parseLong(v);
	}

	/** Sends the screen's palette, sprite and settings messages, then the model (11). */
	void send(int id, boolean show) throws IOException {
		ByteArrayOutputStream model = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(model);
		int mask = 8;
		List<List<String>> keys = new ArrayList<List<String>>();
		List<List<String>> items = new ArrayList<List<String>>();
		for (List<String> words : lines) {
			String what = words.get(0);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream p = new DataOutputStream(bytes);
			if (what.equals("palette")) {
				p.writeShort(1);
				p.writeShort(Integer.parseInt(words.get(1)));
				p.writeInt((int) Long.parseLong(words.get(2), 16));
				server.send(16, bytes.toByteArray());
			} else if (what.equals("settings")) {
				p.writeByte(Integer.parseInt(words.get(1)));
				p.writeInt(Integer.parseInt(words.get(2)));
				server.send(38, bytes.toByteArray());
			} else if (what.equals("sprite")) {
				BufferedImage img = ScreenServer.image(words.get(2));
				p.writeShort(1);
				p.writeShort(Integer.parseInt(words.get(1)));
				p.writeShort(img.getWidth() - 1);
				p.writeShort(img.getHeight() - 1);
				p.writeShort(0);
				p.writeShort(0);
				for (int y = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						p.writeInt(img.getRGB(x, y));
					}
				}
				server.send(50, bytes.toByteArray());
			} else if (what.equals("screen")) {
				Map<String, String> s = pairs(words, 1);
				m.writeShort(num(s, "x", 0));
				m.writeShort(num(s, "y", 0));
				m.writeShort(num(s, "w", 0));
				m.writeShort(num(s, "h", 0));
				m.writeByte(num(s, "style", 2));
				m.writeByte(num(s, "background", 2));
				mask = num(s, "mask", 8);
			} else if (what.equals("softkey")) {
				keys.add(words);
			} else if (what.equals("item")) {
				items.add(words);
			}
		}
		m.writeByte(keys.size());
		for (List<String> k : keys) {
			int action = Integer.parseInt(k.get(2));
			m.writeByte(Integer.parseInt(k.get(1)));
			m.writeByte(action);
			m.writeShort(Integer.parseInt(k.get(3)));
			m.writeUTF(k.get(4));
			Map<String, String> args = pairs(k, 5);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			if (action == 3) {
				d.writeInt(num(args, "screen", 0));
				d.writeByte(num(args, "transition", 0));
			} else if (action == 6) {
				d.writeUTF(args.get("url"));
				d.writeBoolean(num(args, "exit", 0) != 0);
			}
			m.writeShort(data.size());
			data.writeTo(m);
		}
		m.writeShort(items.size());
		for (List<String> item : items) {
			writeItem(m, pairs(item, 1));
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(message);
		h.writeInt(id);
		h.writeByte(0);
		h.writeBoolean(show);
		h.writeInt(mask);
		model.writeTo(h);
		server.send(11, message.toByteArray());
	}

	private static void writeItem(DataOutputStream m, Map<String, String> i) throws IOException {
		m.writeShort(num(i, "x", 0));
		m.writeShort(num(i, "y", 0));
		m.writeShort(num(i, "w", 0));
		m.writeShort(num(i, "h", 0));
		m.writeByte(num(i, "style", 0));
		m.writeByte(num(i, "align", 0));
		m.writeByte(num(i, "font", 1));
		m.writeByte(num(i, "colour", 1));
		m.writeInt(num(i, "file", 0));
		m.writeShort(num(i, "sprite", -1));
		m.writeShort(num(i, "key", 0));
		m.writeShort(num(i, "command", 0));
		String text = i.get("text");
		m.writeUTF(text == null ? "" : text);
	}

	/** The update that "on command type file" names, as message 37 or 42 for this screen. */
	Update update(int command, int screen) throws IOException {
		for (List<String> words : lines) {
			if (words.get(0).equals("on") && Integer.parseInt(words.get(1)) == command) {
				int type = Integer.parseInt(words.get(2));
				ScreenFile file = new ScreenFile(server, ScreenServer.file("screens/" + words.get(3)));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream p = new DataOutputStream(bytes);
				p.writeInt(screen);
				if (type == 37) {
					p.writeByte(0);
				}
				p.writeShort(file.lines.size());
				for (List<String> item : file.lines) {
					Map<String, String> pairs = pairs(item, 1);
					p.writeShort(num(pairs, "index", 0));
					writeItem(p, pairs);
				}
				return new Update(type, bytes.toByteArray());
			}
		}
		return null;
	}
}
