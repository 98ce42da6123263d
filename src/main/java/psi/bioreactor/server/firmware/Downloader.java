/*
 * Downloads one file from a repository URL to a local path, creating any missing parent
 * directories first.
 */
package psi.bioreactor.server.firmware;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class Downloader {

	private static URL getRemoteUrl(String repository, String file) throws MalformedURLException {
		// Without the trailing slash, URL resolution would replace the last path segment: a base
		// ending in /fw joined with a.bxn gives /fw/a.bxn only because of this slash.
		if (!repository.endsWith("/")) {
			repository += "/";
		}
		URL repoUrl = new URL(repository);
		URL remoteUrl = new URL(repoUrl, file);
		return remoteUrl;
	}

	public static void download(String repository, String remoteFile, Path localFile) throws IOException {
		URL remoteUrl = getRemoteUrl(repository, remoteFile);

		Files.createDirectories(localFile.getParent());

		try (
				ReadableByteChannel rbc = Channels.newChannel(remoteUrl.openStream());
				FileOutputStream fos = new FileOutputStream(localFile.toFile());
				) {
			// The local file is truncated on open and filled from position 0 until the blocking
			// stream ends; both streams are closed even on failure.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		}
	}
}
