/*
 * Turns a latitude/longitude pair into a list of GeoAddress objects by calling the Google Maps
 * geocoding JSON service and mapping its response into address fields. reverseGeocode builds the
 * request URL, runs it on a new DefaultHttpClient that it shuts down afterward, and hands the body
 * to parseResults. parseResults appends into the caller's list until the limit is reached.
 * Failures of any kind are absorbed, so the caller gets whatever was collected, possibly an empty
 * list.
 */
package com.wiyun.game;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressGeocoder {
    public AddressGeocoder() {

    }

    /**
     * Returns at most maxResult addresses, and a zero or negative limit returns an empty list
     * without any network call. Because every exception is caught here, a parse error midway
     * leaves the addresses parseResults had already added in the list.
     */
    public List<GeoAddress> reverseGeocode(double latitude, double longitude, int maxResult) {
        final List<GeoAddress> result = new ArrayList<GeoAddress>();
        if (maxResult <= 0) return result;
        DefaultHttpClient client = null;
        try
        {
            final String lang = Locale.getDefault().getLanguage();
            // Only a Chinese default locale changes the request, by adding language=zh-CN; other
            // locales get the service's default language.
            final boolean isChinese = "zh".equalsIgnoreCase(lang);
            final StringBuilder url = new StringBuilder();
            url.append("http://maps.google.com/maps/api/geocode/json?latlng=");
            url.append(latitude).append(',').append(longitude);
            url.append("&sensor=true");
            if (isChinese)
            {
                url.append("&language=zh-CN");
            }

            client = new DefaultHttpClient();
            HttpGet req = new HttpGet(url.toString());
            HttpResponse resp = client.execute(req);
            // Any status below 300 counts as success; other statuses skip parsing and yield an
            // empty list.
            if (resp.getStatusLine().getStatusCode() < 300)
            {
                String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
                parseResults(json, result, maxResult);
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            if (client != null)
            {
                // Shutting down the connection manager releases the client's connections whether
                // the request succeeded or threw.
                client.getConnectionManager().shutdown();
            }
        }

        return result;
    }

    /**
     * Adds one GeoAddress per results element that has address_components. Elements without
     * components are skipped and do not count toward max.
     */
    private void parseResults(String json, List<GeoAddress> result, int max) throws JSONException {
        if (TextUtils.isEmpty(json)) return;

        final JSONObject obj = new JSONObject(json);
        JSONArray results = obj.optJSONArray("results");
        if (results == null) return;
        final int count = results.length();
        for (int i = 0; i < count; i++)
        {
            final JSONObject o = results.optJSONObject(i);
            final JSONArray addrCmps = o.optJSONArray("address_components");
            if (addrCmps == null) continue;

            final GeoAddress ga = new GeoAddress();
            final List<String> types = new ArrayList<String>();
            final int cmpCount = addrCmps.length();
            for (int j = 0; j < cmpCount; j++)
            {
                final JSONObject comp = addrCmps.optJSONObject(j);
                final JSONArray t = comp.optJSONArray("types");
                // The list is reused for each component, so it must be cleared or types from an
                // earlier component would leak into the matching below.
                types.clear();
                if (t != null)
                {
                    final int typeCount = t.length();
                    for (int k = 0; k < typeCount; k++ )
                    {
                        types.add(t.optString(k));
                    }

                    // The else-if order takes the first matching type, so a component listing both
                    // sublocality and locality sets only the sub-locality. Types outside this
                    // chain, such as political alone, are ignored.
                    if (types.contains("street_number"))
                    {
                        ga.setStreetNumber(comp.optString("long_name"));
                    }
                    else if (types.contains("route"))
                    {
                        ga.setRoute(comp.optString("long_name"));
                    }
                    else if (types.contains("sublocality"))
                    {
                        ga.setSubLocality(comp.optString("long_name"));
                    }
                    else if (types.contains("locality"))
                    {
                        ga.setLocality(comp.optString("long_name"));
                    }
                    else if (types.contains("premise"))
                    {
                        ga.setPremises(comp.optString("long_name"));
                    }
                    else if (types.contains("administrative_area_level_1"))
                    {
                        ga.setAdminArea(comp.optString("long_name"));
                    }
                    else if (types.contains("administrative_area_level_2"))
                    {
                        ga.setSubAdminArea(comp.optString("long_name"));
                    }
                    else if (types.contains("postal_code"))
                    {
                        ga.setPostalCode(comp.optString("long_name"));
                    }
                    else if (types.contains("country"))
                    {
                        ga.setCountryName(comp.optString("long_name"));
                        // Country is the only component whose short_name is also read, giving the
                        // country code alongside the long name.
                        ga.setCountryCode(comp.optString("short_name"));
                    }
                }
            }
            final String formatAddr = o.optString("formatted_address");
            ga.setAddressLine(formatAddr);
            final JSONObject geometry = o.optJSONObject("geometry");
            if (geometry != null)
            {
                final JSONObject location = geometry.optJSONObject("location");
                if (location != null)
                {
                    // optDouble yields NaN when lat or lng is missing.
                    ga.setLatitude(location.optDouble("lat"));
                    ga.setLongitude(location.optDouble("lng"));
                }
            }
            result.add(ga);
            // With max 2 and five usable results, the loop stops right after the second address is
            // added.
            if (result.size() >= max) break;
        }
    }
}
