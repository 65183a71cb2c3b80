/*
 * Receives a company row's two actions: viewing its users or deleting it.
 */
package app.adapters;

import com.pribenia.clc.models.Company;

public interface CompanyActionCallback {
        void onViewUsers(Company company);
        void onDelete(Company company);
    }
