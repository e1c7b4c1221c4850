/*
 * Reads a GET response body fully into a String, which becomes the response's content. Characters
 * are read in 8192-char chunks through an InputStreamReader that uses the platform default
 * charset. The readers and writer are closed in a finally block, with errors on close ignored.
 */
package tiny.lib.wmsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import tiny.lib.http.GetRequest;
import tiny.lib.http.HttpResponse;

class StringGetRequest extends GetRequest<HttpResponse<String>>
{
	public StringGetRequest(URL url)
	{
		super(url);
	}

	@Override
	protected HttpResponse<String> createResponse()
	{
		return new HttpResponse<String>();
	}

	@Override
	protected HttpResponse<String> processResponse(HttpResponse<String> response, HttpURLConnection connection) throws IOException
	{
		InputStream isrc=null;
		InputStreamReader in=null;
		BufferedReader bin=null;
		StringWriter out=null;
		try
		{
			isrc=connection.getInputStream();

			in=new InputStreamReader(isrc);
			bin=new BufferedReader(in, 8192);

			char[] buf=new char[8192];
			int len;
			out=new StringWriter();
			while ((len=bin.read(buf))>0) out.write(buf, 0, len);

			response.setContent(out.toString());
		}
		finally
		{
			if (bin!=null) try { bin.close(); } catch (Exception e) { }
			if (in!=null) try { in.close(); } catch (Exception e) { }
			if (out!=null) try { out.close(); } catch (Exception e) { }
		}

		return response;
	}
}
