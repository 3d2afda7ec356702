/*
 * Turns emoticon codes in chat text into image spans: "[..]" codes become small faces, and "{..}"
 * and "<..>" codes become large faces. Three code tables are paired by index with drawable and
 * asset names, and initEmojiObjList loads them into lookup maps. That call must come before any
 * conversion, or the span-building methods skip every code as unknown. The public entry points
 * compile the three patterns and pass the text either to changeCodeToEmoji, which draws static
 * bitmaps, or to changeCodeToGifEmoji, which draws animated asset GIFs. setSpannableText builds
 * frame animations on a worker thread and keeps them per text id in a static list, so a later call
 * for the same id stops the earlier ones.
 */
package cn.torvivel.venus.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import cn.torvivel.venus.gif.AnimatedGifDrawable;
import cn.torvivel.venus.gif.AnimatedImageSpan;
import cn.torvivel.venus.gif.GifDecoder;
import cn.torvivel.venus.gif.GifObj;
import cn.torvivel.venus.gif.GifTextDrawable;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used as one shared instance through getInstace. The three maps belong to the instance, but
 * gifList is static.
 */
public class FaceConversionUtil {
    /**
     * Keys are the full codes including their brackets, such as "[微笑]", so every lookup must pass
     * the matched text with its delimiters. The map is filled only by initEmojiObjList.
     */
    private HashMap<String, ChatEmoji> emojiMap = new HashMap<String, ChatEmoji>();
    private HashMap<String, ChatEmoji> emojiMonkeyMap = new HashMap<String, ChatEmoji>();
    private HashMap<String, ChatEmoji> emojiHouseMap = new HashMap<String, ChatEmoji>();
    private static FaceConversionUtil mInstance = null;
    /**
     * Entry i pairs with emojiDrawableNames[i]. "[删除]" appears twice, and both copies pair with
     * em_delete, so the map ends up with a single entry for it. setSpannableText also compares
     * against this array by position.
     */
    private static final String[] emojiCodes = new String[] {
            "[郁闷，无语]", "[难过]", "[惊讶]", "[大笑]", "[微笑]", "[撇嘴]", "[憨笑]", "[坏笑]", "[害羞]", "[吐舌头]",
            "[咒骂]", "[鄙视]", "[发怒]", "[流泪]", "[可爱]", "[偷笑]", "[开心]", "[得意]", "[发呆]", "[尴尬]",
            "[删除]", "[喜欢]", "[心碎]", "[钱]", "[大哭]", "[睡觉]", "[色]", "[亲亲]", "[流汗]", "[闭嘴]", "[疑问]",
            "[飞吻]", "[晕]", "[龇牙]", "[酷]", "[抓狂]", "[删除]"};

    // 猴子	{发呆}	{睡觉}	{尴尬}	{难过}	{委屈}	{惊讶}	{亲亲}	{抓狂}	{愉快}
    //  		{撇嘴}	{飞吻}	{快哭了}{可爱}   {调皮}	{憨笑} 	{衰}		{无语}	{傲慢}	{饿了}	{坏笑}	{可怜}

    private static final String[] emojiMonkeyCodes = new String[]{
            "{发呆}", "{睡觉}", "{尴尬}", "{难过}", "{委屈}", "{惊讶}", "{亲亲}", "{抓狂}", "{愉快}", "{撇嘴}",
            "{飞吻}", "{快哭了}", "{可爱}",  "{调皮}", "{憨笑}", "{衰}", "{无语}", "{傲慢}", "{饿了}", "{坏笑}", "{可怜}"};

    //<发呆>	<尴尬>	<冷汗>	<骷髅>  <酷>  <撇嘴>	<不满>	<糗大了> <惊恐>	<咒骂>  <害羞>	<流泪>	<吐舌头>	<发怒>  <微笑>  <鄙视>   <调皮>	<坏笑>  <开心>  <意外>  <晕> <憨笑> <可爱> <喜欢> <惊吓>  <伤心> <飞吻> <难受>
    private static final String[] emojiHouseCodes = new String[]{
            "<发呆>", "<尴尬>", "<冷汗>", "<骷髅>", "<酷>", "<撇嘴>", "<不满>", "<糗大了>", "<惊恐>","<咒骂>",
            "<害羞>", "<流泪>", "<吐舌头>", "<发怒>", "<微笑>", "<鄙视>",   "<调皮>", "<坏笑>", "<开心>", "<意外>",
            "<晕>", "<憨笑>", "<可爱>", "<喜欢>", "<惊吓>",  "<伤心>",  "<飞吻>",  "<难受>"};



