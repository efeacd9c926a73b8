/*
 * Reads the policy text from the manager's assets and hands it to the subclass's pull parser.
 * startParsing does nothing unless a subclass has set mManager. An IOException is printed and
 * parsing is skipped.
 */
package com.sec.android.service.connectionmanager.policy;

import com.sec.android.service.connectionmanager.ConnectionManager;

import java.io.IOException;

public abstract class RuleParser { 
	
	protected ConnectionManager mManager = null;
    
    protected abstract String getXMLFileFromAssets(ConnectionManager manager) throws IOException; 
    protected abstract void pullparserFromXML(String xmldata);
      
    public void startParsing()
    {
    	 try {
    		// The read must succeed before the parser runs, because the string it returns is the
    		// parser's only input.
    		if(mManager != null) {
    			String personXMLString = getXMLFileFromAssets(mManager);
    			pullparserFromXML(personXMLString);
    		}
         } catch (IOException e) {
             e.printStackTrace();
         }
     }
}
