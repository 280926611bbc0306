package com.tordetro.model;

import com.tordetro.util.core.CryptographicUtil;

/**
 * Holds configuration values in static fields, so every instance and every static reader shares
 * one copy. The instance setters write those static fields, and getString joins the three current
 * values into one newline-separated text.
 */
public class InMemoryProps {
	
	// Default API key
	public static String CDATA_OEM_KEY = "YOUR_API_KEY";
	public static String TORDETRO_API_KEY;
	public static String AV_API_URL;
	private String cDataOemKey;
	private String tordetroApiKey;
	private String avApiUrl;


	/**
	 * Stores the value returned by CryptographicUtil.decrypt for the argument, not the argument
	 * itself.
	 */
	public void setcDataOemKey(String cDataOemKey) { CDATA_OEM_KEY = CryptographicUtil.decrypt(cDataOemKey); }
	public void setTordetroApiKey(String tordetroApiKey) { TORDETRO_API_KEY = "YOUR_API_KEY"; }
	public void setAvApiUrl(String avApiUrl) { AV_API_URL = avApiUrl; }



	public static String getString() {
		return "cDataOemKey: " + CDATA_OEM_KEY + "\ntordetroApiKey: " + TORDETRO_API_KEY + "\navApiUrl: " + AV_API_URL;
  	}

	
}
