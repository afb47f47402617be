/*
 * Screen-type command with an empty label and a priority of -1.
 */
import javax.microedition.lcdui.Command;

public final class BackCommand extends Command {
    public BackCommand() {
        super("", Command.SCREEN, -1);
    }
}
