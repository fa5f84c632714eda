/*
 * Builds HTTPS connection details for an HTTP-based input worker from the host, path and optional
 * credentials held in a CommonDataHTTPWorker. createConnectionString returns them as a plain
 * string and logs it with the password masked, while createConnectionURI returns a java.net.URI
 * that carries only the host and path.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.types.EnumModeComponent;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class HTTPInputWorker extends CommonHTTPWorker implements IWorker, ICommonElement {
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(HTTPInputWorker.class);
	
	public HTTPInputWorker() {
	}

	@Override
	protected FileObject buildCibleObject(CommonDataHTTPWorker parametre, StandardFileSystemManager manager) throws FileSystemException, EAIIOException, URISyntaxException {
		return null;
	}

	@Override
	protected String createConnectionString(CommonDataHTTPWorker parametre) {
		String str = "https://";
		if (parametre.username != null && parametre.username.length() > 0) {
			str += parametre.username;
			if (parametre.password != null && parametre.password.length() > 0)  {
				str += ":" + parametre.password;
			}
			str += "@";
		}
		if (parametre.hostname != null && parametre.hostname.length() > 0) {
			str += parametre.hostname;
		}
		if (parametre.path != null && parametre.path.length() > 0) {
			// A slash is added only when the path lacks one, so both data and /data give h/data.
			if (!parametre.path.startsWith("/")) {
				str += "/";
			}
			str += parametre.path;
		}
		// the password is masked in the log
		logger.info("url used: " + (parametre.password != null && parametre.password.length() > 0
				? str.replace(":" + parametre.password + "@", ":***@") : str));
		return str;
	}

	@Override
	public URI createConnectionURI(CommonDataHTTPWorker parametre) throws URISyntaxException {
		// The multi-argument URI constructor quotes characters that are illegal in the path
		// itself, and a port of -1 leaves the port undefined. Unlike the string form, the URI
		// carries no user info.
		return new URI("https", null, parametre.hostname, -1, parametre.path, null, null);
	}
	
	@Override
	protected FileSystemOptions createDefaultOptions() throws FileSystemException {
		// The options are empty, so files resolve with the file system manager's defaults.
		FileSystemOptions opts = new FileSystemOptions();
		return opts;
	}

	@Override
	public void stopProcessor() {
		
	}

	@Override
	public EnumModeComponent getModeComponent() {
		return null;
	}
}
