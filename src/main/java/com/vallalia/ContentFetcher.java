/*
 * Fetches pages for a browser screen on one background thread, either from what is already held
 * locally or by posting a batch of binary messages to the service and parsing the framed reply.
 * enqueue accepts a request and starts the worker, and run picks between a page already parsed in
 * memory, a stored reply replayed through readResponse, and sendRequest over HTTP. A reply is a
 * run of parts, each a long id, a UTF signature, a long length and a body; readResponse dispatches
 * them and processPart parses markup documents and images. Matching parts are re-framed and saved
 * under the page url or the shared "applications" and "skin" keys. requestQueue is the lock shared
 * by the worker and callers, and the request's cancelled flag stops reading and silences listener
 * callbacks.
 */
package com.vallalia;

import app.core.DebugConsole;
import app.core.HttpPostConnection;
import app.core.RecordStorage;
import app.ui.BitmapImage;

import com.vallalia.net.message.outgoing.ClientInfoMessage;
import com.vallalia.net.message.outgoing.ExtraParamsMessage;
import com.vallalia.net.message.outgoing.LoginMessage;
import com.vallalia.inflate.InflateInputStream;
import com.vallalia.markup.PageDocument;
import com.vallalia.markup.VallaliaMLParser;
import com.vallalia.markup.SquareNode;
import com.vallalia.markup.TabNode;
import com.vallalia.message.Message;
import com.vallalia.message.MessageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Responsibility:
// Prepare a request to fetch content for a url,
// insert the request in the queue, make sure a
// worker thread is running, store in cache and
// update EntryCache
// Interacts with:
// BrowserScreen, HttpPostConnection, ContentStore, EntryCache
public final class ContentFetcher implements Runnable
{
	private HttpPostConnection httpClient;
	/**
	 * 1 while the worker loop in run is active and 0 otherwise; cancelCurrent also drops it to 0.
	 */
	private int state;
	private PageEntry currentRequest;
	private Vector requestQueue;
	private Thread worker;
	private int canvasWidth, canvasHeight;
	private int squareSize;
	private int gridColumns, gridRows;
	private int iconSize;
	/**
	 * True while run is handling a request; enqueue refuses new work while it is set.
	 */
	private boolean busy = false;
	private BrowserScreen listener;
	private ServiceEntry[] menuItems;
	private ContentStore responseCache;
	private EntryCache pageIndex;
	/**
	 * Lets only the first markup part of a reply set the fetcher-wide cacheNoStore and expiresAt.
	 */
	private boolean awaitingFirstPart;
	private boolean cacheNoStore;
	private long expiresAt;
	/**
	 * Set by processPart from the latest markup part's url; they pick which buffer readResponse
	 * copies each later part into.
	 */
	private boolean applicationsPage, skinPage;
	/**
	 * Parallel vectors of part urls and their parsed documents or images, handed to pageIndex once
	 * a reply reaches EOS.
	 */
	private Vector cachedNames;
	private Vector cachedObjects;
	/**
	 * Set once an applications or skin document has been parsed, so run and sendRequest need not
	 * replay those stored replies again.
	 */
	private boolean applicationsLoaded = false;
	private boolean skinLoaded = false;
	private String userId = "INVALID";
	/**
	 * The configured endpoint; activeAddress is where requests are actually posted and can be
	 * redirected by a SERVICEADDRESS part.
	 */
	private String serviceAddress = "";
	private String activeAddress = "";
	private BrowsingHistory referrerSource;
	private String uid;
	/**
	 * Counts sendRequest calls since the last setUid; while it is 0 the skin and applications are
	 * requested even if stored.
	 */
	private int requestCount = 0;
	private String deviceModel = "";
	
	public ContentFetcher(RecordStorage rs, BrowserScreen listener, BrowsingHistory referrerSource, String userId, String deviceModel, int pageCacheSize)
	{
		this.listener = listener;
		this.responseCache = new ContentStore(rs);
		this.pageIndex = new EntryCache();
		this.pageIndex.setCapacity(pageCacheSize);
		this.requestQueue = new Vector();
		this.referrerSource = referrerSource;
		this.state = 0;
		// An empty id keeps the "INVALID" default.
		if(!userId.equals(""))
		{
			this.userId = userId;
		}
		this.deviceModel = deviceModel;
		httpClient = new HttpPostConnection();
	}

	public final void updateActiveAddress()
	{
		// Undoes any redirect made by a SERVICEADDRESS part; while the two addresses match,
		// sendRequest puts a login message first.
		this.activeAddress = this.serviceAddress;
	}
	
	public final void setServiceAddress(String url)
	{
		this.serviceAddress = url;
		updateActiveAddress();
	}
	
	public final String getServiceAddress()
	{
		return this.serviceAddress;
	}

	public final void setUid(String uid)
	{
		this.uid = uid;
		// Resetting the count makes the next request ask for skin and applications again under the
		// new uid.
		this.requestCount = 0;
	}

	public final void cancelCurrent()
	{
		synchronized(requestQueue)
		{
			if(currentRequest != null)
			{
				// The flag is polled by readResponse between chunks and by the listener callbacks;
				// busy is cleared here so enqueue can accept a new request even before the worker
				// has unwound.
				currentRequest.cancelled = true;
				listener.onRequestCancelled();
				state = 0;
				busy = false;
			}
		}
	}
	
