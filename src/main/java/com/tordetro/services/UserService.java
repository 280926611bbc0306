package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.User;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.http.CASignedHttps;
import com.tordetro.util.http.SelfSignedHttps;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserService {

    private static final CustomLogger logger = CustomLogger.getLogger(UserService.class);

    @Autowired
    private PollingUrls pollingUrls;

    @Value("${https.cert.type}")
    private String certType;

    /**
     * Signs in at the control plane. A 2xx reply means it accepted the user; the requestors give
     * null for any other reply, a failed call or an empty field.
     */
    public String login(User user) {
        String url = pollingUrls.getPostLoginApi();
        String response = "caSigned".equalsIgnoreCase(certType)
                ? CASignedHttps.executeLoginRequest(url, user.getEmailAddress(), user.getPassword())
                : SelfSignedHttps.executeLoginRequest(url, user.getEmailAddress(), user.getPassword());
        logger.info("Sign-in of " + user.getEmailAddress() + (response != null ? " accepted" : " refused"));
        return response != null ? "SUCCESS" : "FAILURE";
    }
}
