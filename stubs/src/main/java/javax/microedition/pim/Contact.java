// Stand-in for JSR-75 javax.microedition.pim.Contact: commit writes the contact as one vCard line
// (see PIM).
package javax.microedition.pim;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Contact implements PIMItem {
    public static final int EMAIL = 103, FORMATTED_NAME = 105, NOTE = 108, TEL = 115;
    private final StringBuffer card = new StringBuffer("BEGIN:VCARD");

    public void addString(int field, int attributes, String value) {
        // Attributes are ignored, and an unknown field is written as X- plus its number, where
        // JSR-75 rejects it with an exception.
        String name = field == FORMATTED_NAME ? "FN" : field == TEL ? "TEL" : field == EMAIL ? "EMAIL"
                : field == NOTE ? "NOTE" : "X-" + field;
        card.append(';').append(name).append(':').append(value);
    }

    public void commit() throws PIMException {
        String line = card + ";END:VCARD";
        String file = System.getProperty("pim.contacts");
        if (file == null) {
            System.out.println("CONTACT " + line);
            return;
        }
        try {
            Writer out = new FileWriter(file, true);
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }
}
