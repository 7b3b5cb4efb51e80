/*
 * Small replacement of the weather client library, which no registry here serves: one call that
 * fetches the forecast for a place over HTTP and parses it with Gson. The server's address comes
 * from the system property forecast.url.
 */
package com.johnhiott.darkskyandroidlib;

import com.google.gson.Gson;
import com.johnhiott.darkskyandroidlib.models.WeatherResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ForecastApi {

    public static final String URL_PROPERTY = "forecast.url";

    private ForecastApi() {
    }

    public static WeatherResponse getForecast(double latitude, double longitude) throws IOException {
        // Sends no API key, unlike the Dark Sky service, whose path carries one.
        URL url = new URL(System.getProperty(URL_PROPERTY, "http://127.0.0.1:8080/forecast")
                + "/" + latitude + "," + longitude);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("forecast server answered " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, WeatherResponse.class);
            }
        } finally {
            connection.disconnect();
        }
    }
}
