// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry serves.
// The licence stand-in never stores a response, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator
{
	/**
	 * All arguments are ignored; the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
