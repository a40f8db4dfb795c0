/*
 * Reads all text from the FileReader given at construction and returns it as one string.
 */
package com.velrolia.AutoTest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FileReadutils {
    private FileReader fileReader;
    private   char[] buf= new char[1024 * 800];
    private  int count = 0;
    private  int pos = 0;
    public ArrayList<String> mList= new ArrayList<>();

  public FileReadutils(FileReader fileReader) {
      this.fileReader = fileReader;

  }

    public String read(){
        StringBuilder sb = new StringBuilder();
        String lineStr = null;
        BufferedReader  bufReader=new BufferedReader(fileReader);
        try {
            // Each line, including the last, is followed by "\r\n", so every line ending becomes
            // CRLF; on IOException the text read so far is returned.
            while((lineStr=bufReader.readLine())!=null) {
                sb.append(lineStr);
                sb.append("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(sb);

    }





}
