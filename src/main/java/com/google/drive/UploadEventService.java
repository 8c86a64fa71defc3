package com.google.drive;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.DriveEventService;

/**
 * Service to handle Drive Events.
 * This Service runs in the same process as the rest of
 * the application.
 */
public class UploadEventService extends DriveEventService {

        /**
         * A tag for logging.
         */
        private static final String TAG = "UploadEventService";

        /**
         * The action which will be sent with the {@link LocalBroadcastManager} when a Drive
         * {@link ChangeEvent} is received.
         */
        public static final String CHANGE_EVENT = "com.google.android.gms.drive.sample.demo.CHANGE_EVENT";

        /**
         * The LocalBroadcastManager, which will deliver the events to the UI
         */
        private LocalBroadcastManager mBroadcaster;

        @Override
        public void onCreate() {
                super.onCreate();
                // The application context keeps the broadcaster from holding on to this service.
                mBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }

        @Override
        public void onChange(ChangeEvent event) {
                Log.d(TAG, "Received event: " + event);
                // Forwards the event as the "event" extra under CHANGE_EVENT. Only receivers
                // registered with LocalBroadcastManager in this process get it.
                Intent intent = new Intent(CHANGE_EVENT);
                intent.putExtra("event", event);
                mBroadcaster.sendBroadcast(intent);
        }
}
