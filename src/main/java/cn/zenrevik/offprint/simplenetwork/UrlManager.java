/*
 * Builds the request URLs and cache descriptors the app uses to reach its audiobook services.
 * getHottestList, getCatagory, both getBooklist overloads and getSongList go through createKwUrl,
 * where one query string is both the cache key and the suffix added to BASE_LIST_HOST, paired with
 * expiry numbers on a KwUrl. The search calls build their KwUrl directly with expiry values 0, and
 * the image, resource and time helpers return plain strings. Playback and ip-domain URLs are
 * encrypted with KuwoDES, Base64-encoded and appended to OLD_HOST. getCommonParams caches
 * AppContext fields, so AppContext.init must run before the first song URL is built.
 */
package cn.zenrevik.offprint.simplenetwork;

import cn.zenrevik.offprint.entity.RankType;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Base64Coder;
import cn.zenrevik.offprint.util.KuwoDES;
import cn.zenrevik.offprint.util.StringUtil;

import java.net.URLEncoder;

public class UrlManager {
    private static int DEFAULT_GRANU = 60;
    private static int DEFAULT_VALUE = 10;

    private static final String WELCOME_HOST = "http://cdn.audiobook.example/tingshu/welcome/";
    private static final String BASE_HOST = "http://api.audiobook.example/";
    private static final String IMG_HOST = "http://cdn.audiobook.example/tingshu/img/";
    private static final String CAT_HOST = "http://cdn.audiobook.example/tingshu/alone_catimg/";
    private static final String BASE_CATICON = "http://cdn.audiobook.example/tingshu/elder_catimg/";
    private static final String RES_HOST = "http://cdn.audiobook.example/tingshu/res/";
    private static final String RES_BASE_HOST = "http://cdn.audiobook.example/tingshu/";
    private static final String BASE_LIST_HOST = "http://service.audiobook.example/service/getlist.edt.php?act=";
    private static final String BASE_SEARCH_HOST = "http://service.audiobook.example/service/search.v3.php?act=";
    private static final String BASE_GETBOOK = "http://service.audiobook.example/service/getshare.php?act=getbook&id=";
    private static final String OLD_HOST = "http://mobile.audiobook.example/mobi.s?f=app&q=";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Filled lazily by getCommonParams and never cleared, so it keeps the AppContext values
     * present at its first build.
     */
    private static String mCommonParameter; //存放公共信息

    /**
     * The decimal text of bookid is encoded by Base64Coder with SECRET_KEY and used as a folder,
     * giving RES_HOST + encoded id + "/" + path.
     */
    public static String getResUrl(int bookid, String path) {
        StringBuilder url = new StringBuilder(RES_HOST);
        byte[] src = String.valueOf(bookid).getBytes();
        if (src == null)
            return null;
        String bookpath = new String(Base64Coder.encode(src, src.length, SECRET_KEY));

        url.append(bookpath).append("/");
        url.append(path);

        return url.toString();
    }

    public static KwUrl getHottestList() {
        return createKwUrl("hot", DEFAULT_GRANU, DEFAULT_VALUE);
    }

    /**
     * For example, catId 7 gives cache key "catlist&id=7" and URL BASE_LIST_HOST + "catlist&id=7".
     */
    public static KwUrl getCatagory(int catId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("catlist&id=").append(catId);
        return createKwUrl(buffer.toString(), DEFAULT_GRANU, DEFAULT_VALUE);
    }

    /**
     * Unlike the createKwUrl callers, the cache key is the bare catId and the URL goes to the
     * gethome/alone path on BASE_HOST.
     */
    public static KwUrl getCategoryHome(String catId) {
        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey(catId);
        kwUrl.setExpireGranu(DEFAULT_GRANU);
        kwUrl.setExpireValue(DEFAULT_VALUE);
        kwUrl.setUrl(BASE_HOST + "gethome/alone/" + catId);
        return kwUrl;
    }

    /**
     * The cache key "getBook&id=<id>" is not the request text, which is BASE_GETBOOK + id.
     */
    public static KwUrl getBookDetails(int bookId) {
        String key = CreateCacheKey("getBook&id=" + bookId);
        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey(key);
        kwUrl.setExpireGranu(DEFAULT_GRANU);
        kwUrl.setExpireValue(DEFAULT_VALUE);
        kwUrl.setUrl(BASE_GETBOOK + bookId);
        return kwUrl;
    }


