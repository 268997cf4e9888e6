package com.wiyun.game;

import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.app.TabActivity;
import android.content.ContextWrapper;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost, TabActivity, ActivityGroup and LocalActivityManager run under
 * Robolectric, whose built-in shadows of them only record tabs and never start the child screens
 * that Home, HomeV3, LoginOrSwitch and the tab stacks host. Configured in robolectric.properties.
 */
public class HostShadows {
    /** Gives the ActivityThread the system context that it reads when it starts a child screen. */
    public static void install() throws ReflectiveOperationException {
        Object thread = ActivityThread.currentActivityThread();
        Field f = ActivityThread.class.getDeclaredField("mSystemContext");
        f.setAccessible(true);
        if (f.get(thread) == null) {
            f.set(thread, ((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
        }
    }

    /** The SDK-sandbox package name that Android 15's ActivityThread asks for when it starts a child. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "com.android.sdksandbox";
        }
    }

    /** The device's geocoder (Robolectric's finds no address): it finds a place where it is asked. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.US);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            a.setAddressLine(0, String.format(Locale.US, "%.2f N %.2f E", latitude, longitude));
            return Collections.singletonList(a);
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }
}
