package com.tordetro.workflow.service;

public class QuoteRemover {

    public static String removeQuotes(String attr) {
        // Define quote characters to check for
        char[] quotes = {'"', '\'', '`'};

        // Check if the string length is at least 2 and starts and ends with a quote character
        if (attr.length() >= 2 && contains(quotes, attr.charAt(0)) && contains(quotes, attr.charAt(attr.length() - 1))) {
            // Ensure the first and last characters are the same
            if (attr.charAt(0) == attr.charAt(attr.length() - 1)) {
                // Return the substring without the first and last characters
                return attr.substring(1, attr.length() - 1);
            }
        }
        // If conditions are not met, return the string as is
        return attr;
    }

    // Helper method to check if a character exists in an array
    private static boolean contains(char[] arr, char target) {
        for (char c : arr) {
            if (c == target) {
                return true;
            }
        }
        return false;
    }
}
