/*
 * Holds raw IPv6 address bytes so addresses can be masked and compared byte by byte, for example
 * checking whether two addresses agree on the first 64 bits after applying the default mask.
 */
package com.adobe.coldfusion.connector.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6Holder {
	private final byte[] ipv6Bytes;
	
	public IPv6Holder(String ipv6AddressString) throws UnknownHostException {
		InetAddress ip = InetAddress.getByName(ipv6AddressString);
		ipv6Bytes = ip.getAddress();
	}
	
	/**
	 * Keeps the given array itself, so later changes to it show in this holder.
	 */
	public IPv6Holder(byte[] ipv6AddressBytes) {
		ipv6Bytes = ipv6AddressBytes;
	}
	
	/**
	 * Returns the default mask, which has the first 64 bits set, so that only the
	 * first half of two masked addresses has to match.
	 */
	public static IPv6Holder defaultIPv6Mask() {
		try {
			return new IPv6Holder("[ffff:ffff:ffff:ffff:0:0:0:0]");
		} catch(UnknownHostException e) {
			return( null );
		}
	}
	
	/**
	 * ANDs the bytes pairwise into a new holder; both arrays need at least 16 bytes.
	 */
	public IPv6Holder applyMask(IPv6Holder mask){
		byte[] maskBytes = mask.getBytes();
		byte[] result = new byte[16];
        
		for (int i = 0; i < result.length; i++){
           result[i] = (byte) (ipv6Bytes[i] & maskBytes[i]);
        }
        
       return new IPv6Holder(result);
    }
		
	@Override
	public boolean equals(Object obj){
		if(obj instanceof IPv6Holder){
        	boolean equals = true;
        	
            byte[] objBytes = ((IPv6Holder) obj).getBytes();
            // Compares as many bytes as the other address holds.
            for (int i = 0; i < objBytes.length; i++){
                if (ipv6Bytes[i] != objBytes[i]){
                	equals = false;
                    break;
                }
            }
            return equals;
        }
        return false;
    }
    
	public byte[] getBytes(){
		return ipv6Bytes;
	}
}
