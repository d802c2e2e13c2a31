package com.welneren.pro.classes.Objects;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist, kept as an XML file; the file's path travels with the list but is not written into
 * the XML.
 */
@Root(name = "playlist")
public class MusicPlayList implements Serializable {
    @ElementList(inline = true, required = false)
    private ArrayList<MusicFile> playList = new ArrayList<MusicFile>();
    private String xmlPath;

    public MusicPlayList() {
    }

    public MusicPlayList(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public ArrayList<MusicFile> getPlayList() {
        return playList;
    }

    public void AddToPlaylist(MusicFile file) {
        playList.add(file);
    }

    public String getXMLPath() {
        return xmlPath;
    }

    public void setXMLPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }
}
