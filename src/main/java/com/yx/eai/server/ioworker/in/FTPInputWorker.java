/*
 * FTP variant. It builds an ftp URL with URL-encoded user and password and uses FTP options:
 * passive mode, paths relative to the user's folder, and a 10000 ms socket timeout. stopProcessor
 * is overridden with an empty body, so stopping leaves the shared listing manager open.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.commons.Utils;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IWorker;
import com.yx.eai.server.ioworker.EAIIOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")

public class FTPInputWorker extends CommonInputWorker
		implements IWorker, ICommonElement {
	
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(FTPInputWorker.class);

	
	/**
	 * Resolves the folder from serverAddress, user, password and dir; hostPort is not part of this
	 * URL. Listing its children reaches the server, so a VFS failure here propagates to
	 * getListOfObject, which wraps it.
	 */
	@Override
	protected FileObject buildCibleObject(CommonInputWorker parametre,StandardFileSystemManager manager) throws FileSystemException, EAIIOException {
	
		FileObject remoteFile = manager.resolveFile(createConnectionString(parametre.serverAddress, parametre.getUserId(), parametre.getPassword(),
				parametre.getDir()), createDefaultOptions());
			

		if (remoteFile.getChildren().length < 0) {
			String str = "host: " + parametre.getServerAddress() + " user: " + parametre.getUserId() + " dir: "
					+ parametre.toString() + " files not found";
			logger.debug(str);
			throw new EAIIOException(str);
		}

		return remoteFile;
	}



	@Override
	protected String createConnectionString(String hostName, String username, String password, String remoteFilePath) {
		return "ftp://" + Utils.encodeUserInfo(username) + ":" + Utils.encodeUserInfo(password) + "@" + hostName + "/" + remoteFilePath;
	}
	

	@Override
	protected FileSystemOptions createDefaultOptions() throws FileSystemException {

		// create default options
		FileSystemOptions defOpts = new FileSystemOptions();

		// Passiv Mode
		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(defOpts, true);

		// Shell User Dir is Root
		FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(defOpts, true);

		// Socket timeout
		FtpFileSystemConfigBuilder.getInstance().setSoTimeout(defOpts, 10000);

		return defOpts;

	}

	/**
	 * Empty override. Unlike the base version, it does not close or clear the shared manager.
	 */
	@Override
	public void stopProcessor() {
		
		
	}



	
	

}
