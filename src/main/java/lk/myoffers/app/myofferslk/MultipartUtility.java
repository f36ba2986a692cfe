/*
 * Streams a multipart/form-data request while it is being built. The constructor opens the
 * connection and its output stream. Each addFormField or addFilePart call then writes one
 * boundary-delimited part at once, and finish writes the closing boundary, checks the status and
 * returns the reply. Calls must come in that order, with finish exactly once and nothing added
 * after it. Text goes through the PrintWriter, while file bytes go straight to the underlying
 * stream.
 */
package lk.myoffers.app.myofferslk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST request with form fields and files, and reads the reply.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is "===" plus the current millisecond count plus "===", and it must never
        // occur inside any part's content.
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = httpConn.getOutputStream();
        // Autoflush covers only println, printf and format, so the append calls below depend on
        // their explicit flush calls.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // This flush pushes the part headers out before the raw file bytes go to outputStream;
        // without it the headers would land after the file.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // This line break ends the file part before the next boundary or the closing one.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply body; a status other than 200 throws IOException.
     */
    public String finish() throws IOException {
        StringBuilder response = new StringBuilder();
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the request body stream.
        writer.close();

        int status = httpConn.getResponseCode();
        // Only exactly 200 counts as success; any other code, even another 2xx, throws before the
        // body is read.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned non-OK status: " + status);
        }
        InputStream in = httpConn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined with no separator, so line breaks in the reply are dropped.
            response.append(line);
        }
        reader.close();
        httpConn.disconnect();
        return response.toString();
    }
}
