/*
 * Checked exception raised for malformed XML input while parsing.
 */
package JavaAPI.XMLable;

public class XMLableException extends Exception
{
  public XMLableException()
  {
  }
  
  public XMLableException(String msg)
  {
    super(msg);
  }
}
