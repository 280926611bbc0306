package com.tordetro.model;

import lombok.Getter;
import lombok.Setter;

/** The sign-in form's fields, bound by LoginController. */
@Getter
@Setter
public class User {
	private String emailAddress;
	private String password;
}
