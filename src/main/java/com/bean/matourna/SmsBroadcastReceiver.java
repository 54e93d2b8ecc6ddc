/*
 * Listens for the SMS Retriever's broadcast and, when the retrieval status is success, copies the
 * first run of four or more digits in the message into the EditText given at construction. Other
 * actions, missing extras, any other status, and messages with no such run are ignored and leave
 * the field unchanged.
 */
package com.bean.matourna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's SMS_RETRIEVED broadcast and puts the code that the SMS carries
 * into the OTP field.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Greedy, so "code 123456 expires" yields 123456, while a three-digit run such as 123 never
     * matches.
     */
    private static final Pattern CODE = Pattern.compile("\\d{4,}");

    private final EditText etOtpCode;

    public SmsBroadcastReceiver(EditText etOtpCode) {
        this.etOtpCode = etOtpCode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            Matcher matcher = CODE.matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
            if (matcher.find()) {
                etOtpCode.setText(matcher.group());
            }
        }
    }
}
