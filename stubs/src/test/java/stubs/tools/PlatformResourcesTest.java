package stubs.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;

/** The resources 004_part's code reads, checked against its sources (it does not build yet). */
public class PlatformResourcesTest {
    static final Path SRC = Paths.get("../004_part/src/main/java");
    static final Path RES = Paths.get("../004_part/src/main/resources/res");

    static String sources() throws Exception {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(SRC)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                all.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    /** As Strings.loadBundle reads it: key up to the first '=', value to the end of the line. */
    static Map<String, String> bundle(String name) throws Exception {
        Map<String, String> table = new HashMap<>();
        for (String line : Files.readAllLines(RES.resolve(name + "_en_US.properties"))) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return table;
    }

    @Test
    public void everyBundleKeyTheCodeReadsIsPresentAndNumbersParse() throws Exception {
        Map<String, String> table = bundle("strings");
        table.putAll(bundle("branding"));
        Matcher m = Pattern.compile("(?:Strings|Localization|Theme)\\.get(String|Int)\\(\"([^\"]+)\"\\)").matcher(sources());
        TreeSet<String> missing = new TreeSet<>();
        int keys = 0;
        while (m.find()) {
            keys++;
            String value = table.get(m.group(2));
            if (value == null) {
                missing.add(m.group(2));
            } else if (m.group(1).equals("Int")) {
                Long.parseLong(value.startsWith("0x") ? value.substring(2) : value, value.startsWith("0x") ? 16 : 10);
            }
        }
        assertTrue("missing: " + missing, missing.isEmpty());
        assertTrue(keys > 40);
    }

    @Test
    public void everyImageTheCodeLoadsAndTheFallbackFontsExist() throws Exception {
        Matcher m = Pattern.compile("\"/res/([\\w/]+\\.(?:png|jpg))\"").matcher(sources());
        TreeSet<String> missing = new TreeSet<>();
        while (m.find()) {
            // bg_logo.png is optional: Launcher loads it in its own try and draws none without it.
            if (!Files.exists(RES.resolve(m.group(1))) && !m.group(1).equals("bg_logo.png")) {
                missing.add(m.group(1));
            }
        }
        assertTrue("missing: " + missing, missing.isEmpty());
        String font = bundle("branding").get("scheme.font_name");
        for (int size : new int[] {8, 12, 16}) {
            byte[] fnt = Files.readAllBytes(RES.resolve("font/" + font + size + ".fnt"));
            assertEquals("PNG", new String(fnt, 449, 3, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void scriptPagesAreTheirListingsAssembled() throws Exception {
        for (String page : new String[] {"home.html", "error.html"}) {
            String listing = new String(Files.readAllBytes(RES.resolve(page + ".jsa")), StandardCharsets.UTF_8);
            assertArrayEquals(page, JscAssembler.assemble(listing), Files.readAllBytes(RES.resolve(page)));
        }
    }
}
