/*
 * Shows one recorded run, picked by the begin and end times in the launching intent. It reads
 * distance and time from the rundata table and fills the text views. When a stored route string is
 * present, it parses the route into points, converts each point from GPS to the map's coordinate
 * system, passes the list through PathSmoother and draws the result on the map. mapView and aMap
 * are only created once at least two points are parsed, so the lifecycle methods check mapView for
 * null before forwarding.
 */
package com.example.hongqingting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hongqingting.util.BaseActivity;
import app.run.ScreenClickListener;

import app.data.ByteEncoder;
import app.data.PathSmoother;
import app.data.StudentDatabase;
import app.data.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class RunNoteActivity extends BaseActivity {
    // Supported formats: "@"-separated points with ";" fields and a "lat,lng" first field,
    // ";"-separated points with "," fields and a "lat:lng" first field,
    // or ","-separated points with "lat|lng" fields.
    public static ArrayList parsePoints(String str) throws UnsupportedEncodingException {
        String pairSeparator;
        String fieldSeparator;
        String pointSeparator;
        // The text is turned into bytes with ISO-8859-1 and decoded by ByteEncoder, and the
        // separators are detected on the decoded text, not on the raw input.
        String decoded = ByteEncoder.decodeString(str.getBytes("ISO-8859-1"));
        // "@" is checked before ";", so a string containing both is read in the first format.
        if (decoded.contains("@")) {
            pairSeparator = ",";
            pointSeparator = "@";
            fieldSeparator = ";";
        } else if (decoded.contains(";")) {
            pairSeparator = ":";
            pointSeparator = ";";
            fieldSeparator = ",";
        } else {
            // The pipe is escaped because String.split takes a regular expression.
            fieldSeparator = "\\|";
            pairSeparator = null;
            pointSeparator = ",";
        }
        ArrayList arrayList = new ArrayList();
        LatLng latLng = null;
        // For example, "39.9|116.3,40.0|116.4" contains neither "@" nor ";", so it is split on ","
        // and each part on "|", giving two points.
        for (String entry : decoded.split(pointSeparator)) {
            String[] fields = entry.split(fieldSeparator);
            // An entry with fewer than two fields keeps these zeros, and since 0 is not above 90
            // it still adds a point at (0, 0).
            double latitude = 0.0d;
            double longitude = 0.0d;
            if (pairSeparator == null) {
                if (fields.length > 1) {
                    latitude = Double.parseDouble(fields[0]);
                    longitude = Double.parseDouble(fields[1]);
                }
            } else if (fields.length > 1) {
                // In the two paired formats only the first field carries the coordinates, and any
                // further fields are ignored.
                String[] coords = fields[0].split(pairSeparator);
                if (coords.length > 1) {
                    latitude = Double.parseDouble(coords[0]);
                    longitude = Double.parseDouble(coords[1]);
                }
            }
            // an out-of-range latitude repeats the previous point, and is left out before the first
            if (!(latitude > 90.0d)) {
                latLng = new LatLng(latitude, longitude);
            }
            if (latLng != null) {
                arrayList.add(latLng);
            }
        }
        return arrayList;
    }

    /**
     * Stays null unless a route with at least two points was parsed.
     */
    public AMap aMap;
    /**
     * Self reference, used as the Context for the coordinate converter.
     */
    public RunNoteActivity runNoteActivity;
    public PathSmoother pathProcessor;
    public MapView mapView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.run_note);
        // The array doubles as the query's selection arguments, in the same order as the two
        // placeholders.
        String[] timeRange = new String[2];
        Intent intent = getIntent();
        String beginTime = timeRange[0] = intent.getStringExtra("begintime");
        String endTime = timeRange[1] = intent.getStringExtra("endtime");
        findViewById(R.id.img_back).setVisibility(View.GONE);
        runNoteActivity = this;
        pathProcessor = new PathSmoother();
        // The route string is fetched through a separate helper call with the same two times.
        String runway = MainActivity.databaseHelper.getRunway(beginTime, endTime);
        StudentDatabase database = MainActivity.databaseHelper;
        String distanceValue = null;
        String timeValue = null;
        try {
            Cursor cursor = database.getDatabase().rawQuery("select distance,time from rundata where begintime = ? and endtime = ?", timeRange);
            // If several rows match, the loop keeps the values of the last one.
            while (cursor.moveToNext()) {
                distanceValue = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                timeValue = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        // Joining and re-splitting yields the literal text "null" for a value with no matching
        // row; with no row, pace and speed parsing then throws and the screen shows "null".
        String combined = distanceValue + "," + timeValue;
        String distance = combined.split(",")[0];
        String time = combined.split(",")[1];
        try {
            findViewById(R.id.img_back).setOnClickListener(new ScreenClickListener(5, this));
            ((TextView) findViewById(R.id.distance)).setText(distance);
            ((TextView) findViewById(R.id.time)).setText(time);
            TextView paceView = findViewById(R.id.pace);
            Double.parseDouble(time);
            // Pace is time divided by distance, then by 60; for example, time 1800 and distance 3
            // give 1800 / 3 / 60 = "10.00".
            paceView.setText(String.format("%.2f", Double.parseDouble(time) / Double.parseDouble(distance) / 60.0d));
            ((TextView) findViewById(R.id.speed)).setText(String.format("%.1f", Double.parseDouble(distance) * 1.036d * Double.parseDouble("60")));
            // A route stored as the literal text "null" is treated the same as a blank one.
            if (StringUtils.isNotBlank(runway) && !runway.equals("null")) {
                ArrayList points = parsePoints(runway);
                if (points.size() > 1) {
                    mapView = findViewById(R.id.mapView);
                    // The MapView must receive onCreate with the activity's bundle before getMap
                    // is called on it.
                    mapView.onCreate(bundle);
                    aMap = mapView.getMap();
                    ArrayList arrayList = new ArrayList();
                    CoordinateConverter coordinateConverter = new CoordinateConverter(runNoteActivity);
                    // Every stored point is read as a raw GPS coordinate.
                    coordinateConverter.from(CoordinateConverter.CoordType.GPS);
                    Iterator it = points.iterator();
                    while (it.hasNext()) {
                        LatLng latLng = (LatLng) it.next();
                        coordinateConverter.coord(new DPoint(latLng.latitude, latLng.longitude));
                        DPoint convert = coordinateConverter.convert();
                        // Points whose conversion returns null are dropped, so the converted list
                        // can be shorter than the parsed one.
                        if (convert != null) {
                            arrayList.add(new LatLng(convert.getLatitude(), convert.getLongitude()));
                        }
                    }
                    ArrayList smoothPath = pathProcessor.smoothPath(arrayList);
                    // The smoothed path needs at least two points again; with fewer, nothing is
                    // drawn and no toast is shown.
                    if (smoothPath.size() > 1) {
                        aMap.addMarker(new MarkerOptions().position((LatLng) smoothPath.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start)));
                        aMap.addMarker(new MarkerOptions().position((LatLng) smoothPath.get(smoothPath.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.track_end)));
                        aMap.addPolyline(new PolylineOptions().addAll(smoothPath).color(-1440825204));
                        // The camera moves to the run's last point at zoom level 17.
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) smoothPath.get(smoothPath.size() - 1), 17.0f));
                    }
                } else {
                    ToastUtil.show(Pedometer.instance, "您的路径点位过少,无法显示");
                }
            } else {
                ToastUtil.show(Pedometer.instance, "无点位信息，无法回放路径");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
