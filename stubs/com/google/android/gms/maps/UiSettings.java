// Stand-in for Google Maps: the map's gesture and toolbar switches, kept as set.
package com.google.android.gms.maps;

/**
 * Only stores each switch, and no map reacts to it, while Google Maps applies them to gestures and
 * the toolbar.
 */
public final class UiSettings {
    private boolean mapToolbar = true;
    private boolean scrollGestures = true;
    private boolean zoomGestures = true;

    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
