/*
 * Static helpers used across the SDK for device and app facts, display formatting, input checks
 * and click throttling. Most methods read platform services or the SDK application context on each
 * call and keep no state. The only mutable state is the device id persisted in PrefConfig and the
 * last-click time shared by every clickValid caller. isValid is the common emptiness test: other
 * helpers here use it to treat -1, blank strings and empty collections as absent. The two time
 * formatters pick a display form by comparing the calendar year and day of year with now.
 */
package io.bravitra.starfish.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.config.PrefConfig;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    private static final String TAG = CommonUtil.class.getSimpleName();

    /**
     * SDCard是否可读写
     */
    public static boolean isSDCardMounted() {
        // MEDIA_MOUNTED means mounted with read and write access, so a read-only card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 获取手机名称
     */
    public static String getPhoneName() {
        // Brand and model are joined by a single space, exactly as the build properties report
        // them.
        return  Build.BRAND + " " + Build.MODEL ;
    }

    /**
     * 获取deviceID
     */
    public static String getDeviceId() {
        // The id is a random UUID made on first use and stored under "device_id", so later calls
        // return that same value rather than a hardware identifier.
        String result = PrefConfig.getString("device_id", "");
        // Only a missing or empty stored value causes a new id to be generated and saved.
        if (!StringUtils.isNotEmpty(result)) {
            result = UUID.randomUUID().toString();
            Logger.v(TAG, "deviceID:" + result);

            PrefConfig.setString("device_id", result);
        }
        return result;
    }

    /**
     * 获取md5
     */
    public static String getMD5(String inputString) {
        byte[] digestBytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(inputString.getBytes("UTF-8"));
            digestBytes = md.digest();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // On any digest failure the input itself is returned unchanged. A null input yields null,
        // because the NullPointerException is caught above.
        String tmpResult = inputString;

        if (digestBytes != null) {
            // Signum 1 keeps the value positive. The %032X format restores leading zeros that
            // BigInteger drops, so the result is always 32 uppercase hex digits; for example, a
            // digest whose first byte is 0x0A still starts with "0A".
            BigInteger bigInt = new BigInteger(1, digestBytes);
            tmpResult = String.format("%1$032X", bigInt);
        }
        return tmpResult;
    }

    /**
     * 获取Meta-Data里面的值
     */
    public static String getMetaDataValue(String valueName) {
        String msg = "";
        try {
            Context app = StarfishSDKApplication.getContext();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key throws here and leaves "". Non-string values come
            // back as their toString text.
            msg = info.metaData.get(valueName).toString();
        } catch (Exception e) {
        }
        return msg;
    }

    /**
     * 获取内部版本号
     */
    public static String getInnerVersion() {
        return "20160628";
    }

    /**
     * 取版本
     */
    public static String getVersionName() {
        Application context = (Application) StarfishSDKApplication.getContext();

        String result = "";
        try {
            // Returns "" when the package cannot be found.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getVersionName e = " + e.toString());
        }
        return result;
    }

    /**
     * get app name.
     */
    public static String getAppName() {
        try {
            PackageManager pm = StarfishSDKApplication.getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(StarfishSDKApplication.getContext().getPackageName(), 0);
            String appName = pm.getApplicationLabel(info).toString();
            // isValid trims the label, so a blank label also falls through to the fixed default
            // name.
            if (CommonUtil.isValid(appName)) {
                return appName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Starfish";
    }

    /**
     * 得到系统状态栏的位置
     */
    public static int[] getStatusBarLocation(Context context) throws Exception {
        int[] location = new int[2];
        // The internal dimen class is read by reflection, and any failure there is thrown to the
        // caller.
        Class<?> c = Class.forName("com.android.internal.R$dimen");
        Object obj = c.newInstance();
        Field field = c.getField("status_bar_height");
        int x = Integer.parseInt(field.get(obj).toString());
        int y = context.getResources().getDimensionPixelSize(x);
        // Despite the method name, index 0 holds the resource id and index 1 the status bar height
        // in pixels.
        location[0] = x;
        location[1] = y;
        return location;
    }

    /**
     * 判断当前activity是不是在前端显示状态
     */
    public static boolean isTopActivity(Context pContext, String activityName) {
        ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, and its top activity is matched by fully
        // qualified class name.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
            Logger.v("isTopActivity", activityName + "    " + info.topActivity.getClassName());
            if (info.topActivity.getClassName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断锁屏
     */
    public static boolean isScreenLocked(Context pContext) {
        android.app.KeyguardManager mKeyguardManager = (KeyguardManager) pContext.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is, while the lock screen is showing.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }



    /**
     * Finds this app's own process by package name and returns true only for background or service
     * importance. Foreground, visible and other levels give false, and so does a process missing
     * from the list.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                        || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 得到未读消息数
     */
    public static String getUnreadCountString(long number) {
        // Counts above 99 collapse to "99+": 100 gives "99+", 99 gives "99", and negatives pass
        // through as plain digits.
        if (number > 99) {
            return "99+";
        } else {
            return Long.toString(number);
        }
    }

    /**
     * Uses the same tiers as getTimeFormatString but without the time for older dates. A different
     * calendar year gives yyyy-MM-dd, today gives HH:mm and the previous day gives a fixed word.
     * Two to six days back gives the weekday name, and seven or more days gives MM-dd.
     */
    public static String getTimeFormatStringSmile(Date date) {
        String strTime = "";
        if (date != null) {
            StarfishSDKApplication.getContext();
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarOld = Calendar.getInstance();
            calendarOld.setTime(date);

            // The year is checked first, so a date late in the previous year never counts as
            // yesterday, even when only one day back. The day-of-year subtraction below is only
            // meaningful within one year.
            if (calendarNow.get(Calendar.YEAR) != calendarOld.get(Calendar.YEAR)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                strTime = dateFormat.format(date);
            } else {
                if (calendarNow.get(Calendar.DAY_OF_YEAR) == calendarOld.get(Calendar.DAY_OF_YEAR)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    strTime = dateFormat.format(date);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) == 1) {
                    String yesterday = "\u6628\u5929";
                    // SimpleDateFormat treats only ASCII letters as pattern letters, so this
                    // pattern prints its literal text and no date fields.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(yesterday);
                    strTime = dateFormat.format(date);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) < 7) {
                    // E gives the short weekday name in the default locale, and the replace then
                    // swaps one wording in that name for another.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E");
                    strTime = dateFormat.format(date);
                    String week1 = "\u5468";
                    String week2 = "\u661f\u671f";
                    strTime = strTime.replace(week1, week2);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) >= 7) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
                    strTime = dateFormat.format(date);
                }
            }
        }

        return strTime;
    }

    /**
     * 切换时间
     */
    public static String getTimeFormatString(Date date) {
        String strTime = "";
        if (date != null) {
            StarfishSDKApplication.getContext();
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarOld = Calendar.getInstance();
            calendarOld.setTime(date);

            // Every tier here appends HH:mm, so a date in another year gives yyyy-MM-dd HH:mm and
            // today gives just HH:mm.
            if (calendarNow.get(Calendar.YEAR) != calendarOld.get(Calendar.YEAR)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                strTime = dateFormat.format(date);
            } else {
                if (calendarNow.get(Calendar.DAY_OF_YEAR) == calendarOld.get(Calendar.DAY_OF_YEAR)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    strTime = dateFormat.format(date);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) == 1) {
                    String yesterday = "\u6628\u5929";
                    // The output is the literal word followed by the time, such as a space and
                    // then "09:05".
                    SimpleDateFormat dateFormat = new SimpleDateFormat(yesterday + " HH:mm");
                    strTime = dateFormat.format(date);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) < 7) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E HH:mm");
                    strTime = dateFormat.format(date);
                    String week1 = "\u5468";
                    String week2 = "\u661f\u671f";
                    strTime = strTime.replace(week1, week2);
                } else if (calendarNow.get(Calendar.DAY_OF_YEAR) - calendarOld.get(Calendar.DAY_OF_YEAR) >= 7) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
                    strTime = dateFormat.format(date);
                }
            }
        }

        return strTime;
    }

    /**
     * 取性别描述
     */
    public static String getGenderString(Context context, int nGender) {
        String[] genderString = new String[]{"男", "女", "未知"};
        String strReturn = "";
        // Indexes 0, 1 and 2 map to the three labels in order, and any other value gives "".
        if (nGender >= 0 && nGender < genderString.length) {
            strReturn = genderString[nGender];
        }
        return strReturn;
    }

    /**
     * 邮箱验证
     */
    public static boolean isEmail(String email) {
        boolean isValid = false;
        // Only the presence of "@" is checked, so "a@" passes and null fails.
        if (email != null && email.contains("@")) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * 手机验证码检验
     */
    public static boolean isVerificationCode(String code) {
        boolean result = false;
        // Requires exactly six ASCII letters or digits: "a1B2c3" matches, while "12345" and
        // "1234567" do not.
        String reg = "^[0-9a-zA-Z]{6}$";
        if (StringUtils.isNotEmpty(code)) {
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(code);
            result = m.matches();
        }
        return result;
    }

    /**
     * 密码验证
     */
    public static boolean isPassword(String password) {
        boolean result = false;
        // The length must be 6 to 15 characters inclusive before any character classes are
        // counted.
        if (password == null || password.isEmpty() || password.length() < 6 || password.length() > 15) {
            return result;
        }

        boolean hasDigit = false;
        boolean hasLetter = false;
        boolean hasOthers = false;

        char[] chars = password.toCharArray();

        for (Character character : chars) {
            // isDigit and isLetter are Unicode-aware, so non-ASCII letters count as letters.
            // Anything else, such as punctuation or a space, counts as other.
            if (Character.isDigit(character)) {
                hasDigit = true;
            } else if (Character.isLetter(character)) {
                hasLetter = true;
            } else {
                hasOthers = true;
            }
        }

        // At least two of the three classes must appear: "abc123" and "abc!!!" pass, while
        // "abcdef" and "123456" fail.
        if ((hasLetter && hasDigit) || (hasDigit && hasOthers) || (hasOthers && hasLetter)) {
            result = true;
        }

        return result;
    }

    /**
     * 手机号验证
     */
    public static boolean isPhone(String phone) {
        boolean result = false;
        if (phone == null || phone.isEmpty()) {
            return result;
        }

        // Requires exactly 11 digits, with no plus sign, spaces or dashes.
        Pattern p = Pattern.compile("^\\d{11}$");
        Matcher m = p.matcher(phone);
        result = m.matches();

        return result;
    }

    /**
     * 用户名与部门名称
     */
    public static boolean isName(String name) {
        boolean result = false;
        if (name == null || name.isEmpty()) {
            return result;
        }

        // Allows only ASCII letters, digits, underscore and the given ideograph range, so any
        // space or punctuation fails the whole name.
        String regExp = "^[_A-Za-z0-9\\u4e00-\\u9fa5]+$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(name);
        result = m.matches();

        return result;
    }

    /**
     * -1 means no click has been accepted yet. The value is shared by every caller of clickValid
     * in the process.
     */
    private static long mLastClickTime = -1;

    /**
     * 点击
     */
    public static boolean clickValid() {
        boolean isValid = true;
        // The long is boxed to Long, so isValid treats the starting -1 as unset.
        if (!CommonUtil.isValid(mLastClickTime)) {
            mLastClickTime = System.currentTimeMillis() ;
        }else {
            // Rejected clicks do not move the stored time, so the 500 ms window runs from the last
            // accepted click. Clicks at 0, 300 and 600 ms are accepted, rejected and accepted.
            if ((System.currentTimeMillis() - mLastClickTime) < 500) {
                isValid = false;
            }else {
                mLastClickTime = System.currentTimeMillis() ;
            }
        }

        return isValid;
    }

    /**
     * 是否有效
     */
    public static boolean isValid(Object obj) {
        // Returns false for null, for numbers equal to -1, for blank strings and for empty
        // AbstractCollection or AbstractMap instances. Every other value is valid, including other
        // number types and collections not derived from those classes.
        boolean result = true;
        if (obj == null) {
            result = false;
        } else if (obj instanceof Long) {
            long v = ((Long) obj).longValue();
            if (v == -1) {
                result = false;
            }
        } else if (obj instanceof Integer) {
            int v = ((Integer) obj).intValue();
            if (v == -1) {
                result = false;
            }
        } else if (obj instanceof Float) {
            float v = ((Float) obj).floatValue();
            // Float and double use a tolerance of 0.00001 around -1, so -1.000001 also counts as
            // unset.
            if (!(Math.abs(v - -1.0) > 0.00001)) {
                result = false;
            }
        } else if (obj instanceof Double) {
            double v = ((Double) obj).doubleValue();
            if (!(Math.abs(v - -1.0) > 0.00001)) {
                result = false;
            }
        } else if (obj instanceof String) {
            String v = ((String) obj);
            // Trimming makes whitespace-only strings invalid, so "  " gives false.
            if ((v.trim()).equalsIgnoreCase("") || (v).equalsIgnoreCase("")) {
                result = false;
            }
        } else if (obj instanceof AbstractCollection<?>) {
            AbstractCollection<?> v = ((AbstractCollection<?>) obj);
            if (v.size() == 0) {
                result = false;
            }
        } else if (obj instanceof AbstractMap<?, ?>) {
            AbstractMap<?, ?> v = ((AbstractMap<?, ?>) obj);
            if (v.size() == 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 得到文件大小
     */
    public static String getFileSizeString(long fileSize) {
        // Units step by 1000, not 1024, with one decimal place: 1536 gives "1.5K" and 2500000
        // gives "2.5M".
        if (fileSize < 1000) {
            return fileSize + "B";
        } else if (fileSize < 1000000) {
            // String.format uses the default locale, so the decimal mark may be a comma.
            return String.format("%1$.1f", fileSize / 1000.0) + "K";
        } else if (fileSize < 1000000000) {
            return String.format("%1$.1f", fileSize / 1000000.0) + "M";
        } else {
            return String.format("%1$.1f", fileSize / 1000000000.0) + "G";
        }
    }

    /**
     * 指定毫秒数后关闭
     */
    public static void finishActivityAfterSeconds(final Activity activity, int milliseconds) {
        // The delay is in milliseconds despite the method name. The timer thread waits, then posts
        // finish to the activity's UI thread, where it must run; a null activity is skipped.
        final Timer timer = new Timer();
        final int finalMilliseconds = milliseconds;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.finish();

                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    // Cancelling in finally ends the Timer's thread after its single run, whether
                    // or not finish was posted.
                    timer.cancel();
                }
            }
        }, finalMilliseconds);
    }

    /**
     * 联网检测
     */
    public static boolean checkNetwork() {
        // True when either connection flag reported by the application is set; no network request
        // is made here.
        return StarfishSDKApplication.getIsWifiConnected() || StarfishSDKApplication.getIsGPRSConnected();

    }
}
