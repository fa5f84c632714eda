/*
 * Records and queries the processing history of files passing through nodes, plus per-node,
 * per-status counters, in an H2 database reached through a TCP server that this class starts
 * itself. getInstance starts the server and creates the singleton. initSQL must run next: it opens
 * the raw connection, runs the schema scripts and builds the shared Jdbi instance that every query
 * method uses. Write methods hold the one-permit semaphore for their whole run. Most of them retry
 * forever, and on each failure they broadcast the error over the websocket, call close() and then
 * initSQL() again. Read methods open their own handles and never take the semaphore.
 */
package com.yx.eai.server.core;

import com.yx.eai.commons.Utils;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.types.EAIMessageMapper;
import com.yx.eai.server.core.types.HistoriqueFileMessageDetail;
import com.yx.eai.server.core.types.HistoriquefileMapper;
import com.yx.eai.server.core.types.NoeudCptMapper;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.types.BlobDTO;
import com.yx.eai.server.types.CommonDataID;
import com.yx.eai.server.types.CriteriaSearch;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EAIMessageDTO;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.NoeudCptDTO;

import java.io.File;
import java.io.FileReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.Update;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBManager {

	/**
	 * Created by initSQL and replaced on each reconnect; it is null until the first initSQL, so
	 * any query method called earlier fails.
	 */
	public static Jdbi jdbi;
	/**
	 * Closed by close() when it is set; the lambda parameters named handle below shadow this field
	 * and do not assign it.
	 */
	public static Handle handle;
	/**
	 * Raw JDBC connection opened by initSQL; it runs the schema scripts and the two update methods
	 * whose names end in JDBC.
	 */
	Connection conn;

	/**
	 * One permit, so write methods run one at a time across all threads, including the
	 * close/initSQL cycle inside their retry loops; every acquire is paired with a release in a
	 * finally block.
	 */
	public static Semaphore semaphore=new Semaphore(1);

	public static DBManager dbManager;
	public static Server server;
	Logger logger = LoggerFactory.getLogger(DBManager.class);
	/**
	 * Cached counter totals keyed by node id followed directly by the status value, e.g. node "N1"
	 * with status value 2 gives key "N12"; filled by updateCpt.
	 */
	public static Map<String, Integer> mapNoeudStatusCpt=new ConcurrentHashMap<String, Integer>();

	/**
	 * Starts the H2 TCP server when none is running; -ifNotExists lets connections over TCP create
	 * the database file. A start failure is only logged, so the instance is still returned.
	 * close() sets server to null, so the next call starts a new server while reusing the same
	 * DBManager.
	 */
	public static DBManager getInstance() {
		if (server==null) {
			try {
				Class.forName("org.h2.Driver");
				server = Server.createTcpServer("-tcp", "-ifNotExists").start();
			} catch (SQLException  | ClassNotFoundException e) {
				LoggerFactory.getLogger(DBManager.class).error(e.getMessage(), e);
			}

		}
		if (dbManager==null) {
			dbManager=new DBManager();
		}
		return dbManager;
	}

	public void initSQL() throws SQLException, Exception {
		logger.info("DBManager: initSQL()");
		// restarts the TCP server when close() stopped it
		getInstance();
		String basename="";
		if(YxeaiApplication.curentConfiguration.getDbConnection().getConnexionBasePath().length() > 0){
			basename =  YxeaiApplication.curentConfiguration.getDbConnection().getConnexionBasePath();
		}else{
			basename =  "tcp://localhost/";
		}

		basename = basename+YxeaiApplication.curentConfiguration.getDbConnection().getPathDB();
		// Each script gets a random file name under the temp dir, so repeated reconnects never
		// reuse a path; RunScript reads the files back below.
		String tmpSQLFile = System.getProperty("java.io.tmpdir")+File.separator+UUID.randomUUID()+".sql";
		String tmpSQLINDEXFile = System.getProperty("java.io.tmpdir")+File.separator+UUID.randomUUID()+".sql";
		String tmpSQLUPDATEFile = System.getProperty("java.io.tmpdir")+File.separator+UUID.randomUUID()+".sql";
		Utils.doSerialiseStream(tmpSQLFile, "sql/create.sql");
		Utils.doSerialiseStream(tmpSQLINDEXFile, "sql/createindex.sql");
		Utils.doSerialiseStream(tmpSQLUPDATEFile, "sql/update.sql");

		// INIT runs on connect; the escaped semicolon separates its two commands, creating the
		// YXEAI schema if needed and making it the default.
		conn = DriverManager.getConnection("jdbc:h2:"+basename+";INIT=CREATE SCHEMA IF NOT EXISTS YXEAI\\;SET SCHEMA YXEAI", "sa", "");

		// The create script runs on every initSQL, including each reconnect, so it has to tolerate
		// tables that already exist.
		RunScript.execute(conn, new FileReader(tmpSQLFile));

		Statement stmt =conn.createStatement();
		// The presence of this index marks whether the index and update scripts have already run,
		// so on an existing database they run only when it is missing.
		ResultSet rs=stmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.INDEXES i  WHERE i.INDEX_NAME LIKE 'COMPTEUR_NOEUD_TRAITEMENT_IDX' AND i.TABLE_SCHEMA ='YXEAI'");
		if(!rs.next()) {
			RunScript.execute(conn, new FileReader(tmpSQLINDEXFile));
			RunScript.execute(conn, new FileReader(tmpSQLUPDATEFile));
		}

		rs.close();
		stmt.close();
		conn.commit();

		// The Jdbi URL only sets the schema, because the connection above has already created it;
		// the row mappers serve the mapTo calls in the read methods.
		jdbi = Jdbi.create("jdbc:h2:"+basename+";INIT=SET SCHEMA YXEAI", "sa", "");
		jdbi.registerRowMapper(ConstructorMapper.factory(CommonDataID.class));
		jdbi.registerRowMapper(new HistoriquefileMapper());
		jdbi.registerRowMapper(new EAIMessageMapper());
		jdbi.registerRowMapper(new NoeudCptMapper());
		jdbi.registerRowMapper(new HistoriqueFileMessageDetail());


		conn.setAutoCommit(true);



	}

	/**
	 * Closes the connection and stops the server, then clears server so getInstance restarts it.
	 * The retry loops call this while holding the semaphore, just before initSQL.
	 */
	public void close() throws SQLException {
		if(handle!=null) handle.close();
		if(conn!=null) conn.close();
		if(server!=null) server.stop();	
		server = null;
	}
	/**
	 * Inserts one history row and returns its generated id, or -1 if the thread is interrupted
	 * before an insert succeeds. Failed attempts repeat without limit.
	 */
	public long insertHistorique(Long idCorrelation, String idFlowExecutor,String noeudSource, String noeudTraitement, String filenameOriginal, String filenameTemp, EnumPhaseEAIMessage phaseEAIMessage) {
		// Mutable holder, because the lambda cannot assign a local variable.
		CommonDataID retData=new CommonDataID(-1L);
		try {
			semaphore.acquire();
			while(true) {
				try {
					// useHandle opens a fresh handle for each attempt and closes it afterwards.
					jdbi.useHandle(handle -> {
						Long generatedId=handle.createUpdate("insert into  historiquefile(ID_FLOWEXECUTOR, NOEUD_SOURCE, NOEUD_TRAITEMENT,FILENAME_ORIGINAL,FILENAME_TEMP, PHASE, ID_CORRELATION) values (:ID_FLOWEXECUTOR, :NOEUD_SOURCE, :NOEUD_TRAITEMENT, :FILENAME_ORIGINAL, :FILENAME_TEMP, :PHASE, :ID_CORRELATION)")
								.bind("ID_FLOWEXECUTOR",idFlowExecutor)
								.bind("NOEUD_SOURCE", noeudSource)
								.bind("NOEUD_TRAITEMENT", noeudTraitement)
								.bind("FILENAME_ORIGINAL", filenameOriginal)
								.bind("FILENAME_TEMP", filenameTemp)
								.bind("PHASE", phaseEAIMessage.getValue())
								.bind("ID_CORRELATION", idCorrelation)
								.executeAndReturnGeneratedKeys("id")
								.mapTo(Long.class).first();
						retData.id=generatedId;
					});
					// Reached only after a successful insert, which ends the retry loop.
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					// Reports the failure on the websocket topic named by the flow executor id.
					AnnotatedEchoServer.broadcastMessage(""+idFlowExecutor,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						// Wait, close, wait, reconnect, wait: each failed attempt sleeps three
						// times the configured timeout. A failure while reconnecting is only
						// logged, and the insert is tried again.
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} finally {
			semaphore.release();
		}
		return retData.id;
	}
	/**
	 * Sets STATUS and/or PHASE through the raw connection, depending on which arguments are
	 * non-null. For example, both set gives "SET STATUS = ? , PHASE = ? WHERE ID = ?", and only
	 * phase gives "SET PHASE = ? WHERE ID = ?". At least one of the two must be non-null for the
	 * SET clause to have content.
	 */
	public void updateHistoriqueStatusJDBC(long id, EnumStatusEAIMessage statusEAIMessage, EnumPhaseEAIMessage phaseEAIMessage) {
		try {
			semaphore.acquire();
			while(true) {
				try {
					String strStatus=statusEAIMessage==null?"": " STATUS = ? ";
					String strPhase=phaseEAIMessage==null?"": " PHASE = ? ";
					// The comma is emitted only when both parts are present.
					String and= statusEAIMessage==null?"":(phaseEAIMessage==null?"": " , ");


					String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET "+strStatus+and+strPhase+" WHERE ID = ?";

					PreparedStatement pstmt = conn.prepareStatement(sql);

					// parameters follow the placeholder order: STATUS, PHASE, then ID
					int index=1;

					if(statusEAIMessage!=null) pstmt.setInt(index++, statusEAIMessage.getValue());
					if(phaseEAIMessage!=null) pstmt.setInt(index++,phaseEAIMessage.getValue());
					// Math.toIntExact throws ArithmeticException for ids beyond the int range;
					// that exception is not a SQLException, so it leaves the loop, with the
					// finally block still releasing the semaphore.
					pstmt.setInt(index,Math.toIntExact(id));
					pstmt.executeUpdate();
					conn.commit();

					break;
				}catch (SQLException e) {
					logger.error("Attente de 5000 miliseconde car : "+e.getMessage(), e);
					Thread.sleep(5000);
				}
			}

		} catch (InterruptedException e1) {
			logger.error(e1.getMessage(), e1);
		}finally {
			semaphore.release();
		}
	}

	/**
	 * Same dynamic SET as the JDBC variant, but with named parameters on a Jdbi handle and the
	 * close/initSQL cycle between attempts.
	 */
	public void updateHistoriqueStatus(long id, EnumStatusEAIMessage statusEAIMessage, EnumPhaseEAIMessage phaseEAIMessage) {
		try {
			semaphore.acquire();
			while(true) {
				try {
					jdbi.useHandle(handleLow -> {
						String strStatus=statusEAIMessage==null?"": " STATUS = :STATUS ";
						String strPhase=phaseEAIMessage==null?"": " PHASE = :PHASE ";
						String and= statusEAIMessage==null?"":(phaseEAIMessage==null?"": " , ");
						String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET "+strStatus+and+strPhase+" WHERE ID = :ID";
						Update builder=handleLow.createUpdate(sql);
						// ID is always bound, while STATUS and PHASE are bound only when their
						// placeholders were added.
						builder=builder.bind("ID", id);
						if(statusEAIMessage!=null) builder=builder.bind("STATUS",statusEAIMessage.getValue());
						if(phaseEAIMessage!=null) builder=builder.bind("PHASE",phaseEAIMessage.getValue());
						builder.execute();
					});
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					AnnotatedEchoServer.broadcastMessage(""+id,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}
			}
		} catch (InterruptedException e1) {
			logger.error(e1.getMessage(), e1);
		}finally {
			semaphore.release();
		}
	}
	/**
	 * Single attempt with no retry; empty or null messages are skipped. The statement runs on the
	 * shared conn, not on the lambda's handle.
	 */
	public void updateErrorMessageByJDBC(long id, String errorMessage) {
		if (errorMessage==null || errorMessage.length()<1) return;
		try {
			semaphore.acquire();
			jdbi.useHandle(handleLow -> {
				String strErrorMessage=errorMessage==null?"": " ERROR_MESSAGE = ? ";
				String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET "+strErrorMessage+" WHERE ID = ?";

				PreparedStatement pstmt = conn.prepareStatement(sql);

				// Keeps the first 254 characters, then escapes them Java-style, so the stored text
				// can be longer; e.g. "a", newline, "b" is stored as the four characters a \ n b.
				pstmt.setString(1, StringEscapeUtils.escapeJava(StringUtils.substring(errorMessage, 0,255-1)));
				pstmt.setLong(2, id);

				pstmt.executeUpdate();
				pstmt.close();
				conn.commit();
			});
		} catch (SQLException | InterruptedException e) {
			logger.error(e.getMessage(), e);
		}finally {
			semaphore.release();
		}
	}
	/**
	 * Writes ERROR_MESSAGE, plus ERROR_DETAIL as a blob when detail bytes are given; e.g. null
	 * detail gives "SET ERROR_MESSAGE = :ERROR_MESSAGE WHERE ID = :ID". It retries with
	 * reconnection like the other writers.
	 */
	public void updateErrorMessage(long id, String errorMessage, byte[] errorDetail) {
		if(errorMessage==null || errorMessage.length()<1) return;
		try {
			semaphore.acquire();
			while(true) {
				try {
					jdbi.useHandle(handleLow -> {
						String strErrorMessage=errorMessage==null?"": " ERROR_MESSAGE = :ERROR_MESSAGE ";
						String strErrorDetail=errorDetail==null?"": " ERROR_DETAIL = :ERROR_DETAIL ";
						String and= strErrorMessage==null?"":(errorDetail==null?"": " , ");


						String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET "+strErrorMessage+and+strErrorDetail+" WHERE ID = :ID";

						// The detail bytes are decoded with the platform default charset, for the
						// log only.
						logger.debug("updateErrorMessage(): id: "+id+" error message: "+errorMessage+" details:"+(errorDetail==null?"":new String(errorDetail))+" sql: "+sql);

						Update builder=handleLow.createUpdate(sql);
						builder=builder.bind("ID", id);

						if(strErrorMessage!=null) builder=builder.bind("ERROR_MESSAGE",errorMessage);

						if(strErrorDetail!=null && errorDetail != null) {
							// The blob is created on the handle's own connection, the same one
							// that runs the update; offset 1 is the first byte, because JDBC blob
							// positions start at 1.
							Blob blob = handleLow.getConnection().createBlob();
							blob.setBytes(1,errorDetail);
							builder=builder.bind("ERROR_DETAIL",blob);
						}
						builder.execute();
					});
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					AnnotatedEchoServer.broadcastMessage(""+id,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}
			}

		} catch (InterruptedException e1) {
			logger.error(e1.getMessage(), e1);
		}finally {
			semaphore.release();
		}
	}


	/**
	 * A null name is ignored; otherwise this overwrites FILENAME_TEMP, retrying with reconnection.
	 */
	public void updateFiletemp(long id, String filenameTemp) {
		if(filenameTemp==null) return;

		try {
			semaphore.acquire();
			while(true) {

				try {
					jdbi.useHandle(handleLow -> {

						String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET FILENAME_TEMP = :FILENAME_TEMP WHERE ID = :ID";
						Update builder=handleLow.createUpdate(sql);
						builder=builder.bind("ID", id);
						builder=builder.bind("FILENAME_TEMP",filenameTemp);

						builder.execute();

					});
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					AnnotatedEchoServer.broadcastMessage(""+id,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}

			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} finally {
			semaphore.release();
		}
	}
	
	/**
	 * A null digest is ignored; otherwise this writes the digest column, retrying with
	 * reconnection.
	 */
	public void updateDigest(long id, String digest) {
		if(digest==null) return;

		try {
			semaphore.acquire();
			while(true) {

				try {
					jdbi.useHandle(handleLow -> {

						String sql ="UPDATE YXEAI.HISTORIQUEFILE  SET digest = :digest WHERE ID = :ID";
						Update builder=handleLow.createUpdate(sql);
						builder=builder.bind("ID", id);
						builder=builder.bind("digest",digest);

						builder.execute();

					});
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					AnnotatedEchoServer.broadcastMessage(""+id,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}

			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Adds valeur to the stored total for (node, status), updates the cache and broadcasts the new
	 * value on the websocket topic named by the node.
	 */
	public void updateCpt(String noeud, EnumStatusEAIMessage status, Integer valeur) {
		try {
			semaphore.acquire();
			while(true) {

				try {
					jdbi.useHandle(handle -> {
						// MERGE keyed on (NOEUD_TRAITEMENT, STATUS) keeps one row per pair, so
						// avg(total) is that row's total, or 0 when there is none. For example, a
						// stored total of 5 with valeur 2 becomes 7, and a new pair starts at 2.
						handle.createUpdate("MERGE  INTO YXEAI.COMPTEUR  (NOEUD_TRAITEMENT,STATUS,TOTAL) KEY(NOEUD_TRAITEMENT,STATUS) VALUES (:NOEUD,:STATUS,:VALEUR + SELECT ISnull(avg(C.total),0)  FROM YXEAI.COMPTEUR c  WHERE NOEUD_TRAITEMENT = :NOEUD AND STATUS = :STATUS)")
								.bind("NOEUD",noeud)
								.bind("STATUS", status.getValue())
								.bind("VALEUR",valeur)
								.execute();

						// On a cache miss, the total is read back from the table after the MERGE;
						// later calls add valeur to the cached value. For example, a miss reads 7,
						// and a following valeur of 3 gives 10.
						Integer currentValue = mapNoeudStatusCpt.get(noeud+status.getValue());
						if(currentValue == null){
							currentValue=getCptValue(noeud, status);
						}else{
							currentValue=currentValue+valeur;
						}

						mapNoeudStatusCpt.put(noeud+status.getValue(), currentValue);


						Map<String, String> map = new HashMap<>();
						map.put("status", ""+status.getValue());
						map.put("value", currentValue.toString());

						// Payload is JSON with keys status and value, both as strings.
						String strMap = YxeaiApplication.flowsManager.mapper.writer().writeValueAsString(map);

						AnnotatedEchoServer.broadcastMessage(noeud,EnumFunctionOfWebsocket.UpdateNoeudCPT.getValueOfEnum(), strMap);
					});
					break;
				}catch (Exception e) {
					logger.error("bouclage car erreur:"+e.getMessage(), e);
					AnnotatedEchoServer.broadcastMessage(noeud,EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
					try {
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						close();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
						initSQL();
						Thread.sleep(YxeaiApplication.curentConfiguration.getDbConnection().getTimeoutReconnectionBDD());
					}catch (Exception e1) {
						logger.error("bouclage car erreur:"+e.getMessage(), e);
					}

				}

			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Returns every counter row, without taking the semaphore.
	 */
	public List<NoeudCptDTO> getListNoeudCPT() {
		Handle handle = jdbi.open();
		List<NoeudCptDTO> res = handle.createQuery("select * from compteur").mapTo(NoeudCptDTO.class).list();
		handle.close();
		return res;
	}

	/**
	 * Rows whose status is not 99 and whose phase is below 3 and that have a temp file name,
	 * compared as raw numbers rather than through the enums.
	 */
	public List<EAIMessage> getFileListToProcess() {
		Handle handle = jdbi.open();
		List<EAIMessage> res = handle.createQuery("select * from historiquefile where STATUS != 99 AND phase<3 and filename_temp is not null").mapTo(EAIMessage.class).list();
		handle.close();
		return res;
	}
	
	/**
	 * Same status and phase filter, limited to one flow executor, oldest id first.
	 */
	public List<EAIMessage> getFileListToProcessFromFlowExecutor(String idFlowExecutor) {
		Handle handle = jdbi.open();
		List<EAIMessage> res = handle.createQuery("\tselect * from YXEAI.historiquefile where STATUS != 99 AND phase<3 AND ID_FLOWEXECUTOR = :ID_FLOWEXECUTOR ORDER BY ID asc;").bind("ID_FLOWEXECUTOR", idFlowExecutor).mapTo(EAIMessage.class).list();
		handle.close();
		return res;
	}

	/**
	 * Filters on NOEUD_TRAITEMENT with the given id, oldest id first.
	 */
	public List<EAIMessage> getFileListToProcessFromProcessor(String idFlowProcessor) {
		Handle handle = jdbi.open();
		List<EAIMessage> res = handle.createQuery("\tselect * from YXEAI.historiquefile where STATUS != 99 AND phase<3 AND NOEUD_TRAITEMENT = :NOEUD_TRAITEMENT ORDER BY ID asc;").bind("NOEUD_TRAITEMENT", idFlowProcessor).mapTo(EAIMessage.class).list();
		handle.close();
		return res;
	}
	
	/**
	 * bindList expands <ListID> into one placeholder for each id in the list.
	 */
	public List<EAIMessage> getHistoriqueMessage(List<Long> ids){
		return jdbi.withHandle(handle -> {
			return handle.select("SELECT * FROM YXEAI.historiquefile  WHERE ID in (<ListID>)").bindList("ListID",ids).mapTo(EAIMessage.class).list();
		});
	}
	/**
	 * one() throws unless exactly one row matches the id; the blob bytes come back through
	 * BlobDTO.
	 */
	public byte[] getHistoriqueMessageErreurDetail(long id) throws ExceptionEAICore {
		return jdbi.withHandle(handle -> {

			BlobDTO detail = handle.select("SELECT ERROR_DETAIL FROM YXEAI.historiquefile  WHERE ID=:ID").bind("ID",id).mapTo(BlobDTO.class).one();
			return detail.getData();
		});
	}

	/**
	 * one() needs exactly one counter row; in updateCpt the MERGE has just created or updated it.
	 */
	public Integer getCptValue(final String noeud, final EnumStatusEAIMessage status) {
		return jdbi.withHandle(handle ->{
			Integer value = handle.select("SELECT total FROM YXEAI.COMPTEUR  WHERE NOEUD_TRAITEMENT=:NOEUD AND STATUS = :STATUS")
					.bind("NOEUD",noeud)
					.bind("STATUS", status.getValue())
					.mapTo(Integer.class).one();
			logger.debug("cpt:"+value);
			return value;
		});
	}

	/**
	 * Each non-null criterion adds one clause, and the clauses are joined with "and". Status and
	 * phase lists are written into the SQL as int values, while the others are bound by name. For
	 * example, noeudTraitement set and statuses with values 1 and 2 give " where (NOEUD_TRAITEMENT
	 * = :NOEUD_TRAITEMENT) and status in (1,2)".
	 */
	public List<EAIMessageDTO> getFileList (CriteriaSearch criteriaSearch){
		Handle handle = jdbi.open();

		List<String> listWhere = new ArrayList<>();

		if(criteriaSearch.getNoeudsource() != null){
			listWhere.add(" (NOEUD_SOURCE = :NOEUD_SOURCE) ");
		}

		if(criteriaSearch.getNoeudTraitement() != null){
			listWhere.add(" (NOEUD_TRAITEMENT = :NOEUD_TRAITEMENT) ");
		}

		if(criteriaSearch.getIdFlowExecutor() != null){
			listWhere.add(" (ID_FLOWEXECUTOR = :ID_FLOWEXECUTOR) ");
		}

		if(criteriaSearch.getIdComponent() != null){
			listWhere.add(" ((NOEUD_SOURCE = :ID_COMPONENT) OR (NOEUD_TRAITEMENT = :ID_COMPONENT))");
		}

		if(criteriaSearch.getId() != null){
			listWhere.add(" (ID = :ID) ");
		}

		if(criteriaSearch.getStatus() != null && criteriaSearch.getStatus().length > 0){
			String strIn = "(";
			for(EnumStatusEAIMessage iStatus:criteriaSearch.getStatus()){
				// strIn grows past "(" once a value has been added, so a comma goes before every
				// value except the first.
				if(strIn.length() > 1){
					strIn+=",";
				}
				strIn+=iStatus.getValue();
			}
			strIn+=") ";

			listWhere.add(" status in "+strIn);
		}

		if(criteriaSearch.getPhases() != null && criteriaSearch.getPhases().length > 0){
			String strIn = "(";
			for(EnumPhaseEAIMessage phase:criteriaSearch.getPhases()){
				if(strIn.length() > 1){
					strIn+=",";
				}
				strIn+=phase.getValue();
			}
			strIn+=") ";

			listWhere.add(" phase in "+strIn);
		}


		String strWhere = "";
		for(String strClause:listWhere){
			strWhere+=((strWhere.length() > 0)?" and ":"");
			strWhere+=strClause;
		}

		if(strWhere.length()  > 0){
			strWhere = " where "+strWhere;
		}


		String sql = "select * from YXEAI.historiquefile "+strWhere+" ORDER BY id, ID_CORRELATION ";
		if(criteriaSearch.getSqlLimit() != null){
			sql+=" limit "+criteriaSearch.getSqlLimit()+" ";
		}

		// The offset is the matching-row count minus sqlOffset, computed in a subquery with the
		// same WHERE. With 100 matching rows and sqlOffset 10, that gives OFFSET 90, so the query
		// returns the last 10 rows in id order (up to any limit).
		if(criteriaSearch.getSqlOffset() != null){
			sql+=" offset (SELECT count(id)-"+criteriaSearch.getSqlOffset()+" FROM YXEAI.HISTORIQUEFILE ";

			String sqlOffset = "";
			if(criteriaSearch.getIdFlowExecutor() != null){
				sqlOffset+=" ID_FLOWEXECUTOR = :ID_FLOWEXECUTOR ";
			}

			if(criteriaSearch.getIdComponent() != null){
				sqlOffset+=((sqlOffset.length() > 0)?" and ":"");
				sqlOffset+=" ((NOEUD_SOURCE = :ID_COMPONENT) OR (NOEUD_TRAITEMENT = :ID_COMPONENT))";
			}

			if(criteriaSearch.getId() != null){
				sqlOffset+=((sqlOffset.length() > 0)?" and ":"");
				sqlOffset+=" ID = :ID ";
			}

			sql+=strWhere;
				sql+=")";
		}

		logger.debug("getFileList(): "+sql);

		// Only parameters whose placeholders were added get bound; the subquery's placeholders
		// share the same names and values.
		Query query = handle.select(sql);
		if(criteriaSearch.getNoeudsource() != null) {
			query.bind("NOEUD_SOURCE", criteriaSearch.getNoeudsource());
		}
		if(criteriaSearch.getNoeudTraitement() != null) {
			query.bind("NOEUD_TRAITEMENT", criteriaSearch.getNoeudTraitement());
		}
		if(criteriaSearch.getIdFlowExecutor() != null) {
			query.bind("ID_FLOWEXECUTOR", criteriaSearch.getIdFlowExecutor());
		}
		if(criteriaSearch.getIdComponent() != null) {
			query.bind("ID_COMPONENT", criteriaSearch.getIdComponent());
		}
		if(criteriaSearch.getId() != null) {
			query.bind("ID", criteriaSearch.getId());
		}
		logger.debug("getFileList(): criteria: "+criteriaSearch.toString()+" sql: "+sql);
		List<EAIMessageDTO> ret = query.mapTo(EAIMessageDTO.class).list();
		handle.close();


		return ret;


	}
	
	/**
	 * Builds the same WHERE clauses as getFileList and returns count(id) over them, with no
	 * ordering, limit or offset.
	 */
	public Integer getCountFileList (CriteriaSearch criteriaSearch){
		Handle handle = jdbi.open();

		List<String> listWhere = new ArrayList<>();

		if(criteriaSearch.getNoeudsource() != null){
			listWhere.add(" (NOEUD_SOURCE = :NOEUD_SOURCE) ");
		}

		if(criteriaSearch.getNoeudTraitement() != null){
			listWhere.add(" (NOEUD_TRAITEMENT = :NOEUD_TRAITEMENT) ");
		}

		if(criteriaSearch.getIdFlowExecutor() != null){
			listWhere.add(" (ID_FLOWEXECUTOR = :ID_FLOWEXECUTOR) ");
		}

		if(criteriaSearch.getIdComponent() != null){
			listWhere.add(" ((NOEUD_SOURCE = :ID_COMPONENT) OR (NOEUD_TRAITEMENT = :ID_COMPONENT))");
		}

		if(criteriaSearch.getId() != null){
			listWhere.add(" (ID = :ID) ");
		}

		if(criteriaSearch.getStatus() != null && criteriaSearch.getStatus().length > 0){
			String strIn = "(";
			for(EnumStatusEAIMessage iStatus:criteriaSearch.getStatus()){
				if(strIn.length() > 1){
					strIn+=",";
				}
				strIn+=iStatus.getValue();
			}
			strIn+=") ";

			listWhere.add(" status in "+strIn);
		}

		if(criteriaSearch.getPhases() != null && criteriaSearch.getPhases().length > 0){
			String strIn = "(";
			for(EnumPhaseEAIMessage phase:criteriaSearch.getPhases()){
				if(strIn.length() > 1){
					strIn+=",";
				}
				strIn+=phase.getValue();
			}
			strIn+=") ";

			listWhere.add(" phase in "+strIn);
		}


		String strWhere = "";
		for(String strClause:listWhere){
			strWhere+=((strWhere.length() > 0)?" and ":"");
			strWhere+=strClause;
		}

		if(strWhere.length()  > 0){
			strWhere = " where "+strWhere;
		}


		String sql = "select count(id) as total from YXEAI.historiquefile "+strWhere;

		logger.debug("getCountFileList(): "+sql);

		Query query = handle.select(sql);
		if(criteriaSearch.getNoeudsource() != null) {
			query.bind("NOEUD_SOURCE", criteriaSearch.getNoeudsource());
		}
		if(criteriaSearch.getNoeudTraitement() != null) {
			query.bind("NOEUD_TRAITEMENT", criteriaSearch.getNoeudTraitement());
		}
		if(criteriaSearch.getIdFlowExecutor() != null) {
			query.bind("ID_FLOWEXECUTOR", criteriaSearch.getIdFlowExecutor());
		}
		if(criteriaSearch.getIdComponent() != null) {
			query.bind("ID_COMPONENT", criteriaSearch.getIdComponent());
		}
		if(criteriaSearch.getId() != null) {
			query.bind("ID", criteriaSearch.getId());
		}
		logger.debug("getCountFileList(): criteria: "+criteriaSearch.toString()+" sql: "+sql);
		// count always yields exactly one row, so one() returns the total even when nothing
		// matches.
		Integer count = query.mapTo(Integer.class).one();
		handle.close();


		return count;


	}

}
