package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * The members the portal lists around the device's last known location (extra world: all of them);
 * picking one returns its MIDX.
 */
public class AroundMapActivity extends AppCompatActivity {

    ListView memberList;
    ArrayList<String> midxList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_around_map);
        memberList = (ListView) findViewById(R.id.memberList);

        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.e("AroundMap", e.toString());
        }
        if (location == null) {
            Toast.makeText(this, "현재 위치를 확인할 수 없습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final String address = OKFunction.server() + "/members?lat=" + location.getLatitude() + "&lng=" + location.getLongitude()
                + (getIntent().getBooleanExtra("world", false) ? "&world=1" : "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray members = new JSONArray(MarketVersionChecker.readAll(new URL(address).openStream()));
                    final ArrayList<String> midxs = new ArrayList<>();
                    final ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = members.getJSONObject(i);
                        midxs.add(member.getString("MIDX"));
                        names.add(member.getString("name"));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            midxList = midxs;
                            memberList.setAdapter(new ArrayAdapter<>(AroundMapActivity.this, android.R.layout.simple_list_item_1, names));
                        }
                    });
                } catch (Exception e) {
                    Log.e("AroundMap", e.toString());
                }
            }
        }).start();

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("MIDX", midxList.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
