import java.io.DataInput;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The <code>CookieManager</code> class handles cookies. By default, cookies
 * are only kept in memory, but the <em>Expires</em> attribute can be used to
 * store cookies permanently, and the <em>Max-Age</em> attribute to have
 * cookies stick around for a period of time.
 * 
 * Every cookie has a domain, and does not match a request unless the request
 * is made to that domain. Also, every cookie has a path prefix. If a request
 * matches a cookie's domain, but does not match the cookie's path prefix, the
 * cookie will not be sent with the request.
 * 
 * Currently, the following top-level domains are recognized: COM, EDU, GOV, INT,
 * MIL, NET and ORG.
 */
public final class CookieManager {
	/** List of recognized top-level domains */
	private static String[] TOP_LEVEL_DOMAINS = { "com", "edu", "net", "org",
			"gov", "mil", "int" };

	/** All of the cookies in this manager. */
	private Vector cookies = new Vector();

	/** The cookie manager instance. */
	private static CookieManager instance;

	/**
	 * Constructs a <code>CookieManager</code> object.
	 */
	private CookieManager() {
		// Load records from flash
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore("cookies", true);
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();

				StoredRecord sr = new StoredRecord(this);
				DataInput di = new ByteDataInput(rs.getRecord(id));
				sr.timestamp = di.readLong();
				sr.key = WebUtil.readCharString(di);
				sr.etag = WebUtil.readCharString(di);
				sr.contentType = WebUtil.readCharString(di);
				sr.body = WebUtil.readCharString(di);
				sr.flags = id;
				cookies.addElement(sr);
			}
		} catch (Exception e) {
		} finally {
			if (re != null) {
				try {
					re.destroy();
				} catch (Exception e) {
				}
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the cookie manager instance.
	 * 
	 * @return the cookie manager instance
	 */
	public static CookieManager getInstance() {
		if (instance == null) {
			instance = new CookieManager();
		}

		return instance;
	}

	// Deletes a cookie's record from flash
	private static void deleteStored(int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cookies", true);
			rs.deleteRecord(id);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Set a single cookie.
	 * 
	 * @param cookie
	 *            the cookie header
	 * @param url
	 *            the URL where the cookie originated.
	 */
	public final void setCookie(String cookie, String url) {
		StoredRecord r = new StoredRecord(this);

		String[] urls = WebUtil.parseUrl(url);
		String[] nameParts = WebUtil.splitByChar(cookie, ';');

		String nameOrValue;
		for (int i = 0; i < nameParts.length; i++) {
			nameOrValue = nameParts[i];

			String[] vs = WebUtil.splitByChar(nameOrValue, '=');
			if (vs == null)
				continue;

			String key = vs[0].toLowerCase().trim();
			if ("expires".equals(key)) {
				if (vs.length == 2) {
					r.timestamp = WebUtil.parseHttpDate(vs[1]
							.trim());
					if (r.timestamp < new Date().getTime())
						r.timestamp = -1;
				}
			} else if ("max-age".equals(key)) {
				if (vs.length == 2) {
					if ("0".equals(vs[1].trim()))
						r.timestamp = -1;
					else
						r.timestamp = new Date().getTime()
								+ (WebUtil.parseDimension(vs[1], 0) * 1000L);
				}
			} else if ("path".equals(key)) {
				if (vs.length == 2)
					r.key = vs[1].trim();
			} else if ("domain".equals(key)) {
				if (vs.length == 2)
					r.etag = vs[1].trim();
			} else {
				if (vs.length > 0)
					r.contentType = vs[0].trim();
				if (vs.length > 1) {
					r.body = vs[1].trim();
					for (int j = 2; j < vs.length; j++)
						r.body = r.body + "=" + vs[j].trim();
				}
			}
		}

		// Set defaults for host and path, if not given
		if (r.key == null) {
			r.key = urls[2];
			if (r.key == null)
				r.key = "/";
		}
		if (r.etag == null)
			r.etag = urls[1];
		if (r.etag != null) {
			String d = r.etag.startsWith(".") ? r.etag : "." + r.etag;
			if (!urls[1].endsWith(d) && !d.substring(1).equals(urls[1]))
				r.etag = null;
		}

		// Is the domain valid?
		if (r.etag != null) {
			r.etag = r.etag.toLowerCase();

			// Domains under one of the listed top-level domains need at
			// least 2 dots, all other domains at least 3 dots
			String domain = r.etag;
			int colon;
			if ((colon = domain.indexOf(':')) > 0)
				domain = domain.substring(0, colon);
			int minDots = 3;
			for (int j = 0; j < TOP_LEVEL_DOMAINS.length; j++) {
				if (domain.endsWith(TOP_LEVEL_DOMAINS[j])) {
					minDots = 2;
					break;
				}
			}

			// A domain without a leading dot counts as having one
			if (!domain.startsWith("."))
				minDots--;
			for (int dot = 0; (dot = domain.indexOf('.', dot)) >= 0; dot++) {
				if (--minDots <= 0)
					break;
			}

			// Make an exception for localhost domain tests
			if (minDots > 0 && "localhost".equals(domain))
				minDots = 0;

			// If there are too few dots, discard the cookie, so that a
			// server cannot set a cookie for an entire top-level domain
			if (minDots <= 0
					&& (r.timestamp == 0 || r.timestamp == -1 || r.timestamp > new Date()
							.getTime())) {
				// See if there is an equivalent cookie, in which case replace
				// its value
				boolean replaced = false;
				for (int j = 0; !replaced && j < cookies.size(); j++) {
					StoredRecord r2 = (StoredRecord) cookies.elementAt(j);
					if (r2.etag.equals(r.etag) && r2.key.equals(r.key)
							&& r2.contentType.equals(r.contentType)) {
						r.flags = r2.flags;

						// If the body is empty or it has expired, remove it
						if (r.timestamp == -1 || r.body == null) {
							cookies.removeElementAt(j);

							// Remove it from flash
							deleteStored(r.flags);
						} else {
							cookies.setElementAt(r, j);

							// If the expire date is permanent, save to flash
							if (r.timestamp > 0) {
								// Replace value in flash
								RecordStore rs = null;
								try {
									rs = RecordStore.openRecordStore("cookies",
											true);
									byte[] v = r.serialize();
									try {
										if (rs.getRecord(r.flags) != null)
											rs
													.setRecord(r.flags, v, 0,
															v.length);
									} catch (Exception e) {
										// Adds it to flash, since it didn't
										// exist before
										r.flags = rs.addRecord(v, 0, v.length);
									}
								} catch (Exception e) {
								} finally {
									if (rs != null) {
										try {
											rs.closeRecordStore();
										} catch (Exception e) {
										}
									}
								}
							} else if (r2.timestamp > 0) {
								// The cookie now lives in memory only
								deleteStored(r.flags);
							}
						}

						replaced = true;
					}
				}

				// Add cookie, if it wasn't replaced
				if (!replaced) {
					cookies.addElement(r);

					// Add new value into flash, if expiration date exists
					if (r.timestamp > 0) {
						RecordStore rs = null;
						try {
							rs = RecordStore.openRecordStore("cookies", true);
							byte[] v = r.serialize();
							r.flags = rs.addRecord(v, 0, v.length);
						} catch (Exception e) {
						} finally {
							if (rs != null) {
								try {
									rs.closeRecordStore();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Get all cookies that match a URL.
	 * 
	 * @param url
	 *            the URL to match cookies against.
	 */
	public final String getCookie(String url) {
		// Remove expired cookies
		long now = new Date().getTime();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cookies", true);
			for (int i = 0; i < cookies.size(); i++) {
				StoredRecord r = (StoredRecord) cookies.elementAt(i);
				if (r.timestamp == -1 || (r.timestamp > 0 && r.timestamp < now)) {
					cookies.removeElementAt(i);
					i--;

					// Remove it from flash
					try {
						if (rs != null)
							rs.deleteRecord(r.flags);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

		// Fill the cookie header in
		String s = "";
		String[] urls = WebUtil.parseUrl(url);

		String h;
		if ((h = urls[1]) != null) {
			for (int i = 0; i < this.cookies.size(); i++) {
				StoredRecord r = (StoredRecord) this.cookies.elementAt(i);
				String d = r.etag.startsWith(".") ? r.etag : "." + r.etag;
				if ((h.endsWith(d) || d.substring(1).equals(h))
						&& urls[2] != null && urls[2].startsWith(r.key)) {
					if (s.length() > 0)
						s += ";";
					s += r.contentType + "=" + r.body;
				}
			}
		}

		return s;
	}
}
