package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Utility class to extract a file or a set of files from a jar archive
 */
public final class JarUtils {

    private String jarFileName;

    public JarUtils(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    /**
     * Extract the jar resource to the given file
     *
     * @param resourceName relative resource path in the jar
     * @param outputFile   name of the output file
     * @throws IOException
     */
    public void extractToFile(String resourceName, String outputFile)
            throws IOException {
        ZipEntry entry;

        JarFile jarFile = new JarFile(jarFileName);
        Enumeration en = jarFile.entries();
        byte[] buf = new byte[4096];

        while (en.hasMoreElements()) {
            entry = (ZipEntry) en.nextElement();
            // Only an exact, non-directory name matches, and the first match wins; the method
            // returns after copying it.
            if (!entry.isDirectory()
                    && entry.getName().equals(resourceName)) {
                if (Trace.ci) {
                    Trace.trace(RB.getString(this, "CI.JarResource", dumpJarEntry(entry), outputFile));
                }
                int len;
                File file = new File(outputFile);
                // Missing parent directories are created first, since FileOutputStream fails when
                // the directory does not exist; a bare file name has no parent and is written to
                // the working directory.
                if (file != null && !file.exists() && file.getParent() != null) {
                    new File(file.getParent()).mkdirs();
                }
                FileOutputStream os = new FileOutputStream(outputFile);
                InputStream is = jarFile.getInputStream(entry);
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                is.close();
                os.close();
                // The copy keeps the entry's stored timestamp, so getLastModified on the same
                // resource matches the extracted file's time.
                new File(outputFile).setLastModified(entry.getTime());
                jarFile.close();
                return;
            }
        }

        // Reached only when no entry matched, including a name that exists only as a directory.
        jarFile.close();
        throw new FileNotFoundException(resourceName);
    }

    /**
     * Extract every jar resource whose path starts with the given prefix
     * into the given dir, dropping the entries' directory structure
     *
     * @param resourceName relative resource path prefix in the jar
     * @param outputDir    name of the output dir
     */
    public void extractToDir(String resourceName, String outputDir)
            throws IOException {
        ZipEntry entry;
        JarFile jarFile = new JarFile(jarFileName);
        Enumeration en = jarFile.entries();
        byte[] buf = new byte[4096];
        int nbFiles = 0;

        while (en.hasMoreElements()) {
            entry = (ZipEntry) en.nextElement();
            // The match is a plain string prefix, so "lib" also matches "library/y.jar"; a
            // trailing "/" limits it to one directory.
            if (!entry.isDirectory()
                    && entry.getName().startsWith(resourceName)) {

                if (Trace.ci) {
                    Trace.trace(RB.getString(this, "CI.JarResource", dumpJarEntry(entry), resourceName));
                }
                int len;
                // Only the last path segment is kept, so entries "a/x.txt" and "b/x.txt" under the
                // same prefix both land on outputDir/x.txt and the later one overwrites the
                // earlier.
                String filePath = outputDir + File.separatorChar + new File(entry.getName()).getName();
                // Unlike extractToFile, outputDir is not created here and must already exist.
                FileOutputStream os = new FileOutputStream(filePath);
                InputStream is = jarFile.getInputStream(entry);
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                is.close();
                os.close();
                new File(filePath).setLastModified(entry.getTime());
                nbFiles++;
            }
        }
        jarFile.close();

        if (Trace.ci) {
            Trace.trace("extracted " + nbFiles + " files from " + resourceName
                    + " to " + outputDir);
        }
        // An empty result is reported as a missing resource, the same way extractToFile reports
        // it.
        if (nbFiles == 0) {
            throw new FileNotFoundException(resourceName);
        }

    }

    /**
     * Fetch the last modification time of a resource inside the jar. Resource
     * must be a plain file
     *
     * @param resourceName jar relative resource path
     * @return the last modification time
     * @throws IOException resource not found
     */
    public long getLastModified(String resourceName)
            throws IOException {
        ZipEntry entry;
        JarFile jarFile = new JarFile(jarFileName);
        Enumeration en = jarFile.entries();

        while (en.hasMoreElements()) {
            entry = (ZipEntry) en.nextElement();
            if (!entry.isDirectory()
                    && entry.getName().equals(resourceName)) {
                // Returns the entry's recorded timestamp in milliseconds, or -1 if the archive
                // stores none.
                jarFile.close();
                return entry.getTime();
            }
        }

        jarFile.close();
        throw new FileNotFoundException(resourceName);
    }

    private String dumpJarEntry(ZipEntry entry) {
        StringBuffer buf = new StringBuffer();

        buf.append(entry.getName());
        buf.append("\n\t");
        if (entry.isDirectory()) {
            buf.append("directory ");
        } else {
            buf.append("file ");
        }

        if (entry.getMethod() == ZipEntry.STORED) {
            buf.append("stored   ");
        } else {
            buf.append("defaulted ");
        }
        buf.append("\n\t");
        buf.append("last modification date: "
                + new Date(entry.getTime()).toString());
        buf.append("\n\t");
        buf.append("size/compressed size: " + entry.getSize());
        // A compressed size is shown only for deflated entries; stored entries keep the same size
        // either way.
        if (entry.getMethod() == ZipEntry.DEFLATED) {
            buf.append("/" + entry.getCompressedSize());
        }
        buf.append("\n");

        return buf.toString();

    }

    public static void main(String[] args) throws IOException {
        // Exactly three arguments are required; any other count prints usage and exits with status
        // 1.
        if (args.length != 3) {
            System.err
                    .println("usage: java JarUtils <jar file name> <resource name> <output file>");
            System.exit(1);
        }
        new JarUtils(args[0]).extractToFile(args[1], args[2]);
    }

}
