/*
 * Holds one file's name, size and path, together with the AppConstants instance passed in.
 */
package com.evmenex.droidsender.delegate;

public class FileEntry {
    final AppConstants app;
    public String name;
    public long size;
    public String path;

    public FileEntry(AppConstants app, String name, long size, String path) {
        this.app = app;
        this.name = name;
        this.size = size;
        this.path = path;
    }
}
