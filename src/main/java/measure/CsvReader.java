package measure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads UTF-8 CSV records one at a time. Quoted fields may hold commas, line breaks and doubled
 * quotes ("" for "). Records end at LF or CRLF; a CR outside quotes is dropped.
 */
public class CsvReader {
    private final BufferedReader reader;

    public CsvReader(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * Returns the fields of the next record, or null at the end of the stream. An empty line gives
     * one empty field.
     */
    public ArrayList<String> readRow() throws IOException {
        int c = reader.read();
        if (c == -1) return null;

        ArrayList<String> row = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (; c != -1; c = reader.read()) {
            if (quoted) {
                if (c != '"') {
                    field.append((char) c);
                    continue;
                }
                reader.mark(1);
                if (reader.read() == '"') {
                    field.append('"');
                } else {
                    reader.reset();
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        row.add(field.toString());
        return row;
    }

    public void close() throws IOException {
        reader.close();
    }
}
