/*
 * Returns a stored message file to the requesting session. The message value holds a numeric id,
 * and the database must return exactly one record for it. The file named by that record's
 * temporary filename in the configured store is read and sent Base64-encoded with its original
 * filename. Replies are maps with "status" "0" on success, or "1" plus a "message" when the record
 * or the file is not found.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.types.CriteriaSearch;
import com.yx.eai.server.types.EAIMessageDTO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessGetFile implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessGetFile.class);
	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		try {
			String strElement = message.getValue();
			Map<String, String> mapRetour = new HashMap<String, String>();

			// A missing value is only logged; the client gets no reply.
			if (strElement == null) {
				logger.error(message.getId() + " fct: " + message.getFunction() + " : " + message.getValue() + " non compris");
				return;
			}

			// look up the stored message by its numeric id
			CriteriaSearch criteriaSearch = new CriteriaSearch();
			// A non-numeric value throws NumberFormatException, which is caught at the end and
			// only logged, so no reply is sent.
			criteriaSearch.setId(Integer.parseInt(strElement));
			List<EAIMessageDTO> messages = DBManager.getInstance().getFileList(criteriaSearch);

			// No match and several matches are both reported as not found; for example, two
			// records for id 42 give status "1".
			if (messages == null || messages.size() != 1) {
				String error = message.getFunction() + " id:" + strElement + " message non trouvé";
				mapRetour.put("status", "1");
				mapRetour.put("message", error);
				logger.debug(error);
				AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
						EnumFunctionOfWebsocket.ProcessGetFile.getValueOfEnum(), mapRetour);
				return;
			}

			EAIMessageDTO eaiMessageDTO = messages.get(0);
			
			// The store path and the temporary filename are joined by plain concatenation, so any
			// separator between them must already end the configured path.
			Path testFile = Paths.get(YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + eaiMessageDTO.getFilenameTemp());
			
			if (!Files.exists(testFile)) {
				mapRetour.put("status", "1");
				mapRetour.put("message", "fichier non trouvé: " + testFile.toString());
				logger.debug("fichier non trouvé: " + testFile.toString());
				AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
						EnumFunctionOfWebsocket.ProcessGetFile.getValueOfEnum(), mapRetour);
				return;
			}

			// The whole file is read into memory, and Base64 grows it by a third; for example 3000
			// bytes become 4000 characters, all sent in one text message.
			byte[] bytes = Files.readAllBytes(testFile);
			mapRetour.put("status", "0");
			mapRetour.put("filename", eaiMessageDTO.getOriginalFilename());
			mapRetour.put("filecontent", Base64.getEncoder().encodeToString(bytes));
			AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
					EnumFunctionOfWebsocket.ProcessGetFile.getValueOfEnum(), mapRetour);
		} catch (IOException | NumberFormatException e) {
			logger.error(e.getLocalizedMessage(), e);
		}

	}
}
