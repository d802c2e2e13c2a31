/*
 * Exercises DatabaseHandler on the Robolectric application, creating and opening it before each
 * test and closing it after. Favourites, LAN connections and scheduled backups are each added,
 * then read back through the handler's list fields or getters. Each kind is then changed or
 * removed and read back again.
 */
package com.welneren.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welneren.pro.classes.Objects.LanClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private DatabaseHandler database;

    @Before
    public void open() throws Exception {
        database = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // createDataBase must run before openDataBase, in this order.
        database.createDataBase();
        database.openDataBase();
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void favouritesAreAddedReadBackAndDeleted() {
        database.AddFavorite("Docs", "C:\\Docs");
        database.AddFavorite("Music", "D:\\Music");
        // ReadFavorites fills lstFavorites and lstFavoritesPath in step, so a title's index gives
        // its path.
        database.ReadFavorites();
        assertEquals(2, database.lstFavorites.size());
        assertEquals("C:\\Docs", database.lstFavoritesPath.get(database.lstFavorites.indexOf("Docs")));

        database.DeleteFavorit("Docs", "C:\\Docs");
        database.ReadFavorites();
        assertEquals("[Music]", database.lstFavorites.toString());
    }

    @Test
    public void lanConnectionsAreAddedEditedAndDeleted() {
        LanClient client = new LanClient("", "10.77.0.1");
        client.setUsername("user");
        client.setPassword("secret");
        client.setDisplayName("Office");
        database.addLanConnection(client);
        // The id is read back after the add; after the second add the value is one higher, so
        // getLanClientID tracks the newest row.
        client.setClientID(database.getLanClientID());
        database.addLanConnection(new LanClient("", "10.77.0.2"));
        assertEquals(client.getClientID() + 1, database.getLanClientID());

        client.setDisplayName("Office PC");
        database.EditLanClient(client);
        ArrayList<LanClient> stored = database.getLanConnections();
        // indexOf relies on LanClient equality to find client's stored row after the edit.
        LanClient first = stored.get(stored.indexOf(client));
        assertEquals("Office PC", first.getDisplayName());
        // The edit changed only the display name; the password must survive it.
        assertEquals("secret", first.getPassword());
        assertEquals(client.getClientID(), first.getClientID());

        database.deleteLanConnection(first);
        stored = database.getLanConnections();
        assertEquals(1, stored.size());
        assertEquals("10.77.0.2", stored.get(0).getHostAddress());
    }

    @Test
    public void scheduledBackupsAreReadBackUpdatedAndCancelled() {
        database.ScheduleBackup("Photos", "/sdcard/Photos", "Backup");
        database.getScheduledBackups();
        assertEquals(1, database.lstBackups.size());
        int id = database.lstBackups.get(0).getBackupId();
        assertEquals("/sdcard/Photos", database.lstBackups.get(0).getSourcePath());
        assertEquals("Backup", database.lstBackups.get(0).getDestination());

        // A backup whose status is no longer "0" is not scheduled any more.
        database.updateScheduledBackup(id, "done", "1");
        // Clearing the list first means the empty result below comes from the reread alone.
        database.lstBackups = null;
        database.getScheduledBackups();
        assertTrue(database.lstBackups.isEmpty());

        database.ScheduleBackup("Music", "/sdcard/Music", "Backup");
        database.getScheduledBackups();
        // Cancelling by id also takes the backup out of the scheduled list.
        database.CancelBackup(database.lstBackups.get(0).getBackupId());
        database.lstBackups = null;
        database.getScheduledBackups();
        assertTrue(database.lstBackups.isEmpty());
    }
}
