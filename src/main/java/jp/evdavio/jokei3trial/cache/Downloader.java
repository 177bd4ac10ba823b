/*
 * Downloads one remote file at a time into a temporary local file, then renames it to its final
 * path once the stream ends. download() connects through the subclass's fetch(), which hands the
 * response body to open(). readChunk() is then called repeatedly, copying up to one buffer per
 * call and feeding the SpeedMeter. download() reports HTTP statuses and readChunk() reports small
 * internal codes, and both keep a text error message. The static block disables HTTP keep-alive
 * for the whole JVM when the class first loads.
 */
package jp.evdavio.jokei3trial.cache;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.common.AppUtils;

public abstract class Downloader {
    static {
        System.setProperty("http.keepAlive", "false");
    }

    public static void prepare() {
    }

    /**
     * Always an HttpDownloader; callers see only the abstract type.
     */
    public static Downloader newInstance() {
        return new HttpDownloader();
    }

    /**
     * 204800 bytes (200 KiB) are read per readChunk call; getBuffer() exposes the same array.
     */
    private final byte[] buffer = new byte[204800];
    /**
     * Time in ms of the previous chunk, or -1 when the next chunk should only record the time and
     * add no speed sample.
     */
    private long lastTime;
    private DataInputStream input;
    private DataOutputStream output;
    private int statusCode;
    private int bytesRead;
    /**
     * True between a successful open() and close(); readChunk() refuses to read otherwise.
     */
    private boolean open;
    private String fileName;
    private String destPath;
    private String tempPath;
    private final SpeedMeter speedMeter = new SpeedMeter();
    private String errorMessage = "";

    /**
     * Must return the server status and, when there is a body to save, pass it to open(); any
     * exception thrown here is mapped to a code by download().
     */
    protected abstract int fetch(String fileName, String tempPath) throws IOException;

    public final String getFileName() {
        return fileName;
    }

    /**
     * Creates or truncates the temp file; a FileNotFoundException from here shows up in download()
     * as code 1000.
     */
    protected final void open(InputStream in, String tempPath) throws FileNotFoundException {
        input = new DataInputStream(in);
        output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempPath)));
        open = true;
    }

    /**
     * Returns true only when fetch() reports 200, which leaves the streams open for readChunk().
     * Otherwise it returns false, with statusCode and errorMessage describing the last attempt.
     */
    public final boolean download(String fileName) {
        boolean result = false;
        String fullUrl = AppUtils.buildRemoteUrl(fileName);
        this.fileName = fileName;
        tempPath = AppUtils.buildPath(fileName, true);
        destPath = AppUtils.buildPath(fileName, false);
        statusCode = 0;
        errorMessage = "";
        try{

            lastTime = System.currentTimeMillis();

            // Makes up to three attempts, one second apart. 404 and 503 return at once, and
            // protocol, unknown-host and timeout errors stop the retries. Other statuses, socket
            // errors, temp-file errors and generic IO errors try again. Example: a server
            // answering 500 three times costs two one-second pauses and ends with false,
            // statusCode 500 and "Server Status Code[500]".
            for (int i = 0; i < 3; i++) {
                if (i != 0) {
                    AppUtils.sleepMillis(1000);
                }
                try {
                    statusCode = fetch(fileName, tempPath);
                    if(statusCode == 200){
                        return true;
                    } else {
                        errorMessage = String.format("Server Status Code[%d]", statusCode);
                        if(statusCode == 404) {
                            AppLogger.logMessage(String.format("Http Not Found[%s]", fileName));
                            return false;
                        } else if(statusCode == 503){
                            AppLogger.logMessage(String.format("Unavailable[%s]", fileName));
                            return false;
                        }
                    }
                } catch (ProtocolException e) {            //Protocol Error
                    errorMessage = "Protocol Error";
                    statusCode = 3001;
                    AppLogger.logThrowable(e);
                    break;
                } catch (UnknownHostException e) {        //不正なUrlアクセス
                    errorMessage = "UnknownHost Error";
                    statusCode = 3005;
                    AppLogger.logThrowable(e);
                    break;
                } catch (SocketException e) {            //Connection Error
                    errorMessage = e.getClass().getName();
                    statusCode = 3004;
                    AppLogger.logThrowable(e);
                } catch (SocketTimeoutException e) {        //Timeout
                    errorMessage = "Socket Timeout";
                    statusCode = 2003;
                    AppLogger.logThrowable(e);
                    break;
                } catch (FileNotFoundException e) {        //ファイル作成エラー
                    errorMessage = "File Create Error";
                    statusCode = 1000;
                    AppLogger.logThrowable(e);
                } catch (MalformedURLException e) {
                    // Rethrown so the outer handler logs it together with the full URL.
                    throw e;
                } catch (IOException e) {                        //他の通信例外
                    errorMessage = "IOException";
                    AppLogger.logThrowable(e);
                }
            }
        } catch (MalformedURLException e) {
            errorMessage = "MalformedURLException";
            AppLogger.logThrowableWithMessage(e, fullUrl);
        }catch (Throwable e){
            errorMessage = e.getClass().getName();
            AppLogger.logThrowableWithMessage(e, fullUrl);
        }

        // Reached only without a 200 response, so the result is false.
        return result;
    }

    public final SpeedMeter getSpeedMeter() {
        return speedMeter;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getBytesRead() {
        return bytesRead;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * download() overwrites lastTime with its own start time, so -1 matters only if readChunk runs
     * without a new download().
     */
    public final void resetTimer(){
        lastTime = -1;
    }

    public final void finish() {
        close();
    }

    /**
     * Flushes and closes the temp file but only drops the input reference; subclasses release
     * their connection and then call this. Afterwards readChunk() returns 2002.
     */
    public void close() {
        if(output != null) {
            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                AppLogger.logThrowable(e);
            }
            output = null;
        }
        input = null;
        open = false;
    }

    /**
     * Returns 0 after writing a chunk and 1 once the stream has ended and the temp file is
     * renamed. It returns 2002 when nothing is open, 2000 on a read error, 1000 on a write error
     * and 1002 when three rename attempts fail. Every outcome other than 0 leaves the streams
     * closed.
     */
    public final int readChunk() {
        if (!open) {
            return 2002;
        }

        try {
            bytesRead = input.read(buffer);
        } catch (IOException e) {
            //IO Error
            close();
            return 2000;
        }

        try {

            if (bytesRead == -1) {
                // Closing first flushes all data into the temp file before it is renamed.
                close();

                //File移動
                for (int i = 0; i < 3; i++) {
                    File fromFile = new File(tempPath);
                    File toFile = new File(destPath);
                    if (fromFile.renameTo(toFile)) {
                        return 1;
                    }
                    AppUtils.sleepMillis(1000);
                }
                return 1002;
            } else {
                output.write(buffer, 0, bytesRead);
                output.flush();
                long currentTimeMillis = System.currentTimeMillis();
                if(lastTime != -1) {
                    // Each sample pairs this chunk's byte count with the ms since the previous
                    // chunk, e.g. 204800 bytes arriving 400 ms after the last one.
                    speedMeter.addSample(bytesRead, currentTimeMillis - lastTime);
                }
                lastTime = currentTimeMillis;
            }
            return 0;
        } catch (IOException e) {
            //File書き込みエラー
            this.close();
            return 1000;
        }

    }

}
