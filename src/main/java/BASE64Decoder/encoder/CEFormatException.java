/*
 * Checked IOException subtype that only passes its message to the superclass constructor.
 */
package BASE64Decoder.encoder;

import java.io.IOException;

public class CEFormatException
  extends IOException
{
  public CEFormatException(String message)
  {
    super(message);
  }
}
