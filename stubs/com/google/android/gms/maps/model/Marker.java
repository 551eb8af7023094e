// Stand-in for Google Maps: a marker on a GoogleMap; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Copies its options once, and remove() takes it off the map's own list. Title, snippet, icon and
 * anchor stay fixed here, while Google Maps lets each be changed after creation.
 */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final float anchorU;
    private final float anchorV;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private Object tag;
    private boolean visible = true;
    private float zIndex;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() { map.remove(this); }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public BitmapDescriptor getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
}
