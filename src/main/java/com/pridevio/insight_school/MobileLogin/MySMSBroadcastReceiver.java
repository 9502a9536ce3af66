/*
 * Receives the SMS Retriever broadcast and passes its outcome to a listener: on success the
 * message text goes to onSmsReceived, on timeout onTimeout is called, and any other status is
 * ignored. The listener must be set before a broadcast arrives, because both callbacks are called
 * on it directly.
 */
package com.pridevio.insight_school.MobileLogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class MySMSBroadcastReceiver extends BroadcastReceiver  {

    /**
     * Not assigned anywhere in this class, so whoever registers the receiver has to set it.
     */
    SmsRetrieverListener listener;
    @Override
    public void onReceive(Context context, Intent intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();

            Status smsRetrievedStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (smsRetrievedStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:

                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    listener.onSmsReceived(message);
                    break;
                case CommonStatusCodes.TIMEOUT:
                        listener.onTimeout();
                    break;

                default:
                    break;
            }
        }
    }

    public interface SmsRetrieverListener
    {
        void onSmsReceived(String otp);
        void onTimeout();
    }
}
