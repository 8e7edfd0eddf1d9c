/*
 * Validates a trimmed email address against Android's email pattern; null fails.
 */
package com.ralvavan.utils;

import android.util.Patterns;

public class WebUtils {

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