    public final boolean isRunning()
    {
		if(state == 1)
		{
    		return true;
		}
        return false;
    }    

	private static boolean isHomeUrl(String url)
	{
		// Matches a url holding "vallalia:home" but not "vallalia:home:"; "vallalia:home" gives
		// true, "vallalia:home:news" gives false.
		if(url.indexOf("vallalia:home") < 0 
			|| (url.indexOf("vallalia:home:") >= 0))
		{
			return false;
		}
		return true;
	}
	
	public static boolean isApplicationsUrl(String url)
	{
		if(url.toLowerCase().indexOf("applications.action") >= 0)
		{
			return true;
		}
		return false;
	}

	public static boolean isSkinUrl(String url)
	{
		if(url.toLowerCase().indexOf("skin.action") > 0)
		{
			return true;
		}
		return false;
	}

	public final void saveCache()
	{
		responseCache.save();
	}
	
	public final ContentStore getResponseCache()
	{
		return responseCache;
	}

	public final EntryCache getPageIndex()
	{
		return pageIndex;
	}

	public final void setGridLayout(int canvasWidth, int canvasHeight, int squareSize, int gridColumns, int gridRows, int iconSize)
	{
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.squareSize = squareSize;
		this.gridColumns = gridColumns;
		this.gridRows = gridRows;
		this.iconSize = iconSize;
	}

    /**
     * A request is dropped without notice when one is already waiting or one is in progress.
     */
    public final void enqueue(PageEntry e)
    {
        synchronized(requestQueue)
        {
        	// allow only 1 new request to be waiting
        	boolean added = false;
        	if(requestQueue.size() <= 0 && !busy)
        	{
	            requestQueue.addElement(e);
            	added = true;
			}
            // The worker clears its own reference under the same lock just before it exits, so a
            // request added after that starts a fresh thread.
            if (added && worker == null)
            {
                worker = new Thread(this);
                worker.start();
            }
        }
    }
    
    public final void run()
    {
		state = 1;
        while (true)
        {
            synchronized(requestQueue)
            {
                // The check and the clearing of worker happen under the queue lock, so enqueue
                // cannot add a request that no thread will pick up.
                if (requestQueue.size() <= 0)
                {	
                	worker = null;
                    break;
                }
                currentRequest = (PageEntry)requestQueue.elementAt(0);
                requestQueue.removeElementAt(0);
            }
			busy = true;
			state = 1;
			int checkpoint = 1;
            try 
            {
            	// Cancellation is per request: a cancel made before this point does not carry over
            	// to the next request.
            	currentRequest.cancelled = false;
            	cacheNoStore = false;
            	expiresAt = 0;
            	checkpoint = 2;
            	if((currentRequest.flags & 2) != 0)
        		{
        			cacheNoStore = true;
        		}
            	checkpoint = 3;
            	if(!currentRequest.cancelled)
            	{
            		listener.beginPageLoad();
            	}
            	checkpoint = 4;
				// A page already parsed in memory is used only when its stored reply also passes
				// canServeFromCache and both shared entries are stored.
				boolean cachedContent = canServeFromCache() && pageIndex.contains(currentRequest.url) && isApplicationsCached() && isSkinCached();
				if(cachedContent)
	            {
					checkpoint = 5;
	            	currentRequest.resolvedUrl = currentRequest.url;
					// Rebuilds the page from parsed objects held in pageIndex, without reading any
					// bytes.
					pageIndex.restore(currentRequest.direction, currentRequest.url, listener);
					if(!applicationsLoaded)
					{
						loadFromCache("applications", false);
					}
					if(!skinLoaded)
					{
						loadFromCache("skin", false);
					}
					checkpoint = 6;
	            }
	            else if(canServeFromCache())
	            {
					checkpoint = 7;
	            	// Replays the stored reply through readResponse with saving turned off, so
	            	// parts are parsed again but not written back.
	            	loadFromCache(currentRequest.url, true);
					if(!applicationsLoaded)
					{
						loadFromCache("applications", false);
					}
					if(!skinLoaded)
					{
						loadFromCache("skin", false);
					}
					checkpoint = 8;
	            }
	            else
	            {
	            	checkpoint = 9;
	            	sendRequest();
	            	checkpoint = 10;
	            }
	            if(currentRequest.callback != null)
	            {
	            	currentRequest.callback.onComplete();
	            }
				checkpoint = 11;
	            // The flag passed on is true only for a reply that neither came from the cache nor
	            // was marked cache-only by a CACHE-ONLY part attribute.
	            boolean clearInputBuffer = !currentRequest.fromCache && !currentRequest.cacheOnly;
				checkpoint = 12;
				if(!currentRequest.cancelled)
				{
					// A redirect counts too: the request is home if either the asked-for url or
					// the first part's url is a home url.
					currentRequest.isHome = isHomeUrl(currentRequest.url) || (currentRequest.resolvedUrl != null && isHomeUrl(currentRequest.resolvedUrl));
		            listener.queueNavigation(currentRequest.direction, currentRequest.resolvedUrl, currentRequest, clearInputBuffer);
				}
			}
            catch (Exception e)
            {
            	e.printStackTrace();
            	if(!currentRequest.cancelled)
            	{
            		// The message carries the number of the last checkpoint passed, showing which
            		// step of the request failed.
            		listener.onNetworkError("dbgNo:" + checkpoint + e);
				}
            }
            catch (Throwable t) // Insufficient memory will cause an exception be thrown here
            {
            	listener.appendMessage("Out of memory");
            	listener.removeImages();
	            // Navigation still goes ahead after images are dropped, with the input buffer
	            // cleared, so the screen is not left waiting.
	            listener.queueNavigation(currentRequest.direction, currentRequest.resolvedUrl, currentRequest, true);
	        }
			busy = false;
        }
        state = 0;
    }
    
