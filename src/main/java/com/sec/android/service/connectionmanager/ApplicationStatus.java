/*
 * Holds per-application records. Each ApplicationStatusData keeps an ID fixed when it is built, a
 * Messenger that stays null until setMessenger is called, and a growing list of profile names.
 */
package com.sec.android.service.connectionmanager;

import android.os.Messenger;

import java.util.ArrayList;

public class ApplicationStatus {

    /**
     * This class is capsuled status of registered application.
     */
    public class ApplicationStatusData {
        private String mID = "";
        private Messenger mMessenger = null;
        private ArrayList<String> mUsedProfileList = new ArrayList<String>();

        ApplicationStatusData(String id) {
            mID = id;
        }

        public void setMessenger(Messenger messenger) {
            mMessenger = messenger;
        }

        public void addUsedProfile(String UsedProfile) {
            mUsedProfileList.add(UsedProfile);
        }

        public String getID() {
            return mID;
        }

        public Messenger getMessenger() {
            return mMessenger;
        }

        public ArrayList<String> getUsedProfileList() {
            // Returns the live list, not a copy, so a caller's edits change this record.
            // addUsedProfile also keeps duplicate names.
            return mUsedProfileList;
        }
    }
}
