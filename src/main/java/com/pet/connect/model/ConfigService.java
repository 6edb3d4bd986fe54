package com.pet.connect.model;

import c.b.f;

import java.util.List;

public interface ConfigService {

    /**
     * The result is typed as a list, one AppConfig per entry.
     */
    @f(a = "pet-connect/download.json")
    c.b_2<List<AppConfig>> fetchConfigs();
}
