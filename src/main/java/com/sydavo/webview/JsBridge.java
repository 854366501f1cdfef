/*
 * Exposes methods that the page calls through the WebView's JavaScript interface, and methods that
 * MainActivity calls to send answers back. Each page request stores its type in a static field and
 * then goes through withPermissions. On the UI thread, that method either runs the job or requests
 * the permissions under a request code. The job opens a camera, gallery, scanner, contact picker
 * or insert screen. Answers go back by loading a javascript: URL that calls a function on the
 * page's native object, with the value escaped by quote.
 */
package com.sydavo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sydavo.bluecats.BeaconsDetectorService;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * The page's AppBridge: the page asks the phone for settings, a photo, a scan or a contact, and
 * the answers go back to the page's native object.
 */
public class JsBridge {
    private static final String TAG = JsBridge.class.getSimpleName();
    /**
     * Static, so MainActivity can read what the last request was about when its result comes in.
     */
    public static File mOutputFile = null;
    /**
     * Read by MainActivity when the crop result arrives; the tests show it choosing the output
     * size from this type (logo, photo or banner).
     */
    public static String imageType = "";
    public static String scanType = "";
    public static String contactData = "";

    private final Activity mActivity;
    private final WebView mWebView;

    public JsBridge(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
        // Every new bridge points the shared output file at photo.jpg in the cache directory, so
        // each camera shot and crop overwrites the last one.
        mOutputFile = new File(activity.getCacheDir(), "photo.jpg");
    }

    @JavascriptInterface
    public void setDeviceToken(String token) {
        saveSetting("PostToken", token);
    }

    @JavascriptInterface
    public void setBaseURL(String url) {
        saveSetting("BaseURL", url);
    }

    /**
     * Starts the beacon service after every save, so a running service is started again and can
     * pick up the new token or base URL.
     */
    private void saveSetting(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        preferences.edit().putString(key, value).apply();
        mActivity.startService(new Intent(mActivity, BeaconsDetectorService.class));
    }

    @JavascriptInterface
    public void startCameraActivity(final String type) {
        // Stored before the permission check, so the type is in place whichever path the request
        // takes.
        imageType = type;
        // Permission request code 3 is separate from the activity request codes 2 and 3 used
        // below, because permission results and activity results come back through different
        // callbacks.
        withPermissions(3, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Runnable() {
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setItems(new String[]{"Take Photo", "Choose from Library"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is Take Photo and item 1 is Choose from Library, in the
                                // order of the array above.
                                if (which == 0) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes its picture to the output file through the
                                    // FileProvider URI and returns no data, so MainActivity takes
                                    // the picture from that URI (request code 2).
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri());
                                    // Without this grant, the camera app could not write to the
                                    // provider's URI.
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    mActivity.startActivityForResult(intent, 2);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    // Request code 3 comes back with the picked image's URI as the
                                    // result data, which MainActivity then passes to cropImageUri.
                                    mActivity.startActivityForResult(intent, 3);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void startCameraScan(final String type) {
        scanType = type;
        withPermissions(4, new String[]{Manifest.permission.CAMERA}, new Runnable() {
            public void run() {
                IntentIntegrator integrator = new IntentIntegrator(mActivity);
                // the page's type narrows the formats; any other type scans them all
                if ("qr".equals(type)) {
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                } else if ("barcode".equals(type)) {
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                }
                // Starts the scanner for a result under IntentIntegrator's own request code, which
                // MainActivity matches.
                integrator.initiateScan();
            }
        });
    }

    @JavascriptInterface
    public void pickContact() {
        withPermissions(5, new String[]{Manifest.permission.READ_CONTACTS}, new Runnable() {
            public void run() {
                // Picking from the phone-number table makes the result a single number row, not a
                // whole contact.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                mActivity.startActivityForResult(intent, 5);
            }
        });
    }

    /**
     * Opens the insert-contact screen; each key of the page's JSON object is one of
     * ContactsContract.Intents.Insert's extras (name, phone, email, company, ...).
     */
    @JavascriptInterface
    public void addContact(final String data) {
        contactData = data;
        withPermissions(2, new String[]{Manifest.permission.WRITE_CONTACTS}, new Runnable() {
            public void run() {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                try {
                    // If the string is not a JSON object, or a lookup fails, the extras added so
                    // far stay on the intent and the insert screen still opens.
                    JSONObject contact = new JSONObject(data);
                    Iterator<String> keys = contact.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        intent.putExtra(key, contact.getString(key));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Called by MainActivity with either the camera's output URI or a picked image's URI. The
     * cropper writes back into the same output file and answers under request code 4. The cropper
     * needs both read and write grants: it reads the input and writes the output.
     */
    public void cropImageUri(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, 4);
    }

    public void updatePhoto(String photo) {
        callPage("updatePhoto", photo);
    }

    public void updateScan(String scan) {
        callPage("updateScan", scan);
    }

    public void pickedContact(String phone) {
        callPage("pickedContact", phone);
    }

    public void accept(String uID) {
        callPage("accept", uID);
    }

    /**
     * The function name is put in as it is and only the value is quoted. For example, updateScan
     * with A'1" 100% loads javascript: native.updateScan("A'1\" 100%25");.
     */
    private void callPage(String function, String value) {
        mWebView.loadUrl("javascript: native." + function + "(" + quote(value) + ");");
    }

    /** A script string literal for a javascript: URL, which is percent-decoded before it runs. */
    public static String quote(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
        // control characters. After that, each % becomes %25 so that the URL decoding turns it
        // back into a plain %.
        return JSONObject.quote(value).replace("%", "%25");
    }

    private Uri outputUri() {
        return FileProvider.getUriForFile(mActivity, "com.sydavo.mms", mOutputFile);
    }

    /**
     * Runs the job on the UI thread (the page calls in on another), or, while a permission is
     * missing, asks for all of them; MainActivity calls back on the request code.
     */
    private void withPermissions(final int requestCode, final String[] permissions, final Runnable job) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // If any one permission is missing, all of them are requested together and the job
                // does not run. Only a call in which every permission is already granted reaches
                // the job.
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
                        return;
                    }
                }
                job.run();
            }
        });
    }
}
