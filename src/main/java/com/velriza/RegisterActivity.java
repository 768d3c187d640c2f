package com.velriza;

import android.util.Patterns;

/**
 * Sign-up helpers shared by the access screens.
 */
public class RegisterActivity {

	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
