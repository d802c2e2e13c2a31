package Classes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;
import com.welneren.pro.classes.Interfaces.OnTaskCompleted;
import com.welneren.pro.classes.Objects.LanClient;
import com.welneren.pro.classes.Objects.LanFiles;
import com.welneren.pro.StartUpActivity;
import com.welneren.pro.classes.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class JCIFSLan {

    /** Function checks if a choosen device can be connected or not
     *
     * @param client device to be checked
     * @return given LanClient <object></object>> updated with isConnected value
     */
    public static LanClient ConnectToLan(LanClient client, Context mCont)
    {
        SmbFile smbFile;
        String wholePath = "";

        try
        {
            // No domain is passed, so only the client's username and password identify the user.
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());

            //Sprawdzenie czy wogole jest polaczenie z urzadzeniem
            wholePath = "smb://" + client.getHostAddress() + "/";
            smbFile = new SmbFile(wholePath, auth);
            // Connecting to the server root tests reachability and credentials at once; any
            // failure throws and lands in one of the catches below.
            smbFile.connect();

            // Reached only when connect() did not throw.
            client.setConnected(true);
        }
        catch (SmbAuthException sao)
        {
            sao.printStackTrace();
            // Authentication failures and other errors are handled identically; the message is
            // stored on the client for the caller to show.
            client.setConnectionError(sao.getLocalizedMessage());
            client.setConnected(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            client.setConnectionError(ex.getLocalizedMessage());
            client.setConnected(false);
        }

        // Returns the same instance it was given, now carrying the result.
        return client;
    }

    /** Function returns Files found in a LanClient's selected partition
     * @param client
     * @return contents of selected partition
     */
    public static ArrayList<LanFiles> getLanFolders(LanClient client)
    {
        SmbFile file;
        ArrayList<LanFiles> newFilesList = null;
        try
        {

            newFilesList = new ArrayList<LanFiles>();
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
            // The current address is appended straight after "host/", so it names a share-relative
            // folder.
            file = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress(), auth);
            file.connect();

            // Each child of the folder becomes one LanFiles entry, in the order listFiles returns
            // them.
            for (SmbFile f : file.listFiles())
            {

                LanFiles newFile = new LanFiles();
                newFile.setDirectory(f.isDirectory());
                newFile.setFilePath(f.getParent());
                newFile.setFileName(f.getName());
                newFile.setFilePath(f.getPath());
                newFilesList.add(newFile);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Null marks a failure, while an empty folder yields an empty list, so callers must
            // check for null.
            newFilesList = null;

        }

        return newFilesList;
    }


    /** Function attempts to create a folder in setPath directory
     *@param client - Client to be used
     * @param NewFolderTitle - title of new folder to be created
     * @return "0" if successful, else error message
     */
    public static String CreateFolder(LanClient client, String NewFolderTitle)
    {
        try
        {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
            // The title is concatenated with no separator, so getCurrentAddress must end with "/"
            // for the folder to be created inside it.
            SmbFile file = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress() + NewFolderTitle, auth);
            file.connect();

            file.mkdir();
            // "0" is the success sentinel; any other string is an error text.
            return "0";
        } catch (SmbAuthException sae) {
            // getLocalizedMessage can be null when the exception carries no message, so callers
            // may receive null as well.
            return sae.getLocalizedMessage();
        } catch (Exception ex) {
            return ex.getLocalizedMessage();
        }
    }


    /** Function attempts to create a file in setPath directory
     *@param client - Client to be used
     * @param NewFileTitle - title of new file to be created
     * @return "0" if successful, else error message
     */
    public static String CreateFile(LanClient client, String NewFileTitle)
    {
        try
        {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
            // Same path rule as CreateFolder: the current address needs a trailing "/".
            SmbFile file = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress() + NewFileTitle, auth);
            file.connect();

            file.createNewFile();
            // Same "0" success sentinel as CreateFolder.
            return "0";
        } catch (SmbAuthException sae) {
            return sae.getLocalizedMessage();
        } catch (Exception ex) {
            return ex.getLocalizedMessage();
        }
    }

    /** Scans the local subnet one address after another for reachable hosts
     *
     */
    public static class ParallelChcek extends AsyncTask<String, Integer, ArrayList<LanClient>>
    {

        /**
         * Set in the finally block below, so it becomes true whether the scan finished or stopped
         * on an exception.
         */
        public boolean isDone = false;
        private ArrayList<LanClient> foundClients;
        private String baseAddress;

        public OnTaskCompleted listener;

        public ParallelChcek(OnTaskCompleted _listener)
        {
            listener = _listener;
        }

        @Override
        protected void onPreExecute()
        {
            System.out.println("PreExecute!");
        }

        @Override
        public ArrayList<LanClient> doInBackground(String... params)
        {
            // The result list is recreated on every run, so a second execution does not keep
            // earlier hosts.
            foundClients = new ArrayList<LanClient>();


            baseAddress = StartUpActivity.getIPAddress(true);
            // Keeps everything up to and including the last dot, e.g. "a.b.c.d" becomes "a.b.c.",
            // so only the last octet is varied.
            baseAddress = baseAddress.substring(0, (baseAddress.lastIndexOf(".") + 1));

            InetAddress chackerAddress;

            try
            {
                System.out.println("Checking IP: " + baseAddress);
                // 256 addresses are probed one after another; with a 250 ms timeout each, an
                // all-silent subnet takes about 256 × 250 ms = 64 s, plus lookup time.
                for (int i = 0; i <= 255; i++)
                {
                    System.out.println("Checking IP: " + baseAddress + i);
                    chackerAddress = InetAddress.getByName(baseAddress + i);
                    if (chackerAddress.isReachable(250))
                    {
                        InetAddress MineInetAddress = InetAddress.getByName(baseAddress + i);
                        // getHostName may perform a reverse lookup, which adds delay for each host
                        // found.
                        foundClients.add(new LanClient(MineInetAddress.getHostName(), MineInetAddress.getHostAddress()));
                    }
                }

            }
            catch (Exception ex)
            {
                // Any exception ends the loop at the current address; the hosts found so far are
                // still returned.
                ex.printStackTrace();
            }
            finally
            {
                isDone = true;
            }

            return foundClients;
        }

        @Override
        protected void onPostExecute(ArrayList<LanClient> _computers)
        {
            // Runs on the UI thread with the list from doInBackground; the listener must be set or
            // this throws.
            listener.onTaskCompleted(_computers);
        }
    }

    public static class DownloadFiles extends AsyncTask<LanClient, Integer, String>
    {
        private String title;
        private OnDownloadProgress progressListener;
        private OnLanDownloadComplete completeListener;

        public ArrayList<String> FilesToDownload;

        public DownloadFiles(OnDownloadProgress onProgressUpdated, String _title, OnLanDownloadComplete _complete)
        {
            this.progressListener = onProgressUpdated;
            this.title = _title;
            this.completeListener = _complete;
            this.FilesToDownload = new ArrayList<String>();
        }

        @Override
        protected String doInBackground(LanClient... params)
        {
            String pathToLocalFile = "";
            // A title ending in "/" goes to the two-argument overload; both overloads build the
            // remote path from this.title.
            if (title.endsWith("/"))
                pathToLocalFile = downloadFile(params[0], title);

            else
                pathToLocalFile = downloadFile(params[0]);

            return pathToLocalFile;
        }

        private String downloadFile(LanClient client, String title)
        {
            String pathToLocalFile = "";
            FileOutputStream fos = null;
            SmbFileInputStream fis = null;

            try
            {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
                // The remote file is currentAddress followed by the stored title, with no
                // separator added.
                SmbFile smbFile = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress() + this.title, auth);
                smbFile.connect();

                fis = new SmbFileInputStream(smbFile);
                int read = 0;
                // The local copy goes into a "Droid Manager Pro" folder under external storage and
                // keeps the remote file name, replacing any earlier copy of the same name.
                File localFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro" + File.separator + smbFile.getName());
                //Stworz ale tez dir!
                localFile.getParentFile().mkdirs();
                localFile.createNewFile();
                fos = new FileOutputStream(localFile);
                // 1 MiB per read; a new buffer is allocated on every pass.
                int CHUNK_SIZE = 1048576;
                byte b[];
                while (true)
                {
                    b = new byte[CHUNK_SIZE];
                    // read may return fewer bytes than requested; -1 marks end of stream.
                    read = fis.read(b, 0, CHUNK_SIZE);
                    if (read == -1)
                        break;

                    fos.write(b, 0, read);
                    // The second value is the total length as an int; remote files over 2147483647
                    // bytes report that maximum.
                    publishProgress(Utils.TotalDownloaded(read, smbFile.length()), (int) Math.min(smbFile.length(), Integer.MAX_VALUE));
                }
                // Flushed before the path is recorded, so a recorded path means the data was
                // written out.
                fos.flush();
                pathToLocalFile = localFile.getPath();
            }
            catch (SmbAuthException sao)
            {
                sao.printStackTrace();
                // On failure the message is returned in place of a path, so the caller gets either
                // a path or an error text through the same String.
                return sao.getLocalizedMessage();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return ex.getLocalizedMessage();
            }
            finally
            {
                // Close errors are swallowed so they cannot replace the value already being
                // returned.
                try
                {
                    if (fos != null)
                        fos.close();
                    if (fis != null)
                        fis.close();
                }
                catch (Exception ex)
                {
                }
            }
            // Empty only if no exception occurred and no path was set, which the try block always
            // sets on success.
            return pathToLocalFile;
        }

        private String downloadFile(LanClient client)
        {
            String pathToLocalFile = "";
            FileOutputStream fos = null;
            SmbFileInputStream fis = null;

            try
            {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
                // Same URL rule as the other overload: currentAddress plus this.title.
                SmbFile smbFile = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress() + this.title, auth);
                smbFile.connect();

                fis = new SmbFileInputStream(smbFile);
                int read = 0;
                // Same local target as the other overload: a "Droid Manager Pro" folder under
                // external storage, named after the remote file.
                File localFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro" + File.separator + smbFile.getName());
                localFile.getParentFile().mkdirs();
                localFile.createNewFile();
                fos = new FileOutputStream(localFile);
                int CHUNK_SIZE = 1048576;
                byte b[];
                while (true)
                {
                    b = new byte[CHUNK_SIZE];
                    read = fis.read(b, 0, CHUNK_SIZE);
                    if (read == -1)
                        break;

                    fos.write(b, 0, read);
                    // Same progress pair as above, with the total length clamped to int.
                    publishProgress(Utils.TotalDownloaded(read, smbFile.length()), (int) Math.min(smbFile.length(), Integer.MAX_VALUE));
                }
                fos.flush();
                pathToLocalFile = localFile.getPath();
            }
            catch (SmbAuthException sao)
            {
                sao.printStackTrace();
                // As in the other overload, the error text is returned where a path would be.
                return sao.getLocalizedMessage();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return ex.getLocalizedMessage();
            }
            finally
            {
                try
                {
                    if (fos != null)
                        fos.close();
                    if (fis != null)
                        fis.close();
                }
                catch (Exception ex)
                {
                }
            }

            return pathToLocalFile;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values holds the pair passed to publishProgress: the first value from
            // Utils.TotalDownloaded, then the clamped total length.
            progressListener.ProgressUpdated(values);
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Receives either the local path or an error message; callers must tell them apart.
            this.completeListener.LanDownloadComplete(s);
        }
    }

    public static class UploadFiles extends AsyncTask<LanClient, Integer, String>
    {

        private OnDownloadProgress progressListener;
        private OnLanDownloadComplete completeListener;
        /**
         * Local source path; its file name also becomes the remote file name.
         */
        private String filePath;


        public UploadFiles(OnDownloadProgress onProgressUpdated, String _path, OnLanDownloadComplete _complete)
        {
            this.progressListener = onProgressUpdated;
            this.completeListener = _complete;
            this.filePath = _path;
        }

        @Override
        protected String doInBackground(LanClient... params)
        {
            // Only the first LanClient passed to execute is used.
            return uploadFile(params[0], filePath);
        }

        private String uploadFile(LanClient client, String localPath)
        {
            String pathToFileOnServer = "ERROR";
            FileInputStream fis = null;
            SmbFileOutputStream sfo = null;
            try
            {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, client.getUsername(), client.getPassword());
                File localFile = new File(localPath);
                // The remote target is the local file's name placed in the client's current
                // folder, which again needs a trailing "/".
                SmbFile smbFile = new SmbFile("smb://" + client.getHostAddress() + "/" + client.getCurrentAddress() + localFile.getName(), auth);
                smbFile.connect();

                // The stream is opened before any local bytes are read, so the remote file is
                // created even if reading later fails.
                sfo = new SmbFileOutputStream(smbFile);
                localFile.mkdirs();
                localFile.createNewFile();

                fis = new FileInputStream(localFile);
                int CHUNK_SIZE = 1048576;
                byte b[];
                int read = 0;

                while (true)
                {
                    b = new byte[CHUNK_SIZE];
                    read = fis.read(b, 0, CHUNK_SIZE);
                    // End of the local file; the remote stream is closed in the finally block.
                    if (read == -1)
                        break;

                    sfo.write(b, 0, read);
                    // The same int conversion applies here: local files over 2147483647 bytes report
                    // that maximum.
                    publishProgress(Utils.TotalDownloaded(read, localFile.length()), (int) Math.min(localFile.length(), Integer.MAX_VALUE));
                }

                // The value returned on success is the local file's path, not the remote URL.
                pathToFileOnServer = localFile.getPath();
            } catch (SmbAuthException sao) {
                sao.printStackTrace();
                // The error text is returned in place of a path, as in DownloadFiles.
                return sao.getLocalizedMessage();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return ex.getLocalizedMessage();
            }
            finally
            {
                // The remote stream is closed first; close errors are ignored.
                try
                {
                    if (sfo != null)
                        sfo.close();
                    if (fis != null)
                        fis.close();
                }
                catch (Exception ex)
                {
                }
            }

            return pathToFileOnServer;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            progressListener.ProgressUpdated(values);
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Reuses the download-complete callback, passing the local path or an error message.
            this.completeListener.LanDownloadComplete(s);
        }
    }


}
