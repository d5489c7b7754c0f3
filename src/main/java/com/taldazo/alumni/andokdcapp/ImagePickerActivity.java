package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The multi-image picker of getAlbum (result 2002): the device's images, several at once, and a
 * high-quality choice.
 */
public class ImagePickerActivity extends AppCompatActivity {

    ArrayList<String> paths = new ArrayList<>();
    ArrayList<Integer> orientations = new ArrayList<>();
    ListView imageList;
    CheckBox highQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        imageList = (ListView) findViewById(R.id.imageList);
        highQuality = (CheckBox) findViewById(R.id.highQuality);

        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                orientations.add(cursor.getInt(1));
            }
            cursor.close();
        }
        imageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));

        findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select();
            }
        });
    }

    void select() {
        SparseBooleanArray checked = imageList.getCheckedItemPositions();
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<Integer> chosenOrientations = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                uris.add(Uri.fromFile(new File(paths.get(i))));
                chosenOrientations.add(orientations.get(i));
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(this, "사진을 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("uris", uris);
        data.putIntegerArrayListExtra("orientations", chosenOrientations);
        data.putExtra("quality", highQuality.isChecked() ? "high" : "normal");
        setResult(RESULT_OK, data);
        finish();
    }
}
