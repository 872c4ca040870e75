/*
 * Singleton that loads the emoji asset list, maps each text key to a drawable name, and offers two
 * results: emotionPageList, fixed-size pages for the emoji panel, and getExpressionString, which
 * renders keys inside text as images. init parses the asset on a new thread, so the map and pages
 * fill in after init returns, and emotionMap access is synchronized for the renderer. Decoded
 * bitmaps are cached by resource id and reused across calls.
 */
package com.privalio.common.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.privalio.R;
import com.privalio.StarfishApplication;

import io.bravitra.starfish.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionUtil {
    private HashMap<String, String> emotionMap;
    private static EmotionUtil instance;
    /**
     * Emoji entries per page before the delete entry is appended, making 21 items per page.
     */
    private static final int PAGE_SIZE = 20;
    private List<ChatEmotion> emotionList;
    public List<List<ChatEmotion>> emotionPageList;
    public HashMap<Integer, Bitmap> emotionBitmapMap;

    public EmotionUtil() {
        emotionMap = new HashMap<String, String>();
        emotionList = new ArrayList<ChatEmotion>();
        emotionPageList = new ArrayList<List<ChatEmotion>>();
        emotionBitmapMap = new HashMap<Integer, Bitmap>();
    }


    public static EmotionUtil getInstance() {
        if (null == instance) {
            instance = new EmotionUtil();
        }
        return instance;
    }


    public SpannableString getExpressionString(Context context, String str) {
        SpannableString spannableString = new SpannableString(str);
        // Matches a '[' followed by one or more characters other than ']' and then a closing ']';
        // in "a[b]c" it finds "[b]" at index 1.
        Pattern patten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        //通过传入的正则表达式来生成一个pattern
        try {
            Matcher matcher = patten.matcher(spannableString);

            while (matcher.find()) {
                String key = matcher.group();
                String imgName;
                // ParseData writes emotionMap under the same lock on the loading thread.
                synchronized (emotionMap) {
                    imgName = emotionMap.get(key);
                }
                // Bracketed text with no map entry, including text rendered before loading
                // finishes, is left as plain text.
                if (!TextUtils.isEmpty(imgName)) {

                    int resId = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
                    if (resId != 0) {

                        Bitmap bitmap = null;
                        //try to find the bitmap from the cache
                        try {
                            if (emotionBitmapMap.containsKey(resId)) {
                                bitmap = emotionBitmapMap.get(resId);
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                        // On a cache miss the drawable is decoded and scaled to a square whose
                        // side is the font_size_34 dimension in pixels.
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                            bitmap = Bitmap.createScaledBitmap(bitmap, context.getResources().getDimensionPixelOffset(R.dimen.font_size_34), context.getResources().getDimensionPixelOffset(R.dimen.font_size_34), true);
                        }
                        emotionBitmapMap.put(resId, bitmap);
                        // 通过图片资源id来得到bitmap，用一个ImageSpan来包装
                        ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
                        // 计算该图片名字的长度，也就是要替换的字符串的长度
                        int end = matcher.start() + key.length();
                        // 将该图片替换字符串中规定的位置中
                        spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    }
                }

            }
        } catch (Exception e) {
            // Any failure ends matching; spans already set stay in the returned string.
            Logger.logException(e);
        }
        return spannableString;
    }


    public void init() {
        // emotionPageList stays empty until this thread finishes, and layouts built earlier see
        // fewer pages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParseData(getEmojiStrings());
            }
        }).start();

    }

    public List<String> getEmojiStrings() {
        List<String> list = null;
        try {
            list = new ArrayList<String>();
            // Reads the asset named emoji as UTF-8, one entry per line.
            InputStream in = StarfishApplication.getContext().getResources().getAssets().open("emoji");
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
            br.close();

        } catch (IOException e) {
            Logger.logException(e);
            // Null signals a read failure, which makes ParseData return without adding anything.
            list = null;
        }
        return list;
    }

    private void ParseData(List<String> data) {
        if (null == data) {
            return;
        }
        try {

            ChatEmotion emojiEntry;
            Resources res = StarfishApplication.getContext().getResources();
            String packageName = StarfishApplication.getContext().getPackageName();
            for (String str : data) {
                // Each line is read as file name, comma, key; for example, "a.png,[b]" maps key
                // "[b]" to drawable name "a". A line without a comma or a dot throws, and the
                // outer catch stops parsing and skips paging.
                String[] text = str.split(",");
                String fileName = text[0].substring(0, text[0].lastIndexOf("."));
                synchronized (emotionMap) {
                    // The key is mapped even if no drawable exists, but only entries with a
                    // drawable join emotionList.
                    emotionMap.put(text[1], fileName);
                }
                int resID = res.getIdentifier(fileName, "drawable", packageName);

                if (resID != 0) {
                    emojiEntry = new ChatEmotion();
                    emojiEntry.setId(resID);
                    emojiEntry.setDescription(text[1]);
                    emotionList.add(emojiEntry);
                }
            }

            // Ceiling division: 45 entries give 45 % 20 = 5, so 45 / 20 + 1 = 3 pages.
            int pageCount = emotionList.size() % PAGE_SIZE == 0 ? emotionList.size()
                    / PAGE_SIZE : emotionList.size() / PAGE_SIZE + 1;
            for (int i = 0; i < pageCount; i++) {
                emotionPageList.add(getOnePageEmoji(i));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private List<ChatEmotion> getOnePageEmoji(int i) {
        int startIndex = i * PAGE_SIZE;

        int endIndex = startIndex + PAGE_SIZE;

        // Clamps the last page; for i = 2 with 45 entries, the range 40..60 becomes 40..45.
        if (endIndex > emotionList.size()) {
            endIndex = emotionList.size();
        }
        List<ChatEmotion> list = new ArrayList<ChatEmotion>();
        // 这里需要将一个页面上的表情数量补全为PAGESIZE个
        list.addAll(emotionList.subList(startIndex, endIndex));
        // Short pages are padded to 20 with blank ChatEmotion objects, so the delete entry always
        // sits at index 20.
        if (list.size() < PAGE_SIZE) {
            for (int j = list.size(); j < PAGE_SIZE; j++) {
                ChatEmotion object = new ChatEmotion();
                list.add(object);
            }
        }

        // 添加删除按钮
        ChatEmotion object = new ChatEmotion();
        object.setId(R.drawable.selector_emoji_delete_btn);
        list.add(object);

        return list;
    }

}
