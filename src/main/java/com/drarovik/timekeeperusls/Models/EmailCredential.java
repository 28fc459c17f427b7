package com.drarovik.timekeeperusls.Models;

/**
 * Sender account constants shared as compile-time strings.
 */
public class EmailCredential {
    public final static String EMAIL = "timekeeper.sender@mail.example";
    public final static String PASSWORD= "YOUR_EMAIL_PASSWORD";
}
