package com.tordetro.controller;

import com.tordetro.model.User;
import com.tordetro.util.core.SessionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
public class BaseController implements Serializable{

	private static final long serialVersionUID = -147196343638577002L;

	// setting branding values
	@Value("${logowhite}")
	private String logowhite;

	@Value("${brandTitle}")
	private String brandTitle;

	@Value("${logosm}")
	private String logosm;

    @Value("${saws.version}")
    private String sawsVersion;


	/**
	 * Generates a unique key based on the current system time in milliseconds.
	 *
	 * @return a long value representing the current system time in milliseconds.
	 */
	protected long getUniqueKey() {
		// Two calls within the same millisecond return the same value.
		return System.currentTimeMillis();
	}

	/**
	 * Retrieves the email address of the logged-in user from the current request.
	 *
	 * <p>This method extracts the user's email address using {@link SessionUtils}
	 * from the current {@link HttpServletRequest}.</p>
	 *
	 * @return the email address of the currently logged-in user.
	 */
	protected String getUserEmailAddress() {
		return SessionUtils.getUserEmailAddress(getRequest());
	}

	/**
	 * Retrieves the current {@link HttpServletRequest} instance.
	 *
	 * @return the current HTTP request.
	 */
	protected HttpServletRequest getRequest() {
		// Works only on a thread bound to a web request. currentRequestAttributes throws
		// IllegalStateException when there is none.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}


	/**
	 * Stores the user's email address in the HTTP session.
	 */
	protected void setSessionUser(HttpServletResponse response, User user) {
		// Only the email address is stored, under "loggedInUserName"; the response argument is not
		// used. getSession() creates a session if none exists.
		HttpServletRequest request = getRequest();
		request.getSession().setAttribute("loggedInUserName", user.getEmailAddress());
	}

	/**
	 * Logs out the currently logged-in user by invalidating the session.
	 *
	 * <p>This method clears all session attributes, including user authentication
	 * details, and ensures that the user is logged out of the system.</p>
	 *
	 * @param response the HTTP servlet response.
	 */
	public void logoutUser(HttpServletResponse response) {
		// getSession() creates a session if none exists, so a call with no session creates one and
		// invalidates it. The response argument is not used.
		getRequest().getSession().invalidate();
	}

	
	/**
	 * Adds required attributes to the model for consistent UI rendering.
	 *
	 * <p>This method ensures that branding elements such as logos, title, and
	 * version information are available for all views.</p>
	 *
	 * @param model the model object.
	 * @return the updated model object.
	 */
	public Model addRequiredAttributes(Model model) {
        // Every view gets the same branding and version keys, read from the injected properties of
        // this class.
        model.addAttribute("logosm", this.logosm);
        model.addAttribute("logowhite", this.logowhite);
        model.addAttribute("brandTitle", this.brandTitle);
        model.addAttribute("version", this.sawsVersion);
		return model;
	}
}
