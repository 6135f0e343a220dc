/*
 * Resolves where the app sends its requests. getServerUrl builds page URLs, and a JVM system
 * property can point both servers at one base instead. getSubDomain picks a sub-domain prefix from
 * a properties file on external storage or, failing that, from a bundled asset, and checks each
 * value against SUB_DOMAIN before use. deleteHostFile removes the external-storage file, so the
 * bundled asset, if there is one, is read again on the next lookup.
 */
package com.belrenix.mobile.production.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Main configuration class.
 * This class should only be used to contain read-only configuration values and setters
 * for those values. There should be no business logic here.
 * 
 */
public class Config {
	/**
	 * The same name is looked up in the external storage root and in the "properties" asset
	 * folder; deleteHostFile only removes the first.
	 */
	private final static String HOST_FILE = "host.properties";
	private final static String SERVER_PROPERTY = "belrenix.server";
	// Host name labels only, so that the sub-domain can't name another host.
	private final static String SUB_DOMAIN = "[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*";

	/**
	 * Gets the URL of a page on the API or image server.
	 * The "belrenix.server" system property, for example "http://127.0.0.1:8080", takes the place
	 * of the scheme and host of both servers; unset, each keeps its own host.
	 *
	 * @param scheme   The scheme of the server, for example "https".
	 * @param hostPath The host and path, for example "api.deals.example/set-location".
	 *
	 * @return         the URL of that page
	 */
	public static String getServerUrl(String scheme, String hostPath) {
		String server = System.getProperty(SERVER_PROPERTY);
		if(null == server) return scheme + "://" + hostPath;

		return server + hostPath.substring(hostPath.indexOf('/'));
	}

	/**
	 * Gets the sub-domain that the app should use.
	 * If a valid local file is present on external storage, use it.
	 * Otherwise the bundled properties/host.properties asset is checked; if neither
	 * gives a sub-domain of letters, digits, hyphens and dots, an empty string is returned.
	 *
	 * @param activity The activity to use when determining the sub-domain.
	 *
	 * @return         the sub-domain followed by ".", or an empty string
	 */
	public static String getSubDomain(Context activity) {
		try {
			AssetManager assetManager = activity.getAssets();

			// Check to see if a file has been manually placed that the app should use.
			File checkFile = new File(Environment.getExternalStorageDirectory(), HOST_FILE);
			// Once an external file exists, it decides alone. If its subdomain is missing or fails
			// the pattern, the result is "" and the asset is never consulted.
			if(checkFile.exists()) {
				InputStream input = new FileInputStream(checkFile);

				Properties prop = new Properties();
				prop.load(input);
				input.close();

				String subDomain = prop.getProperty("subdomain");
				// String.matches must cover the whole value. So "staging" passes and is returned
				// as "staging.", while "a..b" or "x/y" fails and gives "".
				if(null == subDomain || !subDomain.matches(SUB_DOMAIN)) return "";
				
				Log.d(Config.class.getName(), "Using subdomain:" + subDomain);
				return subDomain + ".";
			}

			// List the assets folder to see if it contains host.properties.
			String [] list = assetManager.list("properties");
			if(list.length > 0) {
				for(int i = 0; i < list.length; i++) {
					// Only an exact file-name match is read; other files in the folder are
					// ignored, and an empty listing falls through to "".
					if(list[i].equals(HOST_FILE)) {
						InputStream input = assetManager.open("properties/" + HOST_FILE);

						Properties prop = new Properties();
						prop.load(input);
						input.close();

						String subDomain = prop.getProperty("subdomain");
						if(null == subDomain || !subDomain.matches(SUB_DOMAIN)) return "";

						Log.d(Config.class.getName(), "Using subdomain:" + subDomain);
						return subDomain + ".";
					}
				}
			}

			return "";
		} 
		catch (IOException e) {
			// A read failure on either source gives "", the same result as having no sub-domain.
			return "";
		}
	}
	
	/**
	 * We want to be able to easily delete the host file from apps without clearing their data.
	 *
	 * @return 	     True on success.
	 */
	public boolean deleteHostFile() {
		File deleteFile = new File(Environment.getExternalStorageDirectory(), HOST_FILE);
		// File.delete returns false when the file is absent or cannot be removed.
		return deleteFile.delete();
	}	
}
