/*
 * Runs the app's single screen as a web UI: a swipe-enabled WebView loads either a bundled start
 * page or a saved path on HOST, and a JavaScript bridge gives the pages native features. Link taps
 * are routed so that client pages and local files stay in the WebView, while other links go to the
 * browser, the dialer, mail or an in-app browser activity. Photos, cropped images, picked
 * contacts, scans and permission grants return through onActivityResult and
 * onRequestPermissionsResult. These hand their data back to the bridge using static state held on
 * JsBridge. A local broadcast receiver, registered from onStart to onStop, turns alert broadcasts
 * into dialogs with sound and vibration.
 */
package com.sydavo.mms;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sydavo.application.TopCropImageView;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Path relative to HOST, read from preferences in loadStartPage; an empty value means no path
     * is saved and the bundled start page is shown.
     */
    public static String BASE_URL = "";
    public static String HOST = "https://events.example";
    /**
     * These prefixes are built from HOST once, when the class initialises, so a later assignment
     * to HOST does not change them.
     */
    public static String MODEL = HOST + "/api/client/mms/";
    public static String SITE = HOST + "/app/client/";
    /**
     * handleUri keeps a URL inside the WebView only if it starts with SITE, BC_SITE or "file:".
     */
    public static String BC_SITE = HOST + "/business-connect/mms/";
    public static String START_PAGE = "file:///android_asset/index.html";
    public static String NO_INTERNET = "file:///android_asset/no-internet.html";
    /**
     * onPageFinished checks for this suffix; a page whose URL ends with it gets the device token
     * and base URL injected.
     */
    public static String MAIN_PAGE = "/main/";

    TopCropImageView mStart = null;
    ImageView mMask = null;
    SwipeRefreshLayout mSwipe = null;
    SwipeWebView mWebView = null;
    JsBridge jsBridge = null;
    IntentFilter filter = null;
    MediaPlayer mPlayer = null;
    /**
     * Taken from the launching intent's "visit" extra; onPageFinished uses it once and then sets
     * it back to null, so later page loads do not redirect again.
     */
    String visit_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only run as the root of the task
        if (!isTaskRoot()) {
            finish();
            // Returning here skips all setup, so this finishing instance leaves mWebView, jsBridge
            // and filter null.
            return;
        }

        // Hide the startup screen after three seconds
        mStart = findViewById(R.id.startup);
        // The Handler is created on the main thread, so run executes on the UI thread; the splash
        // view hides 3000 ms after creation whether or not the page has loaded.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mStart.setVisibility(View.GONE);
            }
        }, 3000);

        mMask = findViewById(R.id.mask);
        mSwipe = findViewById(R.id.swipe);
        // The WebView is built in code and added at index 0, so it is drawn beneath the frame's
        // other children.
        mWebView = new SwipeWebView(this, mMask, mSwipe, true);
        FrameLayout mFrame = findViewById(R.id.frame);
        mFrame.addView(mWebView, 0);

        // Must run before loadStartPage so the bridge and client are attached before the first
        // load begins.
        setupWebView();
        loadStartPage();
        // This is read after the first load has started, but it is only used in onPageFinished,
        // which runs later on the UI thread.
        visit_url = getIntent().getStringExtra("visit");

        // onStart registers receiver with this filter, so only the alert action handled there gets
        // through.
        filter = new IntentFilter();
        filter.addAction("Sydavo:Alert Dialog");
    }

    private void setupWebView() {
        jsBridge = new JsBridge(this, mWebView);
        // Pages reach the native methods as window.AppBridge; the script injected in
        // onPageFinished calls it by that name.
        mWebView.addJavascriptInterface(jsBridge, "AppBridge");

        // Both shouldOverrideUrlLoading overloads go through handleUri, which always returns true,
        // so the WebView never navigates on its own; the in-WebView branch loads the URL itself
        // with loadUrl.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

            private boolean handleUri(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading");

                if (url.lastIndexOf(".pdf") != (url.length() - 4) &&
                        (url.indexOf(SITE) == 0 || url.indexOf(BC_SITE) == 0 || url.indexOf("file:") == 0)) {
                    // load in webview
                    view.loadUrl(url);
                } else if (url.indexOf("browser:") == 0) {
                    // The navigation is stopped before the URL goes to an external app, so the
                    // WebView stays on its current page.
                    view.stopLoading();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(7)));
                    startActivity(i);
                } else if (url.indexOf("browsers:") == 0) {
                    view.stopLoading();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(8)));
                    startActivity(i);
                } else if (url.indexOf("unsafe:browser:") == 0) {
                    view.stopLoading();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(14)));
                    startActivity(i);
                } else if (url.indexOf("unsafe:browsers:") == 0) {
                    view.stopLoading();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(15)));
                    startActivity(i);
                } else if (url.indexOf("tel:") == 0) {
                    // phone call
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(i);
                } else if (url.indexOf("mailto:") == 0) {
                    // emailing
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else {
                    // PDF links are wrapped in an online document viewer URL in embedded mode, so
                    // the in-app browser displays the file instead of downloading it.
                    if (url.lastIndexOf(".pdf") == (url.length() - 4))
                        url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
                    Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                    i.putExtra("url", url);
                    // Request code 1: when this activity returns, onActivityResult reloads the
                    // start page if the result carries goHome set to true.
                    startActivityForResult(i, 1);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback fires for every failed load, while the newer overload below
                // reacts only to main-frame failures, so a failed image or script does not replace
                // the page.
                handleError(failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame())
                    handleError(request.getUrl().toString());
            }

            private void handleError(String failingUrl) {
                // The failed URL is kept on the SwipeWebView before the offline page replaces
                // whatever was loading.
                mWebView.failingUrl = failingUrl;
                mWebView.loadUrl(NO_INTERNET);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "PageFinished: " + url);

                // indexOf finds the first "/main/", so the test passes only when that first
                // occurrence ends the URL: ".../app/client/main/" matches, but ".../main/x/main/"
                // does not.
                if (url.indexOf(MAIN_PAGE) == (url.length() - MAIN_PAGE.length())) {
                    Log.e(TAG, "PageFinished in MAIN_PAGE");

                    String deviceToken = "AppBridge.setDeviceToken(native.deviceToken);";
                    String baseURL = "AppBridge.setBaseURL(native.getBaseURL());";
                    // Both calls are wrapped in a try/catch inside the page, so a page without the
                    // native or AppBridge objects ignores them.
                    mWebView.loadUrl("javascript:try{ " + deviceToken + " " + baseURL + " }catch(e){}");
                }
                
                if (visit_url != null) {
                    String target = visit_url;
                    visit_url = null;
                    // Sets window.onload on the finished page to go to the target, which
                    // JsBridge.quote turns into a JavaScript string literal; clearing the field
                    // first limits this to the first page that finishes after launch.
                    mWebView.loadUrl("javascript: window.onload = function() { window.location.href = " + JsBridge.quote(target) + "; }");
                }
            }
        });
    }

    private void loadStartPage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns "" when the key has never been saved.
        BASE_URL = preferences.getString("BaseURL", "");
        if (BASE_URL.isEmpty()) {
            mWebView.loadUrl(START_PAGE);
        } else {
            Log.e(TAG, HOST + BASE_URL);
            mWebView.loadUrl(HOST + BASE_URL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && data.getExtras().getBoolean("goHome")) {
            loadStartPage();
        }
        
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Log.e(TAG, "requestCode: 2");
            // Request 2 is the camera capture, which wrote to JsBridge.mOutputFile; the authority
            // string must match the app's declared FileProvider for the content URI to be built.
            Uri cameraImageUri = FileProvider.getUriForFile(this,
                    "com.sydavo.mms", JsBridge.mOutputFile);
            jsBridge.cropImageUri(cameraImageUri);
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.e(TAG, "requestCode: 3");
            try {
                // Take photo from user's photo library
                Uri selectedImageUri = data.getData();
                // Request 3 is a gallery pick; the image is copied into the same output file the
                // camera uses, so both paths reach the crop step the same way.
                InputStream stream = getContentResolver().openInputStream(selectedImageUri);

                // Save the selected image to an output file
                if (stream != null) {
                    FileOutputStream output = new FileOutputStream(JsBridge.mOutputFile);
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    int size = stream.read(buffer);
                    while (size != -1) {
                        output.write(buffer, 0, size);
                        size = stream.read(buffer);
                    }
                    output.close();
                    stream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // This return leaves onActivityResult altogether, skipping both the crop and the
                // scan-result handling below.
                return;
            }

            // Crop this newly taken photo
            Uri cameraImageUri = FileProvider.getUriForFile(this,
                    "com.sydavo.mms", JsBridge.mOutputFile);
            jsBridge.cropImageUri(cameraImageUri);
        }

        // Request 4 is the crop result; it runs whatever the result code is and reads the cropped
        // image back from JsBridge.mOutputFile.
        if (requestCode == 4) {
            try {
                BitmapFactory.Options dimensions = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixel
                // memory.
                dimensions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), dimensions);
                int srcWidth = dimensions.outWidth;
                int srcHeight = dimensions.outHeight;
                int dstWidth;
                int dstHeight;

                // set destination width
                switch(JsBridge.imageType) {
                    case "photo":
                        dstHeight = dstWidth = 250;
                        break;
                    case "logo":
                        dstWidth = 250;
                        dstHeight = (int)Math.round(srcHeight / ((double)srcWidth / dstWidth));
                        break;
                    default:
                        dstWidth = 560;
                        dstHeight = (int)Math.round(srcHeight / ((double)srcWidth / dstWidth));
                        break;
                }

                // The sample size doubles while both halved sides, divided by it, still exceed the
                // target. Example: a 2000x1600 source with a 560x448 target gives halves 1000x800;
                // a size of 1 passes, so it becomes 2; 500 is not above 560, so it stays 2,
                // decoding about 1000x800.
                dimensions.inSampleSize = 1;
                if (srcHeight > dstHeight || srcWidth > dstWidth) {
                    int halfHeight = srcHeight / 2;
                    int halfWidth = srcWidth / 2;

                    // the actual size will be the value calculated below and it is a power of 2
                    while ((halfHeight / dimensions.inSampleSize) > dstHeight && (halfWidth / dimensions.inSampleSize) > dstWidth) {
                        dimensions.inSampleSize *= 2;
                    }
                }

                // decode bitmap with inSampleSize set to reduce memory
                dimensions.inJustDecodeBounds = false;
                Bitmap source = BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), dimensions);
                // scale the bitmap to the destination size
                Bitmap destination = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, false);
                if (source != destination) {
                    source.recycle();
                }

                Log.e(TAG, "w=" + destination.getWidth() + ", h=" + destination.getHeight());

                // Convert to Base64 JPEG encoding
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                // Encodes at JPEG quality 100; Base64.DEFAULT inserts line breaks into the output
                // string.
                destination.compress(Bitmap.CompressFormat.JPEG, 100, byteArray);
                String encodedImage = Base64.encodeToString(byteArray.toByteArray(), Base64.DEFAULT);
                byteArray.close();
                destination.recycle();

                // The page receives the Base64 JPEG through the bridge.
                jsBridge.updatePhoto(encodedImage);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        
        if (requestCode == 5) {
            String phoneNo = "";
            ContentResolver cr = getContentResolver();
            try {
                // Request 5 is a contact pick; the phone number comes from the first row, and an
                // empty string is still sent when no row is found.
                Cursor cur = cr.query(data.getData(), null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cur.close();
                }
                jsBridge.pickedContact(phoneNo);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // ZXing returns null for results that did not come from its scan request, and these go to
        // the superclass a second time.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                // A scan that returns no contents is treated as cancelled.
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                String codeContent = result.getContents();
                Log.e(TAG, "codeContent: " + codeContent);
                jsBridge.updateScan(codeContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is created on every start and released on every stop, so alert can only use
        // it while the activity is started, which is also when the receiver is registered.
        mPlayer = MediaPlayer.create(this, R.raw.pop);
        // Registration pairs with the unregister call in onStop; broadcasts sent while the
        // activity is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        mPlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
            // At the first history entry this asks for index -1, which gives null, so back closes
            // the activity.
            WebHistoryItem previous_item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1);

            // The bundled start page is never returned to; pressing back on the page after it
            // closes the activity.
            if (mWebView.canGoBack() && previous_item != null && !START_PAGE.equals(previous_item.getUrl())) {
                mWebView.goBack();
            } else {
                finish();
            }
            // The back key is consumed in both branches, so the default handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

// Local broadcast handler
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extras carry the keys action, title, alert, uID and mID that the cases below
            // read.
            final Bundle apsBundle = intent.getExtras();

            // alert dialog requested via local broadcast
            if (action.equals("Sydavo:Alert Dialog")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // A missing action reads as "", and it and any unknown action show nothing.
                switch (apsBundle.getString("action", "")) {
                    case "message":
                        String url = mWebView.getUrl();
                        // The last path segment names the current page; if it starts with
                        // "messages", the message goes into the page through native.coming_message
                        // and the break skips the dialog.
                        String page = url.substring(url.lastIndexOf("/") + 1);
                        if (page.indexOf("messages") == 0) {
                            // uID and mID are inserted into the script as they are, not as quoted
                            // strings.
                            mWebView.loadUrl("javascript: native.coming_message(" + apsBundle.getString("uID") +
                                    ", " + apsBundle.getString("mID") + ");");
                            break;
                        }
                        // Not cancelable, so only the button closes the dialog.
                        builder.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        alert(builder);
                        break;
                    case "visit":
                        builder.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        builder.setNegativeButton("Visit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The Visit button sends the page to the uID extra, used as a URL.
                                mWebView.loadUrl("javascript: window.location.href = '" + apsBundle.getString("uID") + "'");
                            }
                        });
                        alert(builder);
                        break;
                    case "beacon":
                    // beacon and accept both show the same dialog with a single OK button.
                    case "accept":
                        builder.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        alert(builder);
                        break;
                    case "request":
                        builder.setTitle(apsBundle.getString("title")).setMessage(apsBundle.getString("alert")).setCancelable(false);
                        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked Dismiss button
                            }
                        });
                        // Accept passes the sender's uID to the bridge; Dismiss only closes the
                        // dialog.
                        builder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked Accept button
                                jsBridge.accept(apsBundle.getString("uID"));
                            }
                        });
                        alert(builder);
                        break;
                    case "":
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Plays the pop sound, vibrates, then shows the dialog; the pattern waits 0 ms, vibrates 100,
     * pauses 200, vibrates 300, and the repeat index -1 plays it only once.
     */
    private void alert(AlertDialog.Builder builder) {
        mPlayer.start();
        // API 26 and up use VibrationEffect; older releases use the long[] overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator v = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createWaveform(new long[]{0, 100, 200, 300}, -1));
        } else {
            Vibrator v = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{0, 100, 200, 300}, -1);
        }
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // These permission request codes are separate from the activity request codes above; each
        // branch repeats the bridge action that asked for the permission, using the argument it
        // saved on JsBridge.
        switch (requestCode) {
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Picks the contact now that access has been granted.
                    jsBridge.pickContact();
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    jsBridge.addContact(JsBridge.contactData);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the scan with the scan type saved when permission was first asked
                    // for.
                    jsBridge.startCameraScan(JsBridge.scanType);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Needs both requested permissions granted before opening the camera for the
                    // saved image type.
                    jsBridge.startCameraActivity(JsBridge.imageType);
                } else {
                    Toast.makeText(this, "Access denied. To allow, change the app’s permissions in Settings.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
