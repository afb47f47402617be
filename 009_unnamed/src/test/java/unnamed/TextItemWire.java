package unnamed;

/** Writes a text item in TextItem's wire form. */
final class TextItemWire {
	static void write(MessageWriter m, String text) {
		for (int i = 0; i < 4; i++) {
			m.writeShort((short) 10);
		}
		m.writeByte((byte) 0);
		m.writeByte((byte) 0);
		m.writeByte((byte) 1);
		m.writeByte((byte) 1);
		m.writeInt(0);
		m.writeShort((short) -1);
		m.writeShort((short) 0);
		m.writeShort((short) 0);
		m.writeString(text);
	}
}
