/*
 * Splits a header string of "name=value" pairs separated by "; " into Cookie objects keyed by
 * name, and writes a cookie back out as text, with or without Domain and Path attributes.
 */
package com.belrenix.mobile.production.activities;

import java.util.HashMap;
import java.util.Map;

public class Cookie {
	protected String name;
	protected String value;
	
	public static Map<String, Cookie> parseCookies(String setCookie) {
		Map<String, Cookie> result = new HashMap<String, Cookie>();
		if (setCookie != null) {
			String[] cookieParts = setCookie.split("; ");
			for (String cookieStr : cookieParts) {
				try {
					Cookie cookie = new Cookie(cookieStr);
					// A repeated name keeps the last pair seen.
					result.put(cookie.getName(), cookie);
				} catch (Exception e) {
					continue;
				}
			}
		}
		return result;
	}

	public Cookie(String value) throws Exception {
		String[] parts = value.split("=");
		// Exactly one "=" with text after it is needed: "a=b=c" splits into three parts and "a="
		// into one, since split drops trailing empty strings, so both throw and are skipped by
		// parseCookies.
		if (parts.length != 2) {
			throw new Exception("Invalid cookie format");
		}
		this.name = parts[0];
		this.value = parts[1];
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getValue() {
		return this.value;
	}
	
	@Override
	public String toString() {
		return this.name + "=" + this.value + ";";
	}

    public String toString(String domain, String path) {
        return this.name + "=" + this.value + "; Domain=" + domain + "; Path=" + path;
    }
}
