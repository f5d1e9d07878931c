/*
 * File helpers that write a byte array to a path, read a file or stream into a string, close
 * streams while printing close errors, and unpack a zip into a folder while posting progress on
 * RxBus. The write and read helpers print failures and return false or "" instead of throwing,
 * while unZipFolder lets errors reach its caller.
 */
package online.dorrenia.ngame.utils;

import android.util.Log;

import com.hwangjr.rxbus.RxBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import online.dorrenia.ngame.BusEvent;

public class FileUtils {

    public static boolean writeFile(byte[] content, String outputPath){
        FileOutputStream fos = null;
        try {
            File f = new File(outputPath);
            // Creates missing parent folders. A bare file name has no parent, and the resulting
            // exception is caught, so the method returns false.
            f.getParentFile().mkdirs();

            fos = new FileOutputStream(f);
            fos.write(content);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            closeOutputStream(fos);
        }

        return false;
    }

    public static String readFileToString(File file){
        try{
            // The stream is closed by readInputStreamToString; a missing file returns "".
            FileInputStream fis = new FileInputStream(file);
            return readInputStreamToString(fis);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static String readFileToString(String filePath){
        return readFileToString(new File(filePath));
    }

    public static String readInputStreamToString(InputStream in){
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        try{

            // With no charset given, the reader uses the platform default, which is UTF-8 on
            // Android.
            inputStreamReader = new InputStreamReader(in);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line = "";

            int lineCount = 0;
            while((line = bufferedReader.readLine()) != null){
                // Lines are joined with \n and no trailing newline, so "a\r\nb\n" reads back as
                // "a\nb".
                if(lineCount != 0) sb.append("\n");
                sb.append(line);
                lineCount ++;
            }

            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            closeInputStreamReader(inputStreamReader);
            // Closing the reader already closes in; the second close also covers a failure before
            // the reader was built.
            closeInputStream(in);
        }
        return "";
    }

    /**
     * Closes a stream if it is not null and prints any IOException instead of throwing it, so
     * calling it in a finally block does not replace the original error; the two helpers below
     * follow the same pattern.
     */
    public static void closeOutputStream(OutputStream os){
        if(os != null){
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeInputStream(InputStream is){
        if(is != null){
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeInputStreamReader(InputStreamReader isr){
        if(isr != null){
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param zipFileString   :压缩包文件路径
     * @param extractFolder   : 解压后文件的存放文件夹路径
     */
    public static void unZipFolder(String zipFileString, String extractFolder) throws Exception {
        FileInputStream fileInputStream = new FileInputStream(zipFileString);
        ZipInputStream inZip = new ZipInputStream(fileInputStream);
        ZipEntry zipEntry;
        String szName;
        try {
            // total is the zip's size on disk, and each file entry adds its compressed size, so
            // the last file ends close to 100. E.g. entries of 300 and 700 bytes in an 1100-byte
            // zip post 27, then 90.
            long total = fileInputStream.getChannel().size(), current = 0;
            // The trailing separator keeps a sibling such as "/data/ext2" from matching the root
            // "/data/ext".
            String targetRoot = new File(extractFolder).getCanonicalPath() + File.separator;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(extractFolder + File.separator + szName);
                    folder.mkdirs();
                } else {
                    current += zipEntry.getCompressedSize();
                    RxBus.get().post(BusEvent.DOWNLOAD_PROGRESS, (int)((float)current/total * 100));
                    Log.e("unzip", extractFolder + File.separator + szName);
                    File file = new File(extractFolder + File.separator + szName);
                    // 跳过会解压到目标文件夹之外的条目
                    if (!file.getCanonicalPath().startsWith(targetRoot)) {
                        // The skipped entry's bytes stay unread; getNextEntry moves past them.
                        continue;
                    }
                    // Existing files are not removed first; opening the FileOutputStream truncates
                    // them, so extraction overwrites them in place.
                    if (!file.exists()) {
                        Log.e("unzip", "Create the file:" + extractFolder + File.separator + szName);
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    // 获取文件的输出流
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // inZip.read returns -1 at the end of the current entry, not the end of
                        // the zip, so the loop copies exactly one file.
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    } finally {
                        closeOutputStream(out);
                    }
                }
            }
        } finally {
            // Closing inZip also closes fileInputStream; closing it again does no harm.
            closeInputStream(inZip);
            closeInputStream(fileInputStream);
        }
    }
}