	private boolean isSkinCached()
	{
		return responseCache.contains("skin");
	}

	private boolean isApplicationsCached()
	{
		return responseCache.contains("applications");
	}

    private boolean canServeFromCache()
    {
		// Flag bit 2 set on the request turns off all cache use.
		boolean httpCaching = ((currentRequest.flags & 2) == 0);
		boolean inCache = responseCache.contains(currentRequest.url);
		boolean validCache = responseCache.isValid(currentRequest.url);
		// An invalid cache entry is only accepted when flag 1 is set
		if((!validCache) && ((currentRequest.flags & 1) == 0))
		{
			validCache = false;
		}
		else
		{
			validCache = true;
		}
		
		// Besides a usable entry for the page itself, stored skin and applications replies are
		// needed, because the cached paths only replay them and never fetch them.
		if(
			httpCaching		
   	    	&& (inCache && validCache)
		   	&& isApplicationsCached() && isSkinCached()
		)
		{
	      	return true;
		}
		return false;
    }
    
    private void sendRequest() throws Exception
    {
    	DebugConsole.log("---------------------------------------+");
    	// Each step appends a letter, and both finally blocks log the string to show how far the
    	// request got.
    	String checkpoint = "A";
    	boolean fetchedSkin;
    	boolean fetchedApplications;
    	Vector requests;
		try
		{
	        // Skin and applications are requested when not cached or on the first request
	        fetchedSkin = !isSkinCached() || requestCount == 0;
	        fetchedApplications = !isApplicationsCached() || requestCount == 0;
        	checkpoint += "B";
            // --- Prepare request
			responseCache.markUsed(currentRequest.url);
        	checkpoint += "C";
	        requests = new Vector();
			DebugConsole.log("REQUEST: " + gridColumns + "," + gridRows + "," + squareSize);

			// While no SERVICEADDRESS redirect is in effect, or after a LOGINFAULT reset, each
			// batch begins with a login message for the current uid.
			if(this.serviceAddress.equals(this.activeAddress))
			{
				LoginMessage loginMessage = new LoginMessage(uid);
				loginMessage.setMobileClient(true);
				requests.addElement(loginMessage);
			}
	        checkpoint += "D";
	        // Kinds 1 and 2 also send display size, the three frame values, platform and locale;
	        // kind 0 omits this.
	        if(currentRequest.kind != 0)
	        {
				int s = FrameTable.normalFrames[0].getValue();
			    int m = FrameTable.normalFrames[1].getValue();
				int l = FrameTable.normalFrames[2].getValue();
				ClientInfoMessage infoMsg = new ClientInfoMessage();
		        infoMsg.setDisplayHeight(canvasHeight);
		        infoMsg.setDisplayWidth(canvasWidth);
		        infoMsg.setFontSmall(s);
		        infoMsg.setFontMedium(m);
		        infoMsg.setFontLarge(l);
				infoMsg.setPlatform(deviceModel);
		        infoMsg.setLocale("SE-se");
		        infoMsg.setKeytableRequested(true);
	        	requests.addElement(infoMsg);
			}
        	checkpoint += "E";
	        ExtraParamsMessage e = null;
            // Kind 0 is a share request with url and description, kind 1 a square grid request for
            // the url, and kind 2 a form post built from the request's fields.
            switch(currentRequest.kind)
    		{
            case 0:
				e = new ExtraParamsMessage();
        		e.setMessageType(currentRequest.url);
        		e.putParam("squaceshareurl", currentRequest.shareUrl);
				e.putParam("squacesharedescription", currentRequest.description);
				e.putParam("rich-dimensions", canvasWidth + "x" + canvasHeight);
    	    	break;

    		case 1:
    		{
    			e = buildSquareRequest(currentRequest.url, squareSize, gridColumns, gridRows);
	       		break;
	    	}
    		case 2:
    		{
    			e = buildFormRequest();
    			break;
        	}
    		}
			checkpoint += "F";
			e.putParam("referring-url", referrerSource.getCurrentUrl());
	        requests.addElement(e);
			checkpoint += "G";
			
			if(fetchedSkin)
			{
				requests.addElement(buildSquareRequest("vallalia:skin", squareSize, gridColumns, gridRows));
			}
			checkpoint += "H";
			
			if(fetchedApplications)
			{
				// Applications and promotion ask for a 32x1 grid no matter what the screen grid
				// is.
				requests.addElement(buildSquareRequest("vallalia:apps", squareSize, 32, 1));
			}
			checkpoint += "I";
			e = buildSquareRequest("vallalia:promotion", squareSize, 32, 1);
			checkpoint += "J";
	        requests.addElement(e);
			requestCount++;
		}
		finally
		{
			DebugConsole.log("OTA result" + checkpoint);
		}

		try
		{
	        byte[] ba = serializeRequests(requests);
	        // Content-Length is taken from the serialized body, which is built whole in memory
	        // before posting.
	        String[][] headers = new String[][]{
		        {"Content-Type", "application/octet-stream"}
		        ,{"Content-Length", ba.length + ""}
		        ,{"Connection", "close"}
		        ,{"X_VALLALIA_VERSION", "0.6.1"}
		        ,{"X_VALLALIA_SERVICEADDRESS", serviceAddress}
	    	};
			checkpoint += "K";
			DebugConsole.startTimer();
			// The post goes to activeAddress, while the configured serviceAddress is sent along as
			// a header.
			DataInputStream input = httpClient.post(activeAddress, headers, ba);
			DebugConsole.log("Getting Adress: " + currentRequest.url);
	        DebugConsole.log("2-3: " + DebugConsole.getElapsedTime());
	        int size = httpClient.getContentLength();
			checkpoint += "L";
			// A reply without a positive length is treated as a failure, since readResponse uses
			// it to bound each part and to report progress.
			if(size <= 0)
			{
				throw new Exception("Http error getContentLength():" + size);
			}
			// Network replies are saved to the cache and report progress.
			readResponse(input, httpClient.getContentLength(), true, true);
	        DebugConsole.log("2-5: " + DebugConsole.getElapsedTime() + " DataSize:" + size);
			checkpoint += "M";
	        String serverHeader = httpClient.getServerHeader();
	        if(serverHeader != null)
	        {
				DebugConsole.log("Server Messure Points");
	        	DebugConsole.log(serverHeader);
	        }
	        
			checkpoint += "N";
			// Skin or applications that were stored but not asked for this time are replayed from
			// the cache unless already parsed.
			if(!fetchedSkin && !skinLoaded)
			{
				loadFromCache("skin", false);
			}
			checkpoint += "O";		
			if(!fetchedApplications && !applicationsLoaded)
			{
				loadFromCache("applications", false);
			}
			checkpoint += "P";		
		} catch(SecurityException ex) {
			listener.onAccessDenied();
			return;
		} finally {
			// Runs on every exit, including errors, so the connection is closed before the next
			// request.
			httpClient.disconnect();
			DebugConsole.log("------------------OTA end:" + checkpoint);
		}
	}
	
