/*
 * Robolectric tests that drive WhNative the way the page does, through Capacitor's JavaScript
 * bridge, and check the effect on PlaybackService's player. Setup creates the service and routes
 * bindService for it to the service's own binder, so the plugin's controller connects in-process.
 * It then launches MainActivity. Each test reads the player from the service's first session, and
 * teardown destroys the service. Calls post a bridge message, pump every looper, and read the
 * result from the last JavaScript the WebView evaluated.
 */
package ru.jaltatra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.*;

import androidx.media3.common.*;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.*;

import com.getcapacitor.MessageHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {

    /** Stands in for the WebView provider that Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A minimal instance with no settings and an ignored client, enough for code that asks
            // for the controller under Robolectric.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * A file URL to a test WAV under the project directory, so the player is given a real file to
     * load.
     */
    private final String tone = "file://" + System.getProperty("user.dir") + "/src/test/resources/tone.wav";
    private PlaybackService service;
    private MainActivity activity;
    private Player player;

    @Before
    public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // Without this binding, the plugin's MediaController, which binds to PlaybackService,
        // would have nothing to connect to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                service, PlaybackService.class), service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = service.getSessions().get(0).getPlayer();
    }

    @After
    public void release() {
        service.onDestroy(); // MediaSession ids are unique per process
    }

    private static void idle() {
        // Ten rounds over all loopers, because the controller and the session post work back and
        // forth, and a single pass can leave replies queued.
        for (int i = 0; i < 10; i++) ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    }

    /** Calls WhNative as the page does; true when the call resolves. */
    private boolean call(String method, String url) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
                + "\"pluginId\":\"WhNative\",\"methodName\":\"" + method + "\",\"options\":{\"url\":" + url + "}}");
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript().contains("\"success\":true");
    }

    @Test
    public void launchShowsThePageWithWhNative() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("WhNative"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    }

    @Test
    public void pagePlaysInTheForegroundPausesAndStops() {
        // A null url must be rejected and must leave the playlist empty.
        assertFalse(call("play", null) || player.getMediaItemCount() > 0);
        assertTrue(call("play", '"' + tone + '"') && player.getPlayWhenReady());
        // The plugin sent no URI, so the service's callback filled it in from the media id.
        assertEquals(tone, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent tap = shadowOf(service.getSessions().get(0).getSessionActivity()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Removing the task while playing keeps the service running. After a pause, the same event
        // makes it stop itself.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(call("pause", null) && !player.getPlayWhenReady());
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(call("resume", null) && player.getPlayWhenReady());
        assertTrue(call("stop", null) && player.getPlaybackState() == Player.STATE_IDLE);
        service.onDestroy();
        assertTrue(((ExoPlayer) player).isReleased() && service.getSessions().isEmpty());
    }

    @Test
    public void itemsKeepTheirUriElseGetTheMediaUri() throws Exception {
        var controller = new MediaController.Builder(service, service.getSessions().get(0).getToken()).buildAsync();
        idle();
        // The first item already has a URI and the second has only a request media URI, which
        // covers both cases.
        controller.get().setMediaItems(List.of(MediaItem.fromUri("a"), new MediaItem.Builder().setMediaId("c")
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse("b")).build()).build()));
        idle();
        assertEquals("a", player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals("b", player.getMediaItemAt(1).localConfiguration.uri.toString());
    }
}
