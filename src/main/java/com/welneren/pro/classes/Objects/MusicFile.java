package com.welneren.pro.classes.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import java.io.Serializable;

/**
 * One track of a playlist: its title and the full path on the computer.
 */
public class MusicFile implements Serializable {
    @Attribute
    private int id;
    @Element
    private String title;
    @Element
    private String path;

    public MusicFile() {
    }

    public MusicFile(String title, String path, int id) {
        this.title = title;
        this.path = path;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
