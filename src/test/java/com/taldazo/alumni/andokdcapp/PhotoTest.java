/*
 * Tests the image flows through the bridge: a camera shot, a single album pick and a multi-image
 * pick through ImagePickerActivity. Each image is cropped by the device's crop app, uploaded to
 * the stub, and its URL is given to the page's javascript callback. Media acts as the device's
 * image store. device() acts as the camera or crop app by writing into the output file named in
 * the request. Further tests cover the image viewer download, a cancelled camera, resuming after a
 * storage grant, and rotating and scaling before upload.
 */
package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** the device's image store, holding the images the test gives it */
    public static class Media extends ContentProvider {
        /**
         * The columns are the file path and its rotation in degrees. This static cursor keeps the
         * rows a test adds, and every query returns it.
         */
        static final MatrixCursor images = new MatrixCursor(new String[]{"_data", "orientation"});

        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the method name, the path passed as arg is returned as a file Uri under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        /**
         * The cursor is rewound to before the first row, so every reader that loops with
         * moveToNext starts at row 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { images.moveToPosition(-1); return images; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the provider under "media", the authority that MediaStore content URIs use.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * Writes a blank image of the given width and height as a JPEG at quality 90 into
     * MainActivity's cache directory.
     */
    static File image(MainActivity main, String name, int width, int height) throws Exception {
        File file = new File(main.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** the device's camera or crop app: takes the next request, checks it and writes its output file */
    static ShadowActivity.IntentForResult device(MainActivity main, String action, int requestCode, String output) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        Uri target = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a plain string, not a real image. The later byte comparison can therefore
        // show that the upload carried the file unchanged.
        Files.write(new File(target.getPath()).toPath(), output.getBytes());
        return started;
    }

    static Intent cropAndUpload(MainActivity main, String callback, int requestCode, String cropped) throws Exception {
        ShadowActivity.IntentForResult crop = device(main, "com.android.camera.action.CROP", requestCode, cropped);
        // The crop result carries no data intent, so the app has to use the output file it named
        // itself.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        String name = ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // Example: the callback "photoDone" and the name x.jpg give javascript:photoDone('<stub
        // url>/uploads/x.jpg');. The uploaded file keeps the crop output's name.
        String expected = "javascript:" + callback + "('" + stub().url() + "/uploads/" + name + "');";
        await(() -> expected.equals(lastUrl(main)));
        assertEquals(cropped, new String(Files.readAllBytes(stub().outDir.resolve("uploads").resolve(name))));
        return crop.intent;
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        MainActivity main = main();
        new WebAppInterface(main).captureCamera("photoDone");
        ShadowActivity.IntentForResult camera = device(main, MediaStore.ACTION_IMAGE_CAPTURE, 2001, "photo");
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Camera requests use code 2001, and the crop of a single image uses 2004.
        cropAndUpload(main, "photoDone", 2004, "cropped photo");
    }

    @Test
    public void albumImageIsCroppedSquareAndUploaded() throws Exception {
        MainActivity main = main();
        new WebAppInterface(main).getAlbumSingle("one", 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2003, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(main, "a.jpg", 40, 40))));
        // aspectX of 1 shows that a single album image is sent to the crop app with a square
        // aspect.
        assertEquals(1, cropAndUpload(main, "one", 2004, "square").getIntExtra("aspectX", 0));
    }

    @Test
    public void chosenImagesAreCroppedAndUploadedInOrder() throws Exception {
        MainActivity main = main();
        // b.jpg is 40x30 with rotation 0, and c.jpg is 30x40 with rotation 90.
        Media.images.addRow(new Object[]{image(main, "b.jpg", 40, 30).getPath(), 0});
        Media.images.addRow(new Object[]{image(main, "c.jpg", 30, 40).getPath(), 90});
        new WebAppInterface(main).getAlbum("many");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, picker.requestCode);

        ImagePickerActivity screen = Robolectric.buildActivity(ImagePickerActivity.class, picker.intent).setup().get();
        // Pressing select with nothing checked shows a toast and keeps the screen open.
        screen.findViewById(R.id.selectButton).performClick();
        assertEquals("사진을 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ListView list = screen.findViewById(R.id.imageList);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        screen.findViewById(R.id.selectButton).performClick();
        // The rotations come back in the order the list rows were checked.
        assertEquals(Arrays.asList(0, 90), shadowOf(screen).getResultIntent().getIntegerArrayListExtra("orientations"));

        shadowOf(main).receiveResult(picker.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Each chosen image gets its own crop request under 2005, one after the other. After the
        // second upload nothing more is started.
        cropAndUpload(main, "many", 2005, "first");
        cropAndUpload(main, "many", 2005, "second");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void viewImageSavesItAndOpensTheViewer() throws Exception {
        MainActivity main = main();
        // The file is placed in the stub's uploads directory so that the URL below serves it.
        Files.write(stub().outDir.resolve("uploads").resolve("pic.jpg"), "picture".getBytes());
        new WebAppInterface(main).viewImage(stub().url() + "/uploads/pic.jpg");
        // The download runs in the background, so the test waits until a start of the viewer is
        // recorded.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The viewer opens a local copy whose bytes equal the served file.
        assertEquals("picture", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
    }

    @Test
    public void cancelledCameraUploadsNothing() throws Exception {
        MainActivity main = main();
        new WebAppInterface(main).captureCamera("photoDone");
        // A cancelled camera gives a toast, and no crop request follows.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("사진찍기를 취소하였습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void albumGoesOnAfterTheGrant() throws Exception {
        MainActivity main = main();
        // READ_EXTERNAL_STORAGE is taken back so that getAlbum asks under PermissionCheck's Album
        // code 6.
        deny(Manifest.permission.READ_EXTERNAL_STORAGE);
        new WebAppInterface(main).getAlbum("many");
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).getNextStartedActivityForResult();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, the callback with code 6 resumes getAlbum and starts the picker.
        main.onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(ImagePickerActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void imagesAreTurnedUprightAndScaledUnlessHighQuality() throws Exception {
        MainActivity main = main();
        OKFunction okFunction = new OKFunction(main);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(image(main, "d.jpg", 2000, 1000).getPath()));
        okFunction.uploadImages(paths, new ArrayList<>(Arrays.asList(90)));
        // Turned by 90 degrees, the 2000x1000 image is 1000x2000. It is uploaded at 512x1024, with
        // each side multiplied by 0.512.
        assertArrayEquals(new int[]{512, 1024}, size(OKFunction.multiImages.get(0)));
        // When the "Flag" in "Better" is true, the image is still turned but not scaled, giving
        // 1000x2000. commit writes synchronously, so the next call sees the change.
        main.getSharedPreferences("Better", 0).edit().putBoolean("Flag", true).commit();
        okFunction.uploadImages(paths, new ArrayList<>(Arrays.asList(90)));
        assertArrayEquals(new int[]{1000, 2000}, size(OKFunction.multiImages.get(0)));
    }

    /**
     * With inJustDecodeBounds set, only the header is decoded. The method returns {width, height}
     * without allocating pixels.
     */
    static int[] size(Uri image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
