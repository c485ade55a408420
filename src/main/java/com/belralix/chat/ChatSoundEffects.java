/*
 * Plays short bundled sounds when a red packet message arrives or a packet is claimed. Each packet
 * id sounds at most once among the last 256 ids remembered per kind. Playback is skipped while a
 * ChatCall session is active or the ringer is not in normal mode. Only one effect player exists at
 * a time: a new effect releases the previous one, and completion or error releases it too.
 */
package com.belralix.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.LinkedHashSet;

import org.json.JSONObject;

final class ChatSoundEffects {
    private final Context app;

    private MediaPlayer packetPlayer;
    private final LinkedHashSet<String> packets =
            new LinkedHashSet<>();
    private final LinkedHashSet<String> claimedPackets =
            new LinkedHashSet<>();

    ChatSoundEffects(Context context) {
        app = context.getApplicationContext();
    }

    void packet(JSONObject message) {
        if (message == null || !"red_packet".equals(message.optString("message_type"))) return;
        String id = message.optString("content");
        // add returns false for a duplicate id, so each packet is heard once.
        if (id.isEmpty() || !packets.add(id)) return;
        // Insertion order makes the first element the oldest, so the set keeps the 256 most recent
        // ids.
        if (packets.size() > 256) packets.remove(packets.iterator().next());

        // Never overlap real-time call audio, and respect the device's own silence rules.
        if (ChatCall.active() != null && ChatCall.active().hasSession()) return;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        playEffect(R.raw.red_packet);
    }

    void claimed(String packetId) {
        // Claims use their own set with the same 256-id limit, so a packet can sound once on
        // arrival and once when claimed.
        if (packetId == null || packetId.isEmpty() || !claimedPackets.add(packetId)) return;
        if (claimedPackets.size() > 256) {
            claimedPackets.remove(claimedPackets.iterator().next());
        }

        if (ChatCall.active() != null && ChatCall.active().hasSession()) return;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        playEffect(R.raw.red_packet_claim);
    }

    private void playEffect(int resourceId) {
        // Releasing the previous player first means effects cut each other off instead of
        // overlapping.
        stop();
        try {
            packetPlayer = player(
                    app,
                    resourceId,
                    AudioAttributes.USAGE_NOTIFICATION,
                    false
            );
            if (packetPlayer == null) return;
            packetPlayer.setOnCompletionListener(player -> {
                // The identity check keeps a callback from an older player from releasing a newer
                // one.
                if (packetPlayer == player) stop();
            });
            packetPlayer.setOnErrorListener((player, what, extra) -> {
                if (packetPlayer == player) stop();
                return true;
            });
            packetPlayer.start();
        } catch (RuntimeException exception) {
            stop();
            Log.w("ChatSoundEffects", "Bundled sound unavailable",
                    exception);
        }
    }

    void stop() {
        MediaPlayer player = packetPlayer;
        packetPlayer = null;
        if (player != null) player.release();
    }

    static MediaPlayer player(Context context, int resourceId, int usage, boolean loop) {
        MediaPlayer player = MediaPlayer.create(
                context,
                resourceId,
                new AudioAttributes.Builder().setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        // MediaPlayer.create returns null when the resource cannot be prepared.
        if (player == null) return null;
        player.setLooping(loop);
        player.setVolume(0.65f, 0.65f);
        // This default error listener resets the player; playEffect replaces it with its own.
        player.setOnErrorListener((failedPlayer, what, extra) -> {
            failedPlayer.reset();
            return true;
        });
        return player;
    }
}
