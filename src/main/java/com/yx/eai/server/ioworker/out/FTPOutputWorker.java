/*
 * Resolves output targets on an FTP server through Commons VFS, with passive mode, the login
 * directory treated as root, and a socket timeout of 10000. The worker's credentials and server
 * address go into the URI.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.commons.Utils;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FTPOutputWorker extends CommonFileOutputWorker {
    Logger logger = LoggerFactory.getLogger(FTPOutputWorker.class);
    
    @Override
    public FileObject getRemoteFile(StandardFileSystemManager manager, String path, CommonFileOutputWorker data) throws FileSystemException {
        FileSystemOptions opts = new FileSystemOptions();
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, true);
        // Paths are resolved from the login directory, not the server's root.
        FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);
        FtpFileSystemConfigBuilder.getInstance().setSoTimeout(opts, 10000);
        String ftpUri = "ftp://" + Utils.encodeUserInfo(data.userId) + ":" + Utils.encodeUserInfo(data.password) + "@" + data.serverAddress + path;
        return manager.resolveFile(ftpUri, opts);
    }
}
