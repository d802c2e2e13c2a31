/*
 * Provides a fixed preset of those settings: a local server URL, an SMB path to an MP4 video, and
 * empty credentials.
 */
package Classes;

public class ConfigKrzysiek extends Config {

    public ConfigKrzysiek() {
        this.URL = "http://127.0.0.1:8888";
        this.path = "smb://192.168.215.1/Users/Admin/a/Droid-Manager.mp4";
        this.mime = "video/mp4";
        // Empty username and password are passed on as they are; no account name is set.
        this.username = "";
        this.password = "";
    }
}
