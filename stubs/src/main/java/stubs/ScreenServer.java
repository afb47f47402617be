package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import javax.imageio.ImageIO;

import org.microemu.microedition.ImplementationInitialization;

/**
 * Stand-in for the game server of the remote screen client (009_unnamed), which is not rebuilt.
 * A loopback server on 127.0.0.1, port from the setting screenserver.port (default 7600, as the
 * suite manifest's Server-Port). It speaks the client's framing ([u16 length][u8 type][i32 id]
 * [payload]), answers the hello, sends the loading screen 101 and the first screen, answers
 * model (3), chunk (9) and glyph (36) requests, pushes an update when a screen's command asks for
 * one, and logs what the client sends ("screenserver: got ..."). Screens, updates and files come
 * from the folder of the setting screenserver.dir, else from the resources /screenserver/ of the
 * stubs jar (see screens/README.txt there for the screen form). After the hello it lists the
 * priority bundles of bundles.txt with their timestamps (message 49) and sends a bundle when the
 * client's store asks for it (48/6). Setting screenserver.upgrade: a url offered as a newer
 * client in the hello answer. Started by "--impl stubs.ScreenServer".
 */
public final class ScreenServer implements ImplementationInitialization, Runnable {

	private static final int CHUNK = 14000;
	private static ServerSocket listening;
	private final Socket socket;
	private DataOutputStream out;
	/** Count of in-order sequenced messages received, sent back as the acknowledgement. */
	private int received;

	public ScreenServer() {
		socket = null;
	}

	private ScreenServer(Socket socket) {
		this.socket = socket;
	}

