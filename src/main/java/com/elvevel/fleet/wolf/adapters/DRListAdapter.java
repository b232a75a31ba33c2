/*
 * Shows delivery receipts in a list where each pending row offers accept and refuse choices and,
 * when refused, a remarks box. The radio listener and the remarks watcher write straight into the
 * receipt objects in arrDRs, so that list is the state the rows share. getDRitems later reads the
 * same objects to build the JSON the caller submits. Each radio change redraws the list and then
 * calls the listener's onDRItemChanged.
 */
package com.elvevel.fleet.wolf.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.models.Destinations.DeliveryReciepts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DRListAdapter extends BaseAdapter {

    protected Context mContext;
    protected DRListAdapterListener mListener;
    /**
     * Starts empty, so the list shows no rows until updateDRList is called.
     */
    protected ArrayList<DeliveryReciepts> arrDRs = new ArrayList<DeliveryReciepts>();

    public DRListAdapter(Context context, DRListAdapterListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Keeps the given list itself rather than a copy, so accept/refuse choices and remarks are
     * written into the caller's receipt objects.
     */
    public void updateDRList(ArrayList<DeliveryReciepts> arrDRs) {
        this.arrDRs = arrDRs;
        notifyDataSetChanged();
    }

    /**
     * Only receipts with delivery status 0 take part. Example with three pending receipts, the
     * first accepted, the second refused with blank remarks and the third untouched: inner
     * dr_items holds one tracking number, refused_dr_items holds one object with blank remarks,
     * is_selectedall is false and is_remarks_completed is false. Declares Exception because
     * JSONObject.put declares JSONException.
     */
    public JSONObject getDRitems() throws Exception {

        JSONArray dr_items = new JSONArray();
        JSONArray dr_refused_items = new JSONArray();

        for(DeliveryReciepts dr : arrDRs){
            // Acceptance 1 is what the accepted radio button sets in onOptionRDO_changed, and 2 is
            // what the refused button sets.
            if(dr.isSelected() && dr.getAcceptance_status() == 1 && dr.getDelivery_status() == 0){
                dr_items.put(dr.getTracking_no());
            }
        }
        for(DeliveryReciepts dr : arrDRs){
            if(dr.isSelected() && dr.getAcceptance_status() == 2 && dr.getDelivery_status() == 0){
                JSONObject data = new JSONObject();
                data.put("tracking_no",dr.getTracking_no());
                data.put("remarks",dr.getRemarks());
                dr_refused_items.put(data);
            }
        }

        //check if all unprocessed DR items are selected
        boolean isSelectedall = true;
        // Only pending receipts are checked, so an empty list, or one with no pending receipts,
        // gives true.
        for(DeliveryReciepts dr : arrDRs){
            if(!dr.isSelected() && dr.getDelivery_status() == 0){
                isSelectedall = false;
                break;
            }
        }

        //check if all dr items has remarks if it has Refused status
        boolean isRemarksCompleted = true;
        // Remarks of only spaces count as missing, which matches the trimmed value the watcher
        // stores.
        for(DeliveryReciepts dr : arrDRs){
            if(dr.isSelected() && dr.getAcceptance_status() == 2 &&
                    (dr.getRemarks() == null || dr.getRemarks().trim().length() == 0) &&
                    dr.getDelivery_status() == 0){
                isRemarksCompleted = false;
                break;
            }
        }

        JSONObject arrDRJson = new JSONObject();
        arrDRJson.put("dr_items", dr_items);
        arrDRJson.put("refused_dr_items", dr_refused_items);

        JSONObject jsonDRs = new JSONObject();
        // The two arrays sit one level down, under the same key "dr_items" that the outer object
        // uses.
        jsonDRs.put("dr_items", arrDRJson);
        jsonDRs.put("is_selectedall", isSelectedall );
        jsonDRs.put("is_remarks_completed", isRemarksCompleted);

        return jsonDRs;
    }

    @Override
    public int getCount() {
        return arrDRs.size();
    }

    @Override
    public DeliveryReciepts getItem(int position) {
        return arrDRs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The receipt's delivery id serves as the row id.
        return arrDRs.get(position).getDelivery_id();
    }

    /**
     * Rows are recycled without a holder, so each call looks up every view again and resets every
     * visibility, text and listener, so a reused row keeps nothing from its last receipt.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.dr_item_list, null);
        }

        // The watcher below captures this receipt, so edits in this row go only to it.
        final DeliveryReciepts DRItem = this.arrDRs.get(position);

        TextView txtDRItemTracking = convertView
                .findViewById(R.id.dr_item_tracking_no);
        TextView txtDRItemStatus = convertView
                .findViewById(R.id.dr_item_status);
        TextView txtDRItemQuantity = convertView
                .findViewById(R.id.dr_item_quantity);
        TextView txtDRItemSyncStatus = convertView
                .findViewById(R.id.dr_item_sync_status);
        final RelativeLayout mDRRemarksContainer = convertView
                .findViewById(R.id.dr_remarks_container);
        TextView txtDRRemarks = convertView
                .findViewById(R.id.dr_item_remarks);

        //show remarks unless they are empty or "delivered"
        mDRRemarksContainer.setVisibility(
                DRItem.getRemarks().length() != 0 &&
                        !DRItem.getRemarks().equalsIgnoreCase("delivered") ? View.VISIBLE : View.GONE );
        txtDRRemarks.setText(DRItem.getRemarks());


        RadioGroup rdoGroupDR = convertView.findViewById(R.id.rdoGroup_DR);

        //handle visibility of acceptance radio btn
        rdoGroupDR.setVisibility(DRItem.getDelivery_status() == 1 ||
                DRItem.getDelivery_status() == 2 ? View.GONE : View.VISIBLE);

        // The tag carries the receipt to the one listener shared by all rows, which gets no
        // position of its own.
        rdoGroupDR.setTag(DRItem);
        rdoGroupDR.setOnCheckedChangeListener(onOptionRDO_changed);

        final RelativeLayout mRemarksContainer = convertView.findViewById(R.id.remarks_container);
        final EditText mEtxtRemarks = convertView.findViewById(R.id.dr_refused_remarks);
        // This is the same case, refused and pending, in which getDRitems requires remarks.
        mRemarksContainer.setVisibility(DRItem.getAcceptance_status() == 2 &&
                DRItem.getDelivery_status() == 0 ? View.VISIBLE : View.GONE);


        txtDRItemTracking.setText(DRItem.getTracking_no());
        txtDRItemStatus.setText(DRItem.getDeliveryStatusName());
        txtDRItemQuantity.setText(String.valueOf(DRItem.getQuantity()));
        txtDRItemSyncStatus.setVisibility(DRItem.isSyncFailed() ? View.VISIBLE: View.GONE);
        // This uses the same condition that hides the radio group, so a row shows either the
        // status name or the choice.
        txtDRItemStatus.setVisibility(DRItem.getDelivery_status() == 1 ||
                DRItem.getDelivery_status() == 2 ? View.VISIBLE: View.GONE);





        // A recycled row drops the watcher of the receipt it showed before, and the box is filled
        // from this receipt before its own watcher is added.
        if (mEtxtRemarks.getTag() != null) mEtxtRemarks.removeTextChangedListener((TextWatcher) mEtxtRemarks.getTag());
        mEtxtRemarks.setText(DRItem.getRemarks());

        // onTextChanged and afterTextChanged both store the trimmed text and show a required error
        // when the box is empty. beforeTextChanged sees the old text, so its error is overwritten
        // by the two later callbacks.
        TextWatcher remarksWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(TextUtils.isEmpty(s.toString())) {
                    mEtxtRemarks.setError("This field is required.");
                }else{
                    mEtxtRemarks.setError(null);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored trimmed: typing " ok " stores "ok".
                DRItem.setRemarks(s.toString().trim());
                if(TextUtils.isEmpty(s.toString())) {
                    mEtxtRemarks.setError("This field is required.");
                }else{
                    mEtxtRemarks.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                DRItem.setRemarks(s.toString().trim());
                if(TextUtils.isEmpty(s.toString())) {
                    mEtxtRemarks.setError("This field is required.");
                }else{
                    mEtxtRemarks.setError(null);
                }
            }
        };
        mEtxtRemarks.addTextChangedListener(remarksWatcher);
        // The watcher is kept in the tag so the next reuse of this row can remove it.
        mEtxtRemarks.setTag(remarksWatcher);

        return convertView;
    }

    /**
     * Finds the tagged receipt with indexOf, which compares with equals, so the receipt must still
     * be in arrDRs. If updateDRList has replaced the list, indexOf returns -1 and get throws.
     */
    private RadioGroup.OnCheckedChangeListener onOptionRDO_changed = new RadioGroup.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            DeliveryReciepts mDR = (DeliveryReciepts) group.getTag();
            if (checkedId == R.id.rdoBtn_dr_accepted) {
                arrDRs.get(arrDRs.indexOf(mDR)).setSelected(true);
                arrDRs.get(arrDRs.indexOf(mDR)).setAcceptance_status(1);
                // The redraw shows or hides the remarks box for the new acceptance status.
                notifyDataSetChanged();
            } else if (checkedId == R.id.rdoBtn_dr_refused) {
                arrDRs.get(arrDRs.indexOf(mDR)).setSelected(true);
                arrDRs.get(arrDRs.indexOf(mDR)).setAcceptance_status(2);
                notifyDataSetChanged();
            } else {
                // Any other id, including -1 when the group is cleared, unselects the receipt.
                // getDRitems then leaves it out and counts it as unselected.
                arrDRs.get(arrDRs.indexOf(mDR)).setSelected(false);
                arrDRs.get(arrDRs.indexOf(mDR)).setAcceptance_status(0);
                notifyDataSetChanged();
            }

            // Called after every change, including a clear, once notifyDataSetChanged has been
            // requested.
            mListener.onDRItemChanged();
        }
    };


    public interface DRListAdapterListener {
        void onDRItemChanged();
    }
}
