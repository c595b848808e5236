/*
 * File and path helpers: copying files and directory trees, recursive deletion, listing roots and
 * archives, and string-level path cleanup. normalize chains removeTwoSlashes, removeDots and
 * trimTrailingDotsSpacesNull in that order. getVirtualPath relies on normalizeSeparator and
 * getPath to turn a mapped path into a real, forward-slash path. All methods are static and share
 * no state beyond the buffer size.
 */
package com.adobe.coldfusion.connector.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

/*****************************************************************************
 * File utilities
 *****************************************************************************/
public class FileUtils {

	/**
	 * Bytes read and written per step in copyFile.
	 */
	private static int BUFFER_SIZE = 2048;

    /**
     * Flattens a path into a single name, e.g. "C:\a/b" becomes "C__a_b".
     */
    public static String encode(String fileName) {
        return( fileName.replace('/','_').replace('\\','_').replace(':','_') );
    }

    /**
     * Copies in BUFFER_SIZE chunks, writing only the count each read returned so the last partial
     * chunk is not padded; out is created or overwritten.
     */
    public static void copyFile(File in, File out) throws IOException {  
        FileInputStream fis  = new FileInputStream(in);  
        FileOutputStream fos = new FileOutputStream(out);  
        byte[] buf = new byte[BUFFER_SIZE];  
        int i = 0;  
        while((i=fis.read(buf))!=-1) {  
            fos.write(buf, 0, i);  
        }  
        fis.close();  
        fos.close();  
    }
    
    /** Copy the source directory into the given destination, 
     *  creating the destination if necessary. 
     */
    public static int copyDir(File fromDir, File toDir) throws IOException {
        // Counts only regular files copied; directories, including newly created ones, add nothing
        // to the total.
        int count = 0;
        File[] list = fromDir.listFiles();
        // listFiles gives null when fromDir is not a directory or cannot be read, reported with
        // its absolute path as the message.
        if (list == null) {
            throw new IOException(fromDir.getAbsolutePath());
        }

    	if (!toDir.exists()) {
    		if (!toDir.mkdirs()) {
    			throw new IOException(RB.getString(FileUtils.class, "FileUtils.DirCreateFailed", toDir.getAbsolutePath()));
    		}
    	}
        
        for (int i=0; i<list.length; i++) {
            File newDest = new File(toDir, list[i].getName());
            if (list[i].isDirectory()) {
                // Each subdirectory is created by the mkdirs check at the start of the recursive
                // call.
                count += copyDir(list[i], newDest);
            }
            else {
                count++;
                copyFile(list[i], newDest);
            }
        }
        return (count);
    }

    /*************************************************************************
     * Creates a temporary file in the given directory, using the part of the
     * file name before its last dot as prefix and the rest as suffix. Note that
     * File.createTempFile requires a prefix of at least three characters.
     *
     * @param fileName file name to derive prefix and suffix from
     * @param destDirectory directory to create the file in
     * @return temporary file
     * @throws IOException
     *************************************************************************/
	private static File createTempFile(String fileName, File destDirectory) throws IOException {
		File file;
        int index = fileName.lastIndexOf( "." );
        if( index > 0 ) {
        	String prefix = fileName.substring( 0, index );
        	String suffix = fileName.substring( index , fileName.length() );  
        	file = File.createTempFile( prefix, suffix, destDirectory );
        }
        else {
        	file = File.createTempFile( fileName, null, destDirectory );
        }  
        return file;
    }    
    
    /*************************************************************************
     * @return an array of roots for Windows/Unix file systems
     ************************************************************************/
    public static File[] listRoots() {
        return( listRoots( 0 ) );
    }

    /**
     * @return an array of roots for Windows/Unix file systems
     * @param timeoutMillis the maximum elapsed time this method may spend probing
     *                      drive letters; roots not yet checked are skipped. 0 means no limit.
     */
    public static File[] listRoots(long timeoutMillis) {
        boolean isWindows;
        if( System.getProperty( "os.name" ).toLowerCase().startsWith( "windows" ) ) {
            isWindows = true;
        }
        else {
            isWindows = false;
        }
        File[] ret = null;
        Vector roots = new Vector();

        long startTime = System.currentTimeMillis();
        if( isWindows ) {
            // The char loop runs from 67 ('C') to 90 ('Z'), so drive letters C through Z are
            // probed and A and B are skipped.
            for( char currentRoot = 67; currentRoot <= 90; currentRoot++ ) {
                File rootDir = new File( currentRoot + ":\\" );
                if( rootDir.exists() ) {
                    roots.addElement( rootDir );
                }
                // The deadline is checked after each probe, so drive C is probed even with a tiny
                // limit and one slow probe can overrun it.
                if (timeoutMillis > 0) {
                    if ((System.currentTimeMillis() - startTime) > timeoutMillis) {
                        break;
                    }
                }
            }
        }
        else {
            // On other systems "/" is returned as the only root without checking it.
            File rootDir = new File( "/" );
            roots.addElement( rootDir );
        }
        ret = new File[roots.size()];
        for( int i = 0; i < ret.length; i++ ) {
            ret[i] = (File)roots.elementAt( i );
        }
        return ret;
    }

