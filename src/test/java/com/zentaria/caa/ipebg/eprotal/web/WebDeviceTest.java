/*
 * Drives the web screen's bridge calls and page actions against the device under Robolectric:
 * downloads that open in the PDF viewer, saving a data-URL picture, location, phone calls, the
 * scanner, the page's file input and long-pressing a picture with QR codes. Most tests open a
 * screen through the inherited open helper, call the bridge, idle the main looper and then answer
 * the permission request with allow before checking the started intent, toast or JavaScript the
 * page received. Permissions granted through grant stay granted on the shared application for the
 * rest of that test, so a second call in the same test is not asked again.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.dialog.QrCodeCircleDialog;
import com.zentaria.caa.ipebg.eprotal.mine.qr.ScanQRCodeActivity;
import com.zentaria.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Bridge calls and page actions that reach the device: files, pictures, location, phone,
 * scanner, the page's file input and QR codes in its pictures (issue 8, jobs 6-9).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebDeviceTest extends WebScreens {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Grants on the application's shadow, so every later permission check in the test passes
     * without a dialog.
     */
    private static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The system's permission dialog: the code asked for, then the user allows. */
    private static void allow(ZentariaWebViewActivity a, int requestCode) {
        // Takes the most recent request and checks it carries the request code the bridge call
        // under test uses, so a request from the wrong path fails here.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        grant(asked.requestedPermissions);
        // Robolectric may queue the system's permission screen as a started activity; it is
        // removed so the caller's next started intent is the one the screen itself opens.
        Intent dialog = shadowOf(a).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(a).getNextStartedActivity();
        }
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission is reported as granted.
        int[] results = new int[asked.requestedPermissions.length];
        a.onRequestPermissionsResult(requestCode, asked.requestedPermissions, results);
    }

    private static Intent awaitStarted(ZentariaWebViewActivity a) throws InterruptedException {
        // Idles until some start is queued and then takes it off the queue; a second call waits
        // for the next start.
        Portal.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void getDownloadFileFetchesTheContractAndOpensItsPdf() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/contract.html");
        // The contract id C77 comes back as C77.pdf; after the permission is allowed the download
        // runs and the viewer is started once it has finished.
        bridge(a).getDownloadFile("C77");
        idle();
        allow(a, 105);
        Intent view = awaitStarted(a);
        assertEquals(DocumentActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals("C77.pdf", pdf.getName());
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
        // PDF signature.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
        // No archive named after the user and contract is left beside the PDF.
        assertTrue(!new File(pdf.getParentFile(), "F2301001_C77.zip").exists());

        // A lapsed session: the server's answer holds no file, the user is told it failed.
        SPUtils.getInstance().putString("JID", "lapsed");
        // Storage was already granted above, so no request is made and the failure toast arrives
        // without allow.
        bridge(a).getDownloadFile("C78");
        Portal.idleUntil(() -> a.getString(R.string.down_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void getDownloadFileCommonFetchesTheFileByUrlAndIdAndOpensIt() throws Exception {
        StubServer server = Portal.server();
        StubServer.Session s = Portal.signIn("F2301001", "pass1001");
        byte[] bytes = "%PDF-1.4 circular 12".getBytes("UTF-8");
        // The file is put on the server first, so its id is only known at run time.
        String fileId = upload(server.getBaseUrl() + "api/doc/upload", s.jid(), bytes);
        ZentariaWebViewActivity a = open(server.getBaseUrl() + "appPage/app/docs.html");
        // One string carries three comma-separated parts: the address, the file id and the suffix;
        // the saved file is named id plus a dot plus the suffix, e.g. fileId and pdf give
        // fileId.pdf.
        bridge(a).getDownloadFileCommon(server.getBaseUrl() + "api/doc/downLoadMobileFile," + fileId + ",pdf");
        idle();
        allow(a, 109);
        Intent view = awaitStarted(a);
        assertEquals(DocumentActivity.class.getName(), view.getComponent().getClassName());
        File file = new File(view.getData().getPath());
        assertEquals(fileId + ".pdf", file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // An empty suffix is a file name's own (once the copy above is deleted, a second on).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bridge(a).getDownloadFileCommon(server.getBaseUrl() + "api/doc/downLoadMobileFile," + fileId + ",");
        // An empty third part still keeps the dot, giving a name that ends in a bare dot.
        assertEquals(fileId + ".", new File(awaitStarted(a).getData().getPath()).getName());
    }

    @Test
    public void getSavePicSavesTheDataUrlPictureToTheGallery() throws Exception {
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/card.html");
        // A 40 by 20 solid blue picture, compressed to PNG, gives real image bytes for the data
        // URL.
        Bitmap card = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
        bridge(a).getSavePic("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        idle();
        allow(a, 108);
        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
        // The first insert on the content resolver must target the external images table, so the
        // picture lands in the gallery.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    @Config(shadows = WebDeviceTest.GeocoderWithAddress.class)
    public void getLocationAnswersThePageWithTheAddressAndCoordinates() throws Exception {
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "GPS_UploadView");
        // High-accuracy mode and an enabled GPS provider are set so the screen finds a usable
        // provider after the permission.
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge(a).getLocation();
        idle();
        allow(a, 106);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(114.25);
        here.setTime(System.currentTimeMillis());
        // The fix carries current wall and elapsed timestamps; it is pushed only after allow, when
        // the screen is listening.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        idle();
        // The page gets the JSON as one quoted JavaScript string, with latitude and longitude as
        // strings and the address from the shadow geocoder.
        assertEquals("javascript:loadLocation(" + JSONObject.quote("{\"address\":\"2 Science Road, Children's Park, Shenzhen\","
                + "\"latitude\":\"22.5\",\"longitude\":\"114.25\"}") + ")", web(a).getLastLoadedUrl());
    }

    @Test
    public void getCallPhoneCallsTheNumberAfterThePermission() throws Exception {
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/contacts.html");
        bridge(a).getCallPhone("075512345678");
        idle();
        allow(a, 107);
        // Read without waiting: the call is started inside the permission result handling.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:075512345678"), call.getData());
    }

    @Test
    public void codeScanAssetsOpensTheScannerAndHandsTheContentToThePage() throws Exception {
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/assets.html");
        bridge(a).codeScanAssets();
        // The scanner starts at once, with no permission step, under request code 103.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(103, scan.requestCode);
        assertEquals(ScanQRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("qrContent", "ASSET-0042 'rack\" 3'"));
        // The content reaches the page as a double-quoted string: its inner double quote is
        // escaped with a backslash, its single quotes stay as they are.
        assertEquals("getScan(\"ASSET-0042 'rack\\\" 3'\")", web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void fileInputOffersCameraOrAlbumAndHandsTheChosenFileToThePage() throws Exception {
        // Camera and storage are granted before the screen opens, so neither choice pauses on a
        // permission request.
        grant(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
        ZentariaWebViewActivity a = open(Portal.server().getBaseUrl() + "appPage/app/upload.html");
        WebChromeClient chrome = web(a).getWebChromeClient();
        // One slot per chooser call records whether and with what the page's callback was
        // answered.
        Uri[][] got = new Uri[3][];
        boolean[] answered = new boolean[3];

        // Camera (capture asked: no album offered).
        chrome.onShowFileChooser(a.webView, uris -> { answered[0] = true; got[0] = uris; }, params(true));
        assertEquals(View.GONE, a.photoPopup.albumView.getVisibility());
        a.photoPopup.takePhotoView.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(501, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // No camera app runs, so the test writes the file at the path the popup chose; the result
        // intent is null and the answer comes from that path.
        File photo = new File(a.photoPopup.photoPath);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), got[0][0]);

        // Album.
        chrome.onShowFileChooser(a.webView, uris -> { answered[1] = true; got[1] = uris; }, params(false));
        assertEquals(View.VISIBLE, a.photoPopup.albumView.getVisibility());
        a.photoPopup.albumView.performClick();
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(502, album.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The album answer is the data URI of the returned intent.
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Uri.fromFile(photo), got[1][0]);

        // Cancel: the page's callback is answered with nothing, so its input can be used again.
        chrome.onShowFileChooser(a.webView, uris -> { answered[2] = true; got[2] = uris; }, params(false));
        a.photoPopup.cancelView.performClick();
        // Idled before checking, since the answer to the page may be posted rather than given
        // inside the click.
        idle();
        assertTrue(answered[2]);
        assertNull(got[2]);
        assertNull(a.filePathCallback);
    }

    @Test
    public void longPressOnAPictureWithQrCodesCirclesThemAndATapOpensItsAddress() throws Exception {
        String base = Portal.server().getBaseUrl();
        ZentariaWebViewActivity a = open(base + "appPage/app/poster.html");
        // Robolectric's WebView draws no page: the page's picture is put on screen over it.
        ImageView picture = new ImageView(a);
        // A 180-pixel QR code for the contract page is placed at left 40 and top 120, so decoding
        // has to find it at an offset.
        picture.setImageBitmap(qr(base + "appPage/app/contract.html", 180));
        FrameLayout.LayoutParams where = new FrameLayout.LayoutParams(180, 180);
        where.leftMargin = 40;
        where.topMargin = 120;
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(picture, where);
        idle();
        // The hit test reports an image, which is what makes the long press look for QR codes.
        web(a).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                base + "static/poster.png"));

        // Robolectric's WebView provider drops performLongClick; the system hands a long press
        // to the view's long-click listener.
        View.OnLongClickListener longPress = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a.webView, "mListenerInfo"), "mOnLongClickListener");
        assertTrue(longPress.onLongClick(a.webView));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QrCodeCircleDialog);
        assertTrue(dialog.isShowing());
        // Exactly one code is decoded, with the contract page's address as its content.
        List<QrCodeInfo> codes = ReflectionHelpers.getField(dialog, "qrCodes");
        assertEquals(1, codes.size());
        QrCodeInfo code = codes.get(0);
        assertEquals(base + "appPage/app/contract.html", code.getContent());

        View circles = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Lifting a finger at the code's centre closes the dialog and opens a new web screen with
        // that address in its url extra.
        circles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, code.getCenterX(), code.getCenterY(), 0));
        assertTrue(!dialog.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZentariaWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "appPage/app/contract.html", next.getStringExtra("url"));
    }

    private static Bitmap qr(String text, int size) throws Exception {
        // QRCodeWriter scales the matrix to size by size, quiet zone included, so each matrix cell
        // maps to one pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    /**
     * Chooser parameters for one image: capture true asks for the camera only; the title,
     * file-name hint and intent are null.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** Posts a file to the stand-in server as another client uploads one; returns its id. */
    private static String upload(String url, String jid, byte[] bytes) throws Exception {
        // A multipart form with one part named file, sent with the session's jid header as a
        // signed-in client would send it.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "circular.pdf", RequestBody.create(bytes, MediaType.get("application/pdf")))
                .build();
        // try-with-resources closes the response once the body has been read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).header("jid", jid).post(body).build()).execute()) {
            String json = r.body().string();
            // The new file's id is read from data.fileId in the JSON answer.
            return new org.json.JSONObject(json).getJSONObject("data").getString("fileId");
        }
    }

    /** The device's geocoder, which knows the test location's street. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Reporting a geocoder as present lets the screen ask for an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "2 Science Road, Children's Park, Shenzhen");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }
}
