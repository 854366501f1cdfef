/*
 * Tests the beacon service against a local HTTPS MockWebServer with a self-signed localhost
 * certificate. The default HTTPS socket factory is set to trust that certificate, and
 * MainActivity.MODEL points at the server. Each test saves a base URL and post token, feeds ranged
 * beacons to the SDK's manager, and checks the JSON bodies posted to /api/client/mms/. Only
 * immediate and near beacons are posted, and only when the post token is set and the base URL
 * holds the mms path.
 */
package com.sydavo.bluecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bluecats.sdk.BCBeacon;
import com.bluecats.sdk.BCBeaconManager;
import com.sydavo.fcm.FcmTokenRefreshService;
import com.sydavo.mms.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Ranged beacons posted to a local HTTPS server standing in for the events server. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsDetectorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ServiceController<BeaconsDetectorService> service;

    @Before
    public void startServerAndService() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, which MODEL then reads from getPort.
        server.start(InetAddress.getByName("localhost"), 0);
        // Affects HttpsURLConnection instances created from now on in this JVM, so the service's
        // requests accept the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        MainActivity.MODEL = "https://localhost:" + server.getPort() + "/api/client/mms/";

        Robolectric.buildService(FcmTokenRefreshService.class).create().startCommand(0, 1);
        // Starts a fresh service for each test; stop destroys it, so no listener carries over into
        // the next test.
        service = Robolectric.buildService(BeaconsDetectorService.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        server.shutdown();
    }

    private void settings(String baseUrl, String postToken) {
        // commit writes at once, so the settings are in place before the next ranging call reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BaseURL", baseUrl).putString("PostToken", postToken).commit();
    }

    private static BCBeacon beacon(String id, int minor, BCBeacon.BCProximity proximity) {
        return new BCBeacon(id, minor, proximity);
    }

    /**
     * The job value 7 is the number in the base URL these tests save. The arguments are the saved
     * push token, the beacon's minor and 0.
     */
    private String posted(int minor) {
        return "{\"job\":\"7\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":{\"pushBeaconMessage\":[\""
                + FcmTokenRefreshService.getRegistrationId(app) + "\"," + minor + ",0]}}]},\"token\":\"post-token\"}";
    }

    @Test
    public void nearBeaconsArePostedOncePer15Seconds() throws Exception {
        settings("/app/client/mms/7/main/", "post-token");
        BCBeaconManager.rangeBeacons(Arrays.asList(
                beacon("a", 1, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE),
                beacon("b", 2, BCBeacon.BCProximity.BC_PROXIMITY_NEAR),
                beacon("c", 3, BCBeacon.BCProximity.BC_PROXIMITY_FAR),
                beacon("d", 4, BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)));
        // A set, because the two posts may arrive in either order.
        Set<String> bodies = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // takeRequest returns null after 10 seconds without a request, and the next line then
            // fails with an exception.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/api/client/mms/", request.getPath());
            bodies.add(request.getBody().readUtf8());
        }
        // Of the four proximities, only immediate (minor 1) and near (minor 2) are posted; far and
        // unknown send nothing.
        assertEquals(new HashSet<>(Arrays.asList(posted(1), posted(2))), bodies);

        BCBeaconManager.rangeBeacons(Arrays.asList(beacon("a", 1, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)));
        // Ranging the same beacon again right away leads to no request within one second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void nothingIsPostedWithoutPostTokenOrWithAnotherBaseUrl() throws Exception {
        // An empty post token posts nothing; the next setting has a base URL without the mms
        // segment and posts nothing either.
        settings("/app/client/mms/7/main/", "");
        BCBeaconManager.rangeBeacons(Arrays.asList(beacon("a", 1, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)));
        settings("/app/client/7/", "post-token");
        BCBeaconManager.rangeBeacons(Arrays.asList(beacon("b", 2, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)));
        settings("/app/client/mms/7/main/", "post-token");
        BCBeaconManager.rangeBeacons(Arrays.asList(beacon("c", 3, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)));
        assertEquals(posted(3), server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        // Makes sure that beacons a and b were not posted late after c.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void aServiceStartedAgainAfterItWasDestroyedPostsAgain() throws Exception {
        settings("/app/client/mms/7/main/", "post-token");
        // The first instance is destroyed before a second one is created, so a posting second
        // instance shows that the new instance is not blocked by state the old one left.
        service.destroy();
        service = Robolectric.buildService(BeaconsDetectorService.class, new Intent()).create().startCommand(0, 1);
        BCBeaconManager.rangeBeacons(Arrays.asList(beacon("a", 1, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)));
        assertEquals(posted(1), server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
    }
}
