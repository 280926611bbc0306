package com.tordetro.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Sign-in on /login against the users the control-plane stand-in knows, and /logout. */
class SignInTest extends StandInTestBase {

    @BeforeEach
    void users() throws Exception {
        // Rewritten before every test so that each one signs in against the same single user.
        Files.writeString(standIn.workdir().resolve("users.json"), "[{\"emailAddress\":\"ann@example.com\",\"password\":\"s3cret\"}]");
    }

    private ResponseEntity<String> signIn(String email, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("emailAddress", email);
        form.add("password", password);
        return rest.postForEntity("/login.do", form, String.class);
    }

    private ResponseEntity<String> get(String path, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        // Sends only the name=value part of Set-Cookie, dropping attributes after the first ';'; a
        // null cookie sends no Cookie header.
        if (cookie != null) headers.add(HttpHeaders.COOKIE, cookie.split(";")[0]);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void signInReachesHome() {
        ResponseEntity<String> reply = signIn("ann@example.com", "s3cret");
        assertThat(reply.getBody()).isEqualTo("SUCCESS");
        // Once signed in, /login shows the home page instead of the form.
        assertThat(get("/login", reply.getHeaders().getFirst(HttpHeaders.SET_COOKIE)).getBody())
                .contains("Dashboard").doesNotContain("login.do");
    }

    @Test
    void logoutEndsTheSession() {
        String cookie = signIn("ann@example.com", "s3cret").getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        assertThat(get("/login", cookie).getBody()).contains("Dashboard");
        // After logout the same cookie no longer opens the home page.
        assertThat(get("/logout", cookie).getBody()).contains("action=\"login.do\"");
        assertThat(get("/login", cookie).getBody()).contains("action=\"login.do\"");
    }

    @Test
    void wrongPasswordAndEmptyFieldStayOnTheLoginPage() {
        // Counts the earlier records first, because other tests in this class add to the same
        // list.
        int asked = standIn.received("login").size();
        ResponseEntity<String> wrong = signIn("ann@example.com", "nope");
        assertThat(wrong.getBody()).isEqualTo("login");
        assertThat(standIn.received("login")).hasSize(asked + 1);
        // The new record at index asked is the control plane's refusal.
        assertThat(standIn.received("login").get(asked)).containsEntry("accepted", false);
        assertThat(signIn("ann@example.com", "").getBody()).isEqualTo("login");
        // An empty password gets the login reply without a new request, so the count stays the
        // same.
        assertThat(standIn.received("login")).as("an empty field is refused without asking the control plane").hasSize(asked + 1);
        // The cookie from a failed sign-in carries no session.
        assertThat(get("/login", wrong.getHeaders().getFirst(HttpHeaders.SET_COOKIE)).getBody()).contains("action=\"login.do\"");
    }
}
