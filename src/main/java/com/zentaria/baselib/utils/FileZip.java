/*
 * Writes files to disk from Base64 text decoded by BASE64Decoder or from the entries of a zip
 * archive. Both methods first create the target directory if it is missing. unzip copies every
 * non-directory entry into one fixed output file, so when there are several entries, the last one
 * wins.
 */
package com.zentaria.baselib.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileZip {

    public static String TAG="FileZip";

    //将Base64字符串解码后写入文件
    public static void saveBase64File(String content, String root, String path) throws FileNotFoundException, IOException {
        FileOutputStream fout = null;
        BufferedOutputStream bos = null;
        try {
            File f=new File(root);
            if (!f.exists()){
                f.mkdirs();
            }
            File file= new File(root,path);
            fout = new FileOutputStream(file);
            bos = new BufferedOutputStream(fout);
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] bytes = decoder.decodeBuffer(content);
            bos.write(bytes);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            if (bos != null) {
                try {
                    // Closing bos also closes fout; the second close matters only when bos was
                    // never created.
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    public static void unzip(String zipFilePath, String descFileDir,String descFileName) throws IOException {
        Log.i(TAG, "开始解压的文件： "+zipFilePath+ "\n解压的目标路径："+descFileDir);
        // 新目录不存在时要先创建新目录
        File file = new File(descFileDir);
        if (!file.exists()) {
           file.mkdirs();
        }

        FileInputStream fis = new FileInputStream(zipFilePath);
        ZipInputStream zis = new ZipInputStream(fis);
        // 遍历全部入口项的迭代器，取得下一条项就指向下一条
        ZipEntry entry = zis.getNextEntry();
        int size = 0;
        // 10,485,760 bytes, allocated once and reused for every entry.
        byte[] buffer = new byte[1048576*10];
        while(entry!=null){
            Log.i(TAG, "解压文件 入口 1： "+entry);
            if(!entry.isDirectory()){ //非文件夹
                String entryName = entry.getName();
                Log.i(TAG, "解压文件 原来 文件的位置： "+entryName);
                //截取zip文件的name
                entryName =entryName.substring(entryName.lastIndexOf("/")+1);
                Log.i(TAG, "解压文件 的名字： "+entryName);
                //创建一个输出流 等待输入保存
                File resultFile=new File(descFileDir+File.separator+descFileName);
                // createNewFile returns false for an existing file, but FileOutputStream truncates
                // it, so each entry replaces the previous content.
                resultFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(resultFile);
                // read returns -1 at the end of the current entry, which ends the copy before
                // getNextEntry moves on.
                while((size=zis.read(buffer))>0) {
                    fos.write(buffer, 0, size);
                }
                fos.close();
            }
            entry = zis.getNextEntry();
            Log.i(TAG, "解压文件 入口 2： "+entry);
        }
        zis.close();
        Log.i(TAG, "解压完成");
    }
}
