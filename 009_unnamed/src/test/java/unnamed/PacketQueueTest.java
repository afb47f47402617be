/*
 * Exercises OutputQueue as the transport queue. send frames a message that Budget began and keeps
 * it until it is acknowledged, and take hands out the next frame. acknowledge reads an incoming
 * message's packed id and queues messages in sequence as Scheduler jobs. requestFlush puts
 * unacknowledged frames back for another take. The packed id carries a message's own id in its low
 * 16 bits and, from the peer, how many of our messages it has dispatched in the high 16 bits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Framing, in-order delivery, acknowledgement and resend of the transport's queue. */
public class PacketQueueTest {

	private final Scheduler jobs = new Scheduler();
	private final Budget budget = new Budget(176, 176);
	private final OutputQueue queue = new OutputQueue(new ErrorReporter(null), budget,
			new Dispatcher(jobs, new ErrorReporter(null)), null, jobs);

	private static MessageWriter incoming(int type, int packedId) {
		MessageWriter m = new MessageWriter();
		m.writeByte((byte) type);
		m.writeInt(packedId);
		m.finish();
		return m;
	}

	private List<Integer> dispatchedTypes() {
		List<Integer> types = new ArrayList<Integer>();
		for (Job j = jobs.next(0); j != null; j = jobs.next(0)) {
			types.add(j.arg2);
		}
		return types;
	}

	private void send(int type, int value) {
		MessageWriter m = new MessageWriter(40);
		budget.beginPacket((byte) type, m);
		m.writeInt(value);
		queue.send(m, (byte) type);
	}

	/** Low half of the packed id of the next message taken, or -1 when none. */
	private int takeId() {
		MessageWriter m = queue.take(Integer.MAX_VALUE);
		if (m == null) {
			return -1;
		}
		// Offset 5 skips the two length bytes, the type byte and the protocol short. The position
		// is reset so the frame still reads from its start.
		m.setPosition(5);
		int packed = m.readInt();
		m.setPosition(0);
		return packed & 0xffff;
	}

	@Test
	public void framesCarryLengthTypeIdAndPayload() {
		queue.setState(2);
		MessageWriter m = new MessageWriter(8);
		budget.beginPacket((byte) 9, m);
		m.writeInt(500);
		m.writeString("é");
		m.writeLong(-2L);
		queue.send(m, (byte) 9);
		MessageWriter out = queue.take(Integer.MAX_VALUE);
		// The length field counts the bytes after itself, and the first message sent gets id 1.
		assertEquals(out.getLength() - 2, out.readUnsignedShort());
		assertEquals(9, out.readByte());
		assertEquals(Budget.PROTOCOL, out.readShort());
		assertEquals(1, out.readInt());
		assertEquals(500, out.readInt());
		assertEquals("é", out.readString());
		assertEquals(-2L, out.readLong());
		assertEquals(0, out.remaining());
	}

	@Test
	public void sendDropsMessagesWhenNotConnected() {
		send(3, 1);
		assertEquals(-1, takeId());
	}

	@Test
	public void outOfOrderMessagesAreDispatchedInOrder() {
		queue.acknowledge(incoming(12, 2));
		queue.acknowledge(incoming(13, 3));
		assertEquals(0, dispatchedTypes().size());
		// Id 1 releases the held ids 2 and 3 at once. The test then expects id 0 to be dispatched
		// without waiting its turn, and a repeated id 2 (type 15) to be dropped.
		queue.acknowledge(incoming(11, 1));
		queue.acknowledge(incoming(14, 0));
		queue.acknowledge(incoming(15, 2));
		assertEquals(Arrays.asList(11, 12, 13, 14), dispatchedTypes());
	}

	@Test
	public void deliveryAndIdsContinueAcrossTheWrap() {
		for (int id = 1; id <= 62000; id++) {
			queue.acknowledge(incoming(11, id));
		}
		assertEquals(62000, dispatchedTypes().size());
		// After id 62000 the expected incoming id wraps back to 1.
		queue.acknowledge(incoming(12, 1));
		assertEquals(Arrays.asList(12), dispatchedTypes());

		queue.setState(2);
		int last = 0;
		for (int i = 0; i < 62001; i++) {
			send(3, i);
			last = takeId();
			if (i == 61999) {
				assertEquals(62000, last);
			}
		}
		// Outgoing ids also run from 1 to 62000, so the 62001st send gets id 1 again.
		assertEquals(1, last);
	}

	@Test
	public void unacknowledgedMessagesAreResentUntilAcknowledged() {
		queue.setState(2);
		send(3, 1);
		send(3, 2);
		send(3, 3);
		assertEquals(1, takeId());
		assertEquals(2, takeId());
		assertEquals(3, takeId());
		assertEquals(-1, takeId());
		// requestFlush(false) puts unacknowledged frames back; the first one taken is id 1.
		queue.requestFlush(false);
		assertEquals(1, takeId());
		// The peer has dispatched two of ours: only the third is resent.
		queue.acknowledge(incoming(11, 2 << 16));
		queue.requestFlush(false);
		assertEquals(3, takeId());
		assertEquals(-1, takeId());
		assertNull(queue.take(Integer.MAX_VALUE));
	}
}
