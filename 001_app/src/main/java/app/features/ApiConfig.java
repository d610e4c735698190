/*
 * Chooses the frontend API base URL once, when the class loads, from BuildInfo.isDomestic().
 */
package app.features;

import app.util.BuildInfo;

public abstract class ApiConfig {
    public static final String BASE_URL = (BuildInfo.isDomestic()
            ? "https://c.features.example/api/frontend"
            : "https://us-c.features.example/api/frontend");
}
