// Stand-in for ctimelineview's TimelineRow: one row of the timeline list (title, description,
// round image on a coloured dot, line below it). Sizes are in dp. Nothing reads a row's id or
// date colour (it shows no date), so they are not kept.
package org.qap.ctimelineview;

import android.graphics.Bitmap;

public class TimelineRow {
    private String title;
    private String description;
    private Bitmap image;
    private int bellowLineColor;
    private int bellowLineSize;
    private int imageSize;
    private int backgroundColor;
    private int backgroundSize;
    private int titleColor;
    private int descriptionColor;

    public TimelineRow(int id) {
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Bitmap getImage() { return image; }
    public void setImage(Bitmap image) { this.image = image; }
    public int getBellowLineColor() { return bellowLineColor; }
    public void setBellowLineColor(int color) { this.bellowLineColor = color; }
    public int getBellowLineSize() { return bellowLineSize; }
    public void setBellowLineSize(int size) { this.bellowLineSize = size; }
    public int getImageSize() { return imageSize; }
    public void setImageSize(int size) { this.imageSize = size; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public int getBackgroundSize() { return backgroundSize; }
    public void setBackgroundSize(int size) { this.backgroundSize = size; }
    public void setDateColor(int color) { }
    public int getTitleColor() { return titleColor; }
    public void setTitleColor(int color) { this.titleColor = color; }
    public int getDescriptionColor() { return descriptionColor; }
    public void setDescriptionColor(int color) { this.descriptionColor = color; }
}
