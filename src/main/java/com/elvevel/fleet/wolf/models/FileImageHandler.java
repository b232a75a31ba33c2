package com.elvevel.fleet.wolf.models;

import java.io.File;

/**
 * An image file made for the camera, with its absolute path.
 */
public class FileImageHandler {
    private File imageFile;
    private String imagePath;

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
