/*
 * Reads an input stream to its end and returns the text as one String.
 */
package com.velrotra.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {
    public  static String inputSteam2String(InputStream inputStream){
        BufferedReader reader = new BufferedReader((new InputStreamReader(inputStream)));
        StringBuffer sb  = new StringBuffer();
        String line ;
        try {
            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line =reader.readLine())!= null){
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                // The stream is closed even after a read error, and whatever text was read before
                // the error is still returned.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();

    }
}
