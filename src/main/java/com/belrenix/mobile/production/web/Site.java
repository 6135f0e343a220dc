/*
 * Builds a host name by prefixing the given host with the configured subdomain and "mobile.".
 */
package com.belrenix.mobile.production.web;

import android.content.Context;

import com.belrenix.mobile.production.config.Config;

public class Site {
	String host;
	
	public Site(Context context, String host) {
		this.host = Config.getSubDomain(context) + "mobile." + host;
		
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
}
