package com.sec.android.api.iface;

public final class R {
	public static final class string {
		public static final int app_name = 2130968576;


		public string() {
		}
	}
}
