/*
 * Feeds hand-built SMS-DELIVER PDUs through an ordered SMS_RECEIVED broadcast and checks what the
 * app's receiver, set up through WebAppInterface, injects into the web view. A message counts only
 * when it comes from 025550100 and carries the phrase 회원님의 인증 번호는; the bracketed digits then reach
 * the page as insertAuthNum, wherever they stand in the text. Each sms call resets the page to
 * about:blank first, so an unchanged about:blank means nothing was injected.
 */
package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.taldazo.alumni.andokdcapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /** a 3GPP SMS-DELIVER PDU in UCS-2, as the radio hands it over */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No SMSC address (length 0), then a first octet of 0x04: message type SMS-DELIVER with
        // the more-messages bit set, which in this field means no more messages are waiting.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes; 0x81 is the type-of-address byte.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte, second digit in the high nibble, with F padding an odd
        // count: "025550100" becomes 0x20 0x55 0x05 0x01 0xF0.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        // Protocol id 0, then data coding 0x08 for UCS-2, which is why the body is encoded as
        // UTF-16BE.
        out.write(0x08);
        // A fixed seven-byte service-centre timestamp.
        out.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is the byte count of the UCS-2 text; write(int) keeps only the low
        // eight bits, so this byte holds bodies of up to 127 UTF-16 units.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    static String sms(MainActivity main, String from, String body) {
        // A blank page first, so if the receiver injects nothing, lastUrl stays about:blank.
        main.webView.loadUrl("about:blank");
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, body)}).putExtra("format", "3gpp");
        main.getApplication().sendOrderedBroadcast(intent, null);
        // Receivers run on the main looper; idling it lets them finish, and any loadUrl they make
        // happen, before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return lastUrl(main);
    }

    @After
    public void forgetReceiver() {
        OKFunction.smsReceiver = null;
    }

    @Test
    public void authNumberReachesThePageUntilClosed() throws Exception {
        MainActivity main = main();
        WebAppInterface plugin = new WebAppInterface(main);
        plugin.initReceiver();
        assertEquals("javascript:insertAuthNum('123456');", sms(main, "025550100", "[Web발신]회원님의 인증 번호는 [123456] 입니다"));
        // After closeReceiver, a valid auth message no longer reaches the page.
        plugin.closeReceiver();
        assertEquals("about:blank", sms(main, "025550100", "회원님의 인증 번호는 [111111]"));
    }

    @Test
    public void onlyTheAuthSenderAndPhraseCount() throws Exception {
        MainActivity main = main();
        new WebAppInterface(main).initReceiver();
        List<Intent> toOtherApps = new ArrayList<>();
        // A second receiver for the same action plays the part of other apps; of the three
        // broadcasts below, exactly one must not reach it.
        main.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toOtherApps.add(intent);
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        assertEquals("javascript:insertAuthNum('654321');", sms(main, "025550100", "[654321] 회원님의 인증 번호는 위와 같습니다"));
        // The right phrase from another sender, then the right sender without the phrase: both are
        // ignored.
        assertEquals("about:blank", sms(main, "01099998888", "회원님의 인증 번호는 [222222]"));
        assertEquals("about:blank", sms(main, "025550100", "[333333] 입니다"));
        assertEquals(2, toOtherApps.size());
    }

    @Test
    public void sendSMSAsksForThePermissionFirst() throws Exception {
        MainActivity main = main();
        deny(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        new WebAppInterface(main).sendSMS();
        // Request code 4 marks the SMS permission request, and the same code is fed back below.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(OKFunction.smsReceiver);
        grant(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // 0 is PackageManager.PERMISSION_GRANTED; answering the request sets up the receiver that
        // sendSMS did not.
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, new int[]{0, 0});
        assertEquals("javascript:insertAuthNum('777777');", sms(main, "025550100", "회원님의 인증 번호는 [777777]"));
    }
}
