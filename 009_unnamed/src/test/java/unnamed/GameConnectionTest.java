/*
 * Drives GameConnection with hand-built server messages and reads what it sends back through the
 * OutputQueue that Budget feeds. Models arrive as large message 11 payloads, so the third cached
 * model pushes the cache past its budget. The oldest unlocked model is then dropped and reported
 * to the server. A second test pauses and resumes the bundle store with event batches (message 47)
 * and expects a bundle load to go out only after the resume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The model cache: LRU eviction past its byte budget, with locked models kept; the bundle store
 * holds its loads while the server has paused it (batch events 3 and 9).
 */
public class GameConnectionTest {

	private final Scheduler jobs = new Scheduler();
	private final Budget budget = new Budget(176, 176);
	private final OutputQueue queue = new OutputQueue(new ErrorReporter(null), budget,
			new Dispatcher(jobs, new ErrorReporter(null)), null, jobs);
	private final GameConnection cache = new GameConnection(new ErrorReporter(null), budget, budget, null);

	public GameConnectionTest() throws Exception {
		new testkit.Emu();
		budget.setSink(queue);
		// Without setState(2) the queue drops what is sent, so the eviction report and the bundle
		// load could not be taken.
		queue.setState(2);
		cache.setCallback(new ScreenNavigator(new ErrorReporter(null), cache, new MainCanvas(null), budget, jobs));
	}

	/** Message 11 for a model of about 960000 accounted bytes; mask 8 caches it, 4 locks it. */
	private void receiveModel(int id, int mask) {
		MessageWriter m = new MessageWriter(250000);
		m.writeInt(id);
		m.writeByte((byte) 0);
		m.writeBoolean(false);
		m.writeInt(mask);
		m.writeShort((short) 0);
		m.writeShort((short) 0);
		m.writeShort((short) 176);
		m.writeShort((short) 176);
		m.writeByte((byte) 2);
		m.writeByte((byte) 2);
		m.writeByte((byte) 0);
		m.writeShort((short) 4);
		char[] text = new char[59000];
		java.util.Arrays.fill(text, 'x');
		for (int i = 0; i < 4; i++) {
			TextItemWire.write(m, new String(text));
		}
		receive(11, m);
	}

	@Test
	public void oldestUnlockedModelIsEvictedAndReported() {
		// Mask 12 is 8 | 4, so model 1 is cached and locked and survives. Models 2 and 3 are only
		// cached, and 2 is the older of them.
		receiveModel(1, 12);
		receiveModel(2, 8);
		receiveModel(3, 8);
		assertNotNull(cache.getModel(1, false));
		assertNull(cache.getModel(2, false));
		assertNotNull(cache.getModel(3, false));
		MessageWriter released = queue.take(Integer.MAX_VALUE);
		// Offsets follow the frame layout: two length bytes, the type byte at 2, then the protocol
		// short and packed id, with the payload from 9. Here the payload is a count of 1 and the
		// evicted model's id.
		released.setPosition(2);
		assertEquals(8, released.readByte());
		released.setPosition(9);
		assertEquals(1, released.readUnsignedShort());
		assertEquals(2, released.readInt());
	}

	private void receive(int type, MessageWriter m) {
		m.finish();
		cache.handlePacket(type, m);
	}

	private void receiveEvent(int code) {
		MessageWriter batch = new MessageWriter();
		batch.writeShort((short) 1);
		batch.writeByte((byte) code);
		receive(47, batch);
	}

	@Test
	public void aBundleLoadAskedForWhilePausedIsSentWhenTheServerStartsTheStoreAgain() {
		cache.setStreamer(new BundleStore(null, cache));
		MessageWriter list = new MessageWriter();
		list.writeByte((byte) 1);
		list.writeInt(-1001);
		list.writeLong(5L);
		// Message 49 lists one bundle, id -1001 with the long 5, before event 3 pauses the store.
		receive(49, list);
		receiveEvent(3);
		assertNull(cache.getFile(-1001));
		assertNull(queue.take(Integer.MAX_VALUE));
		receiveEvent(9);
		MessageWriter put = queue.take(Integer.MAX_VALUE);
		put.setPosition(2);
		assertEquals(48, put.readByte());
		put.setPosition(9);
		assertEquals(1, put.readShort());
		assertEquals(6, put.readByte());
		assertEquals(1, put.readByte());
		assertEquals(-1001, put.readInt());
		assertEquals(5L, put.readLong());
	}
}
