package app.lorririx.vpn;

import android.app.Application;

import stubs.KeyStoreProvider;

/** The app as every run starts it: with the Android Keystore stand-in installed. */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        KeyStoreProvider.install();
    }
}