    /**
     * Does what File.listFiles() does, falling back to File.list() when
     * listFiles is not available.
     */
    public static File[] listFiles(File f) throws SecurityException {
        File[] ret = null;
        try {
            // Calling listFiles through reflection means the fallback below runs only if that
            // method is absent; access or invocation failures leave ret null.
            Method listFilesM = File.class.getMethod("listFiles",new Class[]{});
            ret = (File[])listFilesM.invoke(f,new Object[]{});
        } catch (NoSuchMethodException nsme) {
            String[] members = f.list();
            ret = new File[members.length];
            for (int i = 0; i < members.length; i ++) {
                // Children are built from the absolute path, so results are absolute even when f
                // is relative.
                ret[i] = new File(f.getAbsolutePath()+File.separator+members[i]);
            }
        } catch (IllegalAccessException iae) {
            // do nothing we can't handle
        } catch (InvocationTargetException ite) {
            // do nothing we can't handle
        }
        // Null if reflection access fails or f cannot be listed.
        return ret;
    }

    /** Recursively deletes a whole directory and contents. The return
        value is the number of files and directories visited. */
    public static int deleteDirectory(File fileOrDeleteDir) throws SecurityException {
        if(fileOrDeleteDir == null) return(0);
        if(fileOrDeleteDir.isDirectory() == false)
            return(0);
        // Counts this directory, then each file and subdirectory below it. Failed deletes are
        // ignored, so a non-empty directory can remain, as can one that cannot be listed.
        int retval = 1;
        File[] filesList = listFiles( fileOrDeleteDir );
        for(int i = 0; filesList != null && i < filesList.length; i++) {
            File next = filesList[i];
            if(next.isDirectory()) {
                retval += deleteDirectory(next);
            } else {
                retval++;
                next.delete();
            }
        }
        fileOrDeleteDir.delete();
        return(retval);
    }

    /**
     * Tries ".jar", ".ear", ".rar", ".war" and ".zip" in that order; the first found past index 0
     * cuts the name at its last occurrence, so "lib.jar.zip" gives "lib" and ".jar" alone stays as
     * is.
     */
    public static String extractPrefix(String fileName) {
        String prefix = fileName;
        if (fileName.indexOf(".jar") > 0) {
           prefix = fileName.substring(0, fileName.lastIndexOf(".jar"));
        }
        else if (fileName.indexOf(".ear") > 0) {
           prefix = fileName.substring(0, fileName.lastIndexOf(".ear"));
        }
        else if (fileName.indexOf(".rar") > 0) {
           prefix = fileName.substring(0, fileName.lastIndexOf(".rar"));
        }
        else if (fileName.indexOf(".war") > 0) {
           prefix = fileName.substring(0, fileName.lastIndexOf(".war"));
        }
        else if (fileName.indexOf(".zip") > 0) {
           prefix = fileName.substring(0, fileName.lastIndexOf(".zip"));
        }
        return( prefix );
    }

    /**
     * Merges repeated slashes first, so that ".." takes away a whole segment, then resolves "."
     * and ".." segments, then drops a NUL and what follows; on Windows it also trims trailing
     * dots and spaces.
     */
    public static String normalize(String path){
    	return FileUtils.trimTrailingDotsSpacesNull(FileUtils.removeDots(FileUtils.removeTwoSlashes(path)));
    }
    
