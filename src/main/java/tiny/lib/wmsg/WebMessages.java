/*
 * Keeps locally stored web messages in step with a server, then shows or preloads them.
 * preloadMessages and scheduleRefresh only queue messages on a handler, whose callback runs
 * doPreload or refreshStores. A preload runs only once the interval since the last one has passed.
 * It fetches a state string and, when that differs from the saved one, downloads the id list and
 * each message, deletes local records absent from the list and saves the new state. Then it
 * preloads every stored record. The last preload time and state live in the "wmsg" preferences.
 */
package tiny.lib.wmsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadHandler;
import tiny.lib.misc.utils.collections.Traversal;
import tiny.lib.http.HttpResponse;
import tiny.lib.http.HttpUrlClient;
import tiny.lib.sorm.PersistentQueries;

public class WebMessages {
	private final WebMessageSource source;
	private final HttpUrlClient loader;
	private final SharedPreferences preferences;
	
	/**
	 * Minimum gap in milliseconds between two preloads, compared in shouldPreload.
	 */
	private long preloadIntervalMs;
	
	public WebMessages(HttpUrlClient loader, WebMessageSource source, long preloadIntervalMs) {
		this.loader = loader;
		this.source = source;
		
		// Private preferences file holding the last preload time and the last server state string.
		preferences = BackgroundExecutor.getContext().getSharedPreferences("wmsg", Context.MODE_PRIVATE);
		
		this.preloadIntervalMs = preloadIntervalMs;
	}
	
	public WebMessages(HttpUrlClient loader, WebMessageSource source) {
		this(loader, source, source.getPreloadInterval());
	}
	
	private void refreshStores() {
		source.getStoreQuery().forEach(new Traversal.Visitor<WebMessageStore>() {
			@Override
			public void visit(WebMessageStore record) {
				source.showMessage(loader, record);
			}
		});
	}
	
	/**
	 * Any exception escapes to handleMessage, which logs it, so onPreloadFinished is posted only
	 * when this method returns normally.
	 */
	private void doPreload(Runnable onPreloadFinished) throws InterruptedException, ExecutionException, JSONException {
		if (shouldPreload()) {
			final HttpResponse response = loader.execute(new StringGetRequest(source.getStateUrl())).get();
			
			if (response != null) {
				AppLog.debug("WebMessages", "Received state %s", response.getContent());
				
				if (isStateChanged((String) response.getContent())) {
					AppLog.debug("WebMessages", "State changed");
					
					final List<WebMessageStore> fetched = fetchServerMessages();
	    			
	    			// Local records whose id is missing from the fresh server list are handed to
	    			// removeMessage and then deleted. Matched records are left alone.
	    			source.getStoreQuery().forEach(new Traversal.Visitor<WebMessageStore>() {
						@Override
						public void visit(WebMessageStore record) {
							// Linear scan of the fetched list for each local record.
							final int len = fetched.size();
							for (int i = 0; i < len; i++) {
								if (fetched.get(i).messageId == record.messageId) {
									return;
								}
							}
							
							source.removeMessage(record);
							record.delete();
						}
					});
	    			
	    			// The state is saved only after the merge, so if the list fetch throws, the
	    			// old state stays and the next due preload sees the state as changed again.
	    			saveState((String) response.getContent());
				}
			}
			
			// Every stored record is preloaded whenever the interval has passed, even if the server
			// gave no response or the state did not change.
			PersistentQueries.query(WebMessageStore.class).results().forEach(new Traversal.Visitor<WebMessageStore>() {
				@Override
				public void visit(WebMessageStore record) {
					source.preloadMessage(loader, record);
				}
			});
		}
		
		if (onPreloadFinished != null) {
			BackgroundExecutor.post(onPreloadFinished);
		}
	}
	
