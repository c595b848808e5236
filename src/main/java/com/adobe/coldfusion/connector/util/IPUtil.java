/*
 * Resolves loopback address text and parses host and port out of host strings, wrapping IPv6
 * literals in brackets so they can be joined with a port. The loopback string is computed once
 * under lock and then cached in localhost for the life of the class.
 */
package com.adobe.coldfusion.connector.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class IPUtil {
   
    private static String localhost;
    private static Object lock = new Object();
    private static final String LOCAL_IP = "127.0.0.1";
    private static final String LOCAL_IPv6 = "[0:0:0:0:0:0:0:1]";

    /**
     * Rechecked inside the lock so only the first caller computes the value. Without Inet6Address
     * the IPv4 loopback is used; otherwise any IPv4 address for "localhost" wins over IPv6. If
     * "localhost" fails to resolve, the type of the local host address decides, with IPv4 as the
     * last fallback.
     */
    public static final String getLocalHostAsNumber(){
        if( localhost == null){
            synchronized( lock ){
                if( localhost == null){
                    try{
                        if( isIPv6Available() == false){
                            localhost = LOCAL_IP;
                        }else{
                            InetAddress[] addresses = InetAddress.getAllByName("localhost");
                            for(int i = 0; i < addresses.length; i++ ){
                                if( addresses[i] instanceof Inet4Address){
                                    localhost = LOCAL_IP;
                                    return localhost;
                                }
                            }
                            localhost = LOCAL_IPv6;
                        }
                    }catch(UnknownHostException uhe){
                        try{
                            InetAddress addr = InetAddress.getLocalHost();
                            if( addr instanceof Inet6Address){
                                localhost = LOCAL_IPv6;
                            } else {
                               localhost = LOCAL_IP;
                            }
                        }catch(UnknownHostException ue){
                            localhost = LOCAL_IP;
                        }
                    }
                }
            }
        }
        return localhost;
    }

    public static boolean isIPv6Address(InetAddress ip){
        if(isIPv6Available()){
          if(ip instanceof Inet6Address)
            return true;
          else
            return false;
        }
        return false;
    }
	
    /**
     * Judged only by whether the Inet6Address class loads, not by any configured interface.
     */
    public static boolean isIPv6Available(){
        try {
            Class.forName("java.net.Inet6Address");
            return true;
        } catch(ClassNotFoundException cnfe) {
            return false;
        }
    }

    public static String getHost(String url) {
        try {
            return( new URL("http://"+url).getHost() );
        } catch(MalformedURLException e) {
            return( url );
        }
    }

    public static int getPort(String url) {
        try {
            return( new URL("http://"+url).getPort() );
        } catch(MalformedURLException e) {
            return( -1 );
        }
    }
    
    public static String getHostAddress(InetAddress inetAddress){
    	String address;
    	address = inetAddress.getHostAddress();
    	// For IPv6, Java returns the form of
    	// 0:0:0:0:0:0:0:1, This has to be converted into
    	// [0:0:0:0:0:0:0:1].
    	if(inetAddress instanceof Inet6Address){
    		address = "[" + address + "]";
    	}
    	return address;
    }
}
