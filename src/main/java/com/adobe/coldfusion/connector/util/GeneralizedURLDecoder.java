package com.adobe.coldfusion.connector.util;

import com.adobe.coldfusion.connector.logger.LoggerService;

/**
 * Utility class for URL-decoding strings. '+' is decoded to a space and "%xx" escapes to the
 * byte they represent; backslashes in the result are turned into forward slashes. Without a
 * charset the platform default charset is used.
 */
public class GeneralizedURLDecoder {

	public static String decode(String value) {
		return( decode( value, null ) );
	}

	public static String decode( String value, String charset ) {
		if( value == null ) {
			return( null );
		}
		// Fast path: without '%' or '+' the input is returned unchanged, so backslashes are not
		// converted either.
		if( value.indexOf( '%' ) == -1 && value.indexOf( '+' ) == -1  ) {
			return( value );
		}
			
		int length = value.length();
		byte[] bytes = new byte[ length ];
		// This deprecated getBytes keeps only the low 8 bits of each char, so non-Latin-1
		// characters are not preserved.
		value.getBytes( 0, length, bytes, 0 );
		return( decode( bytes, charset ) );
	}

	public static String decode(byte[] bytes) {
		return( decode( bytes, null ) );
	}

	/**
	 * Decodes in place, overwriting the caller's array. index never passes i, so the unread input
	 * is not overwritten.
	 */
	public static String decode(byte[] bytes, String charset) {
		if (bytes == null) {
		  return( null );
		}

		int nbrBytes = bytes.length;
		int index = 0;
	
		for (int i = 0; i < nbrBytes; ) {
			byte b = bytes[i];
			i ++;
        
			if ( b == '+' ) {
				b = ' ';
			}
			else if ( b == '%' ) {
				// A '%' needs two following bytes; otherwise the input is logged and an
				// IllegalArgumentException is thrown.
				if ( bytes.length < (i + 2) ) {
					String msg = "";
                    try {
                        msg = new String( bytes, 0, bytes.length, charset);
                    }
                    catch (Exception e ) {
                        e.printStackTrace();
                    }
					msg = RB.getString( GeneralizedURLDecoder.class, "GeneralizedURLDecoder.MalformedURI", msg );
					LoggerService.createDefaultLogger().logError( msg );
					throw new IllegalArgumentException( msg );
				}
				b = x2c( bytes, i );
				i += 2;
			}
			bytes[index++] = b;
        }

        // An unknown charset is printed and the platform default is used instead.
        if (charset != null) {
            try {
                return new String( bytes, 0, index, charset).replace('\\', '/');
            }catch (Exception e) {
                e.printStackTrace();
            } 
        }     
		return new String( bytes, 0, index).replace('\\', '/');
	}

	/**
	 * Translates two hex digit chars in the byte array (the high nibble first) into the 
     * byte they represent.
	 */
	private static byte x2c( byte[] bytes, int index ) {
		byte digit;
	
		byte c1 = bytes[ index ];
		byte c2 = bytes[ index + 1 ];

        if( (c1 < '0') || ((c1 > 'F') && (c1 < 'a')) || (c1 > 'f') ||
			(c2 < '0') || ((c2 > 'F') && (c2 < 'a')) || (c2 > 'f') )	{
			throw new IllegalArgumentException();
		} else {
			digit = (byte)((c1 >= 'A') ? (((c1 & 0xDF) - 'A') + 10) : (c1 - '0'));
			digit *= 16;
			digit += (byte)((c2 >= 'A') ? (((c2 & 0xDF) - 'A') + 10) : (c2 - '0'));
		}
		return digit;
	}
}