    /**
     * Only HOT, EDITOR_REC and LATEST are mapped here, with EDITOR_REC sent as "rcmd" where the
     * other overload sends "erl"; every other rank falls back to "hot". A null rankid makes the
     * switch throw NullPointerException.
     */
    public static KwUrl getBooklist(int catid, RankType rankid) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("alone_cat&id=").append(catid);
        buffer.append("&type=");
        switch (rankid) {
            case HOT:
                buffer.append("hot");
                break;
            case EDITOR_REC:
                buffer.append("rcmd");
                break;
            case LATEST:
                buffer.append("new");
                break;
            default:
                buffer.append("hot");
                break;
        }
        return createKwUrl(buffer.toString(), DEFAULT_GRANU, DEFAULT_VALUE);
    }

    /**
     * Each rank has its own act code, with "hot" as the fallback, and the device id is appended,
     * so keys differ per device, e.g. PLAY_WEEK gives "rplw&uid=<DEVICE_ID>".
     */
    public static KwUrl getBooklist(RankType rankid) {
        StringBuilder buffer = new StringBuilder();
        switch (rankid) {
            case HOT:
                buffer.append("hot");
                break;
            case EDITOR_REC:
                buffer.append("erl");
                break;
            case PRIVATE_REC:
                buffer.append("rcmd");
                break;
            case LATEST:
                buffer.append("new");
                break;
            case PLAY_WEEK:
                buffer.append("rplw");
                break;
            case PLAY_MONTH:
                buffer.append("rplm");
                break;
            case DLOAD_WEEK:
                buffer.append("rdlw");
                break;
            case DLOAD_MONTH:
                buffer.append("rdlm");
                break;
            default:
                buffer.append("hot");
        }
        buffer.append("&uid=").append(AppContext.DEVICE_ID);
        return createKwUrl(buffer.toString(), DEFAULT_GRANU, DEFAULT_VALUE);
    }

    public static KwUrl getHotKey() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_SEARCH_HOST).append("hot&size=200");

        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey("SEARCH_HOT_KEY");
        kwUrl.setExpireGranu(0);
        kwUrl.setExpireValue(0);
        kwUrl.setUrl(buffer.toString());
        return kwUrl;
    }

    /**
     * Returns null for a null or empty query. If UTF-8 encoding throws, the q value stays empty.
     * Every query shares the cache key "SEARCH".
     */
    public static KwUrl getSearch(String key) {
        if (StringUtil.isNullOrEmpty(key) == true) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_SEARCH_HOST).append("q&q=");
        String encryStr = "";
        try {
            encryStr = URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.append(encryStr);

        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey("SEARCH");
        kwUrl.setExpireGranu(0);
        kwUrl.setExpireValue(0);
        kwUrl.setUrl(buffer.toString());
        return kwUrl;
    }

    public static KwUrl getSearchSuggestionList(String key) {
        if (StringUtil.isNullOrEmpty(key) == true) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_SEARCH_HOST).append("expand&q=");
        String encryStr = "";
        try {
            encryStr = URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.append(encryStr);

        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey("SEARCH_SUGGESTION_LIST");
        kwUrl.setExpireGranu(0);
        kwUrl.setExpireValue(0);
        kwUrl.setUrl(buffer.toString());
        return kwUrl;
    }


    public static KwUrl getSongList(int bookid) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("detail&id=").append(bookid);
        // 60*60*24*365 = 31,536,000 is passed as expireGranu with value 1, instead of the 60 and
        // 10 defaults.
        return createKwUrl(buffer.toString(), 60 * 60 * 24 * 365, 1);
    }

    /**
     * Covers are split into 100 folders by id % 100, e.g. id 12345 gives IMG_HOST + "45/" + name +
     * ".jpg". An empty name returns StringUtil.Empty.
     */
    public static String getBookCover(int id, String name) {
        int sub_path = id % 100;
        StringBuilder url = new StringBuilder(IMG_HOST);
        url.append(sub_path).append("/");
        if (StringUtil.isNullOrEmpty(name) == true) return StringUtil.Empty;

        url.append(name);
        url.append(".jpg");
        return url.toString();
    }


    public static String getCatIcon(String imgName) {
        StringBuilder url = new StringBuilder(CAT_HOST);
        url.append(imgName);
        return url.toString();
    }

    public static String getHomeCatIcon(String imgName) {
        StringBuilder url = new StringBuilder(BASE_CATICON);
        url.append(imgName);
        return url.toString();
    }

    public static String getWelcomeImgInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_LIST_HOST).append("startimg");
        return buffer.toString();
    }

    public static String getWelImgUrl(String imgName) {
        StringBuilder url = new StringBuilder(WELCOME_HOST);
        url.append(imgName);
        return url.toString();
    }

    public static String getServerTime() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_LIST_HOST).append("gettime");
        return buffer.toString();
    }

    /**
     * If this runs before AppContext.init, StringBuilder writes "null" for the unset fields. The
     * string is still non-empty, so that result stays cached.
     */
    private static String getCommonParams() {
        if (StringUtil.isNullOrEmpty(mCommonParameter)) {
            StringBuilder sb = new StringBuilder();
            sb.append("&uid=").append(AppContext.DEVICE_ID);
            sb.append("&v=").append(AppContext.VERSION_NAME);
            sb.append("&ch=").append(AppContext.UMENG_CHANNEL_STR);
            mCommonParameter = sb.toString();
        }

        return mCommonParameter;
    }

    private static String CreateCacheKey(String parameters) {
        return parameters;
    }

    /**
     * CreateCacheKey returns its input unchanged, so the cache key is exactly the parameters text.
     */
    private static KwUrl createKwUrl(String parameters,
                                     int expireGranu,
                                     int expireValue) {
        KwUrl kwUrl = new KwUrl();
        kwUrl.setCacheKey(CreateCacheKey(parameters));
        kwUrl.setExpireGranu(expireGranu);
        kwUrl.setExpireValue(expireValue);
        kwUrl.setUrl(CreateRequestParamter(parameters));
        return kwUrl;
    }

    private static String CreateRequestParamter(String parameters) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_LIST_HOST).append(parameters);
        return buffer.toString();
    }

    public static String encrypt(String initial) { //base64
        byte[] inputDatas = initial.getBytes();
        return new String(Base64Coder.encode(inputDatas, inputDatas.length, SECRET_KEY));
    }

    /**
     * 获取歌曲播放url
     *
     * @param rid 歌曲rid
     * @return url
     */
    public static String getSongUrl(int rid, String format, String br) {
        // The common parameters already begin with "&uid=". The type, br, format and rid fields
        // are added after them, and the whole string goes through encryptOld.
        StringBuilder buffer = new StringBuilder(getCommonParams());
        buffer.append("&type=convert_url2");
        // 音质
        buffer.append("&br=").append(br);
        // 格式
        buffer.append("&format=").append(format);
        //rid
        buffer.append("&rid=").append(rid);
        return OLD_HOST + encryptOld(buffer.toString());
    }

    /**
     * 获取ipdomain请求地址
     */
    public static String getIpDomain() {
        // Uses AppUtils.getCommonParams rather than this class's cached copy, then encrypts the
        // result the same way as getSongUrl.
        StringBuilder buffer = new StringBuilder();
        buffer.append(AppUtils.getCommonParams()).append("&type=ipdomain");

        return OLD_HOST + encryptOld(buffer.toString());
    }

    private static final byte[] OLD_SECRET_KEY = "YOUR_KEY".getBytes();
    private static final int OLD_SECRET_KEY_LENGTH = OLD_SECRET_KEY.length;
    /**
     * 旧的加密
     * @param initial
     */
    public static String encryptOld(String initial) { //base64
        // Order matters: the platform-default bytes are first encrypted by KuwoDES.encrypt with
        // OLD_SECRET_KEY and its length, then Base64Coder.encode is called without a key. The
        // result is what callers append after OLD_HOST's "q=".
        byte[] inputDatas = initial.getBytes();
        inputDatas = KuwoDES.encrypt(inputDatas, inputDatas.length, OLD_SECRET_KEY,
                OLD_SECRET_KEY_LENGTH);
        return new String(Base64Coder.encode(inputDatas, inputDatas.length));
    }
}
