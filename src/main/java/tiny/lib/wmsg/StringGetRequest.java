package tiny.lib.wmsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import tiny.lib.http.RequestResult;
import tiny.lib.http.WebRequest;

/**
 * Reads the whole response body into one String.
 */
class StringGetRequest extends WebRequest<RequestResult<String>>
{
	public StringGetRequest(URL url)
	{
		super(url);
	}

	@Override
	protected RequestResult<String> createResponse()
	{
		return new RequestResult<String>();
	}

	@Override
	protected RequestResult<String> onResponse(RequestResult<String> str, HttpURLConnection connection) throws IOException
	{
		InputStream isrc=null;
		InputStreamReader in=null;
		BufferedReader bin=null;
		StringWriter out=null;
		try
		{
			isrc=connection.getInputStream();

			// Without an explicit charset this decodes with the platform default, which is UTF-8
			// on Android.
			in=new InputStreamReader(isrc);
			bin=new BufferedReader(in, 8192);

			char[] buf=new char[8192];
			int len;
			out=new StringWriter();
			while ((len=bin.read(buf))>0) out.write(buf, 0, len);

			str.setResult(out.toString());
		}
		finally
		{
			// Close errors are ignored so they cannot hide an exception from reading.
			if (bin!=null) try { bin.close(); } catch (Exception e) { }
			if (in!=null) try { in.close(); } catch (Exception e) { }
			if (out!=null) try { out.close(); } catch (Exception e) { }
		}

		return str;
	}
}
