/*
 * Gson wrapper that maps a users array in the response body to User objects.
 */
package com.pribenia.clc.models;

import java.util.List;

public class CompanyUsersResponse {
    public List<User> users;
}
