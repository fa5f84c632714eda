/*
 * Maps each JDBI result row to an EAIMessage by reading columns by name, so the query must return
 * every column listed, under these exact names.
 */
package com.yx.eai.server.core.types;

import com.yx.eai.server.types.EAIMessage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class EAIMessageMapper  implements RowMapper<EAIMessage>{

	public EAIMessageMapper() {

	}
	
	@Override
	public EAIMessage map(ResultSet rs, StatementContext ctx)
			throws SQLException {
		// The datemvt column is read with getDate, which keeps only the date part. The arguments
		// follow the EAIMessage constructor's positional order.
		return  new EAIMessage(rs.getLong("id") ,
				 rs.getLong("id_correlation"),
				 rs.getString("noeud_traitement"),
				 rs.getString("noeud_source"),
				 rs.getString("filename_original"),
				 rs.getString("filename_temp"), 
				 rs.getInt("status"),
				 rs.getInt("phase"),
				 rs.getDate("datemvt"));
	}

}
