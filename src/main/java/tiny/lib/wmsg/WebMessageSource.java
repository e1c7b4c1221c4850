/*
 * Declares what WebMessages needs from a message provider: URLs for the server state, the id list
 * and each message, access to stored records, and show and preload hooks.
 */
package tiny.lib.wmsg;

import java.net.URL;

import tiny.lib.misc.utils.iteration.Visitable;
import tiny.lib.http.HttpUrlClient;

public interface WebMessageSource {
	URL getStateUrl();
	URL getMessageListUrl();
	URL getMessageUrl(long messageId);
	
	Visitable<WebMessageStore> getStoreQuery();
	WebMessageStore getMessage(long messageId);
	void removeMessage(WebMessageStore message);
	
	boolean showMessage(HttpUrlClient loader, WebMessageStore record);
	
	boolean preloadMessage(HttpUrlClient loader, WebMessageStore record);
	
	long getPreloadInterval();
}
