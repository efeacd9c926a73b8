/*
 * Stands in for ResultReceiver.send under Robolectric: the @Implementation method receives each
 * send call and passes it through a reflector interface to the real framework send of the instance
 * that Robolectric injects. The @Direct method is what skips the shadow layer.
 */
package com.sec.android.service.connectionmanager;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (see PhoneHost): Robolectric's own shadow makes a ResultReceiver call its own
 * onReceiveResult, so one that came through a Parcel (as the accessory framework's does) would not
 * reach the receiver it was written from. This one runs Android's send.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {
	/**
	 * Robolectric injects the shadowed instance here, so each reflector call acts on that exact
	 * receiver.
	 */
	@RealObject
	private ResultReceiver mRealReceiver;

	@Implementation
	protected void send(int resultCode, Bundle resultData) {
		reflector(ResultReceiverReflector.class, mRealReceiver).send(resultCode, resultData);
	}

	@ForType(ResultReceiver.class)
	interface ResultReceiverReflector {
		@Direct
		void send(int resultCode, Bundle resultData);
	}
}
