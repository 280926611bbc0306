/*
 * Stores an address array and a JSON object passed to its constructor so it can be handed to a
 * thread, but its run method does nothing with either.
 */
package com.tordetro.model;

import com.tordetro.logger.CustomLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AddressValidationAPIRequestor implements Runnable
{
	private static final CustomLogger logger = CustomLogger.getLogger(AddressValidationAPIRequestor.class);


	private JSONArray addresses;
	private JSONObject jsonObject;
	public AddressValidationAPIRequestor(JSONArray addresses, JSONObject jsonObject) {
		this.addresses=addresses;
		this.jsonObject=jsonObject;
	}
	
	
	
	@Override
	public void run()
	{
	}
}
