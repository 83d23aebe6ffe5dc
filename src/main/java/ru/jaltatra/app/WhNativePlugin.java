/*
 * Lets the web page drive background playback. load asynchronously connects a MediaController to
 * PlaybackService's session. Every plugin method queues its action on that connection future
 * through run, so calls made before the connection completes wait rather than fail. Actions run on
 * the main thread and then resolve the page's call. handleOnDestroy releases the future when the
 * plugin is torn down.
 */
package ru.jaltatra.app;

import android.content.ComponentName;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Мост страницы к фоновому воспроизведению через MediaController сессии PlaybackService. */
@CapacitorPlugin(name = "WhNative")
public class WhNativePlugin extends Plugin {

    /**
     * Created once in load and shared by every method, so no player access happens before the
     * session connects.
     */
    private ListenableFuture<MediaController> controller;

    @Override
    public void load() {
        // Binding starts PlaybackService.
        controller = new MediaController.Builder(getContext(), new SessionToken(getContext(),
                new ComponentName(getContext(), PlaybackService.class))).buildAsync();
    }

    @Override
    protected void handleOnDestroy() {
        MediaController.releaseFuture(controller);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // A missing url rejects the call before anything reaches the player.
        if (url == null) {
            call.reject("url is required");
            return;
        }
        // No URI: PlaybackService's callback sets it.
        MediaItem item = new MediaItem.Builder().setMediaId(url).setMediaMetadata(
                new MediaMetadata.Builder().setTitle(call.getString("title")).build()).build();
        // The three steps run together on the main thread, so the new item is loaded and prepared
        // before playback starts.
        run(call, c -> {
            c.setMediaItem(item);
            c.prepare();
            c.play();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        run(call, Player::pause);
    }

    @PluginMethod
    public void resume(PluginCall call) {
        run(call, Player::play);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        run(call, Player::stop);
    }

    /** Runs action on the controller's (main) looper once it is connected. */
    private void run(PluginCall call, Consumer<MediaController> action) {
        controller.addListener(() -> {
            // The listener fires only once the future is done, so getUnchecked does not block
            // here.
            action.accept(Futures.getUnchecked(controller));
            call.resolve();
        }, ContextCompat.getMainExecutor(getContext()));
    }
}
