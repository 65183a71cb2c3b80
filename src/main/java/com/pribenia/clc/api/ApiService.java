/*
 * Declares the HTTP endpoints the app calls as Retrofit methods returning Call objects, which the
 * caller must execute or enqueue to send. Paths have no leading slash, so they resolve under the
 * base URL's path rather than replacing it. Most writes send a free-form map that the Gson
 * converter serializes as a JSON body, and most return a MessageResponse. Paged lists take page
 * and per_page query values.
 */
package com.pribenia.clc.api;

import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.CompaniesResponse;
import com.pribenia.clc.models.CompanyUsersResponse;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Dashboard;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.DebtPayment;
import com.pribenia.clc.models.DebtsResponse;
import com.pribenia.clc.models.ExpensesResponse;
import com.pribenia.clc.models.LoginResponse;
import com.pribenia.clc.models.MessageResponse;
import com.pribenia.clc.models.PersonalDebtsResponse;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.QuickProduct;
import com.pribenia.clc.models.ReturnsResponse;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SalesResponse;
import com.pribenia.clc.models.SupplierInvoice;
import com.pribenia.clc.models.SupplierPayment;
import com.pribenia.clc.models.SuppliersResponse;
import com.pribenia.clc.models.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
   /**
    * login is the only form-encoded call: email and password go as form fields, not as JSON.
    */
   @FormUrlEncoded
   @POST("login")
   Call<LoginResponse> login(@Field("email") String email, @Field("password") String password);

   @POST("logout")
   Call<MessageResponse> logout();

   @GET("me")
   Call<User> me();

   @GET("dashboard")
   Call<Dashboard> dashboard();

   /**
    * Retrofit leaves out a query parameter whose value is null, so a null status or q drops that
    * filter. The int page and per_page values are always sent.
    */
   @GET("debts")
   Call<DebtsResponse> debts(@Query("page") int page, @Query("per_page") int perPage, @Query("status") String status, @Query("q") String query);

   /**
    * The map's keys and value types are whatever the caller puts in; Gson writes them as one JSON
    * object.
    */
   @POST("debts/pay")
   Call<MessageResponse> payDebt(@Body Map<String, Object> body);

   @POST("debts")
   Call<MessageResponse> createDebt(@Body Map<String, Object> body);

   @DELETE("debts/{id}")
   Call<MessageResponse> deleteDebt(@Path("id") int id);

   /**
    * Personal debts use list, add, pay and remove subpaths, not the HTTP verb on one path as debts
    * do.
    */
   @GET("personal-debts/list")
   Call<PersonalDebtsResponse> personalDebts(@Query("page") int page, @Query("per_page") int perPage, @Query("status") String status, @Query("q") String query);

   @POST("personal-debts/pay")
   Call<MessageResponse> payPersonalDebt(@Body Map<String, Object> body);

   @POST("personal-debts/add")
   Call<MessageResponse> createPersonalDebt(@Body Map<String, Object> body);

   @DELETE("personal-debts/remove/{id}")
   Call<MessageResponse> deletePersonalDebt(@Path("id") int id);

   /**
    * customerId is a boxed Integer so callers can pass null to drop it. The date is sent as a
    * plain string, and a null date is dropped too.
    */
   @GET("sales")
   Call<SalesResponse> sales(@Query("page") int page, @Query("per_page") int perPage, @Query("date") String date, @Query("customer_id") Integer customerId);

   @GET("products")
   Call<List<Product>> products(@Query("q") String query);

   /**
    * Returns a raw map rather than a model, so Gson produces its default types, with numbers
    * coming back as Double.
    */
   @POST("sales")
   Call<Map<String, Object>> createSale(@Body Map<String, Object> body);

   @GET("sales/{id}")
   Call<Sale> saleDetail(@Path("id") int id);

   @DELETE("sales/{id}")
   Call<MessageResponse> deleteSale(@Path("id") int id);

   /**
    * Unpaged; a null q sends no filter.
    */
   @GET("customers")
   Call<List<Customer>> customers(@Query("q") String query);

   @POST("customers")
   Call<MessageResponse> createCustomer(@Body Map<String, Object> body);

   @DELETE("customers/{id}")
   Call<MessageResponse> deleteCustomer(@Path("id") int id);

   /**
    * Sends the id in the path and the changed fields as the JSON body.
    */
   @PUT("customers/{id}")
   Call<MessageResponse> updateCustomer(@Path("id") int id, @Body Map<String, Object> body);

   @GET("customers/{id}/sales")
   Call<List<Sale>> customerSales(@Path("id") int id);

   @GET("customers/{id}/debts")
   Call<List<Debt>> customerDebts(@Path("id") int id);

   @POST("products")
   Call<MessageResponse> createProduct(@Body Map<String, Object> body);

   @DELETE("products/{id}")
   Call<MessageResponse> deleteProduct(@Path("id") int id);

   @PUT("products/{id}")
   Call<MessageResponse> updateProduct(@Path("id") int id, @Body Map<String, Object> body);

   /**
    * Looks up one product by the code query value rather than by path id.
    */
   @GET("products/barcode")
   Call<Product> barcode(@Query("code") String code);

   @POST("products/stock-adjust")
   Call<MessageResponse> stockAdjust(@Body Map<String, Object> body);

   @POST("products/reorder")
   Call<MessageResponse> reorderProducts(@Body Map<String, Object> body);

   @POST("exchange-rate")
   Call<MessageResponse> updateExchangeRate(@Body Map<String, Object> body);

   @GET("product_bundles")
   Call<List<Bundle>> bundles();

   @POST("product_bundles")
   Call<MessageResponse> createBundle(@Body Map<String, Object> body);

   @PUT("product_bundles/{id}")
   Call<MessageResponse> updateBundle(@Path("id") int id, @Body Map<String, Object> body);

   @DELETE("product_bundles/{id}")
   Call<MessageResponse> deleteBundle(@Path("id") int id);

   @GET("expenses")
   Call<ExpensesResponse> expenses(@Query("page") int page, @Query("per_page") int perPage, @Query("category") String category);

   @POST("expenses")
   Call<MessageResponse> createExpense(@Body Map<String, Object> body);

   @DELETE("expenses/{id}")
   Call<MessageResponse> deleteExpense(@Path("id") int id);

   @GET("returns")
   Call<ReturnsResponse> returns();

   @POST("returns")
   Call<MessageResponse> createReturn(@Body Map<String, Object> body);

   /**
    * Suppliers filter with a search parameter, not q as debts and products do.
    */
   @GET("suppliers")
   Call<SuppliersResponse> suppliers(@Query("page") int page, @Query("per_page") int perPage, @Query("search") String search);

   @POST("suppliers")
   Call<MessageResponse> createSupplier(@Body Map<String, Object> body);

   @PUT("suppliers/{id}")
   Call<MessageResponse> updateSupplier(@Path("id") int id, @Body Map<String, Object> body);

   @DELETE("suppliers/{id}")
   Call<MessageResponse> deleteSupplier(@Path("id") int id);

   @GET("quick-products")
   Call<List<QuickProduct>> quickProducts();

   @GET("debt_payments")
   Call<List<DebtPayment>> debtPayments();

   /**
    * Shares its path with supplierInvoicesAll; only this variant adds supplier_id.
    */
   @GET("supplier-invoices")
   Call<List<SupplierInvoice>> supplierInvoices(@Query("supplier_id") int supplierId);

   /**
    * The same path with no filter, used to fetch invoices across all suppliers.
    */
   @GET("supplier-invoices")
   Call<List<SupplierInvoice>> supplierInvoicesAll();

   /**
    * Shares its path with supplierPaymentsAll; only this variant adds supplier_id.
    */
   @GET("supplier-payments")
   Call<List<SupplierPayment>> supplierPayments(@Query("supplier_id") int supplierId);

   @GET("supplier-payments")
   Call<List<SupplierPayment>> supplierPaymentsAll();

   @POST("supplier-invoices")
   Call<MessageResponse> createSupplierInvoice(@Body Map<String, Object> body);

   @DELETE("supplier-invoices/{id}")
   Call<MessageResponse> deleteSupplierInvoice(@Path("id") int id);

   @POST("supplier-payments")
   Call<MessageResponse> createSupplierPayment(@Body Map<String, Object> body);

   @DELETE("supplier-payments/{id}")
   Call<MessageResponse> deleteSupplierPayment(@Path("id") int id);

   @POST("debts/settle")
   Call<MessageResponse> settleDebt(@Body Map<String, Object> body);

   @POST("companies")
   Call<MessageResponse> createCompany(@Body Map<String, Object> body);

   @GET("companies")
   Call<CompaniesResponse> companies();

   @DELETE("companies/{id}")
   Call<MessageResponse> deleteCompany(@Path("id") int id);

   @GET("companies/{id}/users")
   Call<CompanyUsersResponse> companyUsers(@Path("id") int id);

   @POST("companies/{id}/users")
   Call<MessageResponse> addCompanyUser(@Path("id") int id, @Body Map<String, Object> body);

   @PUT("users/{userId}")
   Call<MessageResponse> updateUser(@Path("userId") int userId, @Body Map<String, Object> body);

   @DELETE("users/{userId}")
   Call<MessageResponse> deleteUser(@Path("userId") int userId);

   @POST("backup/upload")
   Call<MessageResponse> uploadBackup(@Body Map<String, Object> body);

   @POST("print-jobs")
   Call<MessageResponse> sendPrintJob(@Body Map<String, Object> body);

   /**
    * UpdateInfo has no import, so it resolves from this package.
    */
   @GET("version")
   Call<UpdateInfo> getLatestVersion();
}
