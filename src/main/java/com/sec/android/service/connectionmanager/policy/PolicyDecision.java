/*
 * Answers policy lookups from the shared PolicyTable, which init fills by running
 * RuleParserBTversion over an asset file. Call init before any lookup. Until then mRuleTable is
 * null, so the version overload returns "DISABLE" and the string overload returns null.
 */
package com.sec.android.service.connectionmanager.policy;

import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.util.DLog;

public final class PolicyDecision {
	private static String TAG = "PolicyDecision";

	private static PolicyDecision pInstance;

	private RuleParserBTversion mRuleParser;
	private PolicyTable mRuleTable;
	
	// Constructor
	public PolicyDecision() {
		mRuleParser = null;
		mRuleTable = null;
    }
	
	/**
	 * Parsing runs here, on the caller's thread, and has to finish before getPolicy can see any
	 * rules.
	 */
	public void init(ConnectionManager manager) {
		mRuleParser = new RuleParserBTversion(manager);
		loadRulePaser();
	}

	public static PolicyDecision getInstance() {
		if (pInstance == null)
			pInstance = new PolicyDecision();
		return pInstance;
	}

	private void loadRulePaser() {
		if (mRuleParser != null)
			mRuleParser.startParsing();

		mRuleTable = PolicyTable.getInstance();
	}

	public String getPolicy(int version, String module, String policyType) {
		String policyResult = "DISABLE";

		// When init has not run, policyResult keeps "DISABLE" rather than null, so the version
		// fallback below is skipped.
		if (mRuleTable != null)	
			policyResult = mRuleTable.getPolicyRuleTable(String.valueOf(version), module, policyType);
		
		// Without a table entry, API 18 and above defaults to enabled. For example, version 18
		// gives "ENABLE" and version 17 gives "DISABLE".
		if( policyResult == null ) {
			if( version >= 18 ) {
				DLog.d_service(TAG, "[POLICY] policyResult is null. let apply default policy : version is "+ version + "=> ENABLE");
				policyResult = "ENABLE";
			} else {
				DLog.d_service(TAG, "[POLICY] policyResult is null. let apply default policy : version is "+ version + "=> DISABLE");
				policyResult = "DISABLE";
			}
		}
		
		return policyResult;
	}
	
	/**
	 * Has no default, so the caller must handle null when there is no table or no matching rule.
	 */
	public String getPolicy(String hostLinkFeature, String wearableLinkFeature, String policyType) {
		String policyResult = null;

		if (mRuleTable != null) {
			policyResult = mRuleTable.getPolicyRuleTable(hostLinkFeature, wearableLinkFeature, policyType);
		}
		
		return policyResult;
	}
}
