/*
 * Uploads a stored video project to an SFTP server in the background, resuming each scene after
 * the bytes the server already holds. doInBackground loads the project, gets connection details if
 * none were given, and marks the project as uploading. Each attempt then checks or creates the
 * remote directory, writes and uploads a CSV structure file of scene names and MD5 hashes, and
 * uploads each scene in turn. Every remote step opens and closes its own SSH connection with the
 * same host, port and password. Progress is shared through currentProgress and maxUpload,
 * published in steps of about one percent, and the final TransferStatus goes to the
 * UploadTaskInterface.
 */
package com.prirenex.prirenex.logic.tasks;

import android.app.Service;

import au.com.bytecode.opencsv.CSVWriter;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.SFTPv3FileHandle;

import com.prirenex.prirenex.PrireNexApplication;
import com.prirenex.prirenex.infrastructure.MultithreadedAsyncTask;
import com.prirenex.prirenex.infrastructure.api.VideoProjectHelper;
import com.prirenex.prirenex.logic.PrireNexSFtpConnection;
import com.prirenex.prirenex.logic.TransferStatus;
import com.prirenex.prirenex.logic.VideoProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class VideoProjectUploadTask extends MultithreadedAsyncTask<Integer, Float, TransferStatus> {
    private final Logger log = Logger.getLogger(VideoProjectUploadTask.class);

    /**
     * Bytes counted as uploaded in the current attempt, summed across all scenes by uploadScene;
     * reset to 0 at the start of each attempt.
     */
    long currentProgress = 0;
    /**
     * Total size reported by the project and used as the denominator for progress fractions; at 0
     * or below, no progress is published.
     */
    long maxUpload;
    /**
     * Fraction last published. It is not reset between attempts, so after a retry publishing
     * resumes only once progress passes the earlier value by more than 0.01.
     */
    float lastUpdate;
    UploadTaskInterface mTaskInterface;
    VideoProject videoProject;
    Service service;
    /**
     * MD5 state shared by addToMD5 and getResultingHexStringFromMD5; null means no hash is in
     * progress.
     */
    private MessageDigest digest;

    /**
     * Holds the host, port, credentials, remote directory and structure-file name. It may be null
     * at construction, in which case doInBackground requests one.
     */
    PrireNexSFtpConnection connection;

    public VideoProjectUploadTask(
            Service mService, PrireNexSFtpConnection sFtpConnection, UploadTaskInterface uploadTaskInterface) {
        service = mService;
        connection = sFtpConnection;
        mTaskInterface = uploadTaskInterface;
    }

    protected void onPreExecute() {
        log.debug("VideoProjectUploadTask onPreExecute()");

        super.onPreExecute();
    }


    @Override
    protected TransferStatus doInBackground(Integer... params) {
        log.debug("VideoProjectUploadTask doInBackground:" + Thread.currentThread().getName()+ " - " + Thread.currentThread().getId());
        // Only the first parameter is read, and it is used as the project ID.
        Integer vidProjectID = params[0];
        videoProject = VideoProject.readFromProvider(service.getContentResolver(), vidProjectID, false);

        // If the helper also returns null, the attempt below throws a plain Exception, which ends
        // the task with STATUS_FAILED_WITH_EXCEPTION and no retry.
        if( connection == null ){
            // we need new credentials
            VideoProjectHelper videoProjectHelper = new VideoProjectHelper( ((PrireNexApplication) service.getApplication()).getHttpContext(),service.getApplicationContext(), service.getContentResolver() );
            connection = videoProjectHelper.checkSftpUploadStatusForConnection(videoProject.getProjectID());
        }

        // status 2: uploading
        videoProject.setStatus(VideoProject.UPLOADING);
        // The uploading status is saved before any network work, so it stays stored even when the
        // upload later fails.
        videoProject.saveToContentProvider(service.getContentResolver());

        // Stays STATUS_FAILED if the directory check or the structure file returns false. Neither
        // case throws, so the loop then ends without a retry.
        TransferStatus result = new TransferStatus(TransferStatus.STATUS_FAILED);
        maxUpload = videoProject.size(service);
        notifyProgress();
        // Only an IOException is retried: up to five retries after the first attempt, six attempts
        // in all, each after a two-second pause.
        int retryCount = 5;
        boolean retry = false;

        ArrayList<String> scenes = videoProject.getScenes(service.getApplicationContext());
        do {
            retry = false;
            // Each attempt counts again from the bytes on the server, which uploadScene adds per scene.
            currentProgress = 0;
            try {

                if( connection != null ) {
                    if (validateRemoteBaseVideoProjectDirectory(connection.getFileLocation())) {
                        if( createAndUploadStructureFile() ){
                            // Scenes go in list order. Each resumes from the size of its remote
                            // file, so a scene finished by an earlier attempt sends no data again
                            // but still adds its size to progress.
                            for (String scene : scenes) {
                                if( ! isCancelled() ){
                                    if (!uploadScene(scene, videoProject.getUUID().toString())) {
                                        throw new Exception();
                                    }
                                    log.debug("Uploading scene " + scene);
                                }else{
                                    // Leaving the loop here still reaches the status line below;
                                    // the while condition then stops any retry.
                                    break;
                                }
                            }
                            result.setStatus(TransferStatus.STATUS_SUCCESS);
                        }
                    }
                }else{
                    throw new Exception();
                }
            } catch (Exception e) {
                // Any exception, including a thrown scene failure, is recorded with its cause in
                // the result; a later successful attempt overwrites it.
                result.setStatus(TransferStatus.STATUS_FAILED_WITH_EXCEPTION, e);
                if( e instanceof IOException ){
                    // Lets keep trying.
                    if(retryCount > 0) {
                        retry = true;
                        retryCount--;

                        try {
                            // An interrupted pause keeps the failure status and stops retrying.
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            result.setStatus(TransferStatus.STATUS_FAILED_WITH_EXCEPTION, e);
                            retry = false;
                        }
                    }
                }
            }
        } while( !isCancelled() && retry );

        return result;
    }

    /**
     * Writes a two-row CSV separated by ';'. The first row holds the scene file names, the second
     * their MD5 hex strings in the same order. Exceptions, an IOException too, reach the caller,
     * which retries an IOException.
     */
    private Boolean createAndUploadStructureFile() throws IOException {
        // Create the structure file
        File file;
        Boolean returnValue = false;
        CSVWriter writer = null;
        FileInputStream fis = null;
        SFTPv3Client client = null;
        Connection conn = null;
        try {
            // The structure file is first written locally through the project's writer, under the
            // name given by the connection, and is read back further down for upload.
            Writer structureWriter = videoProject.getOutputFileWriterForStructureFile(service, connection.getProjectFile());
            writer = new CSVWriter(structureWriter , ';');
            // feed in your array (or convert your data to an array)
            ArrayList<String> scenes = videoProject.getScenes(service);
            ArrayList<String> scenesHash = new ArrayList<String>(scenes.size());
            Iterator<String> sceneIterator = scenes.iterator();

            // Each scene file is read fully in 1 KB chunks into the shared digest, and
            // getResultingHexStringFromMD5 ends that hash, so the hashes stay in the same order as
            // the scenes.
            while( sceneIterator.hasNext() ){
                String sceneName = sceneIterator.next();
                File sceneFile = new File(sceneName);

                fis = new FileInputStream(sceneFile);

                // md5 the source file.
                byte buffer[] = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1 &&
                        ! isCancelled()) {
                    addToMD5(buffer, bytesRead);
                }
                fis.close();
                scenesHash.add(getResultingHexStringFromMD5());

            }
            String scenesArray[] = new String[scenes.size()];
            String[] scenesResult = scenes.toArray(scenesArray);
            // Strips everything up to the last '/', so "/data/p/scene1.mp4" becomes "scene1.mp4";
            // a name without '/' gives lastIndexOf -1 + 1 = 0 and stays whole.
            for( int i = 0; i < scenesResult.length; i++){
                int last = scenesResult[i].lastIndexOf("/")+1;
                scenesResult[i] = scenesResult[i].substring(last);
            }
            writer.writeNext(scenesResult);
            writer.writeNext(scenesHash.toArray(new String[scenesHash.size()]));
            // Closing flushes the CSV to the local file before it is reopened for upload.
            writer.close();

            // Upload the file
            file = videoProject.getOutputFileForStructureFile( service, connection.getProjectFile() );

            // Connect to server.
            conn = new Connection(connection.getHost(),Integer.valueOf(connection.getPort()));
            // Unlike uploadScene, this connect sets no explicit timeouts.
            conn.connect();
            conn.authenticateWithPassword(connection.getUser(), connection.getPassword());

            // Start SFTP client.
            client = new SFTPv3Client(conn);

            SFTPv3FileHandle handle = client.createFile(connection.getFileLocation() + "/" + connection.getProjectFile());
            log.debug("Creating project file " + connection.getFileLocation() + "/" + connection.getProjectFile() + " on server");
            fis = new FileInputStream(file);

            byte buffer[] = new byte[1024];
            int bytesRead;
            long counter = 0;
            long offset = 0;
            // skip(0) returns 0, so the file is written from remote offset 0; counter is the
            // remote write position and advances by each chunk.
            counter = fis.skip(offset);
            while ( (bytesRead = fis.read(buffer)) != -1 && ! isCancelled()){
                client.write(handle, counter, buffer, 0, bytesRead);
                counter += bytesRead; // current bytes read.
            }
            client.closeFile(handle);
            fis.close();
            if(handle.isClosed()){
                System.out.println( "closed" );
            }
            returnValue = true;
        }catch (IOException e){
            // upload failed, the caller retries
            throw e;
        }finally {
            // Each resource is released here on success and on failure alike; the SSH connection
            // serves only this one file.
            if(client != null){
                client.close();
            }
            if(conn != null){
                conn.close();
            }
            if(fis != null){
                fis.close();
            }
            if(writer != null){
                writer.close();
            }
        }

        return returnValue;
    }

    /**
     * Creates the MD5 digest on first use after a reset, then feeds it the first length bytes of
     * buffer. If MD5 is unavailable, the bytes are dropped.
     */
    private void addToMD5( byte buffer[], int length){
        try {
            if( digest == null ) {
                digest = MessageDigest.getInstance("MD5");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if( digest != null ) {
            digest.update(buffer, 0, length);
        }
    }

    /**
     * Consumes the digest and clears it, so the next addToMD5 starts a new hash. Without an
     * addToMD5 since the last reset (an empty file) it gives the hash of no bytes. A 16-byte MD5
     * gives 32 lowercase hex characters.
     */
    public String getResultingHexStringFromMD5(){
        // Feeding zero bytes makes sure a digest exists even when no data was added.
        addToMD5(new byte[0], 0);
        byte messageDigest[] = digest.digest();
        digest = null; // reset

        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff"; values below
            // 16 are padded, so 10 gives "0a".
            String hashVal = Integer.toHexString(0xFF & messageDigest[i]);
            while( hashVal.length() < 2) {
                hashVal = "0" + hashVal;
            }
            hexString.append(hashVal);
        }
        return hexString.toString();
    }

    @Override
    protected void onPostExecute( TransferStatus result ) {
        log.debug("VideoProjectUploadTask onPostExecute()");
        super.onPostExecute(result);
        // Hands the final TransferStatus, success or a failure with its exception, to the
        // interface.
        mTaskInterface.uploadFinished(result);
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        // Forwards the fraction published by notifyProgress.
        mTaskInterface.progressChanged(progress[0]);
        super.onProgressUpdate(progress);
    }

    private void notifyProgress() {
        // We need to do it percent-wise, it'd get really messy otherwise.
        if (maxUpload > 0) {
            float progressF = (float) currentProgress/ maxUpload;

            // Publishes only on a rise of more than 0.01 since the last publish, or at completion.
            // With maxUpload 1000, progress 15 gives 0.015 and publishes; then 20 gives 0.02, only
            // 0.005 higher, and is skipped.
            if ((progressF - lastUpdate > 0.01) || (currentProgress >= maxUpload)) {
                publishProgress(progressF);

                log.debug(" Progress (" + progressF + ") reported " + " for " + videoProject.getID());
                lastUpdate = progressF;
            }
        }
    }
    /**
     * Upload a scene to the server, resuming after the bytes already present remotely.
     */
    private Boolean uploadScene(String sceneFileName, String projectID) throws Exception {
        log.debug("Method uploadScene starting scene upload for" + sceneFileName);
        Boolean result;
        result = false;


        File file = new File(sceneFileName);

        // Connect to server.
        Connection conn = new Connection(connection.getHost(),Integer.valueOf(connection.getPort()));
        SFTPv3Client client = null;
        FileInputStream fis = null;
        try {
            // Connects with 5000 ms timeouts, then authenticates by password.
            conn.connect(null, 5000, 5000);
            conn.authenticateWithPassword(connection.getUser(), connection.getPassword());

            // Start SFTP client.
            client = new SFTPv3Client(conn);


            // The remote name is the local file name without its directory, placed inside the
            // connection's file location.
            SFTPv3FileHandle handle = client.createFile(connection.getFileLocation() + "/" + file.getName());
            log.debug("Creating scene file " + connection.getFileLocation() + "/" + file.getName() + " on server");

            fis = new FileInputStream(file);

            byte buffer[] = new byte[1024];
            int bytesRead;
            long counter;
            long lastCounter;
            long offset = 0;
            // fetchStartingByte uses a separate connection; it returns the remote size, or 0 when
            // the file is missing or the lookup fails.
            offset = fetchStartingByte( projectID, file.getName());
            // skip may return fewer bytes than asked. counter takes the real value, so the remote
            // write offset matches the local read position.
            counter = fis.skip(offset);
            lastCounter = counter;

            Boolean firstTime = true;

            // Progress lags one chunk: the first pass adds the resumed offset, later passes add
            // the previous chunk's size, and the chunk after the loop is added below. For example,
            // if the remote holds 2048 of 3000 bytes, the single 952-byte read adds 2048, and the
            // line after the loop adds 3000 - 2048 = 952, for 3000 in total.
            while ((bytesRead = fis.read(buffer)) != -1 &&
                    ! isCancelled()) {
                client.write(handle, counter, buffer, 0, bytesRead);
                // Add value to the difference between the last and the now counter.
                // we might have restarted in the middle of some video
                if( ! firstTime ) {
                    currentProgress += (counter - lastCounter);
                }
                if( firstTime ){
                    // beginning of time needs to add counter (current offset)
                    currentProgress += counter;
                }
                firstTime = false;

                notifyProgress();
                lastCounter = counter;
                counter += bytesRead;  // current bytes read.


            }
            // The last chunk written is counted here; with nothing left to send, the bytes already
            // on the server are.
            currentProgress += firstTime ? counter : counter - lastCounter;
            notifyProgress();

            client.closeFile(handle);
            fis.close();
            if(handle.isClosed()){
                System.out.println( "handle is closed" );
            }

            result = true;
        } finally {
            if(client != null) {
                client.close();
            }
            conn.close();
            if(fis != null) {
                fis.close();
            }

        }

        log.debug("Method uploadScene ends with result " + result.toString() + " now");
        return result;
    }


    /**
     * Returns the size in bytes of the scene's file already on the server, used as the resume
     * offset. A failed lstat or any connection error gives 0, so the scene is then sent from the
     * start.
     */
    private long fetchStartingByte( String projectID, String scene ) {
        long result = 0;
        // Connect to server.
        Connection conn = new Connection(connection.getHost(), Integer.valueOf(connection.getPort()));
        SFTPv3Client client = null;
        try {
            conn.connect();
            conn.authenticateWithPassword(connection.getUser(), connection.getPassword());

            // Start SFTP client.
            client = new SFTPv3Client(conn);
            try {
                SFTPv3FileAttributes fileStats = client.lstat(connection.getFileLocation() + "/" + scene);

                result = fileStats.size.longValue();
            } catch (IOException e) {
                // file probably not existent
                result = 0;
            }
        } catch( Exception e) {
            log.error("Received exception at fetchStartingByte: " + e.getMessage());
            result = 0;
        }finally {
            if(client != null) {
                client.close();
            }
            conn.close();
        }
        log.debug("Starting upload at byte " + result);
        return result;
    }


    /**
     * Validates (and tries to create) the remote upload path
     *
     * @return If the remote base path is available for upload.
     */
    private Boolean validateRemoteBaseVideoProjectDirectory(String remotePath) throws Exception {
        // Connect to server.
        Boolean result = false;
        Connection conn = new Connection(connection.getHost(), Integer.valueOf(connection.getPort()));
        SFTPv3Client client = null;
        try {
            conn.connect();
            conn.authenticateWithPassword(connection.getUser(), connection.getPassword());

            // Start SFTP client.
            client = new SFTPv3Client(conn);

            // Open the directory; if that fails, try to create it.
            Boolean noException = false;
            Boolean secondNoException = false;
            try {


                // A directory that opens counts as present; otherwise creation with mode 0700,
                // owner access only, is tried.
                client.openDirectory( remotePath );
                noException = true;

            } catch (IOException e) {

            }
            if( ! noException ){
                try {
                    client.mkdir(remotePath, 0700);
                    secondNoException = true;
                } catch (IOException e) {
                }

            }
            // Failures to connect or authenticate are not caught here; they reach doInBackground,
            // where an IOException leads to a retry.
            if( secondNoException || noException)
                result = true;

        } finally {
            if(client != null) {
                client.close();
            }
            conn.close();
        }

        return result;
    }
}
