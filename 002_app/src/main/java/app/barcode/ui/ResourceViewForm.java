/*
 * Displays the text of a bundled resource file on a form whose only command is back. The
 * constructor adds that command, registers itself as listener and makes the form current, after
 * the alert when one is given. loadResource() reads the resource's bytes, decodes them with the
 * character encoding named by labels[2], and appends the result as a single string item. Back
 * calls BarCodeDecoder.advanceState(). release() does nothing here, so items from earlier loads
 * stay on the form.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ResourceViewForm extends Form implements CommandListener, Panel
{
      /**
       * Command buttons
       */
      private final Command backCommand = new Command( Messages.localize( labels[1]), Command.BACK, 1);


      /**
       * Entries are built at class loading through toXorChars then fromXorChars and read by index,
       * so order matters.
       */
      private static String[] labels =  {
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
      };

      /////////////////////////////////////////////////////////////////////


      /**
       * Get form caption
       */
      public final String caption()
      {
        return labels[3];
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Create new resource view form
       */
      public ResourceViewForm( Alert alert, Display d)
      {
        super( Messages.localize( labels[0]));

        // The command is added only once, here, because release() removes nothing.
        this.addCommand( backCommand);
        this.setCommandListener( this);

        //
        // Strzelamy SplashScreenem
        //
        if (alert != null)
        {
          // The alert is shown first and the form follows when it is dismissed; debug mode skips
          // straight to the form.
          d.setCurrent( alert, this);

          if (ScanCanvas.debug)
          {
            d.setCurrent( this);
          }
        }
        else
        {
          d.setCurrent( this);
        }
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Load resource
       */
      public boolean loadResource( String fileName)
      {
        // release() is empty, so text from an earlier successful load stays and new text is
        // appended below it.
        release();

        try
        {
          // getResourceAsStream returns null for a missing resource; the first read then throws,
          // and the catch below turns that into false.
          InputStream is = this.getClass().getResourceAsStream( fileName);
          DataInputStream ds = new DataInputStream( is);
          ByteArrayOutputStream bs = new ByteArrayOutputStream();
          // Bytes are copied one at a time until read() returns -1 at end of stream.
          for (int b = ds.read(); b >= 0; b = ds.read())
          {
            bs.write( b);
          }
          byte[] buf = bs.toByteArray();
          ds.close();

          // The bytes are decoded with the encoding named by labels[2]; an unsupported name throws
          // and ends in the false path.
          String s = new String( buf, labels[2]);
          // Dropping the byte array lets its memory be reclaimed while the decoded string is kept.
          buf = null;
          this.append( s);

          return true;
        }
        catch (Throwable t)
        {
        }

        // Reached only after an exception, since the success path returns above.
        release();
        return false;
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Release screen data
       */
      public void release()
      {
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Handle commands
       */
      public void commandAction( Command c, Displayable d)
      {
        // Events from any other displayable are ignored.
        if (d != this)
        {
          return;
        }

        release();

        if (c == backCommand)
        {
          // Back hands control to BarCodeDecoder; this form's contents are left as they are.
          BarCodeDecoder.advanceState();
        }
      }


    /////////////////////////////////////////////////////////////////////
    ///
    ///      Obfuscation tools:
    ///
    /////////////////////////////////////////////////////////////////////

    private static char[] toXorChars(String s) {
        // Only a one-character string is changed, with its character XORed with 45; other lengths
        // are returned unchanged.
        char[] res = s.toCharArray();
        // single characters carry an extra mask
        if (res.length < 2 && res.length != 0) {
            res[0] ^= 45;
        }
        return res;
    }

    private static String fromXorChars(char[] arr) {
        // Keys cycle by index mod 5 through 27, 2, 111, 8, 45, so index 8 uses 8 % 5 = 3 and key
        // 8. A one-character string ends up XORed with 45 and then 27, a net 54. The result is
        // interned.
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 45;
                    break;
            }
            arr[i] ^= key;
        }
        return new String(arr).intern();
    }

}
