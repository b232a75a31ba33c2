// Part of the Google Maps stand-in (no counterpart in the real library): the plain view of
// SupportMapFragment. It draws the lines, then the markers (default pins as coloured dots,
// resource icons as their bitmaps) with their titles, placed by Projection; a tap within 24dp
// of a marker clicks it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Unlike the real map view, this one has no tiles behind the lines and pins, only flat grey. Every
 * title is always written beside its pin, where Google Maps shows a title only in the info window
 * of a tapped marker. When several markers lie within reach of a tap, only the nearest is clicked.
 * Every touch is consumed and nothing else is done with it, so no gesture pans or zooms the view.
 */
class MapCanvasView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.rgb(232, 234, 237));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : map.getPolylines()) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                Point a = projection.toScreenLocation(points.get(i - 1));
                Point b = projection.toScreenLocation(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }

        paint.setTextSize(12 * density);
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            int resourceId = marker.getIcon().getResourceId();
            Bitmap bitmap = resourceId == 0 ? null : BitmapFactory.decodeResource(getResources(), resourceId);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight() / 2f, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[]{marker.getIcon().getHue(), 1f, 0.9f}));
                canvas.drawCircle(p.x, p.y, 6 * density, paint);
            }
            if (marker.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), p.x + 10 * density, p.y + 4 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            Marker nearest = null;
            double nearestDistance = 24 * density;
            for (Marker marker : map.getMarkers()) {
                Point p = projection.toScreenLocation(marker.getPosition());
                double distance = Math.hypot(p.x - event.getX(), p.y - event.getY());
                if (distance <= nearestDistance) {
                    nearest = marker;
                    nearestDistance = distance;
                }
            }
            if (nearest != null) {
                map.clickMarker(nearest);
            }
        }
        return true;
    }
}
