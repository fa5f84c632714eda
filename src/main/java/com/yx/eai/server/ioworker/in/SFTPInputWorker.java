/*
 * Resolves a remote SFTP directory through Commons VFS for an input worker built on
 * CommonInputWorker. buildCibleObject joins the server address, credentials and directory into an
 * sftp URL with createConnectionString. It resolves that URL with the options from
 * createDefaultOptions, which turn on strict host key checking, make the user's home the root and
 * set a session timeout.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.commons.Utils;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IWorker;
import com.yx.eai.server.ioworker.EAIIOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class SFTPInputWorker extends CommonInputWorker implements IWorker, ICommonElement {
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(SFTPInputWorker.class);

	public SFTPInputWorker() {
	}

	@Override
	protected FileObject buildCibleObject(CommonInputWorker parametre, StandardFileSystemManager manager) throws FileSystemException, EAIIOException {
		// The options are rebuilt on every call, so each resolution uses the same host key, root
		// and timeout settings.
		FileObject remoteFile = manager.resolveFile(createConnectionString(parametre.serverAddress, parametre.getUserId(), parametre.getPassword(),parametre.getDir()),
				createDefaultOptions());
		if (remoteFile.getChildren().length < 0) {
			String str = "host: " + parametre.getServerAddress() + " user: " + parametre.getUserId() + " dir: " + parametre.toString() + " files not found";
			logger.debug(str);
			throw new EAIIOException(str);
		}
		return remoteFile;
	}

	@Override
	protected String createConnectionString(String hostName, String username, String password, String remoteFilePath) {
		return "sftp://" + Utils.encodeUserInfo(username) + ":" + Utils.encodeUserInfo(password) +  "@" + hostName +  "/" + remoteFilePath ;
	}

	@Override
	protected FileSystemOptions createDefaultOptions() throws FileSystemException {
		// Create SFTP options
		FileSystemOptions opts = new FileSystemOptions();

		// SSH Key checking
		SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");

		// Root directory set to user home
		SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);

		// Timeout of 10 s (commons-vfs2 2.9 reads the session timeout as a Duration)
		SftpFileSystemConfigBuilder.getInstance().setSessionTimeout(opts, java.time.Duration.ofMillis(10000));

		return opts;
	}

	@Override
	public void stopProcessor() {
		
	}
}
