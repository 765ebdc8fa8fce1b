/*
 * Shows one status line, hides it while the soft keyboard is up, and starts a ProxyServer on a
 * background thread with the saved tunnel host and port. The server reports progress by posting
 * messages whose what codes, 221 to 225, showStatus turns into text on the main thread.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.unblock.sites.proxybrowser.proxy.KeyboardHost;
import com.free.vpn.unblock.sites.proxybrowser.proxy.ProxyServer;

public final class MainActivity extends Activity {
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        // The constructor registers its listener on the decor view's tree observer, so the
        // instance need not be kept in a field.
        new KeyboardHost(getWindow().getDecorView(),
                keyboardVisible -> statusView.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The handler runs showStatus on the main looper, so the server thread never touches the
        // view itself.
        Handler handler = new Handler(Looper.getMainLooper(), this::showStatus);
        // Unset preferences give an empty host and port 0.
        new Thread(new ProxyServer(handler, preferences,
                preferences.getString("host", ""), preferences.getInt("port", 0))).start();
    }

    private boolean showStatus(Message message) {
        switch (message.what) {
            case 221:
                statusView.setText("Starting");
                break;
            case 222:
                statusView.setText("Connected, listening on port 8080");
                break;
            case 223:
                statusView.setText("Browsing");
                break;
            case 224:
                // message.obj holds the count; for example, 1200345 shows "Browsing, 1200345 bytes
                // received".
                statusView.setText("Browsing, " + message.obj + " bytes received");
                break;
            case 225:
                statusView.setText("Stopped");
                break;
            default:
                // Returning false tells the Handler that this callback did not handle other codes.
                return false;
        }
        return true;
    }
}
