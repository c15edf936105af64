/*
 * Prepares folders, Dolphin.ini files and Sys data under the app's private files directory, and
 * reports whether that preparation reached its end. ensureSysFiles is the entry point: it creates
 * a fixed set of folders, then passes each of six Dolphin.ini locations through
 * updateOrWriteDolphinIni, which writes defaults or forces five Core keys to fixed values. When
 * the Shaders folder under system/dolphin-emu/Sys is missing or empty, it copies Sys data from
 * shared storage and unpacks an external zip. On every call it also unpacks any of three bundled
 * asset zips; both kinds of zip go through extractZipStreamToSystem.
 */
package com.evneza.app.emulator;

import da.FileSync;

import java.util.List;

public final class DolphinSysManager {
    private static final String TAG = "DolphinSysManager";
    /**
     * Single shared instance; the private constructor blocks other instances, so the synchronized
     * method locks on this one object across the app.
     */
    public static final DolphinSysManager INSTANCE = new DolphinSysManager();

    private DolphinSysManager() {
    }

    /**
     * Default ini contents, written whole when a file is missing, empty or fails to update;
     * updateOrWriteDolphinIni forces the same five keys to these same values in existing files.
     */
    private static final String DOLPHIN_INI_CONTENT =
            "[Core]\n"
            + "CPUThread = False\n"
            + "Fastmem = False\n"
            + "MMU = False\n"
            + "DSPHLE = True\n"
            + "SyncGPU = True\n";

