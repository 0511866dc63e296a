// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

/**
 * Holds only the codes; the library's Policy also declares allowAccess and processServerResponse.
 */
public interface Policy
{
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
