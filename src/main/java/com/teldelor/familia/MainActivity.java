/*
 * Shows the entry layout, asks for location permissions and starts the location service in the
 * foreground, all inside onCreate, so every new creation of this screen repeats both steps.
 */
package com.teldelor.familia;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * MainActivity — tela de entrada: pede as permissões de localização (e de notificação no 33+)
 * e inicia o EveeLocationService em primeiro plano.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String[] permissoes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(this, permissoes, 1);

        // ContextCompat uses startForegroundService on API 26 and up and startService below; the
        // start runs straight after the request returns, without waiting for the user's answer.
        ContextCompat.startForegroundService(this, new Intent(this, EveeLocationService.class));
    }
}
