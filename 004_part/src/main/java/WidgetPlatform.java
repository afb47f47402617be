/*
 * Exposes a script-visible system object: reading a property reports a platform fact, and a named
 * call is matched by string comparison to logging, dialogs, progress display, encoding, caching or
 * message passing between scripts. A static table shared by every instance maps each interpreter
 * to the listener function it registered. sendMessage walks that table to deliver a payload as a
 * broadcast, to a widget matched by id, or to a listener on the caller's own host, then queues a
 * render if any listener was called. Unknown property names fall through to the superclass, and
 * unknown method names raise ValueException.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class WidgetPlatform extends ScriptValue {

	/**
	 * Keyed by BytecodeInterpreter, holding the function given to setListener; each interpreter
	 * has at most one entry. Hashtable enumeration order is unspecified, so the "first" match
	 * found in sendMessage follows no defined order.
	 */
	private static Hashtable listeners = new Hashtable();
	/**
	 * Created on the first "random" call and reused by later calls on the same instance.
	 */
	private Random random;
	
	/**
	 * Scripts see this object with type "object" and string form "object:system".
	 */
	public WidgetPlatform() {
		super();
		typeName = "object";
		stringValue = "object:system";
	}
	
	/**
	 * Recognised names build a new value on every read, so memory and storage figures are current
	 * at each access.
	 */
	public final Value getProperty(String name) {
		
		if ("platformName".equals(name)) {
			return new ScriptValue("MIDP");
		}
		if ("version".equals(name)) {
			return new ScriptValue("4.0.15");
		}
		if ("locale".equals(name)) {
			return new ScriptValue("en_US");
		}
		if ("totalMemory".equals(name)) {
			return new ScriptValue(Runtime.getRuntime().totalMemory());
		}
		if ("freeMemory".equals(name)) {
			// Collecting first keeps garbage that could be reclaimed out of the free-memory
			// figure.
			System.gc();
			return new ScriptValue(Runtime.getRuntime().freeMemory());
		}
		if ("freeStorage".equals(name)) {
			long total = 0;
			try {
				// Storage is probed by creating a scratch record store, reading its available
				// size, then closing and deleting it; an exception anywhere in that sequence
				// leaves total at 0.
				RecordStore store = RecordStore.openRecordStore("test", true);
				total = (long)store.getSizeAvailable();
				store.closeRecordStore();
				RecordStore.deleteRecordStore("test");
			} catch (Exception ex) {
				// ignore: will return 0 bytes available
			}
			return new ScriptValue(total);
		}

		return super.getProperty(name);
		
	}
	
	/**
	 * The call's arguments arrive as the "arguments" property of the passed object and are read by
	 * position. An argument that was not supplied is compared against ScriptValue.UNDEFINED or
	 * NULL further down.
	 */
	public final Value callNamed(BytecodeInterpreter interpreter, String methodName, Value arguments) throws ValueException {
		ScriptValue sv = (ScriptValue)arguments;
		sv = (ScriptValue)sv.getProperty("arguments");
		
		if ("debug".equals(methodName)) {
			Value v1 = sv.getElement(0);
			DebugLog.logInfo(v1.toString());
			return ScriptValue.UNDEFINED;

		} else if ("log".equals(methodName)) {
			Value v1 = sv.getElement(0);
			DebugLog.persistLog(v1.toString());
			return ScriptValue.UNDEFINED;

		} else if ("dumpLog".equals(methodName)) {
			return new ScriptValue(DebugLog.getLogHtml());

		} else if ("clearLog".equals(methodName)) {
			DebugLog.clearLog();
			return ScriptValue.UNDEFINED;

		} else if ("gc".equals(methodName)) {
			System.gc();
			return ScriptValue.UNDEFINED;
			
		} else if ("wait".equals(methodName)) {
			Value v1 = sv.getElement(0);
			// A duration of zero or less skips the sleep, and an interrupted sleep simply returns
			// early.
			if (v1.toInt() > 0) {
				try {
					Thread.sleep(v1.toInt());
				} catch (Exception e) {
				}
			}
			return ScriptValue.UNDEFINED;
			
		} else if ("sendMessage".equals(methodName)) {
			
			String id = sv.getElement(0).toString();
			// The second script argument becomes element 0, so each listener receives the payload
			// as its first argument.
			ScriptValue eventData = new ScriptValue();
			eventData.setElement(0, sv.getElement(1));
			boolean doRefresh = false;

			// With "*", every registered listener is called, and an exception from one is
			// swallowed so the remaining listeners still run.
			if ("*".equals(id)) {
				
				Enumeration listenerFunctions = listeners.elements();
				while (listenerFunctions.hasMoreElements()) {
					
					Value fn = (Value)listenerFunctions.nextElement();
					
					try {
						fn.call(null, eventData);
					} catch (Exception ex) {
						//
					}
					doRefresh = true;
					
				}
				
			} else if (sv.getElement(0) != ScriptValue.NULL) {
				// deliver to the first widget whose id matches
				Enumeration keys = listeners.keys();
				while (keys.hasMoreElements()) {
					// Interpreters without a host are skipped. The id is compared with the host's
					// "widget.info.id" property as a string, and only one listener receives the
					// message.
					BytecodeInterpreter i2 = (BytecodeInterpreter)keys.nextElement();
					
					WidgetInfo info = i2.getHost();
					if (info != null) {
						Value sid = info.getProperty("widget.info.id");
						if (id.equals(sid.toString())) {
							Value fn = (Value)listeners.get(i2);
							
							try {
								fn.call(null, eventData);
							} catch (Exception e) {
								DebugLog.logException("Warning: Unhandled user script exception for listener in widget.platform: " + e, e);
							}
							
							doRefresh = true;
							break;
						}
					}
					
				}
			} else {
				// deliver to the first listener sharing the caller's host
				WidgetInfo info = interpreter.getHost();
				// A null id targets the listener whose host is the same object as the caller's
				// host, which can be the caller's own interpreter. A caller without a host
				// delivers nothing.
				if (info != null) {
					Enumeration keys = listeners.keys();
					while (keys.hasMoreElements()) {
						BytecodeInterpreter i2 = (BytecodeInterpreter)keys.nextElement();

						if (info == i2.getHost()) {
							Value fn = (Value)listeners.get(i2);
							
							try {
								fn.call(null, eventData);
							} catch (Exception ex) {
								//
							}
							
							doRefresh = true;
							break;
						}
					}
				}
			}

			// A render is queued whenever some listener was called, even if it threw.
			if (doRefresh) {
				AppController.instance.queueCommand("browser:render");
			}

			return ScriptValue.UNDEFINED;
			
		} else if ("setListener".equals(methodName)) {
			
			System.err.println("@@@@@@@@@@set:" + interpreter.hashCode());
			// The first argument is stored unchecked and replaces any listener this interpreter
			// registered earlier.
			listeners.put(interpreter, sv.getElement(0));
			return ScriptValue.UNDEFINED;
			
		} else if ("removeListener".equals(methodName)) {
			
			System.err.println("@@@@@@@@@@remove:" + interpreter.hashCode());
			// Returns TRUE only when this interpreter actually had a listener registered.
			if (listeners.remove(interpreter) != null) {
				return ScriptValue.TRUE;
			} else {
				return ScriptValue.FALSE;
			}
			
		} else if ("parseInt".equals(methodName)) {
			
			try {
				return new ScriptValue(sv.getElement(0).toLong());
			} catch (Exception ex) {
				return new ScriptValue((long)0);
			}
			
		} else if ("parseFloat".equals(methodName)) {
			
			try {
				// On conversion failure the result is the integer zero, not a double.
				return new ScriptValue(sv.getElement(0).toDouble());
			} catch (Exception ex) {
				return new ScriptValue((long)0);
			}
			
		} else if ("vibrate".equals(methodName)) {
			int duration = sv.getElement(0).toInt();
			if (duration > 0) {
				AppController.instance.vibrate(duration);
			}
			return ScriptValue.UNDEFINED;
			
		} else if ("alert".equals(methodName) || "confirm".equals(methodName)) {
			
			Value v1 = sv.getElement(0);
			Value v2 = sv.getElement(1);
			Value v3 = sv.getElement(2);
			Value v4 = sv.getElement(3);
			
			String b1 = null;
			String b2 = null;
			long timeout = 0;
			
			// Button labels come from arguments 2 and 3 and stay null when NULL or UNDEFINED is
			// passed, except that alert defaults the first label to "OK". For example, alert("Hi")
			// gives b1 "OK", b2 null and timeout 0. The string returned by promptText is passed
			// back to the script.
			if (v2 != ScriptValue.NULL && v2 != ScriptValue.UNDEFINED) {
				b1 = v2.toString();
			} else if ("alert".equals(methodName)) {
				b1 = "OK";
			}
			if (v3 != ScriptValue.NULL && v3 != ScriptValue.UNDEFINED) {
				b2 = v3.toString();
			}
			if (v4 != ScriptValue.NULL && v4 != ScriptValue.UNDEFINED) {
				timeout = v4.toLong();
			}
			
			String response = BrowserCanvas.getInstance().promptText(v1.toString(), b1, b2, timeout);
			return new ScriptValue(response);
			
		} else if ("showDialog".equals(methodName)) {
			
			Value v = sv.getElement(0);
			BrowserCanvas.getInstance().showMessage(v.toString());
			return ScriptValue.UNDEFINED;
			
		} else if ("hideDialog".equals(methodName)) {
			
			BrowserCanvas.getInstance().returnToCanvas();
			return ScriptValue.UNDEFINED;
			
		} else if ("showProgress".equals(methodName)) {
			
			AppController.instance.showProgress();
			return ScriptValue.UNDEFINED;
			
		} else if ("hideProgress".equals(methodName)) {
			
			// Hiding progress is done by switching the display back to the browser view.
			AppController.instance.showBrowser();
			return ScriptValue.UNDEFINED;
			
		} else if ("setProgressTitle".equals(methodName)) {
			
			AppController.instance.setProgressMessage(sv.getElement(0).toString());
			return ScriptValue.UNDEFINED;
			
		} else if ("setProgressDetail".equals(methodName)) {
			
			AppController.instance.setProgressName(sv.getElement(0).toString());
			return ScriptValue.UNDEFINED;
			
		} else if ("setProgressMax".equals(methodName)) {
			
			AppController.instance.setProgressMax(sv.getElement(0).toInt());
			return ScriptValue.UNDEFINED;
			
		} else if ("setProgressPos".equals(methodName)) {
			
			AppController.instance.setProgressValue(sv.getElement(0).toInt());
			return ScriptValue.UNDEFINED;
			
		} else if ("showNotification".equals(methodName)) {
			
			Value v1 = sv.getElement(0);
			long timeout = sv.getElement(1).toLong();
			
			// Vibrates with a fixed duration of 3000, then shows the text with no buttons for the
			// given timeout.
			AppController.instance.vibrate(3000);
			BrowserCanvas.getInstance().promptText(v1.toString(), null, null, timeout);
			return ScriptValue.UNDEFINED;
			
		} else if ("escape".equals(methodName) || "encode".equals(methodName)) {
			
			// "escape" and "encode" are aliases, as are "unescape" and "decode" below.
			return new ScriptValue(WebUtil.urlEncode(sv.getElement(0).toString()));
			
		} else if ("unescape".equals(methodName) || "decode".equals(methodName)) {
			
			return new ScriptValue(WebUtil.urlDecode(sv.getElement(0).toString()));
			
		} else if ("random".equals(methodName)) {
			
			if (random == null) { random = new Random(); }
			// nextInt covers the full int range, so the result can be negative.
			return new ScriptValue(random.nextInt());
			
		} else if ("removeCache".equals(methodName)) {
			
			RecordCache.getInstance().remove(sv.getElement(0).toString());
			return ScriptValue.UNDEFINED;
			
		} else if ("gunzip".equals(methodName)) {
			
			try {
				// Any failure, whether converting the argument to bytes or decompressing it,
				// surfaces as this single ValueException and the underlying exception is not
				// attached.
				return new ScriptValue(Decompressor.decompress(sv.getElement(0).toBytes()));
			} catch (Exception ex) {
				throw new ValueException("Invalid GZIP stream for widget.platform.gunzip");
			}
			
		} else if ("mailto".equals(methodName)) {
			
			Value v1 = sv.getElement(0);
			Value v2 = sv.getElement(1);
			Value v3 = sv.getElement(2);
			String addr = null;
			String sub = null;
			String msg = null;
			
			if (v1 != ScriptValue.UNDEFINED) {
				addr = v1.toString();
			}
			if (v2 != ScriptValue.UNDEFINED) {
				sub = v2.toString();
			}
			if (v3 != ScriptValue.UNDEFINED) {
				msg = v3.toString();
			}
			
			// sending mail is not implemented; the values are only converted
			
			return ScriptValue.UNDEFINED;
			
		} else if ("control".equals(methodName)) {
			
			String cmd = sv.getElement(0).toString();
			// The string goes straight onto the same command queue that sendMessage uses for
			// "browser:render".
			AppController.instance.queueCommand(cmd);
			return ScriptValue.UNDEFINED;
			
		}
		
		throw new ValueException("Invalid method for widget.platform: " + methodName);
		
	}
	
	/**
	 * Lets code outside scripts drop an interpreter's listener. Unlike removeListener, it reports
	 * nothing and does nothing when no entry exists.
	 */
	public static void unregisterListener(BytecodeInterpreter interpreter) {
		if (listeners != null) {
			listeners.remove(interpreter);
		}
	}
	
}
