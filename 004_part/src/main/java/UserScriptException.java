/**
 * A checked exception carrying only a message; form onsubmit and image onload handling log it and
 * carry on.
 */
public final class UserScriptException extends Exception
{
    public UserScriptException(final String s) {
        super(s);
    }
}
