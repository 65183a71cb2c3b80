/*
 * Gson wrapper that maps a companies array in the response body to Company objects.
 */
package com.pribenia.clc.models;

import java.util.List;

public class CompaniesResponse {
    public List<Company> companies;
}
