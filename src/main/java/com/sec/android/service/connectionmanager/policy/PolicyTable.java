/*
 * Keeps one process-wide table of policy values, keyed by policy and the two versions. The
 * instance lock serializes writes and lookups.
 */
package com.sec.android.service.connectionmanager.policy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rules read from PolicyDescription.xml: per policy, a value for each pair of versions (the
 * host's and the other side's, or an API level and a module).
 */
public final class PolicyTable {
	private static PolicyTable pInstance;

	private final HashMap<List<String>, String> mRuleMap = new HashMap<List<String>, String>();

	private PolicyTable() {
	}

	public static synchronized PolicyTable getInstance() {
		if (pInstance == null)
			pInstance = new PolicyTable();
		return pInstance;
	}

	/**
	 * A later rule for the same policy and versions replaces the earlier one.
	 */
	public synchronized void pushRuleMap(String policy, String hostVersion, String otherVersion, String value) {
		// The key is the list (policy, host version, other version). Lists compare by element, so
		// a new list holding the same three strings finds the value.
		mRuleMap.put(Arrays.asList(policy, hostVersion, otherVersion), value);
	}

	/**
	 * Returns null when no rule matches.
	 */
	public synchronized String getPolicyRuleTable(String hostVersion, String otherVersion, String policy) {
		// The parameters come in a different order from pushRuleMap's, but the key is built in the
		// same order.
		return mRuleMap.get(Arrays.asList(policy, hostVersion, otherVersion));
	}
}
