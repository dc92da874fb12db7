/*
 * Contract: copy a URL's content into a stream, returning a success flag.
 */
package net.miralio.frame.afinal.bitmap.download;

import java.io.OutputStream;

public interface Downloader {
	public boolean downloadToLocalStreamByUrl(String urlString, OutputStream outputStream);
}
