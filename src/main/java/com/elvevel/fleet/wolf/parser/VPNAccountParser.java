/*
 * Turns a JSON array of account objects into VPNAccounts models, one per element, in array order.
 * A JSON error is logged and swallowed, so the caller gets the accounts read before the failure,
 * or an empty list, and never null.
 */
package com.elvevel.fleet.wolf.parser;

import android.util.Log;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.VPNAccounts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNAccountParser {

    /**
     * The input must be a top-level JSON array, not an object wrapping one; any other shape ends
     * in the catch and returns an empty list.
     */
    public ArrayList<VPNAccounts> parseVPNAccounts(String jsonString) {
        ArrayList<VPNAccounts> accounts = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_account = jsonArray.getJSONObject(i);

                int szd_id = json_account.getInt("Id");
                // Only AgentId tolerates null or absence, mapping to 0; a missing Id, AccountCode,
                // Name, Province, Municipality or RegionName throws and ends the loop.
                int szd_agent_id = json_account.isNull("AgentId") ? 0 : json_account.getInt("AgentId");
                String szd_account_code = json_account.getString("AccountCode");
                String szd_name = json_account.getString("Name");
                String szd_province = json_account.getString("Province");
                String szd_municipality = json_account.getString("Municipality");
                String szd_region_name = json_account.getString("RegionName");

                accounts.add(
                        new VPNAccounts(
                            szd_id,
                            szd_agent_id,
                            szd_account_code,
                            szd_name,
                            szd_province,
                            szd_municipality,
                            szd_region_name
                        )
                );
            }

        } catch (JSONException e) {
            // An error at element 3 of 5 keeps elements 0 to 2 in the returned list and drops the
            // rest.
            e.printStackTrace();
            Log.d(WolfConstants.TAG, "Response VPN error --> " + e.getMessage());
        }

        return accounts;
    }
    
}
