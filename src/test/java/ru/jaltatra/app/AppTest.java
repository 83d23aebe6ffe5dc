package ru.jaltatra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The app launched under Robolectric, with PlaybackService bound as the system would bind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {

    /** Robolectric has no WebView provider: Capacitor's Bridge gets a no-op ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private PlaybackService service;
    private ActivityController<MainActivity> launch;
    private MediaController controller;
    private Player player;

    @Before
    public void launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, PlaybackService.class);
        service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                component, service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        var future = new MediaController.Builder(app, new SessionToken(app, component)).buildAsync();
        idle();
        controller = future.get();
        player = service.getSessions().get(0).getPlayer();
    }

    /** MediaSession ids are unique per process: each test releases its session. */
    @After
    public void release() {
        controller.release();
        launch.destroy();
        service.onDestroy();
    }

    /** Runs every looper (main, Capacitor's plugin thread, the player's) until the calls settle. */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        }
    }

    /** A one-second 8 kHz 8-bit mono WAV file. */
    private static Uri wav() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), ByteBuffer.allocate(8044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(8036).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(8000)
                .putInt(0x80001).put("data".getBytes()).putInt(8000).array());
        return Uri.fromFile(file);
    }

    /** Calls WhNative as the page does; returns Capacitor's reply to the page. */
    private String call(String method, String options) {
        WebView webView = launch.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"WhNative\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + ",\"type\":\"message\"}");
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void play(MediaItem item) {
        controller.setMediaItem(item);
        controller.prepare();
        controller.play();
        idle();
    }

    /** Swipes the app from recents; true when the service stopped itself. */
    private boolean swipe() {
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        service.onTaskRemoved(null);
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void launchShowsThePageWithWhNative() throws Exception {
        MainActivity activity = launch.get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("WhNative"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    }

    @Test
    public void pagePlaysPausesResumesAndStops() throws Exception {
        Uri uri = wav();
        assertTrue(call("play", "{\"url\":\"" + uri + "\",\"title\":\"Tone\"}").contains("\"success\":true"));
        assertEquals(1, player.getMediaItemCount());
        assertEquals(uri, player.getMediaItemAt(0).localConfiguration.uri);
        assertEquals("Tone", player.getMediaMetadata().title.toString());
        assertTrue(player.getPlayWhenReady());
        assertTrue(call("pause", "{}").contains("\"success\":true"));
        assertFalse(player.getPlayWhenReady());
        assertTrue(call("resume", "{}").contains("\"success\":true"));
        assertTrue(player.getPlayWhenReady());
        assertTrue(call("stop", "{}").contains("\"success\":true"));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void playWithoutUrlIsRejected() {
        assertTrue(call("play", "{\"title\":\"Tone\"}").contains("url is required"));
        assertEquals(0, player.getMediaItemCount());
    }

    @Test
    public void itemsGetTheirMediaUriElseTheMediaId() {
        controller.setMediaItems(List.of(new MediaItem.Builder().setMediaId("id").setRequestMetadata(
                        new MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse("file:///a")).build()).build(),
                new MediaItem.Builder().setMediaId("file:///b").build(), MediaItem.fromUri("file:///c")));
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals("file:///" + "abc".charAt(i), player.getMediaItemAt(i).localConfiguration.uri.toString());
        }
    }

    @Test
    public void playingPostsTheNotificationInTheForeground() throws Exception {
        play(MediaItem.fromUri(wav()));
        assertFalse(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent tap = shadowOf(service.getSessions().get(0).getSessionActivity()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void swipeStopsTheServiceUnlessPlaying() throws Exception {
        controller.play();
        idle();
        assertTrue("empty queue", swipe());
        play(MediaItem.fromUri(wav()));
        assertFalse("playing", swipe());
        controller.pause();
        idle();
        assertTrue("paused", swipe());
        controller.play();
        for (int i = 0; i < 100 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            idle();
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertTrue("ended", swipe());
    }

    @Test
    public void destroyReleasesPlayerAndSession() {
        service.onDestroy();
        assertTrue(((ExoPlayer) player).isReleased());
        assertTrue(service.getSessions().isEmpty());
        assertFalse(swipe());
    }
}
