/*
 * Small replacement of the weather client library's forecast model, which no registry here
 * serves: plain fields that Gson maps from forecast JSON, with only what the app reads.
 */
package com.johnhiott.darkskyandroidlib.models;

import java.util.List;

public class WeatherResponse {

    private DataPoint currently;
    private DataBlock daily;

    public DataPoint getCurrently() {
        return currently;
    }

    public DataBlock getDaily() {
        return daily;
    }

    public static class DataBlock {

        private List<DataPoint> data;

        public List<DataPoint> getData() {
            return data;
        }
    }

    public static class DataPoint {

        private double temperature;
        private double temperatureMax;
        private double temperatureMin;

        public double getTemperature() {
            return temperature;
        }

        public double getTemperatureMax() {
            return temperatureMax;
        }

        public double getTemperatureMin() {
            return temperatureMin;
        }
    }
}
