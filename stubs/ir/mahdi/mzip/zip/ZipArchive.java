package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Stand-in for mzip's ZipArchive: unzips a password-protected zip, handing the work to zip4j.
 */
public class ZipArchive {
    public static void unzip(String zipPath, String destPath, String password) throws ZipException {
        new ZipFile(zipPath, password.toCharArray()).extractAll(destPath);
    }
}
