// Stand-in for Google Places' AutocompleteActivity: the places service is not served here, so
// the user types the place (name, address, latitude, longitude) and OK returns it as a Place
// with RESULT_OK. Coordinates that are not numbers or out of range return RESULT_ERROR with a
// Status; back returns RESULT_CANCELED. Declare it in the manifest.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.UUID;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText mName, mAddress, mLat, mLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Search a place");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        mName = addField(layout, "Name", InputType.TYPE_CLASS_TEXT);
        mAddress = addField(layout, "Address", InputType.TYPE_CLASS_TEXT);
        mLat = addField(layout, "Latitude", decimal);
        mLng = addField(layout, "Longitude", decimal);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPlace();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private void returnPlace() {
        Intent data = new Intent();
        double lat, lng;
        try {
            lat = Double.parseDouble(mLat.getText().toString().trim());
            lng = Double.parseDouble(mLng.getText().toString().trim());
        } catch (NumberFormatException e) {
            lat = Double.NaN;
            lng = Double.NaN;
        }

        if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) {
            data.putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.ERROR);
            data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Invalid coordinates");
            setResult(RESULT_ERROR, data);
        } else {
            // Each OK makes a new random id, so the same place typed twice gets two ids, unlike
            // the stable place IDs the real service returns.
            data.putExtra(Autocomplete.EXTRA_ID, UUID.randomUUID().toString());
            data.putExtra(Autocomplete.EXTRA_NAME, mName.getText().toString());
            data.putExtra(Autocomplete.EXTRA_ADDRESS, mAddress.getText().toString());
            data.putExtra(Autocomplete.EXTRA_LAT, lat);
            data.putExtra(Autocomplete.EXTRA_LNG, lng);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
