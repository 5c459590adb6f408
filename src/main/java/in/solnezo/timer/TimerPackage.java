/*
 * Hands the host a one-item list holding a new TimerModule bound to the context passed in. Each
 * call builds a fresh module, so the host should call it only once per context.
 */
package in.solnezo.timer;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactPackage;

import java.util.Collections;
import java.util.List;

/** The package that the app lists so that the host loads "RNTimer". */
public class TimerPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        return Collections.singletonList(new TimerModule(reactContext));
    }
}
