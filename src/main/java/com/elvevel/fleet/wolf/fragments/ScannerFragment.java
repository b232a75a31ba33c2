package com.elvevel.fleet.wolf.fragments;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

/**
 * The QR scanner's fragment. Its host activity gets the scanned code through
 * OnFragmentInteractionListener.
 */
public class ScannerFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void onScanResult(Result result);
    }
}
