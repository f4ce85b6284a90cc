/*
 * Checked exception that carries only a message string.
 */
package app.support;

public class DataException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataException(String message)
    {
        super(message);
    }
}
