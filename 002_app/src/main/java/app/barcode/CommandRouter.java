package app.barcode;

import app.barcode.ui.DecodeMessageForm;
import app.core.model.CodeResult;
import app.core.model.ContactResult;
import app.core.model.LabeledResult;
import app.core.model.ResultParser;
import javax.microedition.lcdui.Display;

/** The action for each kind of result. */
public class CommandRouter {
    /** True when the local decoding library (app.vision) is in the suite. */
    public static boolean hasLibraryOne() {
        try {
            Class.forName("app.vision.OcrReader");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** A contact goes to the phone book, a labelled value is sent by SMS (label = number), anything else is a link to open. */
    public static void dispatch(ResultParser result) {
        if (result instanceof ContactResult) {
            ContactResult c = (ContactResult) result;
            ContactWriter.addContact(c.name, null, c.phone, null, c.email, null, null, null, c.note);
        } else if (result instanceof LabeledResult) {
            LabeledResult l = (LabeledResult) result;
            SmsSender.sendSms(l.name, l.value);
        } else {
            BarCodeDecoder decoder = BarCodeDecoder.getInstance();
            new DecodeMessageForm(result.rawText, Display.getDisplay(decoder), decoder, result.rawText)
                    .showFor(result.rawText, 0);
        }
    }

    /** The text shown for a CodeResult: its code. */
    public static String checkAndSend(String code, boolean codeType) {
        return code;
    }
}
