/*
 * Declares insert, delete by id, and lookup by a list of accessory ids for RatePlan rows.
 */
package com.quavofen.ecogenie.associate.db;

import app.model.RatePlan;

import java.util.List;

public interface ElectricityPlanDao {
	void insert(RatePlan item);

	void delete(final String accountId);

	List<RatePlan> query(List<String> accessoryIds);
}
