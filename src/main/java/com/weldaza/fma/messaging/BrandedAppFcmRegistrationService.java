/*
 * Runs as a started service that, when asked through a boolean extra, fetches the Firebase
 * Messaging token and registers it with the app's server under the gym id that the named Koin
 * Storage reads from AppState. The work happens in the token task's completion callback, and the
 * service stops itself for that start id once the request is queued or the fetch fails, or at once
 * when the extra is absent.
 */
package com.weldaza.fma.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessaging;

import io.Logger;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

import request.RegisterDeviceRequest;

import storage.Storage;

/**
 * Gets this install's FCM token and sends it to the app's server for the current gym.
 */
public class BrandedAppFcmRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(
                "BrandedAppFcmRegistrationService.EXTRA_SEND_TOKEN", false)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                if (tokenTask.isSuccessful()) {
                    // The gym id is looked up only after the token arrives, and the bound Storage
                    // reads AppState at that moment, so it reflects the gym saved when the token
                    // returns.
                    Storage<?> gymIdStorage = KoinJavaComponent.get(Storage.class,
                            QualifierKt.named("bma.gym_id.storage"));
                    new RegisterDeviceRequest(String.valueOf(gymIdStorage.get()),
                            tokenTask.getResult(),
                            result -> Logger.debug("Server registration complete: %1$s", result),
                            error -> Logger.debug("Server registration fail: %1$s", error.getMessage()))
                            .send();
                } else {
                    Logger.debug("Unable to fetch FCM Registration Token");
                }
                // stopSelf with the start id stops the service only if no later start has arrived,
                // so an overlapping start keeps it running.
                stopSelf(startId);
            });
        } else {
            stopSelf(startId);
        }
        // If the process dies before the token returns, the system does not restart the service to
        // redo the work.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