    /**
     * Returns true when the steps reach the end. The ini updates, the external copies and the
     * asset extraction each catch their own exceptions and only log them, so a failure there still
     * yields true. synchronized keeps two callers from creating and extracting into the same
     * folders at once.
     */
    public final synchronized boolean ensureSysFiles(android.content.Context context) {
        try {
            java.io.File filesDir = context.getFilesDir();
            // All emulator data lives under filesDir/system; the later folder paths and the
            // extraction target are built from this root.
            java.io.File sysztomRoot = new java.io.File(filesDir, "system");
            if (!sysztomRoot.exists()) {
                sysztomRoot.mkdirs();
            }

            // Saves folder
            java.io.File privateDir = new java.io.File(filesDir, "saves");
            if (!privateDir.exists()) {
                privateDir.mkdirs();
            }

            // Ensure directory structure in internal storage
            String[] dirsToCreate = new String[] {
                new java.io.File(sysztomRoot, "dolphin-emu").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/Sys").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/Sys/GC").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/Sys/GC/USA").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/Sys/GC/EUR").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/Sys/GC/JAP").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User/Config").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User/GC").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User/Dump").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User/Load").toString(),
                new java.io.File(sysztomRoot, "dolphin-emu/User/ResourcePacks").toString(),
                new java.io.File(sysztomRoot, "Sys").toString(),
                new java.io.File(sysztomRoot, "Sys/GC").toString(),
                new java.io.File(sysztomRoot, "User").toString(),
                new java.io.File(sysztomRoot, "User/Config").toString(),
                new java.io.File(privateDir, "User").toString(),
                new java.io.File(privateDir, "User/Config").toString(),
                new java.io.File(privateDir, "User/GC").toString(),
                new java.io.File(privateDir, "dolphin-emu").toString(),
                new java.io.File(privateDir, "dolphin-emu/Sys").toString(),
                new java.io.File(privateDir, "dolphin-emu/Sys/GC").toString(),
                new java.io.File(privateDir, "dolphin-emu/User").toString(),
                new java.io.File(privateDir, "dolphin-emu/User/Config").toString(),
                new java.io.File(privateDir, "dolphin-emu/User/GC").toString()
            };

            // mkdirs also creates missing parents, so the order of entries in the array does not
            // matter.
            for (String path : dirsToCreate) {
                java.io.File dir = new java.io.File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }

            // Create/Update Dolphin.ini with crash-fix settings in all potential locations
            String[] configPaths = new String[] {
                new java.io.File(sysztomRoot, "dolphin-emu/User/Config/Dolphin.ini").toString(),
                new java.io.File(sysztomRoot, "User/Config/Dolphin.ini").toString(),
                new java.io.File(privateDir, "User/Config/Dolphin.ini").toString(),
                new java.io.File(privateDir, "dolphin-emu/User/Config/Dolphin.ini").toString(),
                new java.io.File(filesDir, "dolphin-emu/User/Config/Dolphin.ini").toString(),
                new java.io.File(filesDir, "User/Config/Dolphin.ini").toString()
            };

            // The last two paths sit directly under filesDir and have no entry in dirsToCreate;
            // updateOrWriteDolphinIni creates their parent folders itself.
            for (String path : configPaths) {
                java.io.File configFile = new java.io.File(path);
                updateOrWriteDolphinIni(configFile);
            }

            // Sync Sys from external storage if the shaders are missing
            java.io.File dolphinSysDir = new java.io.File(sysztomRoot, "dolphin-emu/Sys");
            java.io.File dolphinShaders = new java.io.File(dolphinSysDir, "Shaders");
            // Extraction is needed unless Shaders exists and lists at least one entry; list()
            // returns null when the path is not a directory or cannot be read, which counts as
            // empty too.
            boolean needsExtraction = true;
            if (dolphinShaders.exists()) {
                String[] shaderFiles = dolphinShaders.list();
                needsExtraction = shaderFiles == null || shaderFiles.length == 0;
            }
            
            if (needsExtraction) {
                // Each source has its own try, so a failure reading the shared-storage folder
                // still lets the zip fallback run; both run when needed, and files from the zip
                // overwrite any same-named files just synced.
                try {
                    java.io.File extStorage = android.os.Environment.getExternalStorageDirectory();
                    java.io.File extDolphinSysDir = new java.io.File(extStorage, "Download/Evneza/system/dolphin-emu/Sys");
                    
                    if (extDolphinSysDir.exists() && extDolphinSysDir.isDirectory()) {
                        // Copies from the shared Download/Evneza folder into the private Sys
                        // folder; how the copy is done is up to FileSync.syncDirectory.
                        FileSync.syncDirectory(extDolphinSysDir, dolphinSysDir);
                        android.util.Log.i(TAG, "Synchronized Dolphin Sys from external storage to " + dolphinSysDir.getAbsolutePath());
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "External Sys sync skipped: " + e.getMessage());
                }

                // 3b. Check for external Dolphin zip fallback
                try {
                    java.io.File extStorage = android.os.Environment.getExternalStorageDirectory();
                    java.io.File extZipFile = new java.io.File(extStorage, "Download/Evneza/system/dolphin-emu.zip");
                    if (extZipFile.exists()) {
                        // Nested finally blocks close the zip stream first, then the file stream,
                        // so the file handle is released even if extraction throws.
                        java.io.FileInputStream fis = new java.io.FileInputStream(extZipFile);
                        try {
                            java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(fis));
                            try {
                                // The zip is unpacked into the system root, not the Sys folder;
                                // extractZipStreamToSystem adds the dolphin-emu prefix where
                                // entries lack it.
                                extractZipStreamToSystem(zipIn, sysztomRoot);
                            } finally {
                                zipIn.close();
                            }
                        } finally {
                            fis.close();
                        }
                        android.util.Log.i(TAG, "Extracted Dolphin Sys from external zip");
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "External zip extraction skipped: " + e.getMessage());
                }
            }

            // Extract bundled asset archives if present
            extractAssetsIfPresent(context, sysztomRoot);

            android.util.Log.i(TAG, "Dolphin Sys directory structure and safe crash-proof configuration verified successfully");
            return true;

        } catch (Exception e) {
            android.util.Log.e(TAG, "Error ensuring Dolphin sys files: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Keeps an existing file's other settings and rewrites it only when a forced key changed. Each
     * key follows the same three-way pattern: replace existing lines, else insert after a [Core]
     * header, else leave the key absent.
     */
    private final void updateOrWriteDolphinIni(java.io.File iniFile) {
        try {
            java.io.File parent = iniFile.getParentFile();
            if (parent != null) {
                // Needed because some config paths have no pre-created folders.
                parent.mkdirs();
            }
            // An empty file is treated as missing, so a zero-byte Dolphin.ini gets the full
            // default block.
            if (!iniFile.exists() || iniFile.length() == 0L) {
                r9.Io.writeText(iniFile, DOLPHIN_INI_CONTENT);
                android.util.Log.i(TAG, "Created Dolphin config at " + iniFile.getAbsolutePath());
                return;
            }

            String content = r9.Io.readText(iniFile);
            java.util.regex.Pattern pattern;
            boolean modified = false;

            // Ensure Fastmem = False
            pattern = java.util.regex.Pattern.compile("(?i)^\\s*Fastmem\\s*=.*$", java.util.regex.Pattern.MULTILINE);
            if (pattern.matcher(content).find()) {
                String newContent = pattern.matcher(content).replaceAll("Fastmem = False");
                // If the line already reads exactly "Fastmem = False", replaceAll returns equal
                // text and modified stays false, so an unchanged file is not written back.
                if (!r9.Checks.areEqual(newContent, content)) {
                    content = newContent;
                    modified = true;
                }
            } else if (ma.Texts.contains(content, "[Core]", true)) {
                // Only reached when no Fastmem line exists. The key is inserted right after each
                // [Core] header, and the case-insensitive match writes the header back as
                // "[Core]", so "[core]" becomes "[Core]\nFastmem = False". With no [Core] header,
                // the key is not added.
                content = java.util.regex.Pattern.compile("(?i)\\[Core\\]").matcher(content).replaceAll("[Core]\nFastmem = False");
                modified = true;
            }

            // Ensure CPUThread = False
            pattern = java.util.regex.Pattern.compile("(?i)^\\s*CPUThread\\s*=.*$", java.util.regex.Pattern.MULTILINE);
            if (pattern.matcher(content).find()) {
                String newContent = pattern.matcher(content).replaceAll("CPUThread = False");
                if (!r9.Checks.areEqual(newContent, content)) {
                    content = newContent;
                    modified = true;
                }
            } else if (ma.Texts.contains(content, "[Core]", true)) {
                content = java.util.regex.Pattern.compile("(?i)\\[Core\\]").matcher(content).replaceAll("[Core]\nCPUThread = False");
                modified = true;
            }

            // Ensure MMU = False
            pattern = java.util.regex.Pattern.compile("(?i)^\\s*MMU\\s*=.*$", java.util.regex.Pattern.MULTILINE);
            if (pattern.matcher(content).find()) {
                String newContent = pattern.matcher(content).replaceAll("MMU = False");
                if (!r9.Checks.areEqual(newContent, content)) {
                    content = newContent;
                    modified = true;
                }
            } else if (ma.Texts.contains(content, "[Core]", true)) {
                content = java.util.regex.Pattern.compile("(?i)\\[Core\\]").matcher(content).replaceAll("[Core]\nMMU = False");
                modified = true;
            }

            // Ensure DSPHLE = True
            pattern = java.util.regex.Pattern.compile("(?i)^\\s*DSPHLE\\s*=.*$", java.util.regex.Pattern.MULTILINE);
            if (pattern.matcher(content).find()) {
                String newContent = pattern.matcher(content).replaceAll("DSPHLE = True");
                if (!r9.Checks.areEqual(newContent, content)) {
                    content = newContent;
                    modified = true;
                }
            } else if (ma.Texts.contains(content, "[Core]", true)) {
                content = java.util.regex.Pattern.compile("(?i)\\[Core\\]").matcher(content).replaceAll("[Core]\nDSPHLE = True");
                modified = true;
            }

            // Ensure SyncGPU = True
            pattern = java.util.regex.Pattern.compile("(?i)^\\s*SyncGPU\\s*=.*$", java.util.regex.Pattern.MULTILINE);
            if (pattern.matcher(content).find()) {
                String newContent = pattern.matcher(content).replaceAll("SyncGPU = True");
                if (!r9.Checks.areEqual(newContent, content)) {
                    content = newContent;
                    modified = true;
                }
            } else if (ma.Texts.contains(content, "[Core]", true)) {
                content = java.util.regex.Pattern.compile("(?i)\\[Core\\]").matcher(content).replaceAll("[Core]\nSyncGPU = True");
                modified = true;
            }

            // One write covers all five keys, so apart from the fallback below, the file is
            // written at most once per call.
            if (modified) {
                r9.Io.writeText(iniFile, content);
                android.util.Log.i(TAG, "Updated existing Dolphin config with crash-fix settings at " + iniFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any read, regex or write failure replaces the whole file with the defaults,
            // discarding its other settings; a failure of that write is swallowed, so one bad path
            // does not stop the other config paths.
            android.util.Log.e(TAG, "Failed to update Dolphin config at " + iniFile.getAbsolutePath() + ", rewriting with defaults", e);
            try {
                r9.Io.writeText(iniFile, DOLPHIN_INI_CONTENT);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes each entry under sysztomRoot, prefixing names that lack a leading dolphin-emu folder
     * so that archives packed with or without that folder land in the same place. For example,
     * "Sys/GC/font.bin" becomes root/dolphin-emu/Sys/GC/font.bin, while "dolphin-emu/Sys/x" is
     * kept as is. IOException goes to the callers, which catch it.
     */
    private final void extractZipStreamToSystem(java.util.zip.ZipInputStream zipIn, java.io.File sysztomRoot) throws java.io.IOException {
        // The trailing separator makes the prefix check exact: with root /data/files/system, an
        // entry resolving to /data/files/system2/x does not start with "/data/files/system/" and
        // is skipped.
        String rootPath = sysztomRoot.getCanonicalPath() + java.io.File.separator;
        java.util.zip.ZipEntry entry = zipIn.getNextEntry();
        while (entry != null) {
            String fileName = entry.getName();
            String rawName = fileName.startsWith("dolphin-emu/") || fileName.startsWith("dolphin-emu\\") ? fileName : "dolphin-emu/" + fileName;
            java.io.File newFile = new java.io.File(sysztomRoot, rawName);
            // Skip entries that would resolve outside the target directory
            if (newFile.getCanonicalPath().startsWith(rootPath)) {
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    java.io.File parent = newFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // FileOutputStream truncates an existing file, so entries replace files left
                    // by earlier syncs or archives; a failure partway through an archive leaves
                    // the files already written.
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(newFile);
                    try {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one entry.
                        while ((bytesRead = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        fos.close();
                    }
                }
            }
            // Skipped entries are still closed and passed over, so one rejected name does not stop
            // the rest of the archive.
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
    }

    private final void extractAssetsIfPresent(android.content.Context context, java.io.File sysztomRoot) {
        // Tried in this order; a later archive overwrites same-named files from an earlier one.
        List<String> assetNames = r9.Io.asList(new String[]{"dolphin-emu.zip", "dolphin_sys.zip", "sys.zip"});
        for (String name : assetNames) {
            try {
                
            // open throws when the asset is absent, and the catch below moves on to the next name,
            // so any subset of the three may exist.
            java.io.InputStream inputStream = context.getAssets().open(name);
            try {
                java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(inputStream));
                try {
                    extractZipStreamToSystem(zipIn, sysztomRoot);
                } finally {
                    zipIn.close();
                }
                android.util.Log.i(TAG, "Extracted Dolphin assets from " + name + " into " + sysztomRoot.getAbsolutePath());
            } finally {
                inputStream.close();
            }
            } catch (Exception assetEx) {
                // Skip assets that are missing or unreadable
            }
        }
    }
}
