/*
 * Entry screen that records how the app was opened and then hands over to MainActivity. onCreate
 * sets the push flag to on if it has never been stored. onResume inspects the launching intent,
 * which may be a share carrying a MIME type, a link URI with query parameters, or plain extras,
 * and writes what it finds into the SHARE preferences, blanking the link keys that do not apply.
 * After one second a posted task starts MainActivity and finishes this activity, leaving the SHARE
 * values as the hand-off.
 */
package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

public class SplashActivity extends AppCompatActivity {
    Handler handler;
    OKFunction okFunction;
    Boolean isScheme= false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView below, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar!=null)
            actionbar.hide();

        /************상태바 색상 변경*************/
        okFunction = new OKFunction(SplashActivity.this);
        okFunction.setStatusBarColor();

        setContentView(R.layout.activity_splash);
        SharedPreferences sp = getSharedPreferences("EnablePush",MODE_PRIVATE);
        // The empty default marks "never set", so the first run stores on, while a stored off is
        // left alone.
        String flag = sp.getString("flag","");
        if(flag == ""){
            Log.i("Splash onCreate","푸시 설정이 안됐습니다. on으로 설정합니다.");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("flag","on");
            editor.commit();

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SplashActivity","Call");
        // getIntent returns the intent that created this activity. onNewIntent below does not
        // replace it, so an intent delivered later to a running instance is not read here.
        Intent intent = getIntent();
        Uri data = intent.getData();
        String type = intent.getType();

        // A MIME type means the app was picked as a share target, and the type decides which keys
        // are written.
        if(type!=null){
            isScheme = true;
            Log.i("getType", type);
            Bundle bundle = intent.getExtras();
            int imageCnt = 0;
            SharedPreferences sp = getSharedPreferences("SHARE",MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            switch (type) {
                case "image/jpeg":
                    // For JPEG shares the clip items are only logged; no image reference is
                    // stored, and only the link keys are blanked.
                    imageCnt = intent.getClipData().getItemCount();
                    for (int i = 0; i < imageCnt; i++) {
                        Uri imgURI = intent.getClipData().getItemAt(i).getUri();
                        Log.i("image/*2", imgURI.toString());

                    }
                    editor.putString("Bidx","");
                    editor.putString("GoCbidx","");
                    editor.putString("ContentURL","");
                    editor.putString("Go","");
                    editor.putString("TextStr","");
                    break;
                case "image/*":
                    imageCnt = intent.getClipData().getItemCount();
                    for (int i = 0; i < imageCnt; i++) {
                        Uri imgURI = intent.getClipData().getItemAt(i).getUri();
                        Log.i("image/*2", imgURI.toString());
                        String imagePath = getRealPathFromURI(imgURI);
                        if(imagePath!=null){
                            Log.i("splash path",imagePath);
                        }

                        editor.putString("Bidx","");
                        editor.putString("GoCbidx","");
                        editor.putString("ContentURL","");
                        editor.putString("Go","");
                        editor.putString("TextStr","");
                    }
                    break;
                case "text/plain":
                    // When isTalk is present and true, the text is stored with UnderCBIDX and
                    // IsTalk. When it is present and false, no text is stored. When it is absent,
                    // the text is stored alone.
                    String text = (String) bundle.get(Intent.EXTRA_TEXT);
                    String scbidx = (String) bundle.get("CBIDX");
                    Boolean isTalk = (Boolean)bundle.get("isTalk");
                    if(isTalk!=null){
                        if(isTalk)
                        {
                            editor.putString("TextStr",text);
                            editor.putString("UnderCBIDX",scbidx);
                            editor.putBoolean("IsTalk",isTalk);
                        }

                    }else {
                        if(text.contains("http")){
                        }

                        Log.i("text/plain", text);
                        editor.putString("TextStr", text);
                    }
                    editor.putString("Bidx","");
                    editor.putString("GoCbidx","");
                    editor.putString("ContentURL","");
                    editor.putString("Go","");
                    break;
            }
            // One commit covers whichever case ran; an unmatched type commits no changes.
            editor.commit();
        }else {
            SharedPreferences sp = getSharedPreferences("SHARE",MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (data != null) {
                isScheme = true;
                Log.i("data", data.toString());
                // A missing query parameter comes back null, and putString with null removes that
                // key. So a link carrying only bidx=7 stores Bidx as 7 and drops any older GoCbidx
                // and Go.
                String bidx = data.getQueryParameter("bidx");
                String gocbidx = data.getQueryParameter("gocbidx");
                String go = data.getQueryParameter("go");

                editor.putString("Bidx", bidx);
                editor.putString("GoCbidx", gocbidx);
                editor.putString("Go", go);
                editor.putString("TextStr", "");
                editor.putString("ContentURL", "");
                editor.commit();
            } else {
                isScheme = true;
                Log.i("data", "data null");
                String curl = getIntent().getStringExtra("contentURL");
                String scbidx = getIntent().getStringExtra("CBIDX");
                String smidx = getIntent().getStringExtra("MIDX");
                // Without a type or URI, the extras drive the outcome; isTalk is false when the
                // extra is absent.
                Boolean isTalk = getIntent().getBooleanExtra("isTalk",false);
                if(isTalk){
                    Log.i("isTalk","true");
                    editor.putBoolean("IsTalk",isTalk);
                    String homeurl = getIntent().getStringExtra("homeURL");
                    // homeURL takes precedence. UnderCBIDX and MIDX are stored only when there is
                    // no homeURL and MIDX is present.
                    if(homeurl!=null){
                        editor.putString("HomeURL",homeurl);
                    }else{
                        if(smidx!=null) {
                            editor.putString("UnderCBIDX", scbidx);
                            editor.putString("MIDX", smidx);
                        }
                    }

                    editor.putString("Bidx","");
                    editor.putString("GoCbidx","");
                    editor.putString("TextStr","");
                    editor.putString("Go","");

                    Log.i("isTalk",homeurl+" // "+smidx+" // "+scbidx);

                }else{
                    // A non-talk launch writes ContentURL only when contentURL is given, so an
                    // absent one leaves any earlier ContentURL in place.
                    if (curl != null) {
                        Log.i("contentURL", curl);
                        editor.putString("ContentURL", curl);

                    }
                    editor.putString("Bidx","");
                    editor.putString("GoCbidx","");
                    editor.putString("TextStr","");
                    editor.putString("Go","");
                }
                editor.commit();
            }

        }
        handler = new Handler();
        // Each onResume posts its own one-second task. The task starts MainActivity without a
        // transition animation and finishes this activity, so Back does not return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if(isScheme){
                }

                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();

            }

        },1000);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("onNewIntent22","CALL");
    }
    /**
     * Returns the MediaStore DATA column for the URI. It returns null when the query gives no
     * cursor, the column is absent or there are no rows, and the finally block closes any cursor
     * it opened.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
