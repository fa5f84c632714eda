/*
 * Local variant. dir is passed unchanged to resolveFile with empty options, so it can be any path
 * or URI that the VFS manager resolves. All other behaviour is inherited.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.ioworker.EAIIOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FileInputWorker extends CommonInputWorker {

	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(FileInputWorker.class);
	
	
	
	@Override
	protected FileObject buildCibleObject(CommonInputWorker parametre,StandardFileSystemManager manager) throws FileSystemException, EAIIOException {
		// No credentials or host are used here. Listing the children makes a missing or unreadable
		// folder surface as a FileSystemException.
		FileObject remoteFile = manager.resolveFile(parametre.getDir(), new FileSystemOptions());

		if (remoteFile.getChildren().length < 0) {
			String str = " dir: " + parametre.toString() + " files not found";
			logger.debug(str);
			throw new EAIIOException(str);
		}

		return remoteFile;
	}

	
	
}
