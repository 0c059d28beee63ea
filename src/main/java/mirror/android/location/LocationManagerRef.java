package mirror.android.location;

import mirror.RefClass;

/** Reflective handle on android.location.LocationManager, whose service field the hook patches. */
public class LocationManagerRef {
    public static final Class<?> TYPE = RefClass.load("android.location.LocationManager");
}
