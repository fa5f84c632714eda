/*
 * Maps a JDBI result row to an EAIMessageDTO. It reads the same columns as EAIMessageMapper, plus
 * error_message and digest.
 */
package com.yx.eai.server.core.types;

import com.yx.eai.server.types.EAIMessageDTO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class HistoriquefileMapper implements RowMapper<EAIMessageDTO>{

	public HistoriquefileMapper() {

	}
	
	@Override
	public EAIMessageDTO map(ResultSet rs, StatementContext ctx)
			throws SQLException {
		return  new EAIMessageDTO(rs.getLong("id") ,
				rs.getLong("id_correlation"),
				 rs.getString("noeud_traitement"),
				 rs.getString("noeud_source"),
				 rs.getString("filename_original"),
				 rs.getString("filename_temp"), 
				 rs.getInt("status"),
				 rs.getInt("phase"),
				 rs.getString("datemvt"), 
				 rs.getString("error_message"), 
				 rs.getString("digest"));
	}

}
