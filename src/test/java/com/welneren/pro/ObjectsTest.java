/*
 * Checks that two model objects survive serialization. A playlist is written to XML with the
 * Simple XML Persister and read back. A LanClient is carried as a Serializable extra through an
 * Intent that is flattened into a Parcel and rebuilt. Robolectric runs both tests, so Parcel and
 * Intent behave as they do on a device.
 */
package com.welneren.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import com.welneren.pro.classes.Objects.LanClient;
import com.welneren.pro.classes.Objects.MusicFile;
import com.welneren.pro.classes.Objects.MusicPlayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playListIsWrittenAndReadBackWithSimpleXml() throws Exception {
        File file = folder.newFile("Road.xml");
        MusicPlayList playList = new MusicPlayList(file.getPath());
        playList.AddToPlaylist(new MusicFile("a.mp3", "C:\\Music\\a.mp3", 0));
        playList.AddToPlaylist(new MusicFile("b.mp3", "C:\\Music\\b.mp3", 1));
        // Separate Persister instances write and read the file, so only the XML content links the
        // two steps.
        new Persister().write(playList, file);

        MusicPlayList read = new Persister().read(MusicPlayList.class, file);
        // The path given to the constructor is not restored on read, so the test expects null.
        assertNull(read.getXMLPath());
        assertEquals(2, read.getPlayList().size());
        assertEquals("b.mp3", read.getPlayList().get(1).getTitle());
        assertEquals("C:\\Music\\a.mp3", read.getPlayList().get(0).getPath());
    }

    @Test
    public void lanClientSurvivesAnIntentExtra() {
        LanClient client = new LanClient("", "10.77.0.1");
        client.setClientID(3);
        client.setUsername("user");
        client.setCurrentAddress("share/docs/");
        Intent intent = new Intent().putExtra(GlobalVars.str_LAN_CLIENT, client);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0, or createFromParcel would start reading at the
        // end of the written data.
        parcel.setDataPosition(0);
        LanClient back = (LanClient) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra(GlobalVars.str_LAN_CLIENT);
        parcel.recycle();

        // assertEquals goes through LanClient's equals; the getters below then check the ID and
        // the address one by one.
        assertEquals(client, back);
        assertEquals(Integer.valueOf(3), back.getClientID());
        assertEquals("share/docs/", back.getCurrentAddress());
        // A client built with an empty first argument reports an empty display name.
        assertEquals("", new LanClient("", "10.77.0.1").getDisplayName());
    }
}
