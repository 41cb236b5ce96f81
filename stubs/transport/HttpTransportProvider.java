// Stand-in for the Google Drive v3 REST service (no Google account or network can be had here): an
// HttpTransport that answers, on this machine, the requests the Drive client sends for files.list,
// files.create, files.update (multipart, media or resumable upload) and files.export. Files live in the
// folder named by the system property drive.dir, else <java.io.tmpdir>/drive-standin: "<id>" holds the
// content and "<id>.json" the metadata (id, name, mimeType, modifiedTime). An upload asking for a
// Google Docs type keeps the CSV as that "converted" document; export hands the stored content back.
package transport;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class HttpTransportProvider {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Pattern FILES = Pattern.compile("/drive/v3/files(?:/([^/]+))?(/export)?");
    private static final Pattern UPLOAD = Pattern.compile("/upload/drive/v3/files(?:/([^/]+))?");
    // Open resumable sessions: upload_id -> {file id or null for a new file, metadata JSON}.
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public static HttpTransport newHttpTransport() {
        return new HttpTransport() {
            @Override
            public boolean supportsMethod(String method) {
                // PATCH included, so the client sends it as is instead of a method override.
                return true;
            }

            @Override
            protected LowLevelHttpRequest buildRequest(String method, String url) {
                return new LowLevelHttpRequest() {
                    // Every header is dropped, so Content-Range and the like never reach handle;
                    // the content type and encoding get there only through the request's own
                    // fields.
                    @Override
                    public void addHeader(String name, String value) {
                    }

                    @Override
                    public LowLevelHttpResponse execute() throws IOException {
                        return handle(method, new GenericUrl(url), body(this), getContentType());
                    }
                };
            }
        };
    }

    private static LowLevelHttpResponse handle(String method, GenericUrl url, byte[] body, String type) throws IOException {
        java.io.File dir = new java.io.File(System.getProperty("drive.dir",
                new java.io.File(System.getProperty("java.io.tmpdir"), "drive-standin").getPath()));
        dir.mkdirs();
        Matcher files = FILES.matcher(url.getRawPath());
        Matcher upload = UPLOAD.matcher(url.getRawPath());
        // Unlike Drive, the list has no paging and ignores the fields parameter, so every matching
        // file comes back whole in one response.
        if (method.equals("GET") && files.matches() && files.group(1) == null) {
            // files.list: the names in q are or-ed; nothing is ever trashed here.
            List<String> names = new ArrayList<>();
            Matcher m = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(String.valueOf(url.getFirst("q")));
            while (m.find()) names.add(m.group(1).replaceAll("\\\\(.)", "$1"));
            List<File> found = new ArrayList<>();
            for (java.io.File f : dir.listFiles((d, n) -> n.endsWith(".json"))) {
                File file = JSON.fromString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), File.class);
                if (names.isEmpty() || names.contains(file.getName())) found.add(file);
            }
            return json(200, new FileList().setFiles(found));
        } else if (method.equals("GET") && files.matches() && files.group(2) != null) {
            File file = load(dir, files.group(1));
            if (file == null) return error(404, "File not found: " + files.group(1) + ".");
            if (!file.getMimeType().startsWith("application/vnd.google-apps."))
                return error(403, "Export only supports Docs Editors files.");
            // No conversion happens: the stored bytes come back labelled with whatever mimeType
            // was asked for, where Drive would convert them to that type.
            return response(200, String.valueOf(url.getFirst("mimeType")), Files.readAllBytes(new java.io.File(dir, file.getId()).toPath()));
        } else if (upload.matches() && url.getFirst("upload_id") != null) {
            // Content of a resumable session (sent whole: the client's 10 MB chunk covers a CSV).
            String[] session = sessions.remove((String) url.getFirst("upload_id"));
            // The session is removed on its first content request, so a second chunk for it gets
            // 404 here, where Drive would accept further chunks.
            if (session == null) return error(404, "Upload session not found.");
            return save(dir, session[0], session[1], body, type);
        } else if (upload.matches() && "resumable".equals(url.getFirst("uploadType"))) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, new String[]{upload.group(1), new String(body, StandardCharsets.UTF_8)});
            return response(200, null, new byte[0], "Location", url.build() + "&upload_id=" + id);
        } else if (upload.matches() && "multipart".equals(url.getFirst("uploadType"))) {
            // multipart/related: the JSON metadata part, then the content part.
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            String[] meta = parts[1].split("\r\n\r\n", 2);
            String[] media = parts[2].split("\r\n\r\n", 2);
            Matcher mediaType = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(media[0]);
            return save(dir, upload.group(1), new String(meta[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                    media[1].substring(0, media[1].length() - 2).getBytes(StandardCharsets.ISO_8859_1),
                    mediaType.find() ? mediaType.group(1) : null);
        } else if (upload.matches()) {
            return save(dir, upload.group(1), "{}", body, type);
        }
        // A metadata-only create or update, a delete and a GET of one file's metadata all end here
        // with 404, though Drive serves each of them.
        return error(404, "Not Found");
    }

    /**
     * files.create when id is null, else files.update: metadata name and mimeType are applied when
     * given, and modifiedTime is set to now.
     */
    private static LowLevelHttpResponse save(java.io.File dir, String id, String metadata, byte[] content, String type) throws IOException {
        File meta = JSON.fromString(metadata.trim().isEmpty() ? "{}" : metadata, File.class);
        File file = id == null
                ? new File().setId(UUID.randomUUID().toString().replace("-", "")).setName("Untitled").setMimeType(type)
                : load(dir, id);
        if (file == null) return error(404, "File not found: " + id + ".");
        if (meta.getName() != null) file.setName(meta.getName());
        if (meta.getMimeType() != null) file.setMimeType(meta.getMimeType());
        file.setModifiedTime(new DateTime(System.currentTimeMillis()));
        Files.write(new java.io.File(dir, file.getId()).toPath(), content);
        Files.write(new java.io.File(dir, file.getId() + ".json").toPath(), JSON.toByteArray(file));
        return json(200, file);
    }

    private static File load(java.io.File dir, String id) throws IOException {
        java.io.File f = new java.io.File(dir, id + ".json");
        if (!f.isFile()) return null;
        return JSON.fromString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), File.class);
    }

    private static byte[] body(LowLevelHttpRequest request) throws IOException {
        if (request.getStreamingContent() == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getStreamingContent().writeTo(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        return ("gzip".equals(request.getContentEncoding()) ? new GZIPInputStream(in) : in).readAllBytes();
    }

    private static LowLevelHttpResponse error(int status, String message) throws IOException {
        GenericJson error = new GenericJson();
        error.set("code", status);
        error.set("message", message);
        // Drive's error body also carries a list of errors; this one holds only code and message.
        GenericJson body = new GenericJson();
        body.set("error", error);
        return json(status, body);
    }

    private static LowLevelHttpResponse json(int status, Object data) throws IOException {
        return response(status, "application/json; charset=UTF-8", JSON.toByteArray(data));
    }

    private static LowLevelHttpResponse response(int status, String type, byte[] content, String... headers) {
        return new LowLevelHttpResponse() {
            @Override public InputStream getContent() { return new ByteArrayInputStream(content); }
            @Override public String getContentEncoding() { return null; }
            @Override public long getContentLength() { return content.length; }
            @Override public String getContentType() { return type; }
            @Override public String getStatusLine() { return "HTTP/1.1 " + status; }
            @Override public int getStatusCode() { return status; }
            @Override public String getReasonPhrase() { return null; }
            @Override public int getHeaderCount() { return headers.length / 2; }
            @Override public String getHeaderName(int index) { return headers[2 * index]; }
            @Override public String getHeaderValue(int index) { return headers[2 * index + 1]; }
        };
    }
}
