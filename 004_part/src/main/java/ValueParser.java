/**
 * Builds a ScriptValue tree from JSON tokens read from a JsonLexer, starting at the lexer's
 * current token. Names true, false and null map to shared constants; strings, integers and floats
 * become new values. '[' and '{' recurse, pulling further tokens with nextToken until the matching
 * closing bracket. The caller must have the lexer on the first token of the value; on return it
 * sits on the last token of that value, either the scalar itself or the closing bracket.
 */
public final class ValueParser
{
    public static ScriptValue parseValue(JsonLexer lexer) throws ValueException
    {
        int token = lexer.getTokenType();
        String s = lexer.getTokenText();

        switch (token)
        {
        case JsonLexer.T_NAME:
            if ("true".equals(s))
            {
                return ScriptValue.TRUE;
            }
            else if ("false".equals(s))
            {
                return ScriptValue.FALSE;
            }
            else if ("null".equals(s))
            {
                return ScriptValue.NULL;
            }
            // Any other bare name, such as undefined, is rejected.
            throw new ValueException("Invalid identifier");
        case JsonLexer.T_STRING:
            return new ScriptValue(s);
        case JsonLexer.T_NUMBER:
            // Integer text outside the int range is reported as a ValueException.
            try
            {
                return new ScriptValue(Integer.parseInt(s));
            }
            catch (NumberFormatException e)
            {
                throw new ValueException("Invalid integer");
            }
        case JsonLexer.T_FLOAT:
            // Float text is converted by Double.parseDouble, with no range check like the one
            // applied to integers.
            return new ScriptValue(Double.parseDouble(s));
        default:
            // Reads the current token again; nothing has been consumed since the first read.
            token = lexer.getTokenType();
            s = lexer.getTokenText();

            if (token == '[')
            {
                // Parse array value
                ScriptValue array = new ScriptValue();

                while (true)
                {
                    // Each pass consumes one token. Commas are skipped, so "[1,,2]" yields two
                    // elements and a trailing comma is accepted.
                    int nextToken = lexer.nextToken();
                    lexer.getTokenText();

                    if (nextToken == ']')
                    {
                        break;
                    }
                    else if (nextToken == ',')
                    {
                        // Ignore element separators
                    }
                    else
                    {
                        // Elements are appended at index count, keeping them in source order
                        // starting at 0.
                        array.setElement(array.count(), parseValue(lexer));
                    }
                }
                return array;
            }
            else if (token == '{')
            {
                // Parse hash table value
                ScriptValue table = new ScriptValue();

                while (true)
                {
                    int nextToken = lexer.nextToken();
                    String tokenText = lexer.getTokenText();

                    // Check if reached the end of the table
                    if (nextToken == '}')
                    {
                        break;
                    }

                    // Ignore element separators
                    else if (nextToken == ',')
                    {
                        // Commas between members are skipped, so a trailing comma before '}' is
                        // accepted.
                        continue;
                    }

                    // Key must be a string or an identifier
                    if (!(nextToken == 1 || nextToken == 0))
                    {
                        throw new ValueException("Expected a string for named member");
                    }

                    // Check if the key is followed with a colon
                    if (lexer.nextToken() != ':')
                    {
                        throw new ValueException("Expected colon (':') for named member");
                    }

                    // Read value
                    lexer.nextToken();

                    // Add entry to table
                    table.setProperty(tokenText, parseValue(lexer));
                }

                return table;
            }
            // Any other token where a value is expected, such as ':' or ']', is reported with its
            // text.
            throw new ValueException("Unexpected token '" + s + "'");
        }
    }
}
