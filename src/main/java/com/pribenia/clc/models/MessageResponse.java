/*
 * Generic reply with a message text and an id, which stays 0 when the key is absent.
 */
package com.pribenia.clc.models;

public class MessageResponse {
    public String message;
    public int id;
}
