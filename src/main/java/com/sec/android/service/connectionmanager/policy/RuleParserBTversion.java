/*
 * Loads the asset "PolicyDescription.xml" into a single string and walks it with an XmlPullParser.
 * Each rule it finds is pushed into the shared PolicyTable. Every row gets its policy name from
 * the enclosing policy tag and its version from the most recent host_buletooth or android_vserion
 * tag.
 */
package com.sec.android.service.connectionmanager.policy;

import android.content.res.AssetManager;

import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.util.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RuleParserBTversion extends RuleParser { 


	private PolicyTable mRuleTable = null;

	
	public RuleParserBTversion (ConnectionManager manager) {
		mManager = manager;
		
	}

	/**
	 * readLine drops line breaks, so the returned string joins every line with no separator. The
	 * reader and the asset stream are closed even when a read fails.
	 */
	protected String getXMLFileFromAssets(ConnectionManager manager) throws IOException {
		
		AssetManager assetManager = manager.getResources().getAssets();
		AssetManager.AssetInputStream is = (AssetManager.AssetInputStream) assetManager.open("PolicyDescription.xml");
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
	
		String line;
		try {
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} finally {
			r.close();
			is.close();
		}

		return total.toString();
	}

	/**
	 * policyName and osVersion are never reset, so they carry over to later tags until a new value
	 * overwrites them. Any exception stops the walk, and rules already pushed stay in the table.
	 */
	protected void pullparserFromXML(String xmldata) {
		String policyName = null;
		String sTag, value, osVersion, btVersion;
		
		osVersion = null;
		btVersion = null;

		try {
			
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(xmldata));
			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {

				switch (parserEvent) {

				case XmlPullParser.START_DOCUMENT:
					// The first event from a fresh parser is START_DOCUMENT, so mRuleTable is set
					// before any START_TAG uses it.
					mRuleTable = PolicyTable.getInstance();
					break;

				case XmlPullParser.START_TAG:
					
					sTag = parser.getName();
					
					if(sTag.equals("policy"))
						policyName = parser.getAttributeValue(null, "name");

					if(sTag.equals("host_buletooth"))
						osVersion = parser.getAttributeValue(null, "version");
					
					// A wearable_buletooth row is pushed only after both a policy name and a
					// version have been seen. For example, policy "P", host version "4.0" and a
					// child with version "2" and value "ENABLE" push ("P", "4.0", "2", "ENABLE").
					if(policyName != null && osVersion != null)
					{
						if (sTag.equals("wearable_buletooth"))
						{
							btVersion = parser.getAttributeValue(null, "version");
							value = parser.getAttributeValue(null, "value");
							mRuleTable.pushRuleMap(policyName, osVersion, btVersion, value);
						}
					}
					
					if(sTag.equals("android_vserion"))
						osVersion = parser.getAttributeValue(null, "androidAPIVersion");
					
					if(policyName != null && osVersion != null)
					{
						// Works like the branch above, but takes the third key from the BLE
						// attribute of available_module.
						if (sTag.equals("available_module"))
						{
							btVersion = parser.getAttributeValue(null, "BLE");
							value = parser.getAttributeValue(null, "value");
							mRuleTable.pushRuleMap(policyName, osVersion, btVersion, value);
						}
					}
					
					break;
				case XmlPullParser.END_TAG:
					
					sTag = parser.getName();

					if (sTag.equalsIgnoreCase("policy")) {
						if (policyName == null)
							DLog.w_service("RuleParser", "[POLICY] policyName is null");
					}
					break;
				default:
					break;
				}

				parserEvent = parser.next();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
