/*
 * Resolves output targets on the file system the manager chooses for the given path. Server
 * address and credentials are ignored.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FileOutputWorker extends CommonFileOutputWorker {
    Logger logger = LoggerFactory.getLogger(FileOutputWorker.class);

    public FileOutputWorker() {
    }

    @Override
    public FileObject getRemoteFile(StandardFileSystemManager manager, String path, CommonFileOutputWorker data) throws FileSystemException {
        // The path is resolved with no options, so dir must be something the manager can resolve
        // on its own, such as an absolute path.
        return manager.resolveFile(path);
    }
}
