// Stand-in for Google Maps (com.google.android.gms.maps), a renderer and online service that
// can't run here: only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
