package com.tordetro.controller;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.User;
import com.tordetro.services.UserService;
import com.tordetro.util.core.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController extends BaseController{
    
    private final CustomLogger logger = CustomLogger.getLogger(LoginController.class);

	private static final long serialVersionUID = 3239358647104084546L;

	// setting branding values
	@Value("${logowhite}")
	private String logowhite;

	/**
	 * These fields hide the same-named ones in BaseController. addRequiredAttributes reads the
	 * base class copies, which are bound to the same keys.
	 */
	@Value("${brandTitle}")
	private String brandTitle;

	@Value("${logosm}")
	private String logosm;

    @Value("${saws.version}")
    private String sawsVersion;

    @Autowired
    private UserService userService;

	@RequestMapping(value = "/")
	public ModelAndView home(Model model) {
		model = addRequiredAttributes(model);
		return new ModelAndView("redirect:login");
	}

	@RequestMapping("/login")
	public String showLogin(@RequestParam(value = "emailAddress", required = false) String emailAddress, @ModelAttribute User user, BindingResult result, Model model) {
		model = addRequiredAttributes(model);

		// A request whose session already has a user email goes to /home instead of the form.
		if (!StringUtils.isNullOrEmpty(getUserEmailAddress())) {
			return "redirect:/home";
		}

		// Prefills the form when an emailAddress query parameter is given.
		if (!StringUtils.isNullOrEmpty(emailAddress)) {
			model.addAttribute("emailAddress", emailAddress);
		}

		return "login";
	}

	/**
	 * Handles user login and authentication.
	 *
	 * <p>This method validates the provided user credentials through the user
	 * service and sets up the user session if authentication is successful.
	 * If authentication fails, "login" is returned.</p>
	 *
	 * @param user the user object containing login credentials.
	 * @param request the HTTP servlet request.
	 * @param response the HTTP servlet response.
	 * @param result the result of the login form validation.
	 * @param model the model object.
	 * @return "SUCCESS" on successful login, otherwise "login".
	 */
	@ResponseBody
	@RequestMapping(value = "/login.do", method = RequestMethod.POST)
	public String login(@ModelAttribute User user, HttpServletRequest request, HttpServletResponse response, BindingResult result, Model model) {
		// Only a "SUCCESS" reply from the user service, in any case, counts as a login. Any other
		// reply returns "login" and leaves the session unchanged.
		String authResponse = userService.login(user);

		if ("SUCCESS".equalsIgnoreCase(authResponse)) {
			// The session records the email address as submitted in the form.
			setSessionUser(response, user);
			return "SUCCESS";
		}

		model = addRequiredAttributes(model);
		return "login";
	}

	/**
	 * Logs out the currently logged-in user.
	 * 
	 * Invalidates the user session.
	 *
	 * @param request  HTTP request object.
	 * @param response HTTP response object.
	 * @param model    Model containing general application data.
	 * @return Redirects to the login page.
	 */
	@RequestMapping("/logout")
	public String logout(HttpServletRequest request, HttpServletResponse response, Model model) {
		// The session is invalidated before the redirect, so /login sees no user email and shows
		// the form.
		logoutUser(response);
		model = addRequiredAttributes(model);

		return "redirect:/login";
	}

	@RequestMapping("/home")
	public ModelAndView dashboard(Model model) {
	    
		model = addRequiredAttributes(model);
		return new ModelAndView("dashboard");
	}

	@ResponseBody
	@RequestMapping("/health-check")
	public String Healthcheck(Model model) {
	    logger.info("Health check requeest on /health-check");
		return "Healthy";
	}


	/**
	 * Cross-origin requests are allowed so pages served elsewhere can check that the service
	 * responds.
	 */
	@CrossOrigin
	@RequestMapping(value = "/webservice/isSawsup", method = RequestMethod.GET)
	@ResponseBody
	public String isSawsUp(HttpServletRequest request) {
		return "SUCCESS";
	}

	/**
	 * OPTIONS is mapped as well, so a preflight request to this path gets the same plain reply.
	 */
	@CrossOrigin
	@RequestMapping(value = "/webservice/pingCheck", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.OPTIONS })
	@ResponseBody
	public String pingCheck(HttpServletRequest request) {
		return "Welcome to TordeTro Service";
	}

}
