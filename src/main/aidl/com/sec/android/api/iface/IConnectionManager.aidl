package com.sec.android.api.iface;

import com.sec.android.api.iface.CVMessage;

interface IConnectionManager {
    boolean requestAsync(String requester, in CVMessage message);

    CVMessage requestSync(String requester, in CVMessage message);

    boolean subscribeEvent(String subscriber, in CVMessage message);

    void unsubscribeEvent(String subscriber, in CVMessage message);
}
