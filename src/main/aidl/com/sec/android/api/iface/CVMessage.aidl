package com.sec.android.api.iface;

parcelable CVMessage;
