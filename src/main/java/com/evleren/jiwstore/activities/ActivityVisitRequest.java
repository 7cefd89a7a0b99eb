/*
 * Shows one past request passed in the "WASTE" intent extra: its request lines, payment type,
 * address, dates, driver, status and amount. The location is marked on a map. onCreate asks for
 * the map and onMapReady places the marker later, once the map is available. The edit button opens
 * ActivityNewRequest with the same model, but only while the status is 1 or lower.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.HistoryModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ActivityVisitRequest extends AppCompatActivity implements OnMapReadyCallback {

    private final Context context = this;
    private HistoryModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_visit_request);
        // The model is set before getMapAsync is called, so onMapReady normally finds it already
        // assigned.
        model = (HistoryModel) getIntent().getSerializableExtra("WASTE");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        findViewById(R.id.back).setOnClickListener(view -> finish());

        UserModel user = UserModel.getInstance(context);

        TextView content = findViewById(R.id.content);
        content.setText("");
        // Each request entry goes on its own line, with a newline after the last one as well.
        for (int i = 0; i < model.getRequests().size(); i++) {
            content.append(model.getRequests().get(i));
            content.append("\n");
        }

        ((TextView) findViewById(R.id.payment_type)).setText(model.getAmountTypeName());
        ((TextView) findViewById(R.id.address)).setText(model.getAddress());
        ((TextView) findViewById(R.id.request_date)).setText(model.getCreatedAt());
        ((TextView) findViewById(R.id.last_update)).setText(model.getUpdatedAt());
        ((TextView) findViewById(R.id.driver)).setText(model.getDriverName());
        ((TextView) findViewById(R.id.status)).setText(model.getStatusName());
        ((TextView) findViewById(R.id.amount)).setText(getString(R.string.amount) + " " + model.getAmount() + user.getSYMBOL() + " " + getString(R.string.equivalent) + " " + model.getCountryAmount());

        // A status above 1 hides the edit button. The click listener below is still attached to
        // the hidden view.
        if (model.getStatus() > 1) {
            findViewById(R.id.edit_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.edit_btn).setOnClickListener(view -> {
            Intent intent = new Intent(context, ActivityNewRequest.class);
            intent.putExtra("WASTE", model);
            startActivity(intent);
        });
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        if (model != null) {
            LatLng latLng = model.getLatLng();
            mMap.addMarker(new MarkerOptions().position(latLng));
            // Centers the camera on the marker at zoom level 17, close enough to pick out single
            // streets.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }
    }
}
