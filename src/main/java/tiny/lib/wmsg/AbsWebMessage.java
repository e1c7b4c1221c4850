/*
 * Decides whether a stored web message may be preloaded or shown by running its JSON script
 * through a ScriptParser. The constructor registers the script functions that check limits,
 * download files and report app facts, then lets a subclass add its own. preloadMessage and
 * showMessage load the same script and run it with three context variables, "showing",
 * "http_client" and "store", which the registered functions read. Downloaded files are cached in a
 * directory per message id, and removeMessage deletes that directory and the stored record. Server
 * URLs are built from the subclass's baseUrl.
 */
package tiny.lib.wmsg;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

import tiny.lib.http.HttpRequest;
import tiny.lib.http.HttpResponse;
import tiny.lib.http.HttpUrlClient;
import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.ReflectionHelper;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.query.ResultList;
import tiny.lib.sorm.PersistentQueries;
import tiny.lib.script.ScriptParser;

/**
 * Messages are JSON scripts run by ScriptParser. The same script runs twice: with showing=false to
 * preload (preloadMessage) and with showing=true to display (showMessage).
 */
public abstract class AbsWebMessage implements WebMessageSource
{
	private static final String TAG="AbsWebMessage";

	/**
	 * One parser per instance; all functions are registered on it once, in the constructor, and
	 * reused for every run.
	 */
	private final ScriptParser engine;

	public AbsWebMessage()
	{
		engine=new ScriptParser();
		// registerFunctions calls the abstract defineFunctions, so a subclass override runs before
		// the subclass's own field initializers have run.
		registerFunctions();
	}

	/**
	 * Returns a directory named after the message id, under external cache when storage is mounted
	 * and internal cache otherwise. A plain file in the way is deleted first, so the mkdirs branch
	 * then creates the directory; null means it could not be made.
	 */
	static protected File cacheDir(long messageId)
	{
		File cache;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			cache=BackgroundExecutor.getContext().getExternalCacheDir();
		}
		else
		{
			cache=BackgroundExecutor.getContext().getCacheDir();
		}

		if (cache!=null)
		{
			cache=new File(cache, Long.toString(messageId));
			if (cache.exists() && !cache.isDirectory() && !cache.delete())
			{
				AppLog.error(TAG, "getCachedFileName(): failed to delete file %s!", cache);
				cache=null;
			}
			else if (!cache.exists() && !cache.mkdirs())
			{
				AppLog.error(TAG, "getCachedFileName(): failed to create directory %s!", cache);
				cache=null;
			}
		}

