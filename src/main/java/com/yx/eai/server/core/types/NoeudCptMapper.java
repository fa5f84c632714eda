/*
 * Maps each result row to a NoeudCptDTO of node name, status and count.
 */
package com.yx.eai.server.core.types;

import com.yx.eai.server.types.NoeudCptDTO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NoeudCptMapper  implements RowMapper<NoeudCptDTO>{

	public NoeudCptMapper() {

	}
	
	@Override
	public NoeudCptDTO map(ResultSet rs, StatementContext ctx)
			throws SQLException {
		// The query must expose the count under the alias total, next to the NOEUD_TRAITEMENT and
		// STATUS columns.
		return  new NoeudCptDTO(rs.getString("NOEUD_TRAITEMENT"),
				rs.getInt("STATUS"),
				rs.getInt("total"));
	}

}
