/*
 * Holds the connection settings: server URL, remote file path, MIME type and credentials.
 */
package Classes;

public class Config {
    public String URL, mime , path, username, password;
}
