/*
 * Runs the speech input path. speechVoice asks for the microphone permission if needed, then
 * starts the recognizer with request code 2006, and the result comes back through the activity's
 * result handling. A recognized text and its saved audio reach the page through insertText, and
 * uploadVoice posts that audio to the test server, then calls the JavaScript function named in the
 * Upload preferences.
 */
package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Test
    public void recognizedSpeechIsSavedAndUploaded() throws Exception {
        MainActivity main = main();
        WebAppInterface plugin = new WebAppInterface(main);
        plugin.speechVoice();
        ShadowActivity.IntentForResult recognizer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        assertEquals(2006, recognizer.requestCode);

        // The recognizer's result points at this audio file; the app records the saved file's path
        // in OKFunction.currentVoicePath, and that file's name is what the page receives.
        File audio = new File(main.getCacheDir(), "recorded.amr");
        Files.write(audio.toPath(), "amr audio".getBytes());
        Intent result = new Intent().setData(Uri.fromFile(audio))
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("안녕하세요")));
        shadowOf(main).receiveResult(recognizer.intent, Activity.RESULT_OK, result);
        String name = new File(OKFunction.currentVoicePath).getName();
        assertEquals("javascript:insertText('안녕하세요','" + name + "');", lastUrl(main));

        // Names the JavaScript callback that receives the uploaded file's address.
        main.getSharedPreferences("Upload", 0).edit().putString("Function", "voiceDone").commit();
        plugin.uploadVoice();
        // The upload finishes asynchronously, so the test polls until voiceDone is called with the
        // server's answer: its URL, /uploads/, then the file name.
        await(() -> ("javascript:voiceDone('" + stub.url() + "/uploads/" + name + "');").equals(lastUrl(main)));
        // The bytes the server stored must equal those written into the recording.
        assertEquals("amr audio", new String(Files.readAllBytes(stub.outDir.resolve("uploads").resolve(name))));
    }

    @Test
    public void microphoneIsAskedForAndCancelIsTold() throws Exception {
        MainActivity main = main();
        deny(Manifest.permission.RECORD_AUDIO);
        new WebAppInterface(main).speechVoice();
        // Code 8 is the microphone permission request.
        assertEquals(8, shadowOf(main).getLastRequestedPermission().requestCode);
        // Drains any started activity, so the recognizer read next is the one started after the
        // grant.
        shadowOf(main).getNextStartedActivityForResult();
        grant(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(8, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        ShadowActivity.IntentForResult recognizer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2006, recognizer.requestCode);
        // A canceled result with no data ends in a toast.
        shadowOf(main).receiveResult(recognizer.intent, Activity.RESULT_CANCELED, null);
        assertEquals("결과 값이 전달되지 않았습니다.", ShadowToast.getTextOfLatestToast());
    }
}
