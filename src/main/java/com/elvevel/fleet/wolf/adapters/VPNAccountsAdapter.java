/*
 * Shows each VPN account as one row with its account name and code, read from the list last handed
 * to updateAccounts. The list starts empty, and each update redraws the list.
 */
package com.elvevel.fleet.wolf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.models.VPNAccounts;

import java.util.ArrayList;

public class VPNAccountsAdapter extends BaseAdapter {

    protected Context mContext;
    protected ArrayList<VPNAccounts> arrVPNAccounts = new ArrayList<VPNAccounts>();

    public VPNAccountsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public void updateAccounts(ArrayList<VPNAccounts> arrVPNAccounts) {
        this.arrVPNAccounts = arrVPNAccounts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrVPNAccounts.size();
    }

    @Override
    public VPNAccounts getItem(int position) {
        return arrVPNAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The account's own id serves as the row id.
        return arrVPNAccounts.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // There is no holder, so both text views are looked up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.vpn_item_list, null);
        }

        VPNAccounts accountItem = this.arrVPNAccounts.get(position);

        TextView txtVPNAccountname = convertView
                .findViewById(R.id.txtVPN_Accountname);
        TextView txtVPNAccountcode = convertView
                .findViewById(R.id.txtVPN_Accountcode);


        txtVPNAccountname.setText(accountItem.getAccountName());
        txtVPNAccountcode.setText(accountItem.getAccountCode());


        return convertView;
    }

}