	/**
	 * Stamps the current time before any work, so even a failed preload waits a full interval.
	 * With an interval of 3600000 and a stored time 4000000 ms ago, 4000000 > 3600000 returns
	 * true. The default 0 gives a gap of the whole epoch time, so a first call returns true. A gap
	 * of exactly the interval returns false.
	 */
	private boolean shouldPreload() {
		final long prevTime = preferences.getLong("mwsg_preload_time", 0);
		
		final long now = System.currentTimeMillis();
		
		// A stored time in the future counts as never preloaded
		if (Math.abs(now - (prevTime <= now ? prevTime : 0)) > preloadIntervalMs) {
			preferences.edit().putLong("mwsg_preload_time", now).commit();
			return true;
		}
		
		return false;
	}
	
	private void saveState(String state) {
		AppLog.debug("WebMessages", "saveState(): %s", state);
		preferences.edit().putString("wmsg_state", state).commit();
	}
	
	private List<WebMessageStore> fetchServerMessages() throws InterruptedException, ExecutionException, JSONException {
		final List<WebMessageStore> list = new ArrayList<WebMessageStore>();
		
		final HttpResponse response = loader.execute(new StringGetRequest(source.getMessageListUrl())).get();
		
		if (response != null) {
			// A body that is not a JSON array throws JSONException and ends the preload. An empty
			// array gives an empty list, so the merge removes every local record.
			final JSONArray array = new JSONArray((String) response.getContent());
			final int len = array.length();
			
			for (int i = 0; i < len; i++) {
				final WebMessageStore record = readMessage(array.getLong(i));
				if (record != null) {
					list.add(record);
				}
			}
		} else {
			// A failed download of the list ends the preload before the merge, which would delete every record.
			throw new ExecutionException(new IOException("message list not loaded"));
		}
		
		return list;
	}
	
	/**
	 * Returns null on an empty body or on any exception, and fetchServerMessages skips such ids. A
	 * download that fails returns the store as it is.
	 */
	private WebMessageStore readMessage(long messageId) {
		try {
			final WebMessageStore store = source.getMessage(messageId);
			final HttpResponse response = loader.execute(new StringGetRequest(source.getMessageUrl(messageId))).get();
			
			// A failed download keeps the id, so the merge leaves its local record alone.
			if (response == null) return store;
			if (StringUtils.isNotEmpty((CharSequence) response.getContent())) {
				store.messageId = messageId;
				store.data = (String) response.getContent();
				
				store.save();
				
				return store;
			}
		} catch (Exception ex) {
			AppLog.warn("WebMessages", "readMessage()");
		}
		
		return null;
	}
	
	/**
	 * The saved state defaults to an empty string, so any non-empty first state counts as changed.
	 */
	protected boolean isStateChanged(String newState) {
		return !(preferences.getString("wmsg_state", "").equals(newState));
	}
	
	public void preloadMessages(Runnable onPreloadFinished) {
		AppLog.debug("WebMessages", "preloadMessages()");
		
		// The callback travels as the message object and may be null.
		handler.obtainMessage(MSGID_PRELOAD, onPreloadFinished).sendToTarget();
	}
	
	public void scheduleRefresh() {
		// hasMessages sees only queued messages, so a refresh is still sent while a preload is
		// running.
		if (!handler.hasMessages(MSGID_PRELOAD)) {
			handler.sendEmptyMessage(MSGID_REFRESH);
		}
	}
	
	private static class InstanceHolder {
		/**
		 * Built once, on the first getInstance call, through class initialization.
		 */
		static WebMessages instance = new WebMessages(new HttpUrlClient(1, 5, 5000), 
				BackgroundExecutor.getService(WebMessageSource.class));
	}
	
	public static WebMessages getInstance() {
		return InstanceHolder.instance;
	}
	
	private static final int MSGID_PRELOAD = 1;
	private static final int MSGID_REFRESH = 2;
	
	private final Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSGID_PRELOAD: {
						doPreload((Runnable) msg.obj);
						break;
					}
					
					case MSGID_REFRESH: {
						refreshStores();
						break;
					}
				}
			} catch (Exception ex) {
				AppLog.error("WebMessages", "handleMessage()", ex);
			}
			
			// Returning true marks the message handled, including when it threw.
			return true;
		}
	};
	
	/**
	 * Initialized after messageCallback by declaration order; placing this field first would pass
	 * a null callback.
	 */
	private final ThreadHandler handler = ThreadUtils.createHandler("WebMessages", messageCallback);
}
