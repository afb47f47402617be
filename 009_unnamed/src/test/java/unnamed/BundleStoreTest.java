package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The bundle store holds its loads while the server has paused it (batch events 3 and 9). */
public class BundleStoreTest {

	private final Scheduler jobs = new Scheduler();
	private final Budget budget = new Budget(176, 176);
	private final OutputQueue queue = new OutputQueue(new ErrorReporter(null), budget,
			new Dispatcher(jobs, new ErrorReporter(null)), null, jobs);
	private final GameConnection connection = new GameConnection(new ErrorReporter(null), budget, budget, null);

	public BundleStoreTest() throws Exception {
		new testkit.Emu();
		budget.setSink(queue);
		queue.setState(2);
		connection.setStreamer(new BundleStore(null, connection));
	}

	private void receive(int type, MessageWriter m) {
		m.finish();
		connection.handlePacket(type, m);
	}

	private void receiveEvent(int code) {
		MessageWriter batch = new MessageWriter();
		batch.writeShort((short) 1);
		batch.writeByte((byte) code);
		receive(47, batch);
	}

	@Test
	public void aLoadAskedForWhilePausedIsSentWhenTheServerStartsTheStoreAgain() {
		MessageWriter list = new MessageWriter();
		list.writeByte((byte) 1);
		list.writeInt(-1001);
		list.writeLong(5L);
		receive(49, list);
		receiveEvent(3);
		assertNull(connection.getFile(-1001));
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
