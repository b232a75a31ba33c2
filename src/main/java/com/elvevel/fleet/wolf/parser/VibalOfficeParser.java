/*
 * Reads the array under "data" in an office-list response into VibalOffice models, in order. A
 * JSON error is printed and whatever was parsed before it is returned, so callers always get a
 * list, possibly empty.
 */
package com.elvevel.fleet.wolf.parser;

import com.elvevel.fleet.wolf.models.VibalOffice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VibalOfficeParser {
    /**
     * Static, so callers need no instance. An object without a "data" array, or an office missing
     * any of the five keys, stops parsing at that point.
     */
    public static ArrayList<VibalOffice> parseOffices(String jsonResponse) {
        ArrayList<VibalOffice> offices = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonOffice = jsonArray.getJSONObject(i);
                String szd_name = jsonOffice.getString("name");
                String szd_drop_off_address = jsonOffice.getString("drop_off_address");
                // Coordinates stay as strings; getString turns a numeric JSON value into its text
                // form, so callers must parse them before doing any arithmetic.
                String szd_drop_off_lat = jsonOffice.getString("drop_off_lat");
                String szd_drop_off_lng = jsonOffice.getString("drop_off_lng");
                String szd_drop_off_place_id = jsonOffice.getString("drop_off_place_id");

                VibalOffice vibalOffice = new VibalOffice(szd_name, szd_drop_off_address, szd_drop_off_lat, szd_drop_off_lng, szd_drop_off_place_id);
                offices.add(vibalOffice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return offices;
    }
}
