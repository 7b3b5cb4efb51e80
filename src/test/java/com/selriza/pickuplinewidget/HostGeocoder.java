/*
 * Robolectric shadow for Geocoder that ignores the coordinates and limit and returns one US
 * address whose locality is CITY, so tests can expect that city after any geocode.
 */
package com.selriza.pickuplinewidget;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder service: every location lies in one city. */
@Implements(Geocoder.class)
public class HostGeocoder {

    static final String CITY = "Mountain View";

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setLocality(CITY);
        return Collections.singletonList(address);
    }
}
