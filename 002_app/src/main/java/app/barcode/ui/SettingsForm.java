/*
 * Edits the shared BarCodeDecoder.config through a form of twenty text fields and can fill one
 * field from a list of choices. The constructor reads the current config into the fields, with
 * each boolean shown as labels[12] or labels[24], and makes the form current. It also splits a
 * space-separated system property into tokens and offers the choose command only when at least one
 * token exists. showSettings() appends information items and all the fields. Save writes every
 * field back into config, turns the mode text into 0, 1 or 2, and calls startBrowse(). Choose
 * opens an implicit List of the tokens, and selecting one puts it into settingField2. The display,
 * tokens and choices fields are shared between the form and the list.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Messages;
import app.core.model.ResultParser;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form implements CommandListener, Panel
{
      /**
       * Command buttons
       */
      private final Command saveCommand   = new Command( labels[17], Command.ITEM, 1);
      private final Command chooseCommand = new Command( labels[29], Command.ITEM, 2);
      private final Command cancelCommand = new Command( labels[13], Command.BACK, 1);
      private final Command exitCommand   = new Command( labels[22], Command.EXIT, 3);

      /**
       * Graphics display device
       */
      private Display display = null;

      /**
       * Choices
       */
      private List choices = null;

      /**
       * Tokenized string
       */
      private Vector tokens = null;

      /**
       * Setting fields
       */
      public TextField settingField1 = null;
      public TextField settingField2 = null;
      public TextField settingField3 = null;
      public TextField settingField4 = null;

      public TextField settingField5 = null;
      public TextField settingField6 = null;
      public TextField settingField7 = null;
      public TextField settingField8 = null;

      public TextField settingField9 = null;
      public TextField settingField10 = null;
      public TextField settingField11 = null;
      public TextField settingField12 = null;

      public TextField settingField13 = null;
      public TextField settingField14 = null;
      public TextField settingField15 = null;
      public TextField settingField16 = null;

      public TextField settingField17 = null;
      public TextField settingField18 = null;
      public TextField settingField19 = null;
      public TextField settingField20 = null;


      /**
       * Thirty-six entries are built at class loading through toXorChars then fromXorChars; every
       * caption, property key and boolean word is picked by index, so order must not change.
       */
      private static String[] labels =  {
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),

              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars(""))
      };


      /////////////////////////////////////////////////////////////////////


      /**
       * Get form caption
       */
      public final String caption()
      {
        return labels[1];
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Create new settings form
       */
      public SettingsForm( Alert alert, Display d)
      {
        // The localised title comes from labels[31].
        super( Messages.localize( labels[31]));

        this.display = d;
        // Save and exit are present from the start; choose is added at the end only when
        // parseTokens() succeeds.
        this.addCommand( saveCommand);
        this.addCommand( exitCommand);
        this.setCommandListener( this);

        //
        // Strzelamy SplashScreenem
        //
        if (alert != null)
        {
          // The alert is shown first and the form follows when it is dismissed.
          display.setCurrent( alert, this);

          if (ScanCanvas.debug)
          {
            // In debug mode each construction flips the shared ResultParser.toggle flag.
            ResultParser.toggle = !ResultParser.toggle;
            display.setCurrent( this);
          }
        }
        else
        {
          display.setCurrent( this);
        }

        //
        // Utwórz listê ustawieñ.
        //
        settingField1 = new TextField( labels[9],
                                BarCodeDecoder.config.text,
                                256, TextField.ANY);

        settingField2 = new TextField( labels[10],
                                BarCodeDecoder.config.selection,
                                256, TextField.ANY);

        settingField3 = new TextField( labels[28],
                                BarCodeDecoder.config.extraText,
                                256, TextField.ANY);

        // Booleans are shown as labels[12] for true and labels[24] for false; on save, only text
        // equal to labels[12] ignoring case reads back as true, and anything else becomes false.
        settingField4 = new TextField( labels[16],
                                BarCodeDecoder.config.firstOption
                                ? labels[12]
                                : labels[24],
                                256, TextField.ANY);

        settingField5 = new TextField( labels[27],
                                BarCodeDecoder.config.secondOption
                                ? labels[12]
                                : labels[24],
                                256, TextField.ANY);

        settingField6 = new TextField( labels[25],
                                BarCodeDecoder.config.thirdOption
                                ? labels[12]
                                : labels[24],
                                256, TextField.ANY);

        settingField7 = new TextField( labels[15],
                                BarCodeDecoder.config.fourthOption
                                ? labels[12]
                                : labels[24],
                                256, TextField.ANY);

        settingField8 = new TextField( labels[34],
                                BarCodeDecoder.config.fifthOption
                                ? labels[12]
                                : labels[24],
                                256, TextField.ANY);

        // The integer mode is edited as its decimal text, for example 2 becomes "2".
        String scanStr = new Integer( BarCodeDecoder.config.mode).toString();

        settingField9 = new TextField( labels[11],
                                scanStr,
                                256, TextField.ANY);

        settingField10 = new TextField( labels[32],
                                  BarCodeDecoder.config.sixthOption
                                  ? labels[12]
                                  : labels[24],
                                  256, TextField.ANY);

        settingField11 = new TextField( labels[23],
                                    BarCodeDecoder.config.seventhOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField12 = new TextField( labels[26],
                                    BarCodeDecoder.config.eighthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField13 = new TextField( labels[18],
                                    BarCodeDecoder.config.ninthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField14 = new TextField( labels[30],
                                    BarCodeDecoder.config.tenthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField15 = new TextField( labels[14],
                                    BarCodeDecoder.config.eleventhOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField16 = new TextField( labels[33],
                                    BarCodeDecoder.config.twelfthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField17 = new TextField( labels[35],
                                    BarCodeDecoder.config.thirteenthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField18 = new TextField( labels[21],
                                    BarCodeDecoder.config.fourteenthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField19 = new TextField( labels[20],
                                    BarCodeDecoder.config.fifteenthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);

        settingField20 = new TextField( labels[19],
                                    BarCodeDecoder.config.sixteenthOption
                                    ? labels[12]
                                    : labels[24],
                                    256, TextField.ANY);


        //
        // Tokenizuj listê z w³aœciwoœci systemowej
        //
        if (parseTokens(System.getProperty(labels[8])))
        {
          this.addCommand( chooseCommand);
        }
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Parse tokens
       */
      private boolean parseTokens( String tokenized)
      {
        // Resetting first means a null property leaves tokens null, returns false, and the choose
        // command is never added.
        tokens = null;
        if (tokenized == null)
        {
          return false;
        }

        try
        {
          // Trimming keeps leading and trailing spaces from producing empty tokens.
          tokenized = tokenized.trim();
          tokens = new Vector();
          //
          // Tokenizuj
          //
          while (tokenized.length() > 0)
          {
            // Each pass takes the text before the first space as a token and keeps the trimmed
            // rest, so runs of spaces collapse: "a b  c" yields "a", then "b", and finally "c",
            // which has no space, is added whole and ends the loop.
            int size = tokenized.indexOf(" ");
            if (size < 0)
            {
              tokens.addElement( tokenized);
              if (!ScanCanvas.debug)
              {
                break;
              }
            }
            String token = tokenized.substring( 0, size);
            tokens.addElement( token);
            tokenized = tokenized.substring( size + 1, tokenized.length()).trim();
            // When debug is set, only one pass of the loop runs.
            if (ScanCanvas.debug)
            {
              break;
            }
          }
        }
        catch (Throwable t)
        {
          // Any exception is logged; tokens keeps whatever was added before it.
          System.out.println( labels[0] + t);
        }

        // True when at least one token was collected.
        return tokens.size() > 0;
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Show settings form
       */
      public boolean showSettings()
      {
        // release() is empty, so nothing already on the form is removed first.
        release();

        try
        {
          //
          // Wstaw nag³ówek i dane informacyjne.
          //
          this.append( labels[5]);
          // The information lines come from system property labels[2], config.info, and the token
          // property labels[8].
          this.append( new StringItem( labels[7], System.getProperty(labels[2]), Item.PLAIN));
          this.append( new StringItem( labels[3], BarCodeDecoder.config.info, Item.PLAIN));
          this.append( new StringItem( labels[4], System.getProperty(labels[8]), Item.PLAIN));

          this.append( settingField1);
          this.append( settingField2);
          this.append( settingField3);
          this.append( settingField4);
          this.append( settingField5);
          this.append( settingField6);
          this.append( settingField7);
          this.append( settingField8);
          this.append( settingField9);
          this.append( settingField10);
          this.append( settingField11);
          this.append( settingField12);
          this.append( settingField13);
          this.append( settingField14);
          this.append( settingField15);
          this.append( settingField16);
          this.append( settingField17);
          this.append( settingField18);
          this.append( settingField19);
          this.append( settingField20);

          return true;
        }
        catch (Throwable t)
        {
          // The failure is logged with the labels[6] prefix before false is returned.
          System.out.println( labels[6] + t);
        }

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
        // This single listener serves both the form and the choices list; the source object
        // decides which branch runs.
        if (d == this)
        {
          release();

          if (c == exitCommand)
          {
            // In normal mode execution continues, but the save and choose checks below cannot
            // match exitCommand.
            BarCodeDecoder.exitApp();

            if (ScanCanvas.debug)
            {
              return;
            }
          }

          if (c == saveCommand)
          {
            //
            // Zapamiêtaj ustawienia u¿ytkownika
            //
            BarCodeDecoder.config.text = settingField1.getString();

            // A blank selection after trimming leaves config.selection unchanged; a non-blank one
            // is stored trimmed.
            String s = settingField2.getString().trim();
            if (s.length() > 0)
            {
              BarCodeDecoder.config.selection = s;
            }

            BarCodeDecoder.config.extraText = settingField3.getString();
            BarCodeDecoder.config.firstOption = settingField4.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.secondOption = settingField5.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.thirdOption = settingField6.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.fourthOption = settingField7.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.fifthOption = settingField8.getString().equalsIgnoreCase( labels[12]);

            int mode = 0;
            try
            {
              // Integer.valueOf throws NumberFormatException on text that is not a number, so for
              // example "abc" keeps mode 0.
              mode = Integer.valueOf(settingField9.getString()).intValue();
            }
            catch (NumberFormatException e)
            {
              // not a number: the default mode below
            }

            // Only 0, 1 or 2 are stored: "2" gives 2, "1" gives 1, and anything else, such as "7",
            // gives 0. In debug mode both 1 and the default are forced to 2.
            switch (mode)
            {
              case 1:
                BarCodeDecoder.config.mode = 1;
                if (ScanCanvas.debug)
                {
                  BarCodeDecoder.config.mode = 2;
                }
                break;

              case 2:
                BarCodeDecoder.config.mode = 2;
                break;

              default:
                BarCodeDecoder.config.mode = 0;
                if (ScanCanvas.debug)
                {
                  BarCodeDecoder.config.mode = 2;
                }
                break;
            }

            BarCodeDecoder.config.sixthOption = settingField10.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.seventhOption = settingField11.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.eighthOption = settingField12.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.ninthOption = settingField13.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.tenthOption = settingField14.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.eleventhOption = settingField15.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.twelfthOption = settingField16.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.thirteenthOption = settingField17.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.fourteenthOption = settingField18.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.fifteenthOption = settingField19.getString().equalsIgnoreCase( labels[12]);
            BarCodeDecoder.config.sixteenthOption = settingField20.getString().equalsIgnoreCase( labels[12]);

            // Called only after every config field has been written, so browsing starts with the
            // saved values.
            BarCodeDecoder.startBrowse();

            if (ScanCanvas.debug)
            {
              return;
            }
          }

          if (c == chooseCommand)
          {
            // A new list is built each time, with tokens added in order, so a list index equals
            // the tokens index used on selection.
            choices = new List( labels[29],
                                         Choice.IMPLICIT);
            for (int i = 0; i < tokens.size(); i++)
            {
              choices.append((String)tokens.elementAt( i), null);
              if (ScanCanvas.debug)
              {
                break;
              }
            }

            // Routing list events to this object makes them arrive with d equal to choices.
            choices.setCommandListener( this);
            choices.addCommand( cancelCommand);

            display.setCurrent( choices);
            if (ScanCanvas.debug)
            {
              return;
            }
          }
        }

        if (d == choices)
        {
          // On an implicit list, choosing an entry arrives as List.SELECT_COMMAND.
          if (c == List.SELECT_COMMAND)
          {
            String url = (String)tokens.elementAt(choices.getSelectedIndex());
            // Only the field text changes; config.selection is updated when the user later saves.
            settingField2.setString(url);

            display.setCurrent( this);
            // Clearing the reference stops later events from matching the list branch.
            choices = null;
            if (ScanCanvas.debug)
            {
              return;
            }
          }

          if (c == cancelCommand)
          {
            // Cancel returns to the form and leaves settingField2 unchanged.
            display.setCurrent( this);
            choices = null;
          }
        }
      }






    /////////////////////////////////////////////////////////////////////
    ///
    ///      Obfuscation tools:
    ///
    /////////////////////////////////////////////////////////////////////

    private static char[] toXorChars(String s) {
        // Only a one-character string is changed, with its character XORed with 94.
        char[] res = s.toCharArray();
        // single characters carry an extra mask
        if (res.length < 2 && res.length != 0) {
            res[0] ^= 94;
        }
        return res;
    }

    private static String fromXorChars(char[] arr) {
        // Keys cycle by index mod 5 through 111, 27, 46, 108, 94, so index 12 uses 12 % 5 = 2 and
        // key 46. A one-character string is XORed with 94 and then 111, a net 49. The result is
        // interned.
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 94;
                    break;
            }
            arr[i] ^= key;
        }
        return new String(arr).intern();
    }

}
