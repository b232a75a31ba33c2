package com.elvevel.fleet.wolf.models;

import java.io.File;

/**
 * A file made for the app, with its absolute path.
 */
public class FileHandler {
    private File file;
    private String filePath;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
