// Stand-in for Fabric, which starts crash reporting kits such as Crashlytics: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
