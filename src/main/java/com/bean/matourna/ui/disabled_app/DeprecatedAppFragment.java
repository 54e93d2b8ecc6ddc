/*
 * Inflates a screen with two text views and fills them from the "message" and "details" strings of
 * its arguments. requireArguments throws when the fragment was created without a bundle; a missing
 * key yields null, which shows as empty text.
 */
package com.bean.matourna.ui.disabled_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bean.matourna.R;

/**
 * Shows the "message" and "details" arguments: why the app can't be used (deprecated, logged out).
 */
public class DeprecatedAppFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deprecated_app, container, false);
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.text_message)).setText(args.getString("message"));
        ((TextView) view.findViewById(R.id.text_details)).setText(args.getString("details"));
        return view;
    }
}