    /**
     * Each name serves both as a drawable resource name and as the base name of a GIF asset under
     * gif/. For example, "[微笑]" at index 4 pairs with "em_05" and the asset "gif/em_05.gif".
     */
    private static final String[] emojiDrawableNames = new String[]{
            "em_01", "em_02", "em_03", "em_04", "em_05", "em_06", "em_07",
            "em_08", "em_09", "em_10", "em_11", "em_12", "em_13", "em_14","em_15","em_16","em_17","em_18","em_19","em_20","em_delete",
            "em_21", "em_22", "em_23", "em_24", "em_25", "em_26", "em_27",
            "em_28", "em_29", "em_30", "em_31", "em_32", "em_33", "em_34", "em_35","em_delete"};


    /**
     * Indexed by the position of the matching emojiMonkeyCodes entry. This array, like the house
     * one, must be at least as long as its code array, or initEmojiObjList throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] emojiMonkeyDrawableNames = new String[]{
            "em_m01", "em_m02", "em_m03", "em_m04", "em_m05", "em_m06", "em_m07","em_m08","em_m09","em_m10","em_m11","em_m12","em_m13","em_m14","em_m15","em_m16","em_m17","em_m18","em_m19","em_m20","em_m21"};

    private static final String[] emojiHouseDrawableNames = new String[]{
            "em_h01", "em_h02", "em_h03", "em_h04", "em_h05", "em_h06", "em_h07","em_h08","em_h09","em_h10","em_h11","em_h12","em_h13","em_h14","em_h15","em_h16","em_h17","em_h18","em_h19","em_h20",
            "em_h21","em_h22","em_h23","em_h24","em_h25","em_h26","em_h27","em_h28"};

    //gif live
    class facePos{
        /**
         * s is the index of '[' and e the index of ']' in the scanned content, both inclusive, so
         * a span covers s to e+1.
         */
        int s,e;
        /**
         * Index into emojiCodes and emojiDrawableNames for the matched code.
         */
        int i;
        public facePos(int s,int e,int i){
            this.s=s;
            this.e=e;
            this.i=i;
        }
    }
    /**
     * Static and shared by every call. setSpannableText reads and changes it only inside
     * synchronized(gifList), because several of its worker threads can run at the same time.
     */
    private static List<GifObj> gifList=new ArrayList<GifObj>();
    /**
     * The scan in setSpannableText looks for ']' at offsets 0 to 6 from '['. "[郁闷，无语]", at exactly
     * 7 characters, is the longest code that still fits.
     */
    private final int Face_Text_MaxLength=7;//表情占位符最长长度为7


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static FaceConversionUtil getInstace() {
        if (mInstance == null) {
            mInstance = new FaceConversionUtil();
        }
        return mInstance;
    }


    /**
     * 初始化表情List
     *
     * @param context
     */
    public void initEmojiObjList(Context context) {
        // getIdentifier looks up the drawable by name in the app's own package and returns 0 when
        // none exists, and that 0 is stored as the id. A second put for the same key replaces the
        // first, so calling this method again just rebuilds the same entries.
        for ( int i = 0; i < emojiCodes.length; i++) {
            ChatEmoji chatEmoji = new ChatEmoji();
            String faceName = emojiDrawableNames[i];
            int id = context.getResources().getIdentifier(faceName, "drawable", context.getPackageName());
            chatEmoji.setId(id);
            chatEmoji.setCharacter(emojiCodes[i]);
            chatEmoji.setFaceName(faceName);
            emojiMap.put(emojiCodes[i], chatEmoji);
        }

        for ( int i = 0; i < emojiMonkeyCodes.length; i++) {
            ChatEmoji chatEmoji = new ChatEmoji();
            String faceName = emojiMonkeyDrawableNames[i];
            int id = context.getResources().getIdentifier(faceName, "drawable", context.getPackageName());
            chatEmoji.setId(id);
            chatEmoji.setCharacter(emojiMonkeyCodes[i]);
            chatEmoji.setFaceName(faceName);
            emojiMonkeyMap.put(emojiMonkeyCodes[i], chatEmoji);
        }

        for ( int i = 0; i < emojiHouseCodes.length; i++) {
            ChatEmoji chatEmoji = new ChatEmoji();
            String faceName = emojiHouseDrawableNames[i];
            int id = context.getResources().getIdentifier(faceName, "drawable", context.getPackageName());
            chatEmoji.setId(id);
            chatEmoji.setCharacter(emojiHouseCodes[i]);
            chatEmoji.setFaceName(faceName);
            emojiHouseMap.put(emojiHouseCodes[i], chatEmoji);
        }
    }

    public HashMap<String, ChatEmoji> getEmojiObjs() {
        return emojiMap;
    }

    public HashMap<String, ChatEmoji> getEmojiMonkeyObjs() {
        return emojiMonkeyMap;
    }

    public HashMap<String, ChatEmoji> getEmojiHouseObjs() {
        return emojiHouseMap;
    }

    public String[] getEmojiCodes() {
        return emojiCodes;
    }

    public String[] getEmojiMonkeyCodes() {
        return emojiMonkeyCodes;
    }

    public String[] getEmojiHouseCodes() {
        return emojiHouseCodes;
    }



    /**
     * Runs three separate passes, square brackets, then braces, then angle brackets, and sets one
     * ImageSpan over each match whose exact text is a key in the matching map. Matches that are
     * not keys are left as plain text. Any exception from decoding or scaling propagates to the
     * caller.
     */
    private void changeCodeToEmoji(Context context,SpannableString spannableString, Pattern emojiPattern,Pattern monkeyPattern,Pattern housePattern, float fontHeight) {

        Matcher localMatcher = emojiPattern.matcher(spannableString);

        Matcher localMonkeyMatcher=monkeyPattern.matcher(spannableString);

        Matcher localHouseMatcher=housePattern.matcher(spannableString);

        float bmpHeight;
        // Positive font heights give a face one third larger than the font, for example 36 → 48.
        // Otherwise the size comes from getWidth(context, 30), which gives 15 at density 2.0.
        if (fontHeight > 0) {
            bmpHeight=fontHeight+fontHeight/3;
        } else {
            bmpHeight=getWidth(context,30);
        }

        // All three matchers were created before any span is set. setSpan adds markup without
        // changing the characters, so the match positions stay valid.
        while (localMatcher.find()) {
            String str2 = localMatcher.group();
            if (emojiMap.get(str2) == null) {
                continue;
            }

            // The resource is decoded at full size and then scaled to a bmpHeight-by-bmpHeight
            // square, with filtering on.
            Bitmap decodeResource = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context
                                    .getResources(),
                            emojiMap.get(str2).getId()), (int) bmpHeight, (int) bmpHeight,
                    true);
            decodeResource = Bimp.compressImage(decodeResource);
            ImageSpan span = new ImageSpan(context, decodeResource);
            // start plus the code length equals localMatcher.end(). The span end is exclusive, so
            // the whole code, brackets included, is covered.
            int j = localMatcher.start() + str2.length();
            spannableString.setSpan(span, localMatcher.start(), j,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Monkey and house faces ignore the font height and share a fixed square size computed by
        // Utils.dip2px(context, 90).
        int bigImgWidth = Utils.dip2px(context, 90);
        while (localMonkeyMatcher.find()) {
            String str2 = localMonkeyMatcher.group();
            if (emojiMonkeyMap.get(str2) == null) {
                continue;
            }
            Bitmap decodeResource = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context
                            .getResources(),

			    emojiMonkeyMap.get(str2).getId()), bigImgWidth, bigImgWidth,
                    true);

            ImageSpan span = new ImageSpan(context, decodeResource);

            int j = localMonkeyMatcher.start() + str2.length();
            spannableString.setSpan(span, localMonkeyMatcher.start(), j,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int bigImgWidth2 = Utils.dip2px(context, 90);
        while (localHouseMatcher.find()) {
            String str2 = localHouseMatcher.group();
            if (emojiHouseMap.get(str2) == null) {
                continue;
            }
            Bitmap decodeResource = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context
                            .getResources(),


                 emojiHouseMap.get(str2).getId()), bigImgWidth2, bigImgWidth2,
                    true);

            ImageSpan span = new ImageSpan(context, decodeResource);

            int j = localHouseMatcher.start() + str2.length();
            spannableString.setSpan(span, localHouseMatcher.start(), j,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    //gif live
    private void changeCodeToGifEmoji(final Context context,SpannableString spannableString, Pattern emojiPattern,
                                     float fontHeight, final TextView gifTextView) {

        // Handles only square-bracket codes. Brace and angle codes in the same text get no span on
        // this path.
        Matcher localMatcher = emojiPattern.matcher(spannableString);

        float bmpHeight;
        if (fontHeight > 0) {
            bmpHeight=fontHeight+fontHeight/3;
        } else {
            bmpHeight=getWidth(context,30);
        }

        while (localMatcher.find()) {
            String str2 = localMatcher.group();
            if (emojiMap.get(str2) == null) {
                continue;
            }


            try{
                // The face name from the map picks the asset, so "[大笑]" leads to "gif/em_04.gif".
                String num=emojiMap.get(str2).getFaceName();
                String gif="gif/"+num+".gif";
                InputStream is =context.getAssets().open(gif);
                // The listener calls postInvalidate on each update, which asks the TextView to
                // redraw on its UI thread and works when called from any thread.
                spannableString.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is, (int)bmpHeight, new AnimatedGifDrawable.UpdateListener() {
                    @Override
                    public void update() {
                        gifTextView.postInvalidate();
                    }
                })), localMatcher.start(), localMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                is.close();
            }catch(Exception ex){

            // If opening or decoding the asset fails for any reason, the code falls back to the
            // same static scaled bitmap that changeCodeToEmoji uses. As a result, a known code
            // always gets some span unless this fallback itself throws.
            Bitmap decodeResource = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(context
                                        .getResources(),
                                emojiMap.get(str2).getId()), (int) bmpHeight, (int) bmpHeight,
                        true);


                decodeResource = Bimp.compressImage(decodeResource);
                ImageSpan span = new ImageSpan(context, decodeResource);
                int j = localMatcher.start() + str2.length();
                spannableString.setSpan(span, localMatcher.start(), j,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

    }

    /**
     * 得到一个 SpanableString对象，通过传入的字符串,并进行正则判断
     *
     * @param context
     * @param src
     * @param textSize
     * @return
     */
    public SpannableString getExpressionString(Context context,
                                               String src, float textSize) {
        // Null and empty input both become "", so the method always returns a SpannableString,
        // which is empty in that case.
        if(TextUtils.isEmpty(src)) {
            src = "";
        }
        SpannableString spannableString = new SpannableString(src);

        // Matches a '[' followed by one or more characters that are not brackets, then a ']'. In
        // "[[微笑]" the match is "[微笑]".
        Pattern localMatcher = Pattern.compile("\\[([^\\[\\]]+)\\]",
                Pattern.CASE_INSENSITIVE);

        Pattern locaMonkeyPattern = Pattern.compile("\\{([^\\{\\}]+)\\}", Pattern.CASE_INSENSITIVE);

        Pattern locaHousePattern = Pattern.compile("<([^<>]+)>", Pattern.CASE_INSENSITIVE);
        // Failures are logged and the partly converted string is still returned. Spans set before
        // the failure stay in place.
        try {
            changeCodeToEmoji(context, spannableString, localMatcher, locaMonkeyPattern, locaHousePattern,textSize);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    public SpannableString getExpressionStringForBig(Context context, String src, float fontHeight) {
        if(TextUtils.isEmpty(src)) {
            src = "";
        }
        SpannableString spannableString = new SpannableString(src);
        Pattern localMatcher = Pattern.compile("\\[([^\\[\\]]+)\\]",
                Pattern.CASE_INSENSITIVE);
        Pattern locaMonkeyPattern = Pattern.compile("\\{([^\\{\\}]+)\\}", Pattern.CASE_INSENSITIVE);
        Pattern locaHousePattern = Pattern.compile("<([^<>]+)>", Pattern.CASE_INSENSITIVE);

        // Any brace or angle match, even one that is not a known code, replaces the whole text
        // with the "[大图表情]" placeholder. The placeholder is returned without spans, so "hi{abc}"
        // comes back as that plain text.
        Matcher localMonekyMatcher = locaMonkeyPattern.matcher(src);
        if(localMonekyMatcher.find()) {
            SpannableString bigSpannableString = new SpannableString("[大图表情]");
            return bigSpannableString;
        }

        Matcher localHouseMatcher = locaHousePattern.matcher(src);
        if(localHouseMatcher.find()) {
            SpannableString bigSpannableString = new SpannableString("[大图表情]");
            return bigSpannableString;
        }

        // Only text without brace or angle matches reaches this point, so in practice only the
        // square-bracket pass sets spans.
        try {
            changeCodeToEmoji(context, spannableString, localMatcher, locaMonkeyPattern, locaHousePattern, fontHeight);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    public SpannableString getExpressionStringForSpan(Context context,
                                                      SpannableString spannableString, float fontHeight) {
        // Modifies the given spannable in place and returns that same object.
        Pattern localMatcher = Pattern
                .compile("\\[([^\\[\\]]+)\\]", Pattern.CASE_INSENSITIVE);
        Pattern locaMonkeyPattern = Pattern.compile("\\{([^\\{\\}]+)\\}", Pattern.CASE_INSENSITIVE);
        Pattern locaHousePattern = Pattern.compile("<([^<>]+)>", Pattern.CASE_INSENSITIVE);
        try {
            changeCodeToEmoji(context, spannableString, localMatcher, locaMonkeyPattern, locaHousePattern, fontHeight);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    //gif live
    public SpannableString getGifExpressionStringForSpan(Context context,String content,
            SpannableString spannableString, float fontHeight, TextView gifTextView) {
        Pattern localMatcher = Pattern
                .compile("\\[([^\\[\\]]+)\\]", Pattern.CASE_INSENSITIVE);
        Pattern locaMonkeyPattern = Pattern.compile("\\{([^\\{\\}]+)\\}", Pattern.CASE_INSENSITIVE);
        Pattern locaHousePattern = Pattern.compile("<([^<>]+)>", Pattern.CASE_INSENSITIVE);
        // Any exception is swallowed, including the NullPointerException from a null content. The
        // spannable is then returned with whatever spans were already set.
        try {
          //不含"]"或按"]"分割多于4段时用静态表情，否则用gif动画表情
          if(!content.contains("]")){
              changeCodeToEmoji(context, spannableString, localMatcher, locaMonkeyPattern, locaHousePattern, fontHeight);
          }else{
              // split drops trailing empty strings, so "[a][b][c][d]" gives 4 pieces and takes the
              // GIF path. "[a][b][c][d][e]" or "[a][b][c][d]x" gives 5 pieces and takes the static
              // path.
              String[] ary=content.split("\\]");
              if(ary.length>4){
                  changeCodeToEmoji(context, spannableString, localMatcher, locaMonkeyPattern, locaHousePattern, fontHeight);
              }else{
                  changeCodeToGifEmoji(context, spannableString, localMatcher,  fontHeight,gifTextView);
              }
          }
        } catch (Exception e) {
        }
        return spannableString;
    }

    /**
     * Removes every bracket, brace and angle group whether or not it is a known code, so
     * "a[x]b<c>d" becomes "abd". A null src throws NullPointerException.
     */
    public static String replaceExpressionString(String src) {
        return src.replaceAll("\\[([^\\[\\]]+)\\]", "").replaceAll("\\{([^\\{\\}]+)\\}", "").replaceAll("<([^<>]+)>", "");
    }

    public int getEmojiCount(String src) {
        int count = 0;
        // Newlines become <br/> before HTML parsing. Tags are therefore interpreted and dropped,
        // and angle codes disappear from the text. The count includes any square-bracket group,
        // known or not, so "[微笑]x[foo]" counts 2.
        if (!TextUtils.isEmpty(src)) {
            SpannableString spannableString = new SpannableString(
                    Html.fromHtml(src.replaceAll("\n", "<br/>")));
            Pattern localMatcher = Pattern.compile("\\[([^\\[\\]]+)\\]",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = localMatcher.matcher(spannableString);
            while (matcher.find()) {
                count++;
            }
        }
        return count;
    }



    /**
     * Divides by the display density and rounds half up, which gives 30 → 15 at density 2.0. The
     * result is returned as an int.
     */
    private int getWidth(Context context,float px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int sp = (int)(px / density + 0.5f);
        return sp;
    }

    //gif live
    public void setSpannableText(final Context context, final TextView tv, final String content, final SpannableString ss, final float fontHeight, final Long TextId){

        // The text is shown right away without the animations, then a worker thread builds them.
        // The positions found in content are applied to ss, so ss must hold the same characters at
        // the same indexes as content.
        tv.setText(ss);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Finds each '[' and stops at the first ']' inside the window. A code is recorded
                // only when that substring equals an emojiCodes entry. Every equal entry is
                // recorded, so a text equal to two entries gives two positions.
                List<facePos> faceList=new ArrayList<facePos>();
                for(int i=0;i<content.length();i++){
                    if(content.charAt(i)=='['){
                        for(int k=i;k<i+Face_Text_MaxLength && k<content.length();k++){
                            if(content.charAt(k)==']'){
                                for(int j=0;j<emojiCodes.length;j++ ){
                                    if (emojiCodes[j].equals(content.substring(i,k+1))){
                                        facePos fp=new facePos(i, k, j);
                                        faceList.add(fp);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                if(faceList.size()!=0){

                    // The key is the text id as a string. A null TextId gives "null", which all
                    // null ids share.
                    String gifID="" + String.valueOf(TextId);

                    synchronized (gifList) {
                    // Animations registered earlier for the same id are stopped and removed before
                    // the new ones are added. Without this step, a repeated call for one id would
                    // leave the old frames running.
                    int isExist=gifExist(gifID);
                    if(isExist!=-1) {
                        Log.e("hwLog", "终止:" + isExist);
                        List<GifTextDrawable> mFaceList= gifList.get(isExist).getGifTextDrawableList();
                        for (int i = 0; i < mFaceList.size(); i++) {
                            mFaceList.get(i).stop();
                        }
                        gifList.remove(isExist);
                    }
                    }

                    final List<GifTextDrawable> mFaceList=new ArrayList<GifTextDrawable>();
                    for(int j=0;j<faceList.size();j++){
                        // Each face gets its own decoder and drawable, because every occurrence
                        // animates on its own.
                        GifTextDrawable mFace=new GifTextDrawable(tv);
                        GifDecoder gHelper=new GifDecoder();
                        String num=emojiDrawableNames[faceList.get(j).i];
                        String gif="gif/"+num+".gif";
                        // A missing or unreadable asset is ignored. The loop below then adds
                        // whatever frames the decoder reports.
                        try{
                            InputStream is =context.getAssets().open(gif);
                            gHelper.read(is);
                            is.close();
                        }catch(Exception ex){

                        }

                        // getFrame is called before nextBitmap for each index, and every frame is
                        // added with its own delay from the GIF.
                        for(int i=0;i<gHelper.getFrameCount();i++){
                            gHelper.getFrame(i);
                            mFace.addFrame(new BitmapDrawable(gHelper.nextBitmap()), gHelper.getDelay(i));
                        }
                        // Faces here are square at exactly fontHeight, with no one-third
                        // enlargement, and loop endlessly because one-shot is off.
                        mFace.setBounds(0, 0, (int)fontHeight, (int)fontHeight);
                        mFace.setOneShot(false);
                        ImageSpan span = new ImageSpan(mFace, ImageSpan.ALIGN_BOTTOM);
                        ss.setSpan(span, faceList.get(j).s, faceList.get(j).e+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mFaceList.add(mFace);

                    }

                    synchronized (gifList) {
                        // Registers the new drawables under the same id so that the next call can
                        // find and stop them.
                        gifList.add(new GifObj("" + String.valueOf(TextId), mFaceList));
                    }
                    final SpannableString ssForPost=ss;
                    // setText and start run through tv.post because view updates must happen on
                    // the UI thread. Setting the text again makes the view pick up the spans that
                    // were added on the worker thread.
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(ssForPost);
                            for(int i=0;i<mFaceList.size();i++){
                                mFaceList.get(i).start();
                            }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Linear search that returns the index of the first GifObj with this id, or -1. The caller
     * must hold the gifList lock, because the list can change between the size check and get.
     */
    private int gifExist(String gifID){
        int isExist=-1;
        for(int i=0;i<gifList.size();i++){
            if(gifList.get(i).getGifId().equals(gifID)){
                isExist=i;
                break;
            }
        }
        return isExist;
    }

}
