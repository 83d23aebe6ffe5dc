package ru.jaltatra.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Фоновое воспроизведение. Media-сервис на Media3: держит ExoPlayer и MediaSession,
 * через которую система показывает уведомление с управлением play/pause/seek.
 */
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();

        ExoPlayer player = new ExoPlayer.Builder(this)
                .setAudioAttributes(attrs, /* handleAudioFocus= */ true)
                .setHandleAudioBecomingNoisy(true)   // пауза при вырывании наушников
                .setWakeMode(C.WAKE_MODE_NETWORK)    // не усыплять процессор при стриминге по сети
                .setSeekBackIncrementMs(30_000)      // 30-секундные «быстрые» перемотки
                .setSeekForwardIncrementMs(30_000)
                .build();

        // Тап по уведомлению/системному контроллу — поднимает Activity обратно.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required on newer Android; UPDATE_CURRENT reuses the PendingIntent for
        // request code 0.
        PendingIntent sessionActivity = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        session = new MediaSession.Builder(this, player)
                .setSessionActivity(sessionActivity)
                // Добавляемым элементам проставляется URI, чтобы плеер мог их воспроизвести.
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public ListenableFuture<List<MediaItem>> onAddMediaItems(
                            MediaSession mediaSession,
                            MediaSession.ControllerInfo controller,
                            List<MediaItem> mediaItems) {
                        List<MediaItem> resolved = new ArrayList<>();
                        for (MediaItem item : mediaItems) {
                            // URI берётся из requestMetadata, иначе разбирается из mediaId.
                            MediaItem.RequestMetadata m = item.requestMetadata;
                            // Items from controllers may arrive without a URI; those get one: an
                            // explicit mediaUri wins, otherwise the mediaId itself is parsed as one.
                            Uri uri = m.mediaUri != null ? m.mediaUri : Uri.parse(item.mediaId);
                            resolved.add(item.localConfiguration != null
                                    ? item : item.buildUpon().setUri(uri).build());
                        }
                        // Resolution is synchronous, so the future is already complete; order and
                        // count follow the input.
                        return Futures.immediateFuture(resolved);
                    }
                })
                .build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session.
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Если приложение свайпнули из recents, а ничего не играет — останавливаем сервис,
        // чтобы не висеть в фоне впустую.
        MediaSession s = session;
        if (s != null) {
            Player p = s.getPlayer();
            // Keep running after a swipe from recents only while really playing: playWhenReady
            // set, a non-empty queue and not ended.
            if (!p.getPlayWhenReady() || p.getMediaItemCount() == 0
                    || p.getPlaybackState() == Player.STATE_ENDED) {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            // The session does not release its player, so it is released here; nulling the field
            // makes a repeated call and a later onTaskRemoved no-ops.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
