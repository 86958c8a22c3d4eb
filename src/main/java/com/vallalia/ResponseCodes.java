/*
 * Classifies HTTP status codes, counting only 100 to 199 as informational.
 */
package com.vallalia;

public final class ResponseCodes
{
	public static boolean isInformational(int code)
	{
		if (code >= 100 && code <= 199) {
			return true;
		}

		return false;
	}
}
