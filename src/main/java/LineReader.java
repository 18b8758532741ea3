import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class LineReader 
{
	private InputStreamReader reader;

	public LineReader (InputStream stream) 
	{
		try {
			// If the platform lacks UTF-8, the stream is decoded with the default charset instead.
			reader =new InputStreamReader (stream, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException ex) {
			reader =new InputStreamReader (stream);
		}
	}

	/**
	 * The next line without its LF or CR LF end; null at the end of the stream.
	 */
	public final String readLine () throws IOException
	{
		StringBuffer line =new StringBuffer ();
		int c;

		while ((c =reader.read ())>-1 && c !='\n')
			line.append ((char) c);

		// Null only when nothing was read, so a final LF adds no empty line.
		if (c ==-1 && line.length ()==0)
			return null;

		// Drops the CR of a CR LF end. A lone CR inside a line is kept.
		if (line.length ()>0 && line.charAt (line.length ()-1)=='\r')
			line.setLength (line.length ()-1);

		return line.toString ();
	}

	public final void close () throws IOException
	{
		reader.close ();
	}
}
