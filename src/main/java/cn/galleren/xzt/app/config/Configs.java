/*
 * Builds upload file names of the form underscore, millisecond time, ".jpg", reads the seconds
 * back out of such names, and holds two shared mutable flags.
 */
package cn.galleren.xzt.app.config;

/**
 * 系统配置类
 */
public class Configs {


    public static final String KeyName = "Activity";

    /**
     * 七牛云获取文件路径
     */
    public static String getQiNiuPathFileName() {
        StringBuilder builder = new StringBuilder();
        String nowTimeDay = "_"+System.currentTimeMillis()+".jpg";
        return builder.append(nowTimeDay).toString();
    }


    /**
     * 获取系统当前时间戳，精确到秒
     */
    public static long getSystemCurrentTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 获取系统当前时间戳，精确到毫秒
     */
    public static long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }


    public static  String  getFileName (String msg){
        return "_" + msg;
    }

    public static long getsTime(String fileName) {
        long timeStamp;
        String stamp = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length());
        // For "_1234567890123.jpg" the stamp is "1234567890123.jpg"; the dot sits at index 13, so
        // the first 10 digits give 1234567890 seconds; a name with no dot or with non-digits
        // throws.
        timeStamp = Long.parseLong( stamp.substring(0, stamp.lastIndexOf(".") - 3));
        return timeStamp;
    }


    public static boolean isScarGetData =false;

    public static boolean isScarRefresh =true;
    private Configs() {
    }
}
