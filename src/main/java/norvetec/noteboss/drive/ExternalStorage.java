/*
 * Saves a note body as a text file in a directory on shared external storage and registers it with
 * the media store, along with helpers for storage permissions, URI display names and extensions.
 * saveTextFile derives a short file name and asks createFilePath for a full path; createFilePath
 * also checks the write permission and prepares the directory. saveTextFile then retries with
 * numbered suffixes until the path is free, writes the encoded bytes and inserts a MediaStore row.
 * When a permission is missing, the request is only started and the save returns null, so callers
 * must retry after the user answers.
 */
package norvetec.noteboss.drive;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorage {

    final private static  String TAG = ExternalStorage.class.getSimpleName();
    /**
     * These arrays are handed to requestPermissions: the read array by hasReadStoragePermission
     * and the write array by createFilePath.
     */
    public static final String[] readPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static final String[] writePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static Map<String, Object> saveTextFile(Activity activity,
                                                   String fileName, String body, String dirName, String charSet) {
        return saveTextFile(activity, fileName, body, dirName, charSet, false);
    }

    /**
     * Returns a map with file_name (without extension), path and uri. It returns null when the
     * permission is not yet granted, the path cannot be built or writing fails. uri is null when
     * createNomediaFile is set.
     */
    public static Map<String, Object> saveTextFile(Activity activity,
                   String fileName, String body, String dirName, String charSet, boolean createNomediaFile) {
        String writeFileName = fileName;
        String path;

        // When no name is given, the body becomes the name: newlines and characters that common
        // file systems reject are removed, and ASCII or full-width spaces become underscores, so
        // the body "Hi there" followed by a newline and "list" gives "Hi_therelist".
        if ("".equals(writeFileName)) {
            writeFileName = body.replace("\n", "");
            writeFileName = writeFileName.replace("\\", "");
            writeFileName = writeFileName.replace("¥", "");
            writeFileName = writeFileName.replace("/", "");
            writeFileName = writeFileName.replace(":", "");
            writeFileName = writeFileName.replace("*", "");
            writeFileName = writeFileName.replace("?", "");
            writeFileName = writeFileName.replace("\"", "");
            writeFileName = writeFileName.replace("<", "");
            writeFileName = writeFileName.replace(">", "");
            writeFileName = writeFileName.replace("|", "");
            writeFileName = writeFileName.replace(" ", "_");
            writeFileName = writeFileName.replace("　", "_");
        }

        // 15文字以内に制限
        int fileNameLength = writeFileName.length();
        // Truncation happens before suffixing, so a name can grow to 20 characters once a suffix
        // such as _0001 is added.
        if (15 < fileNameLength) {
            writeFileName = writeFileName.substring(0, 15);
        }
        if ("".equals(writeFileName)) { //ファイル名が空の場合
            // Reached for an empty body, or for a body made only of removed characters.
            writeFileName = "notitle";
        }
        String baseFileName = writeFileName;
        String digitsString = "0";
        // Tries name, then name_0001, name_0002 and so on; the counter is zero-padded to four
        // digits and past 9999 it simply grows, as in name_10000. createFilePath runs again on
        // every pass, repeating its permission check and, with createNomediaFile, its directory
        // clearing.
        while (true) {
            path = createFilePath(activity, dirName, writeFileName, "text/plain", createNomediaFile);
            if (path == null) {
                return null;
            }
            // ファイルが存在しているかチェック
            File file = new File(path);
            boolean exist = file.exists();
            if (exist) {
                digitsString = Integer.toString(Integer.parseInt(digitsString) + 1);
                if (1 == digitsString.length()) {
                    digitsString = "000" + digitsString;
                } else if (2 == digitsString.length()) {
                    digitsString = "00" + digitsString;
                } else if (3 == digitsString.length()) {
                    digitsString = "0" + digitsString;
                }
                writeFileName = baseFileName + "_" + digitsString;
            } else {
                break;
            }
        }

        boolean success = writeStringToFile(path, body, charSet);
        if (success) {
            Uri createdRow = null;
            // Files saved with createNomediaFile are kept out of the media store.
            if (!createNomediaFile) {
                createdRow = insertContentResolver(activity, writeFileName, "text/plain", path);
            }
            Log.d(TAG, "writeFileToExternalStorage: uri: " + createdRow);
            Map<String, Object> map = new HashMap<>();
            map.put("file_name", writeFileName);
            map.put("path", path);
            map.put("uri", createdRow);
            return map;
        }

        return null;
    }

    /**
     * Builds directory plus name plus extension under external storage, or returns null. It first
     * checks WRITE_EXTERNAL_STORAGE, and if that check started a request nothing else happens. The
     * directory is created with mkdir, so only its last level can be new. When the directory
     * already exists and deleteAllFiles is set, each entry in it is deleted or, failing that,
     * marked with deleteOnExit.
     */
    private static String createFilePath(Activity activity,
                         String dirName, String fileName, String mime_type, boolean deleteAllFiles) {
        String result = null;

        boolean requested = requestPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, writePermissions, 2702);
        if (!requested) {
            if (activity == null) {
                return result;
            }
            if (dirName == null || "".equals(dirName)) {
                return result;
            }
            if (fileName == null || "".equals(fileName)) {
                return result;
            }
            String fileNameExtension = "";
            // Only an empty mime type is rejected; unknown types get no extension.
            if ("".equals(mime_type)) {
                return result;
            } else if ("image/jpeg".equals(mime_type)) {
                fileNameExtension = ".jpg";
            } else if ("text/plain".equals(mime_type)) {
                fileNameExtension = ".txt";
            }
            fileName = fileName + fileNameExtension;

            // dirName is joined without a separator, so it needs its own leading slash, for
            // example "/notes".
            String dirPath = Environment.getExternalStorageDirectory() + dirName;
            File file = new File(dirPath);
            try {
                if (!file.exists()) {
                    file.mkdir();
                } else if (deleteAllFiles) {
                    File[] files = file.listFiles();
                    Log.d(TAG, "createExternalStoragePath: files.length: " + files.length);
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].exists()) {
                            if (!files[i].delete()) {
                                files[i].deleteOnExit();
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return null;
            }

            // ファイル名が割り振られたパスを作成
            result = file.getAbsolutePath() + "/" + fileName;
        }
        return result;
    }

    /**
     * Drops everything from the last dot: "a.b.txt" gives "a.b", ".txt" gives an empty string, and
     * a name without a dot comes back unchanged.
     */
    public static String stripExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = filename.lastIndexOf(".");
        if (index >= 0) {
            filename = filename.substring(0, index);
        }
        return filename;
    }

    /**
     * Registers the written file by its absolute path in the DATA column; only text/plain is
     * inserted, and any other type returns null.
     */
    private static Uri insertContentResolver(Activity activity,
                               String writeFileName, String mime_type, String path) {
        if ("text/plain".equals(mime_type)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.TITLE, writeFileName);
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mime_type);
            values.put(MediaStore.Files.FileColumns.DATA, path);
            Uri createdRow = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            Log.d(TAG, "insertContentResolver: createdRow: " + createdRow);
            return createdRow;
        }
        return null;
    }

    /**
     * True when the permission is already granted. Otherwise a request with code 2701 is started
     * and false comes back at once, so the outcome must be taken from the activity's permission
     * callback.
     */
    public static boolean hasReadStoragePermission(Activity activity) {
        return !requestPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE, readPermissions, 2701);
    }

    // Returns true when the permission is missing and has been requested
    private static boolean requestPermission(Activity activity, String permission, String[] permissions, int requestCode) {
        boolean requested = false;
        if (ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED) {
            requested = true;
            // The request is asynchronous; the answer arrives in the activity's
            // onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(activity,
                    permissions,
                    requestCode);
        }
        return requested;
    }

    /**
     * Gives the display name for content URIs and the last path segment for file URIs. Returns
     * null for a null URI, a URI without a scheme, another scheme, or an empty cursor.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri != null && uri.getScheme() != null) {
            switch (uri.getScheme()) {
                case "content": {
                    final String[] PROJECTION = {
                            MediaStore.Images.Media.DISPLAY_NAME,
                    };
                    final Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                    try {
                        // Only the first row is read; a missing DISPLAY_NAME column makes
                        // getColumnIndexOrThrow throw.
                        if (cursor != null && cursor.moveToFirst()) {
                            result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                }
                case "file": {
                    File file = new File(uri.getPath());
                    result = file.getName();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Encodes body with charSet and replaces any existing content; an unknown charset or an I/O
     * error is printed and gives false.
     */
    private static boolean writeStringToFile(String path, String body, String charSet) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(body.getBytes(charSet));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
