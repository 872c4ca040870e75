package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a small SQLite 3 database file (the chat server's org snapshot, starfish_org.db) in plain
 * Java: one 64 KiB page for the schema and one leaf page per table, so each table's rows must fit
 * in one page (tens of KiB; plenty for the stand-in's orgs). Columns hold integers (Long), text
 * (String) or NULL. Rows get rowids 1..n in the order added.
 */
public class SqliteFile {

    private static final int PAGE = 65536;

    private static final class Table {
        final String name;
        final String sql;
        final List<Object[]> rows = new ArrayList<>();

        Table(String name, String sql) {
            this.name = name;
            this.sql = sql;
        }
    }

    private final List<Table> tables = new ArrayList<>();

    /** Declares a table, e.g. ("user", "CREATE TABLE user(id INTEGER, name TEXT)"). */
    public SqliteFile table(String name, String createSql) {
        tables.add(new Table(name, createSql));
        return this;
    }

    /** Adds a row to the last table declared under this name. */
    public SqliteFile row(String table, Object... values) {
        for (int i = tables.size() - 1; i >= 0; i--) {
            if (tables.get(i).name.equals(table)) {
                tables.get(i).rows.add(values);
                return this;
            }
        }
        throw new IllegalArgumentException("no table " + table);
    }

    public byte[] toBytes() {
        int pages = 1 + tables.size();
        byte[] out = new byte[PAGE * pages];
        List<byte[]> schemaCells = new ArrayList<>();
        for (int t = 0; t < tables.size(); t++) {
            Table table = tables.get(t);
            schemaCells.add(cell(t + 1, record(new Object[]{"table", table.name, table.name, (long) (t + 2), table.sql})));
            List<byte[]> cells = new ArrayList<>();
            for (int r = 0; r < table.rows.size(); r++) {
                cells.add(cell(r + 1, record(table.rows.get(r))));
            }
            writeLeaf(out, PAGE * (t + 1), 0, cells);
        }
        writeLeaf(out, 0, 100, schemaCells);
        header(out, pages);
        return out;
    }

    private static void header(byte[] out, int pages) {
        byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, out, 0, magic.length);
        put16(out, 16, 1);          // page size 65536
        out[18] = 1;                // file format write version (legacy)
        out[19] = 1;                // read version
        out[20] = 0;                // reserved bytes per page
        out[21] = 64;               // max embedded payload fraction
        out[22] = 32;               // min embedded payload fraction
        out[23] = 32;               // leaf payload fraction
        put32(out, 24, 1);          // file change counter
        put32(out, 28, pages);      // database size in pages
        put32(out, 40, 1);          // schema cookie
        put32(out, 44, 4);          // schema format
        put32(out, 56, 1);          // text encoding UTF-8
        put32(out, 92, 1);          // version-valid-for
        put32(out, 96, 3045000);    // SQLite version that wrote it
    }

    /** A table b-tree leaf page at pageStart; its header starts headerOffset bytes into the page. */
    private static void writeLeaf(byte[] out, int pageStart, int headerOffset, List<byte[]> cells) {
        int h = pageStart + headerOffset;
        int content = PAGE;
        int pointerEnd = headerOffset + 8 + 2 * cells.size();
        out[h] = 0x0D;
        put16(out, h + 3, cells.size());
        for (int i = 0; i < cells.size(); i++) {
            byte[] c = cells.get(i);
            content -= c.length;
            if (content < pointerEnd) {
                throw new IllegalStateException("table too large for one page");
            }
            System.arraycopy(c, 0, out, pageStart + content, c.length);
            put16(out, h + 8 + 2 * i, content);
        }
        put16(out, h + 5, content == PAGE ? 0 : content);
    }

    private static byte[] cell(long rowid, byte[] payload) {
        if (payload.length > PAGE - 35) {
            throw new IllegalStateException("row too large");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, payload.length);
        varint(b, rowid);
        b.write(payload, 0, payload.length);
        return b.toByteArray();
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                varint(types, 0);
            } else if (v instanceof Number) {
                long n = ((Number) v).longValue();
                varint(types, 6);
                for (int i = 7; i >= 0; i--) {
                    body.write((int) (n >>> (8 * i)) & 0xFF);
                }
            } else {
                byte[] text = v.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * text.length + 13);
                body.write(text, 0, text.length);
            }
        }
        // The header size counts itself; one byte is enough for the few columns used here.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127) {
            throw new IllegalStateException("too many columns");
        }
        record.write(headerSize);
        record.write(types.toByteArray(), 0, types.size());
        record.write(body.toByteArray(), 0, body.size());
        return record.toByteArray();
    }

    /** SQLite's big-endian variable-length integer (values below 2^56 here). */
    private static void varint(ByteArrayOutputStream out, long value) {
        if (value < 0 || value >= (1L << 56)) {
            throw new IllegalArgumentException("varint out of range: " + value);
        }
        int n = 1;
        while (n < 8 && (value >>> (7 * n)) != 0) {
            n++;
        }
        for (int i = n - 1; i >= 0; i--) {
            int b = (int) (value >>> (7 * i)) & 0x7F;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    private static void put16(byte[] out, int at, int v) {
        out[at] = (byte) (v >>> 8);
        out[at + 1] = (byte) v;
    }

    private static void put32(byte[] out, int at, int v) {
        out[at] = (byte) (v >>> 24);
        out[at + 1] = (byte) (v >>> 16);
        out[at + 2] = (byte) (v >>> 8);
        out[at + 3] = (byte) v;
    }
}
