/*
 * Tests the nearby-members feature. A last known GPS position in Seoul is planted, the bridge call
 * starts AroundMapActivity for a result, the screen loads its member list from the stub, and
 * picking the first member hands a result back to MainActivity. MainActivity then loads a
 * javascript call carrying the member id and the calling feature. The nearby list (code 1001) and
 * the world list (code 1002) are compared by size. The permission path is checked too: location is
 * denied, asked for under code 3, then granted with no position known.
 */
package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AroundMapTest {

    /**
     * Puts a position on the GPS provider before the screen opens.
     */
    static void locateInSeoul(MainActivity main) {
        Location seoul = new Location(LocationManager.GPS_PROVIDER);
        seoul.setLatitude(37.5666);
        seoul.setLongitude(126.9781);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, seoul);
    }

    /** opens the screen the bridge call started, waits for its list, picks the first member */
    static int listAndPickFirst(MainActivity main, int requestCode) throws Exception {
        // Robolectric records the start but does not run it. The test builds the screen from the
        // recorded intent and delivers its result back itself through receiveResult.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, open.requestCode);
        AroundMapActivity screen = Robolectric.buildActivity(AroundMapActivity.class, open.intent).setup().get();
        ListView list = screen.findViewById(R.id.memberList);
        // The adapter is set only once the member list has arrived, so the test idles the looper
        // until it appears.
        await(() -> list.getAdapter() != null);
        int count = list.getAdapter().getCount();
        list.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return count;
    }

    @Test
    public void nearMemberIsPickedForThePage() throws Exception {
        MainActivity main = main();
        locateInSeoul(main);
        new WebAppInterface(main).aroundMap();
        // Two members come back near Seoul, against three in the world list below.
        assertEquals(2, listAndPickFirst(main, 1001));
        assertEquals("javascript:goMemberInfo('101','aroundMap');", lastUrl(main));
    }

    @Test
    public void worldListsEveryMember() throws Exception {
        MainActivity main = main();
        locateInSeoul(main);
        new WebAppInterface(main).aroundMapWorld();
        assertEquals(3, listAndPickFirst(main, 1002));
        assertEquals("javascript:goMemberInfo('101','aroundMapWorld');", lastUrl(main));
    }

    @Test
    public void locationIsAskedForAndItsAbsenceTold() throws Exception {
        MainActivity main = main();
        // main() granted everything, so both location permissions are taken back here to make
        // PermissionCheck ask with code 3.
        deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new WebAppInterface(main).aroundMap();
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        // Drops whatever start was recorded before the grant, so the next read sees only what the
        // result callback starts.
        shadowOf(main).getNextStartedActivityForResult();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each 0 equals PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(3, new String[]{"fine", "coarse"}, new int[]{0, 0});
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, open.requestCode);
        AroundMapActivity screen = Robolectric.buildActivity(AroundMapActivity.class, open.intent).setup().get();
        // No last known position was planted in this test, so the screen reports that and finishes
        // itself.
        assertEquals("현재 위치를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
