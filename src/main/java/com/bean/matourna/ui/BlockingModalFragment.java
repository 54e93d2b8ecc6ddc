package com.bean.matourna.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bean.matourna.R;

/**
 * Tells the user they are logged out. It can't be cancelled: MainActivity.hideLoggedOutStrip
 * dismisses it.
 */
public class BlockingModalFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.logged_out_message)
                .setMessage(R.string.logged_out_details)
                .create();
    }
}
