/*
 * JDBI row mapper that turns the ERROR_DETAIL blob of a row into a BlobDTO holding its raw bytes.
 */
package com.yx.eai.server.core.types;

import com.yx.eai.server.types.BlobDTO;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class HistoriqueFileMessageDetail implements RowMapper<BlobDTO>{

	public HistoriqueFileMessageDetail() {

	}
	
	@Override
	public BlobDTO map(ResultSet rs, StatementContext ctx)
			throws SQLException {
		// A SQL NULL blob becomes an empty byte array, never a null. Blob offsets start at 1, and
		// the length is cast to int, so the whole blob is read in one call.
		Blob blob = rs.getBlob("ERROR_DETAIL");
		if(blob != null)
			return new BlobDTO(blob.getBytes(1, (int)blob.length()));
		else
			return new BlobDTO(new byte[0]);
	}

}
