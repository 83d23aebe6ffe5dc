package ru.jaltatra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Единственная Activity приложения на Capacitor: регистрирует WhNativePlugin
 * до инициализации моста.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, because the bridge is built there and sees only plugins
        // registered before it.
        registerPlugin(WhNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
