/*
 * Copies files from the app's bundled assets into a directory on disk, driven by a list file read
 * from the asset root. copyAssets reads the list through readCopyList, then copyAssetList passes
 * each entry to copyAssetDir, which recurses through asset folders and calls copyFile for each
 * leaf. The first failure stops the whole run and yields false. Each file is written to a sibling
 * .tmp file, synced, then renamed onto the destination. addHardwareInfo is separate: it adds the
 * device brand and model to a JSON parameter string.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssetCopier {
    /**
     * Returns true only when the renamed file is in place; any exception, including a missing
     * asset, deletes the temp file and returns false. isForceCopy only deletes the destination up
     * front; with or without it, an existing destination is replaced at the rename step.
     */
    private static boolean copyFile(AssetManager assets, String assetFileName, String destFileName, boolean isForceCopy) {
        boolean success = false;
        OutputStream out = null;
        InputStream in = null;
        File tmpFile = null;

        File destFile = new File(destFileName);

        // Asset paths are relative to the asset root, so a leading slash is dropped: "/www/a.js"
        // is opened as "www/a.js".
        if (assetFileName.length() > 0 && assetFileName.charAt(0) == '/') {
            assetFileName = assetFileName.substring(1);
        }

        try {
            if (isForceCopy && destFile.exists()) {
                destFile.delete();
            }

            in = assets.open(assetFileName);
            // Parent folders are created before writing, so a nested target such as
            // dir/www/js/a.js can be opened.
            File fileParent = destFile.getParentFile();

            if (fileParent != null && !fileParent.exists()) {
                fileParent.mkdirs();
            }

            // Writing to name.tmp beside the destination keeps a half-written copy away from the
            // destination path; a temp file left by an earlier run is removed first.
            tmpFile = new File(destFileName + ".tmp");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            tmpFile.createNewFile();
            FileOutputStream tmpFileOut = new FileOutputStream(tmpFile);
            out = tmpFileOut;

            copyStream(in, tmpFileOut);

            // Flushing and syncing the descriptor puts the bytes on storage before the rename
            // makes them visible under the destination name.
            tmpFileOut.flush();
            tmpFileOut.getFD().sync();
            tmpFileOut.close();
            // Clearing out after the close keeps the finally block from closing the stream a
            // second time; in is cleared the same way.
            out = null;

            in.close();
            in = null;
            // The old destination is deleted before renaming; if the rename then fails, the temp
            // copy is deleted too and false results, leaving no file at the destination.
            if (destFile.exists()) {
                destFile.delete();
            }
            if (!tmpFile.renameTo(destFile)) {
                tmpFile.delete();
                success = false;
            } else {
                success = true;
            }
        } catch (Exception exception) {
            // drop the partial temporary copy
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            success = false;
        } finally {
            // Only streams still open here, which happens after an exception, are closed; close
            // errors are ignored so they cannot change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioexception) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioexception) {
                }
            }
        }

        return success;
    }

    /**
     * Synchronized on the class, so two copyAssets calls never run at the same time; it uses the
     * application context's assets and never requests the early delete.
     */
    public static synchronized boolean copyAssets(Context context, String targetdir) {
        AssetManager assetManager = context.getApplicationContext().getAssets();
        return copyAssetList(assetManager, readCopyList(assetManager), targetdir, false);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; both streams stay open for the caller to
     * flush and close.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * AssetManager.list returns no names for a plain file, so an empty listing sends the path to
     * copyFile. Otherwise the directory is created and each child is copied recursively with its
     * name appended to both paths, for example www/js to dest/www/js. Any exception yields false.
     */
    private static boolean copyAssetDir(AssetManager assets, String assetDirName, String destDirName, boolean isForceCopy) {
        try {
            String assetFileNames[] = assets.list(assetDirName);

            if (assetFileNames.length == 0) {
                return copyFile(assets, assetDirName, destDirName, isForceCopy);
            }

            File destDir = new File(destDirName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            boolean success = true;
            for (int i = 0; i < assetFileNames.length; ++i) {
                // Entries with an empty name are skipped rather than copied.
                if (assetFileNames[i].equals("") || assetFileNames[i] == null) {
                    continue;
                }
                success = copyAssetDir(assets, assetDirName + "/" + assetFileNames[i], destDirName + "/" + assetFileNames[i], isForceCopy);
                // The loop stops at the first child that fails, and that false is returned.
                if (!success) {
                    break;
                }
            }

            return success;
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean copyAssetList(AssetManager assets, List targetList, String targetdir, boolean forceOverwrite) {
        boolean success = true;
        String target = null;
        for (Object targetarg : targetList) {
            target = (String) targetarg;
            success = copyAssetDir(assets, target, targetdir + "/" + target, forceOverwrite);
            if (!success) {
                break;
            }
        }
        return success;
    }

    /**
     * Returns paramStr unchanged when service_mode is "1" or "4", or when service_mode is absent
     * and mode_type is "2"; any other present service_mode still gets the hardware block. For
     * example, {"service_mode":"2"} gains a hardware_info entry holding brand and model.
     * Unparseable input or any other JSONException returns an empty string.
     */
    public static String addHardwareInfo(String paramStr) {
        try {

            JSONObject params = new JSONObject(paramStr);

            if (params.has("service_mode")) {
                String service_mode = params.getString("service_mode");
                if ("1".equals(service_mode) || "4".equals(service_mode)) {
                    return paramStr;
                }
            } else if (params.has("mode_type")) {
                String mode_type = params.getString("mode_type");
                if ("2".equals(mode_type)) {
                    return paramStr;
                }
            }

            JSONObject hardwareInfo = new JSONObject();
            hardwareInfo.put("brand", Build.BRAND);
            hardwareInfo.put("model", Build.MODEL);

            // hardware_info holds the nested object as JSON text, not as a JSON object.
            params.put("hardware_info", hardwareInfo.toString());
            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads ali_copylist.txt when it exists at the asset root, else copylist.txt. Blank lines and
     * lines starting with # after trimming are skipped; other lines are kept untrimmed. A missing
     * list file gives an empty list, and a read error keeps the lines read so far.
     */
    public static List readCopyList(AssetManager assets) {
        // 查找指定copyList
        String copyListFileName = "copylist.txt";
        List targetList = new ArrayList();
        try {
            // If listing the root fails, the default name is kept.
            String fs[] = assets.list("");
            for (int i = 0; i < fs.length; ++i)
                if (fs[i].equals("ali_copylist.txt")) {
                    copyListFileName = "ali_copylist.txt";
                    break;
                }
        } catch (IOException e) {
        }

        // 打开copyList文件
        InputStream open = null;
        try {
            open = assets.open(copyListFileName);
        } catch (IOException exception) {
            return targetList;
        }

        // 读列表
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(open));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("#") || line.trim().isEmpty()) {
                    continue;
                } else {
                    targetList.add(line);
                }
            }
        } catch (IOException exception) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioexception) {
                }
            }
        }

        return targetList;
    }
}
