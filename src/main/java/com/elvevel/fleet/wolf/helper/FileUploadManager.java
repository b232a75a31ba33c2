/*
 * Streams one multipart/form-data POST: the constructor sets every header and opens the request
 * body, and each add call writes one boundary-delimited part straight into it. Calls must run in
 * the order constructor, any number of addFormField or addFilePart, then finish() exactly once,
 * since finish() closes the writer. Text headers go through the PrintWriter and file bytes go
 * straight to the underlying OutputStream, so the writer is flushed before raw bytes to keep the
 * two in order.
 */
package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.elvevel.fleet.wolf.constants.WolfConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: form fields and files are written as they are added, and finish()
 * reads the reply. I/O failures are IOExceptions; a reply other than 200 is an Exception whose
 * message is the server's body.
 */
public class FileUploadManager {

    /**
     * Multipart bodies require CRLF line endings between headers and parts.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final Context mContext;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public FileUploadManager(Context context, String requestURL, String charset) throws IOException {
        this.mContext = context;
        this.charset = charset;
        // Built from the current time, for example ===<millis>===; the string must not occur
        // inside any part, or the server would split the body there.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setConnectTimeout(WolfConstants.CONNECTION_TIMEOUT);
        httpConn.setReadTimeout(WolfConstants.READ_TIMEOUT);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("Accept", "application/json");
        WolfHTTPHelper.setDeviceHeader(httpConn);
        // getOutputStream() connects, so every request property has to be set above this line;
        // setting one afterwards throws IllegalStateException.
        outputStream = httpConn.getOutputStream();
        // autoFlush acts only on println, printf and format, so the append() calls below are
        // flushed explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Name and value are written as given, with no escaping, between the part's headers and its
     * closing CRLF.
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Reads the file behind the uri through the ContentResolver, so content:// and file:// both work.
     */
    public void addFilePart(String fieldName, Uri fileUri) throws IOException {
        String fileName = fileUri.getLastPathSegment();
        String mimeType = mContext.getContentResolver().getType(fileUri);
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        // When the resolver reports no type for the uri, the part is declared image/jpeg.
        writer.append("Content-Type: " + (mimeType != null ? mimeType : "image/jpeg")).append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must leave the writer's buffer before raw bytes go to outputStream, or the
        // file bytes would reach the stream ahead of them.
        writer.flush();

        // If the uri cannot be opened this throws FileNotFoundException, an IOException, after the
        // part's headers have already been sent.
        InputStream inputStream = mContext.getContentResolver().openInputStream(fileUri);
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Copies in 4 KB chunks, so the file is never held in memory whole.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        // The CRLF after the bytes ends the part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and returns the reply's lines.
     */
    public List<String> finish() throws Exception {
        // The closing delimiter is the boundary followed by --; without it the server sees an
        // unterminated body.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes outputStream, which completes the request body.
        writer.close();

        // Blocks until the status line arrives, bounded by READ_TIMEOUT.
        int status = httpConn.getResponseCode();
        // Any status other than 200, including other 2xx codes, is read from getErrorStream, which
        // can return null; readLines then gives an empty list and the thrown message is empty.
        List<String> response = readLines(status == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : httpConn.getErrorStream());
        httpConn.disconnect();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new Exception(TextUtils.join("\n", response));
        }
        return response;
    }

    private List<String> readLines(InputStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        // A null stream yields an empty list rather than an error.
        if (stream == null) return lines;
        // Decoded with the request's charset; readLine drops the terminators, so the failure
        // message rejoins the lines with \n.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        reader.close();
        return lines;
    }
}
