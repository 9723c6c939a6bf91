// Stand-in for the host platform's encryption of Azure keys: the stand-in's "encrypted" text is
// Base64.
package com.torneno.microsoftazure.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MicrosoftAzureEncryptionService {

  /** Decrypts a key stored in the admin console. */
  public String decrypt(String encrypted) {
    return decryptFromString(encrypted);
  }

  /** Decrypts a key passed as an encrypted-text value. */
  public String decryptFromString(String encrypted) {
    return encrypted == null ? null : new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
  }
}
