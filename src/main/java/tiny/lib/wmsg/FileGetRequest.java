/*
 * Downloads a GET response body into a given file. The body is streamed in 8192-byte chunks into a
 * sibling ".part" file, which is renamed onto the target only after the whole body is written and
 * flushed. The response's content is set to the target only when that rename succeeds, so a
 * response without content means the file is not usable.
 */
package tiny.lib.wmsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tiny.lib.http.GetRequest;
import tiny.lib.http.HttpResponse;
import tiny.lib.log.AppLog;

class FileGetRequest extends GetRequest<HttpResponse<File>>
{
	private final File target;

	public FileGetRequest(URL url, File target)
	{
		super(url);
		this.target=target;
	}

	@Override
	protected HttpResponse<File> createResponse()
	{
		return new HttpResponse<File>();
	}

	@Override
	protected HttpResponse<File> processResponse(HttpResponse<File> response, HttpURLConnection connection) throws IOException
	{
		InputStream isrc=connection.getInputStream();
		if (isrc!=null)
		{
			BufferedOutputStream out=null;
			FileOutputStream fileOut=null;
			BufferedInputStream bin=null;

			try
			{
				// With a null target the body is not read and the response comes back without
				// content.
				File dst=target;
				if (dst!=null)
				{
					// download into a ".part" file first, then rename it to the target
					File partFile=new File(dst.getAbsolutePath()+".part");
					if (partFile.exists() && !partFile.delete())
					{
						AppLog.error(TAG, "processResponse(): failed to create part file %s", partFile);
					}
					else
					{
						fileOut=new FileOutputStream(partFile);
						out=new BufferedOutputStream(fileOut, 8192);
						bin=new BufferedInputStream(isrc, 8192);

						byte[] buf=new byte[8192];
						int size;
						while ((size=bin.read(buf))>0) out.write(buf, 0, size);
						out.flush();

						// The target exists only if the rename succeeded; otherwise content stays
						// unset.
						if (partFile.renameTo(dst) && dst.exists()) response.setContent(dst);
					}
				}
			}
			finally
			{
				// Each stream is closed on its own and errors are ignored, so a failing close does
				// not skip the others.
				if (out!=null) try { out.close(); } catch (Exception e) {}
				if (bin!=null) try { bin.close(); } catch (Exception e) {}
				if (fileOut!=null) try { fileOut.close(); } catch (Exception e) {}
			}
		}

		return response;
	}

	private static final String TAG="FileGetRequest";
}