	private void loadFromCache(String cacheName, boolean showProgress)
	{
		// A missing entry is skipped silently and nothing is parsed.
		if(!responseCache.contains(cacheName))
		{
			return;
		}
		InputStream is = null;
		try
		{
			is = responseCache.openStream(cacheName);
			// Stored replies keep the part framing that readResponse expects, so the same parser
			// serves both the cache and the network; saveCache false keeps the replay from writing
			// the entry back.
			readResponse(new DataInputStream(is), responseCache.getLength(cacheName), false, showProgress);
		}
		catch(Exception ex)
		{
			// Read or parse errors of a stored entry are logged and swallowed, so a bad entry does
			// not fail the whole request.
			System.out.println("Cache Error: " + cacheName);
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception ex)
				{
				}
			}
		}
	}

	private ExtraParamsMessage buildSquareRequest(String url, int squareSize, int gridCols, int gridRows)
	{
		ExtraParamsMessage e;
		e = new ExtraParamsMessage();
		e.setMessageType(url);
		e.putParam("GridSize", gridCols + "x" + gridRows);
		e.putParam("square-dimensions", squareSize + "x" + squareSize);
		e.putParam("rich-dimensions", canvasWidth + "x" + canvasHeight);
		e.putParam("icon-dimensions", iconSize + "x" + iconSize);
		// The promotion grid is always one row of the given column count.
		e.putParam("PromoGridSize", gridCols + "x" + "1");
		return e;
	}
	
	private ExtraParamsMessage buildFormRequest()
	{
		ExtraParamsMessage e;
		e = new ExtraParamsMessage();
		e.setMessageType(currentRequest.url);
		e.putParam("x_vallalia_form_url", currentRequest.formUrl);
		e.putParam("x_vallalia_form_method", currentRequest.formMethod);
		// Each form field becomes its own parameter, with the field name after the prefix; the
		// order follows the Hashtable's enumeration.
		Enumeration keys = currentRequest.formItems.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String value = (String)currentRequest.formItems.get(key);
			e.putParam("x_vallalia_form_item_" + key, value);
		}
		e.putParam("GridSize", gridColumns + "x" + gridRows);
		e.putParam("square-dimensions", squareSize + "x" + squareSize);
		e.putParam("rich-dimensions", canvasWidth + "x" + canvasHeight);
		e.putParam("icon-dimensions", iconSize + "x" + iconSize);
		return e;
	}

    private static byte[] serializeRequests(Vector requests) throws MessageException, IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);
		for(int i=0;i<requests.size();i++)
		{
			((Message)requests.elementAt(i)).write(daos);
		}
        // Write EOS
		daos.writeLong(-1L);
        daos.writeUTF("EOS");
        daos.writeLong(0);
		daos.flush();
		byte[] ba = baos.toByteArray();
		baos.close();
		daos.close();
		return ba;
    }
    
	private void readResponse(DataInputStream input, int contentLength, boolean saveCache, boolean showProgressInTitle) throws IOException
	{
        int totalRead = 0;
        long requestId = 0;
		String signature = null;
		boolean processed = true;
		
		ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
		DataOutputStream contentWriter = new DataOutputStream(contentStream);
		ByteArrayOutputStream appLauncherStream = new ByteArrayOutputStream();
		DataOutputStream appLauncherWriter = new DataOutputStream(appLauncherStream);
		ByteArrayOutputStream skinStream = new ByteArrayOutputStream();
		DataOutputStream skinWriter = new DataOutputStream(skinStream);
		boolean storeInCache = saveCache;
		
		// Starts from the request's flag bit 2; processPart can then only add no-store, never take
		// it away.
		cacheNoStore = (currentRequest.flags & 2) != 0;
		awaitingFirstPart = true;
		applicationsPage = false;
		skinPage = false;
		cachedNames = new Vector();
		cachedObjects = new Vector();
    	boolean eos = false;
		try
		{
		while(!eos)
		{
			// Reset for each part; the signatures that must not be replayed later clear it again
			// below.
			storeInCache = true;
			requestId = input.readLong();
			signature = input.readUTF();
			long length = input.readLong();
			// A single part can never be longer than the whole reply, so a corrupt length is
			// rejected before the buffer is allocated.
			if(length < 0 || length > contentLength)
			{
				throw new IOException("Invalid part length: " + length);
			}
			byte[] ba = new byte[(int)length];

			int sum = 0;
			while(sum < length)
			{
				// Reads at most 4096 bytes at a time so progress can be reported and cancellation
				// checked between chunks.
				int c = Math.min(4096, (int)(length - sum));
				input.readFully(ba, sum, c);
				sum += c;
				totalRead += c;
				if(!currentRequest.cancelled && showProgressInTitle)
				{
					listener.showProgress(totalRead, contentLength);
				}
				if(currentRequest.cancelled)
				{
					System.out.println("Interrupted in READ...");
					// On cancel nothing read so far is stored and pageIndex is not updated.
					return;
				}
			} 

			if("DATA".equals(signature))
			{
				processed = processPart(ba); 
				if(!processed)
				{
					// processPart returns false only for an EXPECT-CHUNK part; the reply is then
					// not saved, though later parts are still read.
					saveCache = false;
				}
			}
			else if("ZDATA".equals(signature))
			{
				// The inflated part is kept with signature DATA and its new length, so a cached
				// copy replays as plain DATA without inflating again.
				ba = inflate(ba);
				signature = "DATA";
				if(ba == null)
				{
					// A part that fails to inflate is skipped and not copied into any cache
					// buffer.
					continue;
				}
				length = ba.length;
				processPart(ba);
			}
			else
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(ba);
				DataInputStream dais = new DataInputStream(bais);
	
				if("EOS".equals(signature))
				{
					eos = true;
				}
				else if("MAINMENU".equals(signature))
				{
					readMenu(dais);
				}
				else if("UMCUUID".equals(signature))
				{
					String userId = dais.readUTF();
					listener.updateUserId(userId);
					// The user id reply is acted on now and never replayed from the cache.
					storeInCache = false;
				}
				else if("LOGINFAULT".equals(signature))
				{
					System.out.println("LOGIN FAULT!!!");
					storeInCache = false;
					updateActiveAddress();
					synchronized(requestQueue)
				    {
	                	// Puts the same request back at the head of the queue; with activeAddress
	                	// reset, run's loop sends it again with a login message first.
	                	requestQueue.insertElementAt(currentRequest, 0);
	            	}
				}
				else if("EXTURL".equals(signature))
				{
					String url = dais.readUTF();
					if(!currentRequest.cancelled)
					{
	            		listener.openExternalUrl(url);
					}
				}
				else if("MESSAGE".equals(signature))
				{
					String senderId = dais.readUTF();
					String msg = dais.readUTF();
					if(!currentRequest.cancelled)
					{
	            		listener.appendMessage(msg);
					}
					storeInCache = false;
				}
				else if("POPUP".equals(signature))
				{
					String msg = dais.readUTF();
					if(!currentRequest.cancelled)
					{
	            		listener.appendMessage(msg);
					}
					storeInCache = false;
				}
				else if("NOTICE".equals(signature))
				{
					// Notices are passed on only while saving is on, so replaying a stored reply
					// does not raise them again.
					if(saveCache)
					{
						String appId = dais.readUTF();
						int attributes = dais.readInt();
						Hashtable h = new Hashtable();
						for(int i=0;i<attributes;i++)
						{
							String attr = dais.readUTF();
							String value = dais.readUTF();
							h.put(attr, value);
						}
						listener.handleAppData(appId, h);
					}
				}
				else if("SERVICEADDRESS".equals(signature))
				{
					this.activeAddress = dais.readUTF();
					storeInCache = false;
				}
				else if("KEYTABLE".equals(signature))
				{
					int keyTableSize = dais.readInt();
					for(int i=0;i<keyTableSize;i++)
					{
						// Keys and values are upper-cased, so "hasJogDial" with "true" also
						// enables the jog dial; other keys are read and ignored.
						String k = dais.readUTF().toUpperCase();
						String v = dais.readUTF().toUpperCase();
						if("HASJOGDIAL".equals(k))
						{
							if("TRUE".equals(v))
							{
								listener.setJogdialAvailable(true);
							}
						}
					}
				}
				bais.close();
			}
			
			// Each kept part is written back in the same id, signature, length and body framing,
			// choosing the buffer from the latest markup part; an image that follows an
			// applications document therefore goes with it.
			if(saveCache && storeInCache)
			{
	    		if(applicationsPage)
	    		{
	    			appLauncherWriter.writeLong(requestId);
	    			appLauncherWriter.writeUTF(signature);
	    			appLauncherWriter.writeLong(length);
	    			appLauncherWriter.write(ba);
	    		}
	    		else if(skinPage)
	    		{
	    			skinWriter.writeLong(requestId);
	    			skinWriter.writeUTF(signature);
	    			skinWriter.writeLong(length);
	    			skinWriter.write(ba);
	    		}
	    		else
				{
					contentWriter.writeLong(requestId);
					contentWriter.writeUTF(signature);
					contentWriter.writeLong(length);
					contentWriter.write(ba);
				}
			}
			continue;
		}
		}
		catch(EOFException ex)
		{
			// A reply cut off before its EOS is not kept as if it were whole.
			saveCache = false;
		}
	
		if(saveCache)
		{
			// Stored under the first part's url, so a redirected page is cached under where it was
			// resolved to.
			if(currentRequest.resolvedUrl != null)
			{
				responseCache.store(currentRequest.resolvedUrl, currentRequest.resolvedTitle, contentStream.toByteArray(), cacheNoStore, expiresAt);
			}
	
			byte[] apps = appLauncherStream.toByteArray();
			if(apps.length > 0)
			{
				responseCache.store("applications", "applications", apps, false, 0);
			}
		}
		
		byte[] skinContent = skinStream.toByteArray();
		if(skinContent.length > 0)
		{
			responseCache.store("skin", "skin",	skinContent, false, 0);	
		}
		
		// Parsed objects are indexed only for a reply read through to EOS whose last markup part
		// was neither applications nor skin.
		if(eos && !applicationsPage && !skinPage && currentRequest.resolvedUrl != null)
		{
			pageIndex.put(currentRequest.resolvedUrl, cachedNames, cachedObjects);
		}
						
		contentStream.close();
		appLauncherStream.close();
	}

	// Copies the part header as is and inflates the compressed body; returns null on failure
	private byte[] inflate(byte[] ba)
	{
		byte[] inflated = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(ba);
			DataInputStream dais = new DataInputStream(bais);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			// The url, title and attribute pairs are copied unchanged, so the result has the same
			// layout as a DATA part and processPart can read it directly.
			String url = dais.readUTF();
			String title = dais.readUTF();
			daos.writeUTF(url);
			daos.writeUTF(title);
			
			int params = dais.readInt();
			daos.writeInt(params);
			for(int i=0;i<params;i++)
			{
				String k = dais.readUTF();
				String v = dais.readUTF();
				daos.writeUTF(k);
				daos.writeUTF(v);
			}

			// Only the bytes after the header are compressed; the wrapper reads on from where the
			// header copy stopped in bais.
			InflateInputStream is = new InflateInputStream(bais);
			// Finally copy all and return
			copyStream(is, daos);
			inflated = baos.toByteArray();
			bais.close();
			daos.close();
		}
		catch(Exception ex)
		{
			// TODO: Unhandled
		}
		return inflated;
	}
	
	public final ServiceEntry[] getMenuItems()
	{
		return menuItems;
	}

	private void readMenu(DataInputStream dais) throws IOException
	{
		int nItems = dais.readInt();
		// Each MAINMENU part replaces the whole menu rather than adding to it.
		menuItems = new ServiceEntry[nItems];
		for(int i=0;i<nItems;i++)
		{
			int id = dais.readInt();
			int parentId = dais.readInt();
			String desc = dais.readUTF();
			String name = dais.readUTF();
			String type = dais.readUTF();
			String shortName = dais.readUTF();
			String classname = dais.readUTF();
			boolean selected = dais.readBoolean();
			int matches = dais.readInt();
			menuItems[i] = new ServiceEntry(this);
			menuItems[i].caption = desc;
			// The short name, when present, is preferred as the link; otherwise the full name is
			// used.
			if(shortName != null && shortName.length() > 0)
			{
				menuItems[i].link = shortName;
			}
			else
			{
				menuItems[i].link = name;
			}
			menuItems[i].id = id;
			menuItems[i].parentId = parentId;
			// Items whose parent id is -1 are marked top level.
			menuItems[i].topLevel = (parentId == -1);
		}
	}

	private boolean processPart(byte[] ba) throws IOException
	{
		String partUrl;
		String partName;
		String signature;
		String value;
		// These locals shadow the fields; the fields are set from them only for the first markup
		// part.
		boolean cacheNoStore = false;
		boolean navigable = false;
		long expiresAt = 0;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(ba);
		DataInputStream dais = new DataInputStream(bais);
		
		boolean isVallaliaMl = false;
		boolean isImage = false;
		
		partUrl = dais.readUTF();
		partName = dais.readUTF();
		// Only the first part decides the resolved url and title
		if(currentRequest.resolvedUrl == null	)
		{
			currentRequest.resolvedUrl = partUrl;
			currentRequest.resolvedTitle = partName;
		}

		int attributes = dais.readInt();
		for(int i=0;i<attributes;i++)
		{
			// Attribute names are upper-cased, so matching is case-insensitive, but values are
			// compared as sent.
			signature = dais.readUTF().toUpperCase();
			value = dais.readUTF();
			
			if("NAVIGABLE-CONTENT".equals(signature))
			{
				if(value.equals("true"))
				{
					navigable = true;
				}
			}

			if("CACHE-ONLY".equals(signature))
			{
				// A cache-only mark is ignored while the current referrer url starts with
				// "vallalia:home".
				if(value.equals("true") && !referrerSource.getCurrentUrl().startsWith("vallalia:home"))
				{
					currentRequest.cacheOnly = true;
				}
			}
			
			if("EXPECT-CHUNK".equals(signature))
			{
				bais.close();
				// The part's remaining attributes and body are not read, and returning false stops
				// readResponse from saving the reply.
				return false;
			}
			if("CONTENT-TYPE".equals(signature))
			{
				if(value.indexOf("image") >= 0)
				{
					isImage = true;
				}
				if(value.indexOf("bin/squaceml") >= 0)
				{
					isVallaliaMl = true;
				}
			}
			if("cache-control".toUpperCase().equals(signature))
			{
				try
				{
	    			if(value.indexOf("no-cache") >= 0)
	    			{
	    				cacheNoStore = true;
	    			}
	    			else
	    			{
	        			int idx = -1;
						// For "max-age=60" the '=' found after the word is at index 7, the
						// substring is "60", and the entry expires 60000 ms from now; a value such
						// as "60, private" fails to parse and is ignored.
						if((idx = value.indexOf("max-age")) >= 0
						&& (idx = value.toUpperCase().indexOf("=", idx + "max-age".length())) >= 0)
						{
							long age = Long.parseLong(value.substring(idx + 1, value.length()));
							expiresAt = System.currentTimeMillis() + (age * 1000);
						}
	    			}
    			}
    			catch(Exception ex)
	    		{
	    		}
			}
		}

		// A content type holding both "image" and "bin/squaceml" is parsed as markup, since that
		// branch is tested first.
		if(isVallaliaMl)
		{
			// These follow each markup part, so the last one decides which buffer readResponse
			// copies later parts into.
			applicationsPage = isApplicationsUrl(partUrl);
			skinPage = isSkinUrl(partUrl);
			PageDocument pageDocument = new PageDocument();
			pageDocument.setPartUrl(partUrl);
			pageDocument.setFormAction(partName);
			pageDocument.setLoaded(navigable);
			VallaliaMLParser.parse(pageDocument, dais);
			// Links are made absolute before the page reaches the listener or pageIndex.
			resolveLinks(pageDocument);
			if(!currentRequest.cancelled)
			{
				listener.addPage(partUrl, pageDocument);
			}
			if(isApplicationsUrl(partUrl))
			{
				applicationsLoaded = true;
			}
			else if(isSkinUrl(partUrl))
			{
				skinLoaded = true;
			}
			if(awaitingFirstPart)
			{
				// Only the first markup part of a reply sets the fetcher's values, so an entry's
				// expiry comes from that part alone.
				this.cacheNoStore = this.cacheNoStore || cacheNoStore;
				this.expiresAt = expiresAt;
				this.awaitingFirstPart = false;
			}
			cachedNames.addElement(partUrl);
			cachedObjects.addElement(pageDocument);
		}
		else if(isImage) // not a squaceml part, image instead
		{
			try
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
		   	    copyStream(dais, os);
				byte[] imageData = os.toByteArray();
				// The rest of the part after the header is the image file.
				Image image = Image.createImage(imageData, 0, imageData.length);
				
				// A null image is still handed on and indexed as null.
				BitmapImage bmp = (image != null ? new BitmapImage(image) : null);
				if(!currentRequest.cancelled)
				{
					listener.addImage(partUrl, bmp);
				}
				cachedNames.addElement(partUrl);
				cachedObjects.addElement(bmp);
			}
			catch(Throwable ex)
			{
				// Any failure, out of memory included, skips this image and leaves it out of
				// pageIndex, but the rest of the reply is still read.
				DebugConsole.log("Error creating image: " + partUrl);
			}
			
		}
		bais.close();
		return true;
	}

    private static String resolveActionUrl(String url, String baseUrl, String squareTitle, String squareLink)
    {
    	if(url == null)
    	{
    		return null;
    	}
	
    	if(url.startsWith("action:"))
		{
    		if(squareTitle == null || squareLink == null)
    		{
    			// Without a square title and link there is nothing to fill in, so the action url
    			// is kept as is.
    			return url;
    		}
			// Split on ':', trimming each piece; the last piece runs to the end of the url
			String[] parts;
			if(url != null && !"".equals(url))
			{
				Vector pieces = new Vector();
				int start = 0;
				int length = url.length();
				for(int j=0;j<length;j++)
				{
					char c = url.charAt(j);
					if(c == ':' || j == length-1)
					{
						int end = (j == length-1) ? j+1 : j;
						pieces.addElement(url.substring(start, end).trim());
						start = j+1;
					}
				}
				parts = new String[pieces.size()];
				pieces.copyInto(parts);
			}
			else
			{
				parts = new String[]{""};
			}
			StringBuffer target = new StringBuffer();
			for(int i=0;i<parts.length;i++)
			{
				// A piece ending in "=?" names a field; only "square", in any case, adds text, and
				// other such pieces add nothing but keep their ':' separator.
				if(parts[i].endsWith("=?"))
				{
					String param = parts[i].substring(0, parts[i].indexOf('='));
					if(param.toLowerCase().equals("square".toLowerCase()))
					{
						target.append("?squaretitle=");
						target.append(urlEncode(squareTitle));
						target.append("&squarelink=");
						target.append(urlEncode(resolveUrl(baseUrl, squareLink)));
					}
				}
				else
				{
					target.append(parts[i]);
				}
				if(i < parts.length-1)
				{
					target.append(":");
				}
			}
			url = target.toString();
		}
    	else if(!url.startsWith("http://"))
    	{
			url = resolveUrl(baseUrl, url);
    	}
    	return url;
    }
	
	/**
	 * Square links are resolved without square fields; action urls are then resolved with the
	 * square's title and link, read after the link has been set.
	 */
	private void resolveLinks(PageDocument pageDocument)
	{
		if(pageDocument.getSquares() != null)
		{
			for(int i=0;i<pageDocument.getSquares().length;i++)
			{
				SquareNode square = pageDocument.getSquares()[i];
				String link = resolveActionUrl(square.getLink(), pageDocument.getUrl(), null, null);
				square.setLink(link);

				String[][] actions = square.getActions();
				for(int j=0;j<actions.length;j++)
				{
					String actionUrl =	resolveActionUrl(actions[j][1], pageDocument.getUrl(), square.getTitle(), square.getLink());
					square.setActionUrl(j, actionUrl);
				}
			}
		}
		if(pageDocument.getTabs() != null)
		{
			for(int i=0;i<pageDocument.getTabs().length;i++)
			{
				TabNode tab = pageDocument.getTabs()[i];
				String link = resolveActionUrl(tab.getLink(), pageDocument.getUrl(), null, null);
				tab.setLink(link);
			}
		}
	}
	
    public static String resolveUrl(String base, String relative)
    {
		if(null == relative || "".equals(relative))
		{
			return base;				
		}
		// A relative url that opens with letters followed by ':' has its own scheme and is
		// returned unchanged; any other character ends the check.
		for(int i=0;i<relative.length();i++)
		{
			char c = relative.charAt(i);
			if(c == ':')
			{
				return relative;
			}
			if(!(('A'<= c && c <= 'Z') || ('a'<= c && c <= 'z')))
			{
				break;
			}
		}

		String resolved;
		if(relative.charAt(0) == '/')
		{
			// Skip past the scheme's ':'
			int bp = base.indexOf(':');
			int ep = ++bp;
			// Skip the following '/' characters
			while(ep < base.length() && base.charAt(ep) == '/')
			{
				ep++;
			}
			
			// Skip the host until the next '/' (if there is none, take the whole base and append "relative")
			while(ep < base.length() && base.charAt(ep) != '/')
			{
				ep++;
			}
			resolved = base.substring(0, ep) + relative;
		}
		else
		{
			// Scan the base part of the "base" url, only scan until '?'
			int end = base.length();
			int i = 0;
			while(i < base.length())
			{
				char c = base.charAt(i);
				if(c == '/')
				{
					end = i+1;
				}
				else if(c == '?')
				{
					break;
				}
				i++;
			}
			// A bare query replaces base's query but keeps its whole path, including the last
			// segment.
			if(relative.length() > 0 && relative.charAt(0) == '?')
			{
				resolved = base.substring(0, i) + relative;
			}
			else
			{
				resolved = base.substring(0, end) + relative;
			}
		}
		return resolved;
    }
    
	private static int copyStream(InputStream src, OutputStream dst) throws IOException
	{
	    int total = 0;
	    // Returns -1 when either stream is null or when the read ends with an EOFException;
	    // otherwise the count of bytes copied.
	    if ( null == src || null == dst )
		{
			return -1;
		}
		try
		{
		    byte[] ba = new byte[512];
	    	int c;
 		    // Copying stops on the first read that returns 0 or -1.
 		    while ( 0 < ( c = src.read ( ba, 0, ba.length ) ) )
		    {
				total += c;
		        dst.write ( ba, 0, c );
		    }
		}
		catch(EOFException ex)
		{
			return -1;
		}
	    return total;
	}

	private static String urlEncode(String url)
	{
		// Only '%' and these five characters are escaped; '/' and spaces pass through, so ':'
		// becomes "%3A" and '%' becomes "%25".
		char[] enc = {':','?', '&',';','='};
		int i = 0;
		char c; 
		StringBuffer newUrl = new StringBuffer();
		while(i < url.length())
		{
			c = url.charAt(i++);
			boolean encode = (c == '%');
			int j = 0;
			while(!encode && j < enc.length)
			{
				if(enc[j++] == c)
				{
					encode = true;
				}
			}
			if(encode)
			{
				// Each escape is two upper-case hex digits taken from the low eight bits of the
				// character.
				newUrl.append('%').
					append(Integer.toHexString((c >> 4) & 0xf).toUpperCase()).
					append(Integer.toHexString(c & 0xf).toUpperCase());
			}
			else
			{
				newUrl.append(c);
			}
		}
		return newUrl.toString();
	}

}
