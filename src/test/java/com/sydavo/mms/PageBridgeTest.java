/*
 * Tests the page's AppBridge calls through MainActivity, with Robolectric answering for the
 * camera, gallery, cropper, scanner, contact picker and permission screens. Each test gets the
 * bridge that MainActivity registered, calls it as the page would, and idles the main looper so
 * the jobs posted by runOnUiThread run. The tests then read the activities started for result, or
 * feed results back through receiveResult and onActivityResult. They check what reaches the page
 * as the last javascript: URL loaded, and that a refused permission shows a toast and starts
 * nothing.
 */
package com.sydavo.mms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sydavo.bluecats.BeaconsDetectorService;
import com.sydavo.webview.JsBridge;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The page's AppBridge calls, answered by Robolectric as the camera, cropper, scanner and pickers. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void startMain() {
        activity = MainActivityTest.start();
        // The same object the page calls, taken from the web view's registered interfaces.
        bridge = (JsBridge) shadowOf(activity.mWebView).getJavascriptInterface("AppBridge");
    }

    private ShadowActivity.IntentForResult nextForResult() {
        // Runs the UI-thread jobs posted by withPermissions before reading which activity was
        // started.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String lastLoaded() {
        return MainActivityTest.lastLoaded(activity);
    }

    @Test
    public void mainPageSettingsAreSavedStartBeaconsAndOpenTheNextStart() {
        // Finishing the main page makes MainActivity inject script that passes the token and base
        // URL back into the bridge.
        MainActivityTest.client(activity).onPageFinished(activity.mWebView, MainActivity.SITE + "mms/7/main/");
        assertTrue(lastLoaded().contains("AppBridge.setDeviceToken(native.deviceToken);"));
        assertTrue(lastLoaded().contains("AppBridge.setBaseURL(native.getBaseURL());"));

        bridge.setDeviceToken("post-token");
        bridge.setBaseURL("/app/client/mms/7/main/");
        // Saving a setting also starts the beacon service.
        assertEquals("post-token", PreferenceManager.getDefaultSharedPreferences(app).getString("PostToken", ""));
        assertEquals(BeaconsDetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A later start of MainActivity opens HOST plus the saved base URL instead of the start
        // page.
        assertEquals(MainActivity.HOST + "/app/client/mms/7/main/", MainActivityTest.lastLoaded(MainActivityTest.start()));
    }

    @Test
    public void visitExtraSendsThePageThereAfterTheNextLoadOnly() {
        MainActivity visiting = Robolectric.buildActivity(MainActivity.class,
                MainActivityTest.launcher().putExtra("visit", "messages?from=Ann's")).setup().get();
        // After the first load, MainActivity injects a script that sets window.onload to move to
        // the visit path, quoted in double quotes with the apostrophe kept.
        MainActivityTest.client(visiting).onPageFinished(visiting.mWebView, MainActivity.START_PAGE);
        assertEquals("javascript: window.onload = function() { window.location.href = \"messages?from=Ann's\"; }",
                MainActivityTest.lastLoaded(visiting));
        visiting.mWebView.loadUrl(MainActivity.SITE);
        // A second page finish injects nothing more, so the last loaded URL is still the one
        // loaded by hand.
        MainActivityTest.client(visiting).onPageFinished(visiting.mWebView, MainActivity.SITE);
        assertEquals(MainActivity.SITE, MainActivityTest.lastLoaded(visiting));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsTakenOrPickedThenCroppedScaledByTypeAndHandedToThePage() throws Exception {
        bridge.startCameraActivity("logo");
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Once the permissions are granted and the result is delivered, MainActivity runs the
        // request again and shows the photo dialog.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.sydavo.mms/photos/photo.jpg", output.toString());
        // The camera returns no data, so the crop is started on the same output URI the camera
        // wrote to.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output, nextForResult().intent.getData());

        bridge.startCameraActivity("logo");
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult library = nextForResult();
        assertEquals(Intent.ACTION_PICK, library.intent.getAction());
        assertEquals(3, library.requestCode);
        File picture = new File(app.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 1000 by 400 JPEG, so the picked URI can be opened and the crop is started.
            Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = nextForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(4, crop.requestCode);

        String[][] sizes = {{"logo", "250", "100"}, {"photo", "250", "250"}, {"banner", "560", "224"}};
        for (String[] size : sizes) {
            // Set directly to run the crop result once per type: logo gives 250 by 100, photo
            // gives 250 by 250 and banner gives 560 by 224.
            JsBridge.imageType = size[0];
            activity.onActivityResult(4, Activity.RESULT_OK, null);
            String call = lastLoaded();
            assertTrue(call.startsWith("javascript: native.updatePhoto("));
            // Takes the text between the first ( and the last ) and parses it as one JSON array
            // element, which undoes the escaping added by quote.
            String base64 = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]").getString(0);
            byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The type is the assertion message, so a failure names the size that went wrong.
            assertEquals(size[0], Integer.parseInt(size[1]), photo.getWidth());
            assertEquals(size[0], Integer.parseInt(size[2]), photo.getHeight());
        }
    }

    @Test
    public void cancelledOrUnreadablePhotoIsNotCropped() {
        // A cancelled camera result, a cancelled gallery result and an OK result pointing at a
        // missing file all start no crop.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg"))));
        assertNull(nextForResult());
    }

    @Test
    public void scanResultReachesThePageAndACancelledScanSaysSo() {
        // Granted beforehand, so the scan starts at once without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge.startCameraScan("qr");
        ShadowActivity.IntentForResult scan = nextForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.QR_CODE, scan.intent.getStringExtra("SCAN_FORMATS"));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A'1\" 100%"));
        // The quote, backslash and percent in the scan text show the escaping: the double quote
        // gets a backslash and % becomes %25.
        assertEquals("javascript: native.updateScan(\"A'1\\\" 100%25\");", lastLoaded());
        // A cancelled scan under the scanner's request code shows a Cancelled toast and sends
        // nothing to the page.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedNumberReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        bridge.pickContact();
        ShadowActivity.IntentForResult pick = nextForResult();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        assertEquals(5, pick.requestCode);

        Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        // A fake cursor for the picked row: it reports a first row, puts the NUMBER column at
        // index 0 and returns the number for any column.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return ContactsContract.CommonDataKinds.Phone.NUMBER.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return "+1 555 0100";
            }

            @Override
            public void close() {
            }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript: native.pickedContact(\"+1 555 0100\");", lastLoaded());
    }

    @Test
    public void addContactOpensTheInsertScreenFilledFromData() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The keys name, phone and email are the string values of the Insert extras, so they
        // arrive as those extras unchanged.
        bridge.addContact("{\"name\":\"Ann Lee\",\"phone\":\"555 0100\",\"email\":\"ann@example.com\"}");
        shadowOf(getMainLooper()).idle();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ann@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void refusedPermissionShowsToastAndStartsNothing() {
        // No permission is granted here, so each call only asks for permission under its own
        // request code, listed in the same order below.
        Runnable[] calls = {
                () -> bridge.startCameraActivity("photo"),
                () -> bridge.startCameraScan("qr"),
                () -> bridge.pickContact(),
                () -> bridge.addContact("{}"),
        };
        int[] requestCodes = {3, 4, 5, 2};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            shadowOf(getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(requestCodes[i], asked.requestCode);
            shadowOf(activity).getNextStartedActivity(); // the permission screen itself
            int[] results = new int[asked.requestedPermissions.length];
            // The new array starts as all zeros, which equals PERMISSION_GRANTED, so only the last
            // permission is denied; that one denial is enough for the toast.
            results[results.length - 1] = PackageManager.PERMISSION_DENIED;
            ShadowToast.reset();
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            assertEquals("Access denied. To allow, change the app’s permissions in Settings.", ShadowToast.getTextOfLatestToast());
        }
        shadowOf(getMainLooper()).idle();
        // After all four refusals, no activity has been started and no photo dialog has been
        // shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