    private static String removeDots(String path){
        // Works on '/' separators only; a path without any dot has no "." or ".." segments to
        // remove.
        if ( path.indexOf('.') < 0 ) return path;
        int index;
        StringBuffer sb;

        // remove leading ./
        while( path.startsWith("./") ){
            path = path.substring(2);
        }

        // remove intermediate /./
        while ( (index = path.indexOf("/./")) >= 0 ){
            sb = new StringBuffer(path);	    
            // Deletes the "./" after the slash, e.g. "/a/./b" becomes "/a/b"; repeated because
            // each pass removes one occurrence.
            sb.delete(index + 1, index + 3); 
            path = sb.toString(); 
        }

        // remove trailing .
        if ( path.equals(".") ){
            path = "";
        } else if ( path.endsWith("/.") ){
            // Keeps the slash, so "/quiz/." becomes "/quiz/".
            path = path.substring(0, path.length() - 1);
        }

        // remove intermediate and leading ../ together with the preceding segment
        sb = new StringBuffer( path );
        
        int cursor = 0;
        int segstart = 0;
        // Stops two short of the end since a match needs the three characters "../".
        int charlen = sb.length() - 2;

        while( cursor < charlen ){
            // The && chain advances cursor only past the characters it compared, so after a
            // mismatch the scan resumes just after the failed character and no dot is skipped.
            if ( sb.charAt(cursor++) == '.' && sb.charAt(cursor++) == '.' && sb.charAt(cursor++) == '/' ){
                // "../" counts only at the start (cursor is 3) or right after a '/', so a segment
                // such as "a../" is left alone.
                if ( cursor == 3 || sb.charAt( cursor - 4 ) == '/' ){
                    int bite = cursor;
                    
                    // Steps to the character before the slash preceding "../", then back to the
                    // previous '/', marking the segment to drop. For "/a/../b" bite is 6 and
                    // segstart is 1, and deleting that range leaves "/b". A leading "../" has no
                    // segment before it and is simply removed, so "../x" becomes "x".
                    cursor -= 5;
                    if ( cursor >= 0 ) {
                        while ( cursor >= 0 && sb.charAt(cursor) != '/' ){
                            cursor--;
                        }
                        segstart = cursor + 1;
                    } else {
                        segstart = 0;
                    }

                    sb.delete(segstart, bite);
                    charlen = sb.length() - 2;
                    // Rescans from the join point because the deletion can expose another "../"
                    // after a slash: "/a/b/../../c" becomes "/a/../c" and then "/c".
                    cursor = segstart;
                    segstart = cursor;
                }
            } 
        }

        // remove a terminal /.. together with the preceding segment
        charlen = sb.length();
        // A path that is just ".." becomes empty.
        if( charlen == 2 &&
            sb.charAt(0) == '.' &&
            sb.charAt(1) == '.' ){
            sb.setLength(0);
        } else if( charlen > 2 && sb.charAt(charlen - 1) == '.' && sb.charAt(charlen - 2) == '.' && sb.charAt(charlen - 3) == '/'){
            // A trailing "/.." is dropped together with the segment before it by truncating after
            // the previous '/', e.g. "/test/exam/.." becomes "/test/"; with no earlier slash, as
            // in "a/..", the result is empty.
            segstart = charlen - 4;
            if ( segstart >= 0 ){
                while ( segstart >= 0 ){
                    if ( sb.charAt(segstart) != '/' ){
                        segstart--;
                    }else{
                        break;
                    }
                }
                segstart++;
            }else{
                segstart=0;
            }
            sb.setLength(segstart);
        }

        return sb.toString();
    }

    /**
     * Copies the path once, writing a single '/' for each run of slashes, so "a///b" becomes
     * "a/b".
     */
    private static String removeTwoSlashes(String path){
         if( path.indexOf("//") == -1){
             return path;
         }
         StringBuffer wbuf = new StringBuffer();
         char[] carray = path.toCharArray();
         int i = 0;
         while( i < carray.length){
             char c0 = carray[i];
             wbuf.append(c0);
             if( c0 == '/'){
                 while(i+1 < carray.length && carray[i+1] == '/'){
                     i++;
                 }
             }
             i++;
         }
         return wbuf.toString();
     }

    /**
     * Backslashes become '/' first, then one slash of each "//" is removed until none remain, so
     * mixed and repeated separators end as single forward slashes.
     */
    public static String normalizeSeparator(String src){
        src = src.replace('\\','/');
        while (true){
            int index = src.indexOf("//");
            if (index >= 0){
                src = src.substring(0, index)+src.substring(index+1);
            }else{
                break;
            }
        }
        return src;
    }

    /**
     * Returns true if the passed file successfully reads as a
     * zip file. Does not have any side effects.
     */
    public static boolean isZipFile(File f) {
        boolean ret = false;
        ZipFile jf = null;
        try {
            jf = new ZipFile(f);
            ret = true;
        } catch(Exception e) {
            ret = false;
        } finally {
            // Closes the archive only if it opened; close errors are ignored since the result is
            // already decided.
            if (jf != null) {
                try {
                    jf.close();
                } catch (Exception e) {

                }
            }
        }
        return ret;
    }

    public static String getPath(File f) {
        String canonicalPath = "";
        try {
            // Falls back to the absolute path when canonical resolution fails; either way
            // separators become '/'.
            canonicalPath = f.getCanonicalPath();
        } catch(IOException e) {
            canonicalPath = f.getAbsolutePath();
        }
        canonicalPath = canonicalPath.replace('\\', '/');
        return canonicalPath;
    }

	/**
	 * Returns the lowercased text after the last dot, or null for a null name or one without a
	 * dot; "a.TAR.GZ" gives "gz" and "name." gives an empty string.
	 */
	public static String getExtension(String fileName) {
		String extension = null;
		if( fileName != null ) {
			int i = fileName.lastIndexOf( '.' );
			if( i != -1 ) {
				extension = fileName.substring( i + 1 ).toLowerCase();
			}
		}
		return extension;
	}   