		return cache;
	}

	/**
	 * The file name comes from StringUtils.toFileName(url), so each URL maps to one file in the
	 * message's directory.
	 */
	static protected File cachedFile(long messageId, String url)
	{
		File dst=cacheDir(messageId);
		if (dst!=null) dst=new File(dst, StringUtils.toFileName(url));
		return dst;
	}

	private void registerFunctions()
	{
		engine.addAlias("and", "msg");

		engine.addFunction("message", new ScriptParser.NamedFunction("id", "req", "preload", "ui") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				// The do/while(false) block lets each failed check break out with the current res.
				// Without "showing", passing req and every preload item gives true; with it, the
				// result is whether every ui item is truthy.
				Boolean res=false;
				Number id=(Number)arguments.getTypedValue("id");
				final WebMessageStore ms=(WebMessageStore)context.getVariable("store");

				do
				{
					// The script's id must equal the messageId of the store passed in, so a script
					// cannot act for another message.
					if (ms==null || id==null || id.longValue()!=((WebMessageStore)context.getVariable("store")).messageId) break;

					if (!ScriptParser.BuiltinFunctions.isTruthy(arguments.getTypedValue("req"))) break;
					if (!ScriptParser.BuiltinFunctions.allTruthy((List<Object>)arguments.getTypedValue("preload"))) break;

					res=true;
					if (!(Boolean)context.getVariable("showing")) break;

					res=ScriptParser.BuiltinFunctions.allTruthy((List<Object>)arguments.getTypedValue("ui"));

					// Show time and count are recorded whenever the ui list is evaluated, even if
					// some ui item is falsy; repeat and interval read these values.
					ms.lastShow=System.currentTimeMillis();
					ms.showCount+=1;
					ms.save();
				}
				while (false);

				return res;
			}
		});

		engine.addFunction("req", ScriptParser.BuiltinFunctions.AND);

		engine.addFunction("repeat", new ScriptParser.NamedFunction("count") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				boolean res=true;
				// A count of 0 means no limit. With count 3, showCount 2 passes and showCount 3
				// fails.
				final int count=arguments.getValueOr("count", 0);
				if (count!=0)
				{
					final WebMessageStore ms=(WebMessageStore)context.getVariable("store");
					res=ms.showCount<count;
				}

				return res;
			}
		});

		engine.addFunction("interval", new ScriptParser.NamedFunction("delta") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				// Compared against currentTimeMillis, so delta is in milliseconds; e.g. delta
				// 3600000 passes only once an hour has passed since lastShow.
				final Number interval=arguments.getValueOr("delta", 0L);
				final WebMessageStore ms=(WebMessageStore)context.getVariable("store");

				return (System.currentTimeMillis()-ms.lastShow)>interval.longValue();
			}
		});

		engine.addFunction("ui", new ScriptParser.NamedFunction() {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				// During preload this returns false without calling get on the argument list.
				return (Boolean)context.getVariable("showing") ? arguments.getList().get() : false;
			}
		});

		engine.addFunction("file", new ScriptParser.NamedFunction("var", "uri") {
			@Override
			public Object call(ScriptParser.ExecutionContext context, ScriptParser.Arguments arguments)
			{
				HttpUrlClient client=(HttpUrlClient)context.getVariable("http_client");
				WebMessageStore message=(WebMessageStore)context.getVariable("store");
				String uri=(String)arguments.getTypedValue("uri");

				// The resulting File, or null, is written into the script variable named by "var";
				// the return value says whether the file is available.
				File file=cacheItem(client, message.messageId, uri, (Boolean)context.getVariable("showing"));
				arguments.getValue("var").set(file);
				return file!=null;
			}
		});

		engine.addFunction("$packageName", new ScriptParser.ReadOnlyValue() {
			@Override
			public Object get()
			{
				return BackgroundExecutor.getPackageName();
			}
		});

		engine.addFunction("$versionCode", new ScriptParser.ReadOnlyValue() {
			@Override
			public Object get()
			{
				int code=0;
				try
				{
					// Falls back to 0 when the package cannot be found; $versionName falls back to
					// an empty string the same way.
					code=BackgroundExecutor.getPackageManager().getPackageInfo(BackgroundExecutor.getPackageName(), 0).versionCode;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					AppLog.error("Error", e);
				}

				return code;
			}
		});

		engine.addFunction("$versionName", new ScriptParser.ReadOnlyValue() {
			@Override
			public Object get()
			{
				String version="";
				try
				{
					version=BackgroundExecutor.getPackageManager().getPackageInfo(BackgroundExecutor.getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					AppLog.error("Error", e);
				}

				return version;
			}
		});

		engine.addFunction("$debug", new ScriptParser.ReadOnlyValue() {
			@Override
			public Object get()
			{
				return isDebugBuild();
			}
		});

		defineFunctions(engine);
	}

	/**
	 * Reads the static DEBUG field of the app's BuildConfig class by reflection; any failure to
	 * find the class or field gives false.
	 */
	protected boolean isDebugBuild()
	{
		boolean res=false;
		try
		{
			Class<?> config=ReflectionHelper.findClass(BackgroundExecutor.getPackageName(), "BuildConfig");
			Field flag=config.getField("DEBUG");
			res=flag.getBoolean(null);
		}
		catch (Exception e)
		{
			AppLog.debug(TAG, "static initializer() debug: false");
		}
		return res;
	}

	protected File cacheItem(HttpUrlClient httpClient, long messageId, String url, boolean showing)
	{
		File res=null;
		do
		{
			if (url==null) break;

			File cache=cachedFile(messageId, url);
			// A non-empty cached file is reused without any network access.
			if (cache.exists() && cache.length()>0)
			{
				res=cache;
				break;
			}

			// files are only downloaded while preloading, never while showing
			if (!showing)
			{
				FileGetRequest request=new FileGetRequest(HttpRequest.parseUrl(url), cache);
				try
				{
					// Blocks on the request's result, so this runs on the script's thread until
					// the download ends.
					HttpResponse response=httpClient.execute(request).get();
					if (response!=null && response.isSuccess())
					{
						// Null is returned when the response is missing or unsuccessful or the
						// download throws.
						res=(File)response.getContent();
					}
				}
				catch (InterruptedException e)
				{
					AppLog.error(TAG, "cacheItem()", e);
				}
				catch (ExecutionException e)
				{
					AppLog.error(TAG, "cacheItem()", e);
				}
			}
		}
		while (false);

		return res;
	}

	@Override
	public boolean preloadMessage(HttpUrlClient httpClient, WebMessageStore message)
	{
		boolean res=false;
		try
		{
			// Any failure, in parsing or while running the script, is logged and reported as
			// false.
			Object script=loadScript(message);
			ScriptParser.ExecutionContext context=engine.createContext(script);
			context.setVariable("showing", false);
			context.setVariable("http_client", httpClient);
			context.setVariable("store", message);
			res=ScriptParser.BuiltinFunctions.isTruthy(context.run());
		}
		catch (Exception e)
		{
			AppLog.error(TAG, "preload()", e);
		}
		return res;
	}

	@Override
	public boolean showMessage(HttpUrlClient httpClient, WebMessageStore message)
	{
		boolean res=false;
		try
		{
			Object script=loadScript(message);
			ScriptParser.ExecutionContext context=engine.createContext(script);
			context.setVariable("showing", true);
			context.setVariable("http_client", httpClient);
			context.setVariable("store", message);
			res=ScriptParser.BuiltinFunctions.isTruthy(context.run());
		}
		catch (Exception e)
		{
			AppLog.error(TAG, "preload()", e);
		}
		return res;
	}

	private Object loadScript(WebMessageStore message)
	{
		Object script=null;
		try
		{
			// Data starting with "[" is parsed as a JSON array and anything else as a JSON object;
			// a parse error leaves the script null.
			if (message.data.startsWith("["))
			{
				script=new JSONArray(message.data);
			}
			else
			{
				script=new JSONObject(message.data);
			}
		}
		catch (Exception e)
		{
			AppLog.error(TAG, "loadScript()", e);
		}

		return script;
	}

	@Override
	public void removeMessage(WebMessageStore ms)
	{
		// Files go first, since cacheDir needs only the id and the record is removed afterwards.
		deleteCachedFiles(ms);
		ms.delete();
	}

	protected void deleteCachedFiles(WebMessageStore ms)
	{
		File cache=cacheDir(ms.messageId);
		if (cache!=null)
		{
			for (File f : cache.listFiles())
			{
				f.delete();
			}
			cache.delete();
		}
	}

	public abstract String baseUrl();

	protected abstract void defineFunctions(ScriptParser engine);

	@Override
	public URL getStateUrl()
	{
		return HttpRequest.parseUrl(baseUrl()+"/state");
	}

	@Override
	public URL getMessageListUrl()
	{
		return HttpRequest.parseUrl(baseUrl()+"/messages");
	}

	@Override
	public URL getMessageUrl(long messageId)
	{
		// For message id 42 this gives baseUrl()+"/42/msg".
		return HttpRequest.parseUrl(baseUrl()+"/"+Long.toString(messageId)+"/msg");
	}

	@Override
	public ResultList<WebMessageStore> getStoreQuery()
	{
		return PersistentQueries.query(WebMessageStore.class).results();
	}

	// six hours
	@Override
	public long getPreloadInterval()
	{
		return 21600000L;
	}

}
