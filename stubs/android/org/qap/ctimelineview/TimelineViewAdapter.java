// Stand-in for ctimelineview's TimelineViewAdapter: an ArrayAdapter that shows the rows in the
// order given, each built in code: on the left a dot of the row's background colour with its image
// and the line below it, on the right the title and description. The rows carry no date, so the
// date colour is not drawn; ordering the list is not supported (orderTheList must be false).
package org.qap.ctimelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {

    public TimelineViewAdapter(Context context, int resource, ArrayList<TimelineRow> objects, boolean orderTheList) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineRow row = getItem(position);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        int side = (int) (Math.max(row.getBackgroundSize(), row.getImageSize()) * density + 16 * density);
        MarkView mark = new MarkView(context, row, density);
        mark.setMinimumHeight(side);
        layout.addView(mark, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * density);
        texts.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(row.getTitle());
        title.setTextColor(row.getTitleColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(title);

        TextView description = new TextView(context);
        description.setText(row.getDescription());
        description.setTextColor(row.getDescriptionColor());
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(description);

        layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return layout;
    }

    /** The dot, the image on it and the line from the dot down to the row's bottom. */
    private static class MarkView extends View {
        private final TimelineRow row;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MarkView(Context context, TimelineRow row, float density) {
            super(context);
            this.row = row;
            this.density = density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = 8 * density + Math.max(row.getBackgroundSize(), row.getImageSize()) * density / 2f;

            paint.setColor(row.getBellowLineColor());
            paint.setStrokeWidth(row.getBellowLineSize() * density);
            canvas.drawLine(cx, cy, cx, getHeight(), paint);

            paint.setColor(row.getBackgroundColor());
            canvas.drawCircle(cx, cy, row.getBackgroundSize() * density / 2f, paint);

            if (row.getImage() != null) {
                int half = (int) (row.getImageSize() * density / 2f);
                canvas.drawBitmap(row.getImage(), null, new Rect((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half), null);
            }
        }
    }
}
