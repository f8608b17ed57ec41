/*
 * Runs the start screen. It reads the LRU descriptions into a static XmlReader and creates a
 * static UartLink, both of which later screens reach through this class. It then connects once
 * every runtime permission the SDK level needs is granted. Connection state comes back as local
 * broadcasts, which enable the Maintenance button and set the status text. A click on that button
 * starts MaintActivity.
 */
package com.velteren.setview;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The start: reads the LRU descriptions, links to the adapter and leads to Maintenance once the
 * link is up.
 */
public class LaunchActivity extends Activity {
    /**
     * Static, so other screens and tests read the parsed LRU list as LaunchActivity.xml; each
     * onCreate replaces it.
     */
    static XmlReader xml;
    /**
     * Static, so the link outlives this screen; its connected flag drives whether Maintenance can
     * be opened.
     */
    static UartLink mService;

    private TextView status;
    private Button btnMaint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        xml = new XmlReader(getResources(), R.xml.lru);
        status = findViewById(R.id.status);
        btnMaint = findViewById(R.id.btn_maint);
        btnMaint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LaunchActivity.this, MaintActivity.class));
            }
        });

        mService = new UartLink(this);
        // From SDK 31 on, scanning and connecting need their own permissions besides location;
        // older levels need only location.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // One missing permission is enough to request the whole set and return; connect() then
            // waits for onRequestPermissionsResult.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        }
        connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denial stops here with no_permission shown. An empty result, as from a
        // cancelled request, passes the loop and connects.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                status.setText(R.string.no_permission);
                return;
            }
        }
        connect();
    }

    private void connect() {
        // False only when no LE scanner is available; success means scanning has started, not that
        // the link is up.
        if (!mService.connect()) {
            status.setText(R.string.no_bluetooth);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
        // missed; showLink() below catches up from the flag.
        IntentFilter filter = new IntentFilter(UartLink.ACTION_GATT_CONNECTED);
        filter.addAction(UartLink.ACTION_GATT_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(linkReceiver, filter);
        showLink();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(linkReceiver);
        super.onPause();
    }

    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            showLink();
            // showLink() has already disabled the button because connected is false; this only
            // replaces the status text.
            if (intent.getAction().equals(UartLink.ACTION_GATT_DISCONNECTED)) {
                status.setText(R.string.disconnected);
            }
        }
    };

    private void showLink() {
        // The button follows the flag both ways, but the status text is set only when connected,
        // leaving earlier messages otherwise.
        btnMaint.setEnabled(mService.connected);
        if (mService.connected) {
            status.setText(R.string.connected);
        }
    }
}
