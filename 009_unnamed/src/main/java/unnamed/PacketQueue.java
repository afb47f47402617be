package unnamed;

/**
 * Queues outgoing messages tagged with sequence ids and buffers incoming messages by sequence id
 * until they can be dispatched in order.
 */
public abstract class PacketQueue implements GameSink {

  int state;
  final Object stateLock;
  int flags;
  final ErrorReporter transport;
  final Budget receiver;
  final Dispatcher handler;
  final Scheduler scheduler;
  final String name;
  final Config config;
  private Budget protocol;
  private boolean ended;
  private final Object endLock;
  final Object queueLock;
  private boolean pending;
  static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32};
  /**
   * Reorder buffer: slot k holds the received message k places after the last dispatched id. The
   * 20 slots match the limits in insertOrdered and init.
   */
  private final MessageWriter[] packets;
  /**
   * Holds the type byte of the message in the same slot.
   */
  private final int[] packetIds;
  /**
   * Count of in-order messages dispatched, kept below 62000. It is sent in the upper 16 bits of
   * each outgoing id, and the peer's value arriving there drives discardExpired.
   */
  private int sequence;
  /**
   * Set once a type 10 message is queued. Only enqueue touches it, and after that every enqueue
   * call returns without queuing.
   */
  private boolean closing;
  final Object waitLock;
  private final Object idLock;
  private int nextId;

  private final ItemQueue pendingQueue;
  /**
   * Low 16 bits of each queued message's id, index-aligned with pendingQueue. A value of 0 means
   * the message had no id.
   */
  private final IntList timestamps;
  /**
   * Index of the next queued message to send. Any negative value means nothing is waiting, which
   * is why discardExpired may push it below -1.
   */
  private int readIndex;
  private boolean forced;
  private int queuedBytes;

  protected PacketQueue(ErrorReporter port, Budget inBuf, Budget outBuf,
      Dispatcher reqBuf, String pkt, Config bld, Scheduler scr) {
    state = 0;
    stateLock = new Object();
    flags = 0;
    ended = false;
    endLock = new Object();
    pending = false;
    packets = new MessageWriter[20];
    packetIds = new int[20];
    sequence = 0;
    closing = false;
    waitLock = new Object();
    idLock = new Object();
    nextId = 1;

    pendingQueue = new ItemQueue();
    timestamps = new IntList();
    readIndex = -1;
    forced = false;
    queuedBytes = 0;

    transport = port;
    receiver = inBuf;
    protocol = outBuf;
    config = bld;
    handler = reqBuf;
    scheduler = scr;
    queueLock = new Object();
    name = pkt == null ? "" : pkt;
  }

  private void discardExpired(int epoch) {
    synchronized (queueLock) {
      boolean wasParsed = !(readIndex < 0);
      // Removes from the head only and stops at the first entry that does not match. Removed ids
      // are those in epoch-2000..epoch, or epoch+2000 and above. Example: epoch 500 removes ids
      // 0..500 and 2500 upward.
      while (!pendingQueue.isEmpty() &&
          ((timestamps.get(0) <= epoch &&
              timestamps.get(0) + 2000 >= epoch) ||
              timestamps.get(0) >= epoch + 2000)) {
        pendingQueue.removeAt(0);
        timestamps.removeAt(0);
        readIndex--;
      }
      // Entries before readIndex were removed, so a send in progress resumes at the new head.
      if (wasParsed && !pendingQueue.isEmpty() && readIndex < 0) {
        readIndex = Math.max(readIndex, 0);
      }
    }
  }

  /**
   * In state 4, waits up to the wait timeout while messages are still queued, then sets state 5.
   */
  public final void clearCache() {
    // The wait happens only in state 4; every path ends in state 5.
    if (isActive()) {
      PacketQueue que = this;
      synchronized (waitLock) {
        boolean gameOver = false;
        synchronized (que.queueLock) {
          if (que.pendingQueue.isEmpty()) {
            gameOver = true;
          }
        }
        if (!gameOver) {
          try {
            // A single timed wait that ends on a notify on waitLock, on the timeout, or on an
            // interrupt.
            que.waitLock.wait(que.getWaitTimeout());
          } catch (InterruptedException e) {
          }
        }
      }
    }
    setState(5);
  }

  /** Finishes a message and queues it if the state is 1, 2 or 3 or the protocol budget is full. */
  public final void send(final MessageWriter message, byte type) {
    int s;
    // In any other state, and with room in the protocol budget, the message is dropped.
    if ((s = getState()) == 2 || s == 3 ||
        s == 1 || protocol.isFull()) {
      // finish() runs before writeHeader reads the length, as on every path that queues or builds
      // a message.
      message.finish();
      enqueue(message, type);
    }
  }

  /**
   * Checks whether the state is 2.
   *
   * @return {@code true} if the state is 2
   */
  public final boolean isBusy() {
    if (getState() == 2) {
      return true;
    }
    return false;
  }

  /** Sets state 4, then state 5. */
  public final void tick() {
    setState(4);
    setState(5);
  }

  /** Clears all queued and buffered messages and flush flags, and resets the sequence ids. */
  public final void init() {
    synchronized (queueLock) {
      pending = false;
      forced = false;
      pendingQueue.clear();
      timestamps.clear();
      readIndex = -1;
      for (int i = 0; i < 20; i++) {
        packets[i] = null;
      }
      queuedBytes = 0;
      synchronized (idLock) {
        nextId = 1;
        sequence = 0;
      }
    }
  }

  /**
   * Restarts sending from the head of the queue and wakes all threads waiting on the queue.
   *
   * @param immediate true to make the next poll return a type 39 message first
   */
  public final void requestFlush(boolean immediate) {
    synchronized (queueLock) {
      if (immediate) {
        forced = true;
      }
      // Rewinds to the head so every message still retained is sent again.
      if (!pendingQueue.isEmpty()) {
        readIndex = 0;
      }
      queueLock.notifyAll();
    }
  }

  /** Sets state 4; if the state was 2, queues a type 10 message, otherwise sets state 5. */
  public final void loadBootResources() {
    // Read before setState(4) changes the state.
    boolean wasBusy = isBusy();
    setState(4);
    if (wasBusy) {
      MessageWriter msg = new MessageWriter(40);
      protocol.write((byte) 10, msg);
      msg.finish();
      enqueue(msg, (byte) 10);
    } else {
      setState(5);
    }
  }

  protected abstract void setState(int i);

  protected abstract long getWaitTimeout();

  protected final void setEnded() {
    synchronized (endLock) {
      ended = true;
    }
  }

  protected final boolean isEnded() {
    synchronized (endLock) {
      return ended;
    }
  }

  protected final void markPending() {
    synchronized (queueLock) {
      pending = true;
    }
  }

  /** Returns the next message to send, or null if there is none or it is longer than the limit. */
  protected final MessageWriter pollPacket(int entryIdx) {
    synchronized (queueLock) {
      MessageWriter pktMsg;
      // A forced type 39 message goes first. If it is too long it stays forced and null is
      // returned, so the next poll tries again.
      if (forced) {
        if ((pktMsg = buildMessage((byte) 39)).getLength() > entryIdx) {
          return null;
        }
        forced = false;
        return pktMsg;
      }
      if (readIndex < 0) {
        // Built only when no queued message is waiting; sending a queued message clears pending
        // instead.
        if (pending) {
          pktMsg = buildMessage((byte) 32);
          pending = false;
          return pktMsg;
        }
        return null;
      }
      pending = false;
      // If the message is too long, readIndex stays put for a later poll with a larger limit.
      if ((pktMsg = (MessageWriter) pendingQueue.get(readIndex)).getLength() >
          entryIdx) {
        return null;
      }
      // messages without a sequence id are not kept for resending
      if (timestamps.get(readIndex) == 0) {
        pendingQueue.removeAt(readIndex);
        timestamps.removeAt(readIndex);
      } else {
        // Messages with an id stay queued for resending until discardExpired drops them.
        readIndex++;
      }
      if (pendingQueue.size() <= readIndex) {
        readIndex = -1;
      }
      return pktMsg;
    }
  }

  protected final boolean isIdle() {
    synchronized (queueLock) {
      return readIndex < 0 && !pending && !forced;
    }
  }

  protected final boolean hasPending() {
    synchronized (queueLock) {
      return readIndex >= 0;
    }
  }

  protected final boolean isActive() {
    synchronized (stateLock) {
      if (state == 4) {
        return true;
      } else {
        return false;
      }
    }
  }

  private void enqueue(MessageWriter outMsg, byte opcode) {
    int gameTime = writeHeader(outMsg, opcode);
    boolean accountSync = opcode == 10;
    int opc = gameTime;
    MessageWriter pkt = outMsg;
    PacketQueue que = this;
    synchronized (queueLock) {
      if (que.closing) {
        return;
      }
      que.closing = accountSync;
      // With epoch equal to the head's own id, at least the head is removed, so the queue never
      // exceeds 100 entries.
      if (que.pendingQueue.size() >= 100) {
        que.discardExpired(que.timestamps.get(0));
      }
      que.pendingQueue.add(pkt);
      que.timestamps.add(opc);
      // Only when idle does sending start at the new message; otherwise it is reached in order.
      if (que.readIndex < 0) {
        que.readIndex = que.pendingQueue.size() - 1;
        // notify wakes one waiter on queueLock, whereas requestFlush uses notifyAll.
        que.queueLock.notify();
      }
    }
  }

  final int getState() {
    synchronized (stateLock) {
      return state;
    }
  }

  /** Dispatches a received message at once, or buffers it and dispatches the buffered run in order. */
  final void acknowledge(MessageWriter message) {
    byte type = message.readByte();
    // insertOrdered returns true only for id 0. Otherwise the new message is buffered or dropped,
    // and the contiguous run from slot 0 is drained.
    if (insertOrdered(type, message.readInt(), message)) {
      handler.dispatch(type, message);
    } else {
      int i = 0;
      // Stops at the first empty slot. If the new message was not the expected one, slot 0 is
      // empty and nothing is dispatched.
      while (i < packets.length && (message = packets[i]) != null) {
        queuedBytes -= message.size();
        handler.dispatch(packetIds[i++], message);
      }
      synchronized (idLock) {
        if (i != 0) {
          // Shifts the remaining out-of-order messages down so that slot 0 again means the next
          // expected id.
          System.arraycopy(packets, i, packets, 0, packets.length - i);
          System.arraycopy(packetIds, i, packetIds, 0, packetIds.length - i);
          for (int j = packets.length - i; j < packets.length; j++) {
            packets[j] = null;
          }
          sequence += i;
        }
        if (sequence >= 62000) {
          sequence -= 62000;
        }
      }
    }
  }

  private MessageWriter buildMessage(byte type) {
    MessageWriter msg = new MessageWriter(40);
    protocol.write(type, msg);
    msg.finish();
    writeHeader(msg, type);
    return msg;
  }

  private int nextSequence(boolean allocate) {
    int id;
    synchronized (idLock) {
      if (allocate) {
        // Ids run from 1 to 62000, and 0 means no id. After 62000 the next id is 1, as the
        // receiver expects.
        if (nextId > 62000) {
          nextId = 1;
        }
        id = nextId++;
      } else {
        id = 0;
      }
      // Example: sequence 3 and id 7 pack to 0x00030007. The id stays below 65536, so it never
      // reaches the upper half.
      int packed = sequence << 16 & -65536 | id;
      return packed;
    }
  }

  private int writeHeader(MessageWriter writer, byte type) {
    short rsWorld = (short) (writer.getLength() - 2);
    int obj = writer.getPosition();
    writer.setLength(rsWorld);
    // Types 39 and 32 carry id 0, so pollPacket does not keep them for resending.
    boolean allocate = !(type == 39 || type == 32);
    // skip the header fields that come before the sequence id
    if (type == 1) {
      writer.readByte();
      writer.readInt();
      writer.readShort();
      writer.readShort();
      writer.readInt();
      writer.readLong();
      writer.readShort();
    } else {
      writer.readByte();
      writer.readShort();
    }
    int msgID = nextSequence(allocate);
    writer.writeId(msgID);
    writer.setPosition(obj);
    return msgID & 0xffff;
  }

  /**
   * Returns true if the message has no sequence id and can be dispatched directly; otherwise
   * buffers it by its position after the last dispatched sequence id and returns false.
   */
  private boolean insertOrdered(int seqNo, int packed, MessageWriter pktMsg) {
    // The low half is the sender's id for this message. The high half is the sender's dispatched
    // count, used as the epoch for discardExpired.
    int afterTick = packed & 0xffff;
    discardExpired(packed >> 16 & 0xffff);
    boolean flush = false;
    synchronized (idLock) {
      int expected = sequence == 62000 ? 1 : sequence + 1;
      if (afterTick == 0) {
        return true;
      }
      if (expected == afterTick) {
        packets[0] = pktMsg;
        packetIds[0] = seqNo;
        queuedBytes += pktMsg.size();
        return false;
      }
      int score = -1;
      // The slot is the distance ahead of the expected id: expected 10 and id 13 give slot 3. An
      // id more than 2000 below expected is taken as wrapped past 62000, and one within 2000 below
      // gets -1 and is dropped.
      if (afterTick >= expected) {
        score = afterTick - expected;
      } else if (expected - afterTick > 2000) {
        score = 62000 - expected + afterTick;
      }
      // Past 20 slots or 70000 buffered bytes, the message is dropped and a forced flush is
      // requested. A duplicate for an occupied slot is ignored.
      if (score < 20 && queuedBytes + pktMsg.size() <= 70000) {
        if (score >= 0 && packets[score] == null) {
          packets[score] = pktMsg;
          packetIds[score] = seqNo;
          queuedBytes += pktMsg.size();
        }
      } else {
        flush = true;
      }
    }
    if (flush) {
      requestFlush(true);
    }
    return false;
  }
}
