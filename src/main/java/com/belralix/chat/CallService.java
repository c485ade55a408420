package com.belralix.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps a call alive in the background: a microphone foreground service with an ongoing
 * notification (tap: back to the call, action: hang up). One call at a time.
 */
public final class CallService extends Service {
    static final String EXTRA_SESSION = "call_session";
    private static final String ACTION_HANGUP = "com.belralix.chat.CALL_HANGUP";
    private static final String CHANNEL = "spx_call";
    private static final int NOTIFICATION = 4121;

    /** The call waiting for the service to start, and the one it keeps. */
    private static ChatCall pending, owner;
    private static CallService running;

    static void start(Context app, ChatCall call, String sessionId) {
        pending = call;
        Intent intent = new Intent(app, CallService.class).putExtra(EXTRA_SESSION, sessionId);
        if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
        else app.startService(intent);
    }

    static boolean owns(ChatCall call) {
        return call != null && call == owner && running != null;
    }

    static void stop(ChatCall call) {
        if (pending == call) pending = null;
        if (owner != call) return;
        owner = null;
        if (running != null) {
            running.stopForeground(STOP_FOREGROUND_REMOVE);
            running.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            if (owner != null) owner.hangupFromNotification();
            return START_NOT_STICKY;
        }
        String session = intent == null ? null : intent.getStringExtra(EXTRA_SESSION);
        // Only the call this start was for: a late start of an ended call leaves the next one waiting.
        ChatCall call = pending != null && pending.matchesSession(session) ? pending : null;
        if (call != null) pending = null;
        // A started foreground service must enter the foreground even when its call is already gone.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION, notification(session), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION, notification(session));
            }
        } catch (RuntimeException e) {
            stopSelf();
            if (call != null) call.serviceFailed();
            return START_NOT_STICKY;
        }
        if (call == null) {
            if (owner == null) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        owner = call;
        call.serviceReady();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopped by the system while a call still needed it (a replaced instance leaves the new call be).
        if (running == this) {
            running = null;
            ChatCall call = owner;
            owner = null;
            if (call != null) call.serviceFailed();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification(String session) {
        String lang = ApiClient.language(this);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        I18n.translate(this, lang, "通话"), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class).putExtra(EXTRA_SESSION, session)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, flags);
        PendingIntent hangup = PendingIntent.getService(this, 1,
                new Intent(this, CallService.class).setAction(ACTION_HANGUP), flags);
        return builder.setSmallIcon(R.mipmap.ic_fiss)
                .setContentTitle(I18n.translate(this, lang, "正在通话"))
                .setContentText(I18n.translate(this, lang, "点击返回通话界面"))
                .setOngoing(true)
                .setContentIntent(tap)
                .addAction(new Notification.Action.Builder(null, I18n.translate(this, lang, "挂断"), hangup).build())
                .build();
    }
}
