/*
 * Starts the Capacitor bridge screen with the NeboNet plugin registered before super.onCreate, so
 * the bridge can load it, then enables edge-to-edge drawing.
 */
package ru.galdavel.pult;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

// Главный экран с регистрацией плагина NeboNet, edge-to-edge.
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NeboNetPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
