package com.tordetro.util.core;

import jakarta.servlet.http.HttpServletRequest;

public final class SessionUtils {

	private SessionUtils() {}
	
	/**
	 * it can be used inside REST API to get the logged in Email Address from the
	 * session.
	 * 
	 * @param request
	 * @return
	 */
	public static String getUserEmailAddress(HttpServletRequest request) {
		// getSession() creates a session if none exists. Returns null when the attribute is unset
		// and throws ClassCastException if the attribute is not a String.
		return (String) request.getSession().getAttribute("loggedInUserName");
	}

}
