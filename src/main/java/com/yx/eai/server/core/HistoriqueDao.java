/*
 * JDBI SQL object interface whose bulkInsert runs one batched insert, one row per list element,
 * and returns the keys generated for column id.
 */
package com.yx.eai.server.core;

import java.util.List;

import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlBatch;

public interface HistoriqueDao {
	@SqlBatch("insert into users (idmessage, noeud, filename) values (nextval('idmessage'), :id, :filename)")
	@GetGeneratedKeys("id")
	long[] bulkInsert(List<String> e);
}