	public void registerImplementation(Map parameters) {
		synchronized (ScreenServer.class) {
			if (listening != null) {
				return;
			}
			try {
				int port = Integer.parseInt(System.getProperty("screenserver.port", "7600"));
				listening = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
				log("listening on 127.0.0.1:" + port);
			} catch (IOException e) {
				log("cannot listen: " + e);
				return;
			}
		}
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread t = new Thread(new ScreenServer(listening.accept()));
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	private static void log(String line) {
		System.out.println("screenserver: " + line);
	}

	/** A file of the screen folder, or null. */
	static byte[] file(String name) throws IOException {
		String dir = System.getProperty("screenserver.dir");
		InputStream in = dir != null ? (new File(dir, name).isFile() ? new FileInputStream(new File(dir, name)) : null)
				: ScreenServer.class.getResourceAsStream("/screenserver/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				DataInputStream msg = new DataInputStream(new java.io.ByteArrayInputStream(frame));
				int type = msg.readUnsignedByte();
				if (type == 1) {
					msg.skipBytes(4 + 2 + 2 + 4 + 8 + 2);
				} else {
					msg.readShort();
				}
				int id = msg.readInt() & 0xffff;
				if (id != 0) {
					if (id != received % 62000 + 1) {
						log("got " + type + " again (id " + id + ")");
						continue;
					}
					received = id;
				}
				if (!handle(type, msg)) {
					break;
				}
			}
		} catch (IOException e) {
			log("connection ended: " + e.getMessage());
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private boolean handle(int type, DataInputStream msg) throws IOException {
		switch (type) {
		case 1:
			String upgrade = System.getProperty("screenserver.upgrade");
			log("got 1 hello" + (upgrade == null ? "" : ", offering " + upgrade));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataOutputStream a = new DataOutputStream(answer);
			a.writeByte(upgrade == null ? 0 : 1);
			if (upgrade != null) {
				a.writeUTF(upgrade);
			}
			send(1, answer.toByteArray());
			if (upgrade != null) {
				break;
			}
			sendScreen(101, false);
			sendScreen(Integer.parseInt(System.getProperty("screenserver.first", "1")), true);
			sendBundleList();
			break;
		case 3:
			int screen = msg.readInt();
			log("got 3 screen " + screen);
			sendScreen(screen, true);
			break;
		case 5:
			int from = msg.readInt();
			int command = msg.readShort();
			log("got 5 command " + command + " on screen " + from);
			byte[] definition = file("screens/" + from + ".txt");
			ScreenFile.Update update = definition == null ? null : new ScreenFile(this, definition).update(command, from);
			if (update != null) {
				send(update.type, update.payload);
			}
			break;
		case 8:
			StringBuilder ids = new StringBuilder();
			for (int n = msg.readUnsignedShort(); n > 0; n--) {
				ids.append(' ').append(msg.readInt());
			}
			log("got 8 released models" + ids);
			break;
		case 9:
			int fileId = msg.readInt();
			int chunk = msg.readInt();
			log("got 9 file " + fileId + " chunk " + chunk);
			sendChunk(fileId, chunk);
			if (chunk == 0) {
				sendChunk(fileId, 1);
			}
			break;
		case 10:
			log("got 10 bye");
			return false;
		case 36:
			int archive = msg.readInt();
			char c = (char) msg.readInt();
			log("got 36 glyph " + archive + " '" + c + "'");
			ByteArrayOutputStream glyph = new ByteArrayOutputStream();
			glyph.write(archive);
			glyph.write(new BitmapFont(archive).archive(String.valueOf(c)));
			send(15, glyph.toByteArray());
			break;
		case 48:
			msg.readShort();
			int sub = msg.readUnsignedByte();
			String what = "got 48 store " + sub;
			int bundle = 0;
			if (sub == 2 || sub >= 5 && sub <= 7) {
				msg.readByte();
				bundle = msg.readInt();
				what += " bundle " + bundle;
			} else if (sub == 8) {
				what += " bundle " + msg.readInt();
			}
			if (sub == 6) {
				what += " timestamp " + msg.readLong();
			}
			log(what);
			if (sub == 6) {
				// The store asks for a bundle: chunks 0 and 1, the client asks for the rest (9).
				sendChunk(bundle, 0);
				sendChunk(bundle, 1);
			}
			break;
		default:
			log("got " + type);
		}
		return true;
	}

	/**
	 * Sends the store timestamps (message 49) of the priority bundles that bundles.txt lists, one
	 * "id timestamp" a line; the setting screenserver.bundletime replaces their timestamps. A client
	 * without a store answers 48 with 4.
	 */
	private void sendBundleList() throws IOException {
		byte[] list = file("bundles.txt");
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(payload);
		int count = 0;
		for (String line : list == null ? new String[0] : new String(list, "UTF-8").split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (words.length >= 2 && !words[0].startsWith("#")) {
				p.writeInt(Integer.parseInt(words[0]));
				p.writeLong(Long.parseLong(System.getProperty("screenserver.bundletime", words[1])));
				count++;
			}
		}
		byte[] entries = payload.toByteArray();
		byte[] message = new byte[1 + entries.length];
		message[0] = (byte) count;
		System.arraycopy(entries, 0, message, 1, entries.length);
		send(49, message);
	}

	/** Sends a file's chunk (message 21), if the file holds it. */
	private void sendChunk(int fileId, int chunk) throws IOException {
		byte[] data = file("files/" + fileId + ".jpg");
		if (data == null || chunk * CHUNK >= data.length) {
			return;
		}
		int len = Math.min(CHUNK, data.length - chunk * CHUNK);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(payload);
		p.writeInt(fileId);
		p.writeInt(chunk);
		p.writeInt(data.length);
		p.writeInt(len);
		p.writeByte(chunk * CHUNK + len == data.length ? 1 : 0);
		p.write(data, chunk * CHUNK, len);
		send(21, payload.toByteArray());
	}

	/** Sends the messages of a screen file; an unknown screen gets no answer. */
	private void sendScreen(int id, boolean show) throws IOException {
		byte[] text = file("screens/" + id + ".txt");
		if (text == null) {
			log("no screen " + id);
			return;
		}
		new ScreenFile(this, text).send(id, show);
	}

	/** Sends [u16 length][u8 type][i32 acknowledgement << 16][payload]. */
	synchronized void send(int type, byte[] payload) throws IOException {
		if (payload.length > 0xffff - 5) {
			log("message " + type + " too long for a frame: " + payload.length + " bytes");
			return;
		}
		out.writeShort(1 + 4 + payload.length);
		out.writeByte(type);
		out.writeInt(received << 16);
		out.write(payload);
		out.flush();
	}

	/** The pixels of an image file, for sprites. */
	static BufferedImage image(String name) throws IOException {
		return ImageIO.read(new java.io.ByteArrayInputStream(file(name)));
	}
}
