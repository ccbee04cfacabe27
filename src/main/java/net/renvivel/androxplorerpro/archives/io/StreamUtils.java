package net.renvivel.androxplorerpro.archives.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtils {

	/** Closes the stream, ignoring a null stream and any error. */
	public static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		// Close errors are dropped, so callers never get a failure to handle.
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
