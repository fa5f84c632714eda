package com.yx.eai.server.statics;

import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.ExceptionEAICore;
import com.yx.eai.server.core.FlowExecutorManager;
import com.yx.eai.server.core.SettingsManager;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.TypeMessage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesUtils {

	Logger logger = LoggerFactory.getLogger(MessagesUtils.class);

	/***
	 * Retourne un fichier de tmp (récursif dans les sources du messages pour
	 * trouver un fichier de tmp disponible). Return null si aucun fichier trouvé
	 * 
	 * @param EAIMessage message
	 * @return
	 * @throws EAIIOException
	 */
	public String getFileTmpFromEAIMessage(EAIMessage message) throws EAIIOException {
		logger.debug("doReprocessMessage(): traitement message " + message.getId());

		// Test fichier dans le tmp
		if (testFileFromTmp(message)) {
			logger.debug(
					"getFileTmpFromEAIMessage(): fichier à reprendre trouvé " +
					message.getIdCorrelation() + " " + 
					message.getFilenameTemps());

			return message.getFilenameTemps();
		}

		// Test file dans historique
		if (message.getIdCorrelation() > 0 && message.getNoeudsource() != null) {
			List<Long> lst = new ArrayList<Long>();
			lst.add(message.getIdCorrelation());

			List<EAIMessage> lstSousMessage = DBManager.getInstance().getHistoriqueMessage(lst);

			if (lstSousMessage != null && lstSousMessage.size() >= 1) {
				return getFileTmpFromEAIMessage(lstSousMessage.get(0));

			} else {
				logger.debug(
						"getFileTmpFromEAIMessage(): pas de fichier trouvé pour " + 
								message.getIdCorrelation());
				return null;
			}
		} else {
			return null;
		}
	}

	/***
	 * Relance le traitement du fichier de tmp associé à l'historique demandé.
	 * Supprime ensuite le fichier de tmp (sauf si setting.keepTmpInputFile est
	 * à true).
	 * 
	 * @param FlowExecutorManager flowExecutorManager (peut être null si pas de relance)
	 * @param String              idNoeud
	 * @param EAIMessage          historiquefile
	 */
	public void restoreFileFromTmp(FlowExecutorManager flowExecutorManager, String idNoeud, EAIMessage historiquefile) {
		try {
			logger.debug("restoreFileFromTmp(): " + historiquefile.getId());
			StandardFileSystemManager manager = new StandardFileSystemManager();
			manager.init();

			logger.debug("Ajout du fichier historique à traiter: " + historiquefile.toString());
			String tmpProcessorDir = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore()
					+ historiquefile.getFilenameTemps();

			logger.debug(" fichier à reprendre: " + tmpProcessorDir);

			InputStream bis = new BufferedInputStream(new FileInputStream(tmpProcessorDir));

			// création du message initial avec les bytes du fichier emposé
			EAIMessage message = new EAIMessage(idNoeud, IOUtils.toByteArray(bis), TypeMessage.FILE);
			bis.close();
			message.setId(historiquefile.getId());
			message.setIdCorrelation(historiquefile.getIdCorrelation());
			message.setDatemvt(historiquefile.getDatemvt());
			message.setOriginalFilename(historiquefile.getOriginalFilename());

			//Traiement du message
			if (flowExecutorManager != null) {
				flowExecutorManager.process(message);
			}

			// Suppression eventuelle du fichier .TMP
			if (!SettingsManager.getSetting(idNoeud).keepTmpInputFile) {
				FileObject tmpFile = manager.resolveFile(tmpProcessorDir);
				tmpFile.delete();
			}

			manager.close();

		} catch (FileNotFoundException e1) {
			logger.error(e1.getMessage(), e1);
			DBManager.getInstance().updateHistoriqueStatus(
				historiquefile.getId(), 
				EnumStatusEAIMessage.ERROR, 
				null);
		} catch (IOException | ExceptionEAICore e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 *Retourne true si fichier trouvé
	 * @param EAIMessage historiquefile
	 * @return
	 * @throws EAIIOException
	 */
	public boolean testFileFromTmp(EAIMessage historiquefile) throws EAIIOException {
		logger.debug("testFileFromTmp(): " + historiquefile.getId());

		if (historiquefile.getFilenameTemps() == null) {
			return false;
		}

		StandardFileSystemManager manager = new StandardFileSystemManager();
		try {
			manager.init();

			String tmpProcessorDir = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore()
				+ historiquefile.getFilenameTemps();

			FileObject tmpFile = manager.resolveFile(tmpProcessorDir);

			return tmpFile.exists();

		} catch (FileSystemException e) {
			logger.error(e.getMessage(), e);
			throw new EAIIOException(e.getMessage(), e);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}

	/**
	 * Return file from tmp. Return null si introuvable.
	 * @param String fullfilename
	 * @return
	 * @throws EAIIOException
	 */
	public FileObject getFilesource(String fullfilename) throws EAIIOException {
		StandardFileSystemManager manager = new StandardFileSystemManager();
		try {
			manager.init();
			FileObject tmpFile = manager.resolveFile(fullfilename);

			if (tmpFile.exists()) {
				return tmpFile;

			}
			return null;

		} catch (FileSystemException e) {
			logger.error(e.getMessage(), e);
			throw new EAIIOException(e.getMessage(), e);
		} finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
}
