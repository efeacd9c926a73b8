/*
 * Callback through which the connection manager receives an event, its bundle and the intent that
 * carried it.
 */
package com.sec.android.service.connectionmanager;

import android.content.Intent;
import android.os.Bundle;

public interface ControlCallback {
	public void onReceivedEvent(int event, Bundle bundle, Intent passIntent);
}
