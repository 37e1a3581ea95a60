/*
 * Checked IOException subtype with no added state, told apart from others only by its class.
 */
package BASE64Decoder.encoder;

import java.io.IOException;

public class CEStreamExhausted
  extends IOException
{}
