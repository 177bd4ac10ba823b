/*
 * Implements fetch() with a plain HttpURLConnection GET that follows redirects and passes a 200
 * response body to open() for the temp path. Exceptions propagate unchanged, so
 * Downloader.download() can map them to status codes.
 */
package jp.evdavio.jokei3trial.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.evdavio.jokei3trial.common.AppUtils;

public final class HttpDownloader extends Downloader{
    private HttpURLConnection connection;

    @Override
    protected final int fetch(String fileName, String tempPath) throws IOException {

        String fullUrl = AppUtils.buildRemoteUrl(fileName);
        URL url;
        int status;

        try {
            url = new URL(fullUrl);
            connection = (HttpURLConnection)url.openConnection();

            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            status = connection.getResponseCode();

            if (status == 200) {
                open(connection.getInputStream(), tempPath);
            }

            return status;
        }catch (Throwable e){
            throw e;
        }
    }



    @Override
    public final void close(){
        if(connection != null){
            connection.disconnect();
            connection = null;
        }
        super.close();
    }

}
