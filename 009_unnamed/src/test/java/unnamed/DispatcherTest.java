/*
 * Checks that Dispatcher does not call a handler when a message is dispatched: it queues the
 * message as a Scheduler job. Running those jobs through deliver then reaches the handler that
 * listed the message's type, whether that handler is a PacketHandler or a ResourceLoader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Routing of received messages by type, through the main loop's queue. */
public class DispatcherTest {

	@Test
	public void messagesGoToTheHandlerThatRegisteredTheirType() {
		Scheduler jobs = new Scheduler();
		final StringBuilder seen = new StringBuilder();
		Dispatcher dispatcher = new Dispatcher(jobs, new ErrorReporter(null));
		dispatcher.register(new PacketHandler() {
			public void handlePacket(int type, MessageWriter buffer) {
				seen.append("P").append(type).append(buffer.readByte()).append(' ');
			}

			public void queueRequests(IntList types) {
				types.add(11);
				types.add(21);
			}
		});
		dispatcher.register(new ResourceLoader() {
			public void handleMessage(int type, MessageWriter reader) {
				seen.append("R").append(type).append(reader.readByte()).append(' ');
			}

			public void registerMessages(IntList messages) {
				messages.add(16);
			}
		});
		for (int type : new int[] {21, 16, 11, 99}) {
			MessageWriter m = new MessageWriter();
			m.writeByte((byte) 7);
			m.finish();
			dispatcher.dispatch(type, m);
		}
		// No handler runs inside dispatch; all four messages are still waiting as jobs.
		assertEquals("", seen.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output is captured so the report for the unhandled type can be checked. The finally
		// block restores System.out even if deliver throws.
		System.setOut(new PrintStream(log, true));
		try {
			for (Job j = jobs.next(0); j != null; j = jobs.next(0)) {
				dispatcher.deliver(j.arg2, j.packet);
			}
		} finally {
			System.setOut(out);
		}
		// Each entry is the handler letter, the type, then the payload byte 7, in dispatch order
		// 21, 16, 11. Type 99 reaches neither handler.
		assertEquals("P217 R167 P117 ", seen.toString());
		assertEquals("report 2/25  99", log.toString().trim());
	}
}
