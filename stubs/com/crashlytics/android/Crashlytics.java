// Stand-in for Crashlytics, a crash reporting service that isn't served here: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
