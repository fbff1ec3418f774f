/*
 * Wraps file-system and asset access behind path-string methods that report failure through return
 * values instead of exceptions. Most methods first resolve the path to an absolute one and then
 * delegate to FileUtils or FileUtils2. Asset reads go through the application context captured at
 * construction. Line removal streams the file into a sibling temporary file and then copies that
 * back over the original.
 */
package app.bridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.gibb.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.List;

public class FileHelper extends BaseFileHelper {

    /**
     * Taken from App when the helper is created, so App must hold its context before construction;
     * only the asset reads use it.
     */
    private Context context = App.getContext();

    private FileHelperSupport helper = new FileHelperSupport();


    /**
     * Returns false for a null or empty path and for any exception from the tree deletion, and
     * true otherwise.
     */
    public boolean deleteRecursively(String path) {
        if(path == null || TextUtils.isEmpty(path)) return false;
        try {
            FileUtils2.deleteTree(new File(path));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public String absolutePath(String pathUrl) {
        return new File(pathUrl).getAbsolutePath();
    }

    // Reads the file at pathUrl using the given charset
    public String resolveChild(String pathUrl, String charset) {
        return FileUtils.readText(absolutePath(pathUrl), charset);
    }

    public boolean deleteFile(String pathUrl) {
        return FileUtils.removeFile(absolutePath(pathUrl));
    }
    public boolean exists(String pathUrl) {
        return FileUtils.fileExists(absolutePath(pathUrl));
    }
    public void ensureDir(String pathUrl){
        if(pathUrl == null || TextUtils.isEmpty(pathUrl)) return ;
        new File(pathUrl).mkdirs();
    }

    public boolean copyFile(String pathUrl, String toPathUrl) {
        return FileUtils.copy(absolutePath(pathUrl), absolutePath(toPathUrl));
    }

    /**
     * Unlike most methods here, the path is passed on without resolving it to an absolute path; a
     * null or empty path yields null.
     */
    public List<String> readLines(String pathUrl) {
        if(pathUrl == null || TextUtils.isEmpty(pathUrl)) return null;
        return FileUtils.readAllLines(pathUrl);
    }

    /**
     * Any exception from the UTF-8 read is swallowed, so a null result covers read failures as
     * well as whatever resolveChild itself returns.
     */
    public String readFile(String pathUrl) {
        try {
            return resolveChild(pathUrl, "utf-8");
        } catch (Exception e) {

        }
        return null;
    }

    public String readFirstLines(String pathUrl, int maxLines){
        if(pathUrl == null || TextUtils.isEmpty(pathUrl)) return null;
        return  FileUtils.readHead(pathUrl, maxLines);
    }

    public boolean writeFile(String content, String filePath) {
        try {
            FileUtils.writeText(filePath, content, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * An IOException while opening or reading the asset yields an empty string, so callers cannot
     * tell a missing asset from an empty one.
     */
    public String readAssetWithCharset(String assetFileName, String charset) {
        try {
            InputStream in = context.getAssets().open(assetFileName);
            return FileUtils.readStream(in, charset);
        } catch (IOException e) {
        }
        return "";
    }

    public String readAssetUtf8(String assetFileName) {
        return readAssetWithCharset(assetFileName, "UTF-8");
    }

    /**
     * Null or empty data is rejected, and a trailing newline is added when it is missing, so
     * writeLine("a") and writeLine("a\n") append the same text.
     */
    public boolean writeLine(String data, String pathUrl) {
        if(data == null || "".equalsIgnoreCase(data)) return false;
        if (!data.endsWith("\n")) {
            data += "\n";
        }
        try {
            FileUtils.appendText(pathUrl, data, "utf-8");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 移除文件中的行数据(行号等于lineNo的行, 以及lineNoStr非空时包含lineNoStr的行)
     */
    public boolean removeLines(String pathUrl, int lineNo, String lineNoStr) {
        // The first pass streams the file into a sibling with a .tmp suffix, skipping the 1-based
        // line equal to lineNo and every line containing lineNoStr. The second pass copies the
        // temp file back over the original. With lineNo 2 and lineNoStr "x", the lines a, b, cx, d
        // become a, d. A lineNo below 1 matches no line.
        File resultFile = new File(pathUrl);
        File out = new File(resultFile.getParentFile(), resultFile.getName() + ".tmp");
        BufferedWriter bufferedWriter = null;
        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream outputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(resultFile);
            // No charset is given, so the platform default is used for both reading and writing.
            inputStreamReader = new InputStreamReader(fileInputStream);
            br = new BufferedReader(inputStreamReader);
            String line;
            outputStream = new FileOutputStream(out);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            int lineNoIndex = 0;
            while ((line = br.readLine()) != null) {
                lineNoIndex ++;
                if(lineNo == lineNoIndex){//跳过行
                    continue;
                }else if(!TextUtils.isEmpty(lineNoStr) && line.contains(lineNoStr)){
                    continue;
                }
                // readLine strips the original terminator, so every kept line is rewritten ending
                // in \n, including the last one.
                bufferedWriter.write(line + "\n");//写入操作
                bufferedWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The temp file is removed on failure, so the original stays untouched.
            out.delete();
            return false;
        } finally {
            FileUtils2.closeQuietly(fileInputStream);
            FileUtils2.closeQuietly(outputStream);
            FileUtils2.closeQuietly(inputStreamReader);
            FileUtils2.closeQuietly(outputStreamWriter);
            FileUtils2.closeQuietly(br);
            FileUtils2.closeQuietly(bufferedWriter);
        }
        //接下来将临时文件拷贝到file文件上
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // Opening the output stream truncates the original before the copy starts.
            destination = new FileOutputStream(resultFile).getChannel();
            source = new FileInputStream(out).getChannel();
            source.transferTo(0, source.size(), destination);
            out.delete();
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils2.closeQuietly(source);
            FileUtils2.closeQuietly(destination);
        }
        return true;
    }
}
