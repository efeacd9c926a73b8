// Stand-in for the accessory framework's service interface, as SAGenericAdapter calls it.
package com.samsung.accessory.api;

import android.os.Bundle;

interface ISAGenFrameworkManager {
    Bundle sendCommand(long clientId, int command, in Bundle data);
}
