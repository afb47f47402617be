import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceFetcher implements Runnable
{
	private LoadListener listener;
	private static String acceptTypes;
	private String url;
	private String currentUrl;
	private byte[] postData;
	private Hashtable headers;

	private boolean forceReload;
	private Thread thread;
	private boolean offline;
	private boolean noCache;

	// Used to track progress
	private int progress;
	private int progressMax;

	// List of active fetchers
	private static Vector activeFetchers = new Vector();

	// Start time used to check for excess hangs
	private long startTime;

	// Result of blocking fetches
	private ByteDataInput result;

	// Cached status code and status message
	private int statusCode;
	private String statusMessage;

	// Forwarding table of moved URLs
	private static Hashtable redirects;

	public ResourceFetcher(String url,
			byte[] postData,
			Hashtable headers,
			boolean forceReload,
			boolean offline,
			boolean noCache)
	{
		if (acceptTypes == null)
			loadRedirects();

		this.url = url;
		this.currentUrl = url;
		this.postData = postData;
		this.headers = headers;

		this.forceReload = forceReload;
		this.offline = offline;
		this.noCache = noCache;
	}

	// Fetch a resource and block, returning the result
	// The POST data and headers passed in are not used
	public static ByteDataInput fetchBlocking(String url, byte [] postData, Hashtable headers,
			boolean forceReload, boolean offline, boolean noCache)
	{
		ResourceFetcher fetcher = new ResourceFetcher(url, null, null,
				forceReload, offline, noCache);

		fetcher.listener = null;
		fetcher.run();

		return fetcher.result;
	}

	public final void startAsync()
	{
		try
		{
			fetch(true);
		}
		catch (Exception ignore)
		{
		}
	}

	public final ByteDataInput fetch(boolean async)
	{
		if (async)
		{
			thread = new Thread(this);
			thread.start();

			return null;
		}
		else
		{
			run();
			return result;
		}
	}

	// Cancels an active fetch in progress
	public final void cancel()
	{
		Thread t = thread;
		if (t != null)
		{
			synchronized (t)
			{
				t.notify();
			}

			thread = null;
		}

		listener = null;
	}

	// Wait for a non-blocking fetch to complete
	public final void waitForCompletion()
	{
		Thread t;
		while ((t = thread) != null)
		{
			synchronized (t)
			{
				try
				{
					t.wait(1000);
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}

	// Returns the URL being fetched, which may be different from original if there were redirects
	public final String getCurrentUrl()
	{
		return currentUrl;
	}

	// Allows the caller to modify the POST data before fetching
	public final void setPostData(byte[] postData)
	{
		this.postData = postData;
	}

	public final byte[] getPostData()
	{
		return postData;
	}

	public final Hashtable getHeaders()
	{
		if (headers == null)
			headers = new Hashtable();

		return headers;
	}

	public final int getStatusCode()
	{
		return statusCode;
	}

	public final String getStatusMessage()
	{
		return statusMessage;
	}

	// Sets the load listener
	public final void setListener(LoadListener listener)
	{
		this.listener = listener;
	}

	// Listener notification of fetch events

	private final void reportProgress(int value, int max)
	{
		if (listener != null)
		{
			progress = value;
			progressMax = max;

			listener.onProgress(value, max);
		}
	}

	private final void deliver(ByteDataInput data)
	{
		if (listener != null)
		{
			listener.onLoaded(this, data);
		}
	}

	private final void fail(Exception error)
	{
		if (listener != null)
		{
			listener.onFailed(this, error);
		}
	}

	// Removes this fetcher from the active list
	private void removeActive()
	{
		startTime = 0;
		activeFetchers.removeElement(this);
	}

	// Closes a stream and connection, ignoring errors
	private static void closeQuietly(InputStream stream, HttpConnection conn)
	{
		try { if (stream != null) stream.close(); } catch (Exception ignore) { }
		try { if (conn != null) conn.close(); } catch (Exception ignore) { }
	}

	// Checks for timed out fetches
	public static boolean checkTimeouts()
	{
		int max = activeFetchers.size();

		for (int i = max-1; i >= 0; i--)
		{
			ResourceFetcher fetcher = (ResourceFetcher)activeFetchers.elementAt(i);

			if (fetcher.startTime + 2 * 60 * 1000 < System.currentTimeMillis())
			{
				DebugLog.log("Fetcher: Throbber.run(): timed out:" + fetcher.url);

				fetcher.statusCode = 400;
				fetcher.fail(new IOException("Timed out..."));

				activeFetchers.removeElement(fetcher);
				fetcher.thread = null;
			}

			fetcher.reportProgress(fetcher.progress, fetcher.progressMax);
		}

		return (max > 0);
	}

	private static void loadRedirects()
	{
		// Compute the default accept types
		String types = "application/x-octet-stream,text/html,text/xml,text/plain,image/png";

		if (ImageElement.probeImageSupport())
			types += ",image/jpg,image/jpeg";

		types += ",*/*";
		acceptTypes = types;

		// Load redirects
		redirects = new Hashtable();

		RecordStore redirectStore = null;
		RecordEnumeration enumer = null;

		try
		{
			redirectStore = RecordStore.openRecordStore("moved", false);

			enumer = redirectStore.enumerateRecords(null, null, false);

			while (enumer.hasNextElement())
			{
				byte [] rawBytes = enumer.nextRecord();

				ByteDataInput input = new ByteDataInput(rawBytes);
				String url1 = WebUtil.readCharString(input);
				String url2 = WebUtil.readCharString(input);

				redirects.put(url1, url2);
			}
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			if (enumer != null)
			{
				try
				{
					enumer.destroy();
				}
				catch (Exception ignore)
				{
				}
			}

			if (redirectStore != null)
			{
				try
				{
					redirectStore.closeRecordStore();
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}

	// Main fetching logic here
	public final void run()
	{
		RecordCache cache = RecordCache.getInstance();
		InputStream stream;
		OutputStream os;
		ByteArrayOutputStream baos;

		String url = this.url;
		int sep;

		try
		{
			// Remove any reference to named anchors
			if ((sep = url.indexOf('#')) > 0)
			{
				url = url.substring(0, sep);
			}

			// The URL may undergo several redirects before arriving at the destination
			// The redirect depth is used to trap infinite redirects
			int depth = 5;

			do
			{
				// Check to see if a redirect was grabbed previously
				if (redirects.containsKey(url))
				{
					url = (String)redirects.get(url);
				}

				// Load a resource if this URL is referencing a resource
				if (url.startsWith("res://"))
				{
					String fileName = url.substring(6);

					if ((sep = fileName.indexOf('?')) > 0)
						fileName = fileName.substring(0, sep);

					stream = WebUtil.getResourceStream(fileName);

					if (stream != null)
					{
						result = new ByteDataInput(stream);

						statusCode = 200;
						statusMessage = "OK";
						deliver(result);
						return;
					}
					else
					{
						statusCode = 404;
						statusMessage = "Not found";

						fail(new Exception(this.url + " doesn't exist"));
						return;
					}
				}

				// Load from the local repository
				if (url.startsWith("widget://"))
				{
					if ((sep = url.indexOf('?')) > 0)
						url = url.substring(0, sep);

					byte [] fileBytes = WidgetManager.getInstance().getFile(url);

					if (fileBytes != null)
					{
						result = new ByteDataInput(fileBytes);

						statusCode = 200;
						statusMessage = "OK";
						deliver(result);
						return;
					}
					else
					{
						statusCode = 404;
						statusMessage = "Not found";

						fail(new Exception(url + " doesn't exist"));
						return;
					}
				}

				// Check for database urls
				if (url.startsWith("db://"))
				{
					WidgetDatabase base;
					WidgetInfo widget;
					String storeName, findName;
					ScriptValue row;
					int recordID;
					String propertyName, tempStr;

					if ((sep = url.indexOf('?')) > 0)
						url = url.substring(0, sep);

					// Find the start, widget, store name and property name
					if ((sep = url.indexOf('/', 5)) > 0)
					{
						storeName = url.substring(5, sep);

						// Find separator
						if ((sep = storeName.indexOf('@')) > 0)
						{
							findName = storeName.substring(sep+1);
							widget = WidgetManager.getInstance().findWidget(findName);

							storeName = storeName.substring(0, sep);
						}
						else
						{
							// Repository is at current widget
							widget = BrowserCanvas.getInstance().getCurrentWidget();
						}

						// Find the record ID
						if ((sep = url.indexOf('/', 6)) > 0)
						{
							int propertySep;

							if ((propertySep = url.indexOf('/', sep+1)) > 0)
							{
								tempStr = url.substring(sep+1, propertySep);
								url = url.substring(propertySep+1);
								recordID = Integer.parseInt(tempStr);

								base = new WidgetDatabase(widget).openStore(storeName, null, null);
								row = base.getRecord(recordID);
								base.close();

								try
								{
									propertyName = url;

									result = new ByteDataInput(((ScriptValue)row.getProperty(propertyName)).toBytes());

									statusCode = 200;
									statusMessage = "OK";
									deliver(result);
								}
								catch (Exception e)
								{
									statusCode = 404;
									statusMessage = "Not found";

									fail(e);
								}
							}
							else
							{
								recordID = Integer.parseInt(url.substring(sep+1));

								base = new WidgetDatabase(widget).openStore(storeName, null, null);
								row = base.getRecord(recordID);
								base.close();

								try
								{
									result = new ByteDataInput(row.toBytes());
									statusCode = 200;
									statusMessage = "OK";
									deliver(result);
								}
								catch (Exception e)
								{
									statusCode = 404;
									statusMessage = "Not found";

									fail(e);
								}
							}
						}
					}

					return;
				}

				ByteDataInput resourceData = null;
				long lastModified = 0, expires = 0;

				long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();

				// Check the cache to see if the resource was previously retrieved
				if (!noCache && postData == null)
				{
					PageRecord pageRecord = cache.get(url);

					if (pageRecord != null)
					{
						lastModified = pageRecord.timestamp;
						expires = pageRecord.size;
						resourceData = pageRecord.data;

						if (forceReload != true)
						{
							if (currentTime < expires)
							{
								result = resourceData;

								statusCode = 200;
								statusMessage = "OK";
								deliver(result);
								return;
							}
						}
					}
				}

				// Offline mode?
				if (offline)
				{
					if (resourceData != null)
					{
						result = resourceData;

						statusCode = 200;
						statusMessage = "OK";
						deliver(result);
						return;
					}
					else
					{
						statusCode = 404;
						statusMessage = "Not found";

						fail(new Exception("Offline mode"));
						return;
					}
				}

				// Load http or file
				reportProgress(0, 100);
				BusyState.setBusy(true);

				HttpConnection conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);

				conn.setRequestProperty("User-Agent", "Nokia6233/2.0");
				String userAgent;
				if ((userAgent = WidgetDatabase.getSetting("platform.user-agent", null)) == null)
					userAgent = "Nokia6233/2.0";
				conn.setRequestProperty("x-user-agent", userAgent);
				conn.setRequestProperty("x-build-type", "AppVendor");

				String sessionID;
				String host = conn.getHost();
				if (host != null)
					host = host.toLowerCase();
				boolean vendorHost = host != null && (host.equals("appvendor.example") || host.endsWith(".appvendor.example"));
				if (vendorHost)
				{
					if ((sessionID = WidgetDatabase.getSetting("platform.session", null)) != null)
						conn.setRequestProperty("Session", sessionID);

					conn.setRequestProperty("x-client-version", "MIDP/4.0.15");
				}

				conn.setRequestProperty("Accept", "*/*");

				// Was there a session cookie sent previously?
				String cookie = CookieManager.getInstance().getCookie(url);

				if (cookie != null && cookie.length() > 0)
				{
					conn.setRequestProperty("Cookie", cookie);
				}

				// Insert the If-Modified-Since if a cached record was retrieved
				if (forceReload != true && lastModified != 0)
				{
					String gmt = "GMT";
					String dateValue = WebUtil.formatHttpDate(lastModified, gmt);
					conn.setRequestProperty("If-Modified-Since", dateValue);
				}

				// Add any supplied header fields
				if (headers != null)
				{
					Enumeration headerKeys = headers.keys();
					String key;

					while (headerKeys.hasMoreElements())
					{
						key = (String)headerKeys.nextElement();
						conn.setRequestProperty(key, (String)headers.get(key));
					}
				}

				// Start the timeout if the request doesn't complete in a reasonable time
				startTime = System.currentTimeMillis();
				activeFetchers.addElement(this);

				AppController.instance.wakeThread();

				// If it's a POST, send the request this way, otherwise, assume GET
				if (postData != null)
				{
					String postType;

					conn.setRequestMethod(HttpConnection.POST);

					if (headers != null && headers.containsKey("Content-Type") == true)
						postType = (String)headers.get("Content-Type");
					else
						postType = "application/x-www-form-urlencoded";

					conn.setRequestProperty("Content-Type", postType);
					conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

					os = ((OutputConnection)conn).openOutputStream();
					os.write(postData);
					os.flush();
					os.close();
				}
				else
				{
					conn.setRequestMethod(HttpConnection.GET);
				}

				boolean permRedirect = false;
				String permUrl1 = null;

				// Retrieve the status code
				int rc;
				String responseMessage;

				try
				{
					rc = conn.getResponseCode();
					responseMessage = conn.getResponseMessage();
				}
				catch (Exception e)
				{
					removeActive();

					try
					{
						conn.close();
					}
					catch (Exception ignore)
					{
					}

					// If there is a cached record even though it's past the expiry time,
					// deliver that rather than not found
					if (resourceData != null)
					{
						result = resourceData;

						statusCode = 200;
						statusMessage = "OK";
						deliver(result);
						return;
					}

					statusCode = 400;
					statusMessage = e.getMessage();

					fail(e);
					return;
				}

				// Fetch session cookie
				sessionID = conn.getHeaderField("Session");

				if (vendorHost && sessionID != null)
				{
					sessionID = sessionID.trim();

					if (sessionID.length() > 0)
					{
						// Store the session value for future requests
						WidgetDatabase.setSetting("platform.session", sessionID);
					}
				}

				// Check all the headers to see if anything needs to be set
				int index = 0;
				String key;

				while ((key = conn.getHeaderFieldKey(index)) != null)
				{
					String value = conn.getHeaderField(index).trim();

					if (vendorHost && key.startsWith("x-set-"))
					{
						String name = key.substring(6);

						if (value.length() > 0)
						{
							if ("session".equals(name))
								WidgetDatabase.setSetting("platform.session", value);
							else
								WidgetDatabase.setSetting(name, value);
						}
						else
						{
							WidgetDatabase.removeSetting(name);
						}
					}
					else if ("set-cookie".equals(key.toLowerCase()))
					{
						if ((key = conn.getHeaderField(index)) != null)
						{
							// Save cookie to cookie manager
							CookieManager.getInstance().setCookie(key, url);
						}
					}

					index++;
				}

				// Reset the timeout, because at this point we've gotten a response
				startTime = System.currentTimeMillis();
				reportProgress(50, 100);

				this.statusCode = rc;
				this.statusMessage = responseMessage;

				switch (rc)
				{
					case HttpConnection.HTTP_OK:
					{
						int redirCount = 0;
						String redirStr = null;

						do
						{
							if ((redirStr = conn.getHeaderFieldKey(redirCount)) != null)
							{
								// Did we get a redirect?
								if ("redirect".equals(redirStr.toLowerCase()))
								{
									// Yes, we did, so rerun the fetch with the new URL
									String[] urlParts = WebUtil.parseUrl(url);
									url = conn.getHeaderField(redirCount);

									if (url.startsWith("/"))
										url = urlParts[0] + "://" + urlParts[1] + url;
									else
									{
										if (url.indexOf(":") < 0)
											url = urlParts[0] + "://" + urlParts[1] + urlParts[2] + "/" + url;
									}

									this.currentUrl = url;

									removeActive();

									conn.close();
									conn = null;
									depth--;

									// Stop scanning the headers
									break;
								}

								redirCount++;
							}
						} while (redirStr != null);

						if (conn == null)
						{
							// Check previous break
							break;
						}

						// Get response headers
						if (headers != null)
						{
							headers.clear();

							int headerCount = 0;
							String header;

							while ((header = conn.getHeaderFieldKey(headerCount)) != null)
							{
								String value = conn.getHeaderField(headerCount);
								headers.put(header.toLowerCase(), value);
								headerCount++;
							}
						}

						if (!noCache)
						{
							// Get last-modified
							try
							{
								lastModified = conn.getLastModified();
							}
							catch (Exception e)
							{
								lastModified = 0;
							}

							// Default to now
							if (lastModified == 0)
								lastModified = currentTime;

							// Check for normal expires header
							if (conn.getHeaderField("expires") != null)
							{
								try
								{
									expires = conn.getExpiration();
								}
								catch (Exception e)
								{
									expires = 0;
								}
							}
							else
							{
								String cacheControl = conn.getHeaderField("cache-control");

								// For images, default no expires field is one day
								if (url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg"))
									expires = currentTime + 24 * 60 * 60 * 1000;
								else
									expires = currentTime + 5 * 60 * 1000;

								if (cacheControl != null)
								{
									cacheControl = cacheControl.toLowerCase();

									if ("no-cache".equals(cacheControl) || "no-store".equals(cacheControl))
									{
										// Don't cache this record
										expires = 0;
									}
									else if (cacheControl.startsWith("max-age="))
									{
										expires = currentTime + WebUtil.parseDimension(cacheControl.substring(8), 0) * 1000L;
									}
								}
							}
						}

						String encoding = conn.getHeaderField("content-encoding");

						Runtime runtime = Runtime.getRuntime();
						runtime.gc();

						baos = new ByteArrayOutputStream();

						stream = ((InputConnection)conn).openInputStream();

						int length = (int)((ContentConnection)conn).getLength();
						int totalRead = 0, readCount = 0;
						byte[] buffer;

						try
						{
							buffer = new byte[1024];

							while (readCount >= 0 && (length <= 0 || (length > 0 && baos.size() < length)))
							{
								readCount = stream.read(buffer);

								if (readCount > 0)
								{
									baos.write(buffer, 0, readCount);
									totalRead += readCount;

									// Reset the timeout since we received data
									startTime = System.currentTimeMillis();

									if (length > 0)
									{
										reportProgress(totalRead, length);
									}
									else
									{
										reportProgress(totalRead, -1);
									}
								}
							}
						}
						catch (Exception ex)
						{
							closeQuietly(stream, conn);
							throw ex;
						}
						catch (OutOfMemoryError oome)
						{
							// The array goes out of scope prematurely to gain space
							// before calling the gc
							buffer = null;
							runtime.gc();
							closeQuietly(stream, conn);

							statusMessage = "Too large";

							throw new Exception("Too large");
						}

						stream.close();

						// Decompress the stream if it's compressed
						try
						{
							buffer = baos.toByteArray();

							if (encoding != null)
							{
								if (encoding.indexOf("gzip") >= 0)
								{
									if (buffer.length > 0)
										buffer = Decompressor.gunzip(buffer);
								}
							}
						}
						catch (OutOfMemoryError oome)
						{
							runtime.gc();
							closeQuietly(null, conn);

							statusMessage = "Too large";

							throw new Exception("Too large");
						}

						removeActive();

						// Add it to the cache if it hasn't already expired
						if (!noCache)
						{
							// Don't cache a POST
							if (	postData == null &&
									expires != 0 &&
									expires > lastModified &&
									currentTime < expires)
							{
								cache.put(url, lastModified, expires, buffer);
							}
							else
								cache.remove(url);
						}

						conn.close();
						result = new ByteDataInput(buffer);

						deliver(result);
						return;
					}

					case HttpConnection.HTTP_NO_CONTENT:
						removeActive();

						conn.close();

						result = new ByteDataInput();
						deliver(result);
						return;

					case HttpConnection.HTTP_MOVED_PERM:
						permRedirect = true;
						permUrl1 = url;

					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
					{
						depth--;

						int redirCount = 0;
						String redirStr = null;

						do
						{
							if ((redirStr = conn.getHeaderFieldKey(redirCount)) != null)
							{
								// Did we get the location header?
								if ("location".equals(redirStr.toLowerCase()))
								{
									// Yes, we did, so follow it; permanent moves are
									// added to the redirect table below
									String [] urlParts = WebUtil.parseUrl(url);
									url = conn.getHeaderField(redirCount);

									if (url.startsWith("/"))
										url = urlParts[0] + "://" + urlParts[1] + url;
									else
									{
										if (url.indexOf(":") < 0)
											url = urlParts[0] + "://" + urlParts[1] + urlParts[2] + "/" + url;
									}

									break;
								}

								redirCount++;
							}
						} while (redirStr != null);

						this.currentUrl = url;

						removeActive();
						conn.close();

						if (permRedirect == true)
						{
							// Add it to the redirect pool
							redirects.put(permUrl1, url);

							// Update the store
							RecordStore store = null;

							try
							{
								store = RecordStore.openRecordStore("moved", true);

								ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos1);

								WebUtil.writeString(dos, permUrl1);
								WebUtil.writeString(dos, url);

								byte [] buffer = baos1.toByteArray();

								store.addRecord(buffer, 0, buffer.length);
							}
							catch (Exception ignore)
							{
							}
							finally
							{
								if (store != null)
								{
									try
									{
										store.closeRecordStore();
									}
									catch (Exception ignore)
									{
									}
								}
							}
						}

						break;
					}

					// Not modified since last request so retrieve cached version
					case HttpConnection.HTTP_NOT_MODIFIED:
						removeActive();

						try
						{
							lastModified = conn.getLastModified();
						}
						catch (Exception e)
						{
							lastModified = 0;
						}

						// Default to now
						if (lastModified == 0)
							lastModified = currentTime;

						String cacheControl;

						// Check for normal expires header
						if (conn.getHeaderField("expires") != null)
						{
							try
							{
								expires = conn.getExpiration();
							}
							catch (Exception e)
							{
								expires = 0;
							}
						}
						else
						{
							cacheControl = conn.getHeaderField("cache-control");

							// For images, default no expires field is one day
							if (url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg"))
								expires = currentTime + 24 * 60 * 60 * 1000;
							else
								expires = currentTime + 5 * 60 * 1000;

							if (cacheControl != null)
							{
								cacheControl = cacheControl.toLowerCase();

								if ("no-cache".equals(cacheControl) || "no-store".equals(cacheControl))
								{
									// Don't cache this record
									expires = 0;
								}
								else if (cacheControl.startsWith("max-age="))
								{
									expires = currentTime + WebUtil.parseDimension(cacheControl.substring(8), 0) * 1000L;
								}
							}
						}

						conn.close();

						// Update the record timestamp
						cache.put(url, lastModified, expires, resourceData.data);
						result = resourceData;

						deliver(result);
						return;

					default:
						removeActive();

						// For all other status codes report a failure
						conn.close();
						fail(new Exception("(" + rc + ") Failed to load " + url));
						return;
				}
			}
			while (depth >= 0);

			// Too many redirects
			statusCode = 400;
			fail(new Exception("Failed to load " + url + ", too many redirects"));
		}
		catch (Exception e)
		{
			statusCode = 400;
			fail(e);
		}
		finally
		{
			removeActive();
			thread = null;
			BusyState.setBusy(false);
		}
	}
}
