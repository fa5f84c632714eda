/*
 * Holds one candidate from a listing: the data file and, when confirmation files are in use, its
 * matching confirmation file. The name, the reference object and the size all come from the data
 * file.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileObjectToProcess extends StandardObjectToProcess<FileObject>{
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(FileObjectToProcess.class);

		public FileObject filesource;
		public FileObject fileok;
		/**
		 * setSize stores this field, but getSize ignores it and reads the live content size from
		 * filesource. A file system error is logged and gives 0.
		 */
		long size;
		String path;
		
		
		
		
		@Override
		public String getNameOfObject() {
			return filesource.getName().getBaseName();
		}
		
		@Override
		public FileObject getReferenceObject() {
			return filesource;
		}

		@Override
		public void setReferenceObject(FileObject value) {
			filesource=value;
		}


		

		@Override
		public long getSize() {
			try {
				return filesource.getContent().getSize();
			} catch (FileSystemException e) {
				logger.error(e.getMessage(),e);
				return 0;
			}
		}

		@Override
		public void setSize(long size) {
			this.size = size;
		}

		



		
		

		
		

		
	}
