package top.talvovel.lk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import top.talvovel.lk.vpn.ThreadVpnPlugin;

/** The start: Capacitor's bridge with the ThreadVpn plugin. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ThreadVpnPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
