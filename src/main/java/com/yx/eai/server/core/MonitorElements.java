/*
 * Serves monitoring queries: lists stored message records matching a criteria, flags those whose
 * temporary file is still present in the file store, and counts matches with the same criteria.
 */
package com.yx.eai.server.core;

import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.types.CriteriaSearch;
import com.yx.eai.server.types.EAIMessageDTO;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MonitorElements {
	CriteriaSearch criteria;
	
	public MonitorElements(CriteriaSearch  criteria) {
		super();
		this.criteria = criteria;
	}

	public List<EAIMessageDTO> getFiles() {
		List<EAIMessageDTO> lstFile = DBManager.getInstance().getFileList(criteria);
		for (EAIMessageDTO message : lstFile) {
			// The path is the store prefix concatenated with the file name; a record whose file is
			// absent keeps the flag's default value.
			if (Files.exists(Paths.get(YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + message.getFilenameTemp()))) {
				message.setFiletempExist(true);
			}
		}
		return lstFile;
	}

	// Get total ligne recherché
	public Integer getCountFiles() {
	return	DBManager.getInstance().getCountFileList(criteria);
	}

}
