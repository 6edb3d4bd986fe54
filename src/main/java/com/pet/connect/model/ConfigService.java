/*
 * Retrofit endpoint returning the configuration entries as a list.
 */
package com.pet.connect.model;

import retrofit2.Call;
import retrofit2.http.GET;

import java.util.List;

public interface ConfigService {

    /**
     * Relative path, resolved against the Retrofit instance's base URL.
     */
    @GET("pet-connect/download.json")
    Call<List<AppConfig>> fetchConfigs();
}