    /** Retrieves all jar and zip files contained in this directory as
        fully qualified paths */
    public static ArrayList getJars( File dir ){
        // Matches ".jar" and ".zip" case-sensitively by name only; a dir that is not a directory
        // yields an empty list.
        ArrayList ret = new ArrayList();
        String baseClassPath = dir.toString() + File.separator;
        if( dir.isDirectory() ){
            String[] files = dir.list();
            for(int i = 0; i < files.length; i++) {
                String next = files[i];
                if( next.endsWith(".jar") || next.endsWith(".zip") ) {    
                    ret.add(baseClassPath + next);
                }
            }
        }
        return ret;
    }

    /**
     * Keys of resolverMap are path patterns and values are real base paths, tried in the map's
     * iteration order with the first match winning. "*" maps everything, a key ending in "*"
     * matches by prefix, and any other key matches the whole path or a prefix followed by '/'.
     * With no match the original actualPath is returned.
     */
    public static String getVirtualPath(Map resolverMap, String actualPath) {
        if (resolverMap == null || actualPath == null ){
			return actualPath;
		}

        String normalizedPath = normalizeSeparator(actualPath);
        String originalPath = normalizedPath;

        String realPath = null;
        int realLength = 0;

        Iterator it = resolverMap.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();

			if (key.equals("*")){
                realPath = (String)resolverMap.get(key);
                break;
			}else if (key.endsWith("*")){
				if (normalizedPath.startsWith(key.substring(0, key.length() - 1))){
					realLength = key.length() -1;
                    realPath = (String)resolverMap.get(key);
                    if(normalizedPath.charAt(realLength-1)=='/'){
                        realLength --;
                    }
                    break;
                }else if (key.endsWith("/*")){
					if (normalizedPath.equals(key.substring(0,key.length()-2))){
						realLength = key.length() -2;
                        realPath = (String)resolverMap.get(key);
                        if(normalizedPath.charAt(realLength-1)=='/'){
                            realLength --;
                        }
                        break;
					}
				}
			}else if (normalizedPath.equals(key)){
				realLength = normalizedPath.length();
                realPath = (String)resolverMap.get(key);
                break;
			}else if (normalizedPath.startsWith(key) && normalizedPath.charAt(key.length()) == '/'){
				// Key "/app" maps "/app/x" to the value followed by "/x"; the '/' check keeps it
				// from matching "/apple".
				realLength = key.length();
                realPath = (String)resolverMap.get(key);
                break;
			}
		}

		if (realPath != null){
            actualPath = normalizeSeparator(realPath + normalizedPath.substring(realLength));
            File file = new File(actualPath);
            // An existing target is made canonical, with '/' added for a directory; otherwise only
            // an existing parent is made canonical, and a trailing '/' from the request is kept.
            if(file.exists()){
                actualPath = getPath(file);
                if (file.isDirectory()){
                    actualPath += "/";
                }
            } else {
                File parentFile = file.getParentFile();
                if(parentFile!= null && parentFile.exists()){
                    actualPath = getPath(parentFile) + "/" + file.getName();
                }

                if (originalPath.endsWith("/") == true && actualPath.endsWith("/") == false){
                    actualPath += "/";
                }
            }
		}
		return actualPath;	
	}

    /**
     * Cuts the path at its first NUL character; with '\' as separator it then strips trailing
     * spaces and dots, e.g. "a.cfm. ." becomes "a.cfm".
     */
    public static String trimTrailingDotsSpacesNull(String path){
        int index = path.indexOf("\0");

        if( index != -1 && index < path.length() )
            path = path.substring(0, index);

        if( File.separatorChar == '\\' ){
            while ( path.endsWith(" ") || path.endsWith(".") ){
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

	/**
	 * Prints removeDots results beside each sample input for checking by eye.
	 */
	public static void main(String[] args){
		System.out.println("././.>"+removeDots("././."));
		System.out.println("/test/../../../../test.jsp> "+removeDots("/test/../../../../test.jsp"));
		System.out.println("/test/../../../test.jsp/..>"+removeDots("/test/../../../test.jsp/.."));
		System.out.println("/../test/../../../test.jsp> "+removeDots("/../test/../../../test.jsp"));
		System.out.println("/../test/../test/../test.jsp> "+removeDots("/../test/../test/../test.jsp"));
		System.out.println("./test.jsp> "+removeDots("./test.jsp"));
		System.out.println("/test/./test.jsp> "+removeDots("/test/./test.jsp"));
		System.out.println(".> "+removeDots("."));
		System.out.println("/test/exam/../quiz/.> "+removeDots("/test/exam/../quiz/."));
		System.out.println("/test/exam/..> "+removeDots("/test/exam/.."));
		System.out.println("./.././..> "+removeDots("./.././.."));
	}
}
