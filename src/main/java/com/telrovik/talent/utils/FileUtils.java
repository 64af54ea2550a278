/*
 * Helpers for plain files under a base directory: choosing a file name not yet taken there,
 * listing the names of the files in it, and deleting one path. getProperFileName checks each
 * candidate through isFileExisted, which builds the path from the base path, "/", the trimmed name
 * and the extension.
 */
package com.telrovik.talent.utils;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

    /**
     * Returns name unchanged when it is free; otherwise tries name(2), name(3) and so on until one
     * is free, so with "a" and "a(2)" taken it returns "a(3)". The result never includes the
     * extension, and the extension is appended with no dot added.
     */
    public static String getProperFileName(String basePath, String name, String extension){

        String uniqueName = name;
        if (isFileExisted(basePath, name, extension)) {
            int nameDup = 2;
            while (true) {
                String newName = uniqueName + "(" + nameDup + ")";
                if (isFileExisted(basePath,newName, extension)) {
                    nameDup++;
                } else {
                    uniqueName = newName;
                    break;
                }
            }
        }
        return uniqueName;
    }

    /**
     * Returns bare names, not paths, and skips subdirectories; a missing directory or a failed
     * listing gives an empty list.
     */
    public static ArrayList<String> getRecordList(String basePath) {
        ArrayList<String> result = new ArrayList<String>();

        File dir = new File(basePath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++){
                if (!files[i].isDirectory()) {
                    result.add(files[i].getName());
                }
            }
        }
        return result;
    }

    /**
     * Returns true when nothing exists at the path, so deleting twice still succeeds; otherwise
     * returns what File.delete reports.
     */
    public static boolean delFile(String filePath){

        File file = new File(filePath);
        if (!file.exists()){
            return true;
        }

        return file.delete();
    }

    private static boolean isFileExisted(String basePath, String name, String extension){
        String fullName = basePath + "/" + name.trim() + extension;
        File file = new File(fullName);
        return file.exists();
    }
}
