/*
 * Checks the answers of the PolicyDecision and PolicyTable singletons after a normal boot has
 * loaded them. These cover the BLE module policy for each API level and the auto-connection policy
 * for each pair of host and watch versions. The last test feeds RuleParserBTversion two malformed
 * documents. It checks that rules parsed before a fault stay in the shared table and that a policy
 * without a name adds nothing.
 */
package com.sec.android.service.connectionmanager.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sec.android.service.connectionmanager.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
	private final PhoneHost phone = new PhoneHost();

	@Before
	public void setUp() throws Exception {
		phone.boot();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void theBleModulePolicyComesFromTheShippedFileOrTheDefaults() {
		PolicyDecision policy = PolicyDecision.getInstance();

		// Levels 17 and 18 disable the BLE module and 19 and 35 enable it, so the line falls
		// between 18 and 19.
		assertEquals("DISABLE", policy.getPolicy(18, "BLE", "MODULE_POLICY"));
		assertEquals("ENABLE", policy.getPolicy(19, "BLE", "MODULE_POLICY"));
		assertEquals("DISABLE", policy.getPolicy(17, "BLE", "MODULE_POLICY"));
		assertEquals("ENABLE", policy.getPolicy(35, "BLE", "MODULE_POLICY"));
	}

	@Test
	public void theAutoConnectionPolicyIsPerHostAndWatchVersion() {
		PolicyDecision policy = PolicyDecision.getInstance();

		assertEquals("LE_NON_STANDARD",
				policy.getPolicy("DEVICE_TYPE_DUAL_SAMSUNG", "DEVICE_TYPE_DUAL_SAMSUNG", "AUTO_CONNECTION_POLICY"));
		assertEquals("LE_STANDARD", policy.getPolicy("DEVICE_TYPE_DUAL", "DEVICE_TYPE_DUAL_SAMSUNG", "AUTO_CONNECTION_POLICY"));
		// A pair with no rule gives null, not a default value.
		assertNull(policy.getPolicy("DEVICE_TYPE_DUAL", "DEVICE_TYPE_LE", "AUTO_CONNECTION_POLICY"));
	}

	@Test
	public void aMalformedFileKeepsTheRulesReadBeforeTheFault() {
		// The parser writes into the PolicyTable singleton that the booted service also uses.
		RuleParserBTversion parser = new RuleParserBTversion(phone.service);

		// The document ends inside an attribute, so the W1 rule read before the fault is kept and
		// W2 never gets a value.
		parser.pullparserFromXML("<policies><policy name=\"TEST_POLICY\"><host_buletooth version=\"H1\">"
				+ "<wearable_buletooth version=\"W1\" value=\"FIRST\"/><wearable_buletooth version=\"W2\" value=");
		// A policy without a name attribute stores no rule, not even under a null name.
		parser.pullparserFromXML("<policies><policy><host_buletooth version=\"H2\">"
				+ "<wearable_buletooth version=\"W1\" value=\"UNNAMED\"/></host_buletooth></policy></policies>");

		PolicyTable table = PolicyTable.getInstance();
		assertEquals("FIRST", table.getPolicyRuleTable("H1", "W1", "TEST_POLICY"));
		assertNull(table.getPolicyRuleTable("H1", "W2", "TEST_POLICY"));
		assertNull(table.getPolicyRuleTable("H2", "W1", null));
	}
}
