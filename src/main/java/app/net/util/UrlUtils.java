/*
 * Utility methods that build app URLs and pick the app's locale, plus network and logging helpers.
 * URL builders join a base and a path with optional location and language segments read from
 * string resources, collapse repeated slashes, and pass through buildQueryUrl to add query
 * parameters and normalize. Locale selection reads a JSON language list from a resource and a
 * saved preference; the Context factories feed the chosen locale to createLocaleContext. The rest
 * works alone or in small chains: a Code 128 barcode renderer, a WebView URL matcher whose
 * compiled pattern is cached in a shared static field, host canonicalization backed by
 * parseIpv6Address, okio socket adapters, segment lookup, duration formatting, range checks and
 * log helpers.
 */
package app.net.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import support.diagnostics.AppLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;

import okhttp3.HttpUrl;
import okhttp3.internal.Util;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import okio.Buffer;
import okio.Okio;
import okio.SegmentedByteString;
import okio.Sink;
import okio.Source;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.IDN;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;
import net.velnebex.passport.android.common.lang.entity.LocaleEntity;
import net.velnebex.passport.android.us.R;

/**
 * 主要用于处理与Url相关和Locale相关的工具
 */
public class UrlUtils {
    /**
     * Null until the first shouldOpenInWebView call with a non-empty URL compiles it from the
     * string-array resource; every later call reuses it, so resource changes after that point are
     * not seen.
     */
    public static Pattern sWebViewUrlPattern;

    /**
     * Adds the location and language segments but, unlike resolveUrl, skips buildQueryUrl, so the
     * result is never parsed or validated.
     */
    public static String buildUrl(String url, String path) {
        String newUrl = joinUrlWithLocale(url, path);
        AppLog.trace();
        return newUrl;
    }

    public static String resolveUrl(String url, String path, boolean addLocale) {
        String newUrl;
        if (addLocale) {
            newUrl = joinUrlWithLocale(url, path);
        } else {
            newUrl = joinUrl(url, path);
        }
        // Even with no parameters this runs HttpUrl.get, which throws IllegalArgumentException if
        // the joined string is not a valid http or https URL.
        newUrl = buildQueryUrl(newUrl, null);
        AppLog.trace();
        return newUrl;
    }

    /**
     * 注意：添加了Locale
     */
    public static String joinUrlWithLocale(String url, String path) {
        String result = url + "/" + MujiApplication.instance.getString(R.string.url_location_code) +
                "/" + MujiApplication.instance.getString(R.string.url_language_code) +
                "/" + path;
        // 去除重复的/
        result = result.replaceAll("(?<!(http:|https:))/+", "/");
        // The lookbehind keeps a double slash only right after "http:" or "https:"; any other
        // scheme's "//" is collapsed to one slash.
        return result;
    }

    /**
     * 去除重复的/，并添加查询参数
     */
    public static String createUrl(String url, Bundle params) {
        // 去除重复的/
        url = url.replaceAll("(?<!(http:|https:))/+", "/");
        // Parameters are appended after any query already present in url.
        url = buildQueryUrl(url, params);
        AppLog.trace();
        return url;
    }

    /**
     * 将各个参数拼接成URL地址
     */
    public static String buildQueryUrl(String baseUrl, Bundle param) {

        // HttpUrl.get rejects anything that is not a well-formed http or https URL with
        // IllegalArgumentException, before any parameter is added.
        HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
        if (param != null && !param.isEmpty()) {
            Set<String> keys = param.keySet();
            for (String key : keys) {
                Object object = param.get(key);
                // Only String values become query parameters; numbers, booleans and nested bundles
                // are silently dropped.
                if (!(object instanceof String)) {
                    continue;
                }
                builder.addQueryParameter(key, (String) object);
            }
        }
        // HttpUrl re-encodes the URL here, so the returned text can differ from the input in
        // escaping and host case.
        baseUrl = builder.build().toString();
        URL result = null;
        try {
            result = new URL(baseUrl);
        } catch (MalformedURLException e) {
            // A parse failure is surfaced unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    public static String joinUrl(String url, String path) {
        String result = url + "/" + path;
        // 去除重复的/
        result = result.replaceAll("(?<!(http:|https:))/+", "/");
        return result;
    }

    /**
     * Priority is: the list entry whose language equals the saved "applicationLangSetting", then
     * an entry flagged isForceDefaultLang, then the device locale from getSystemLocale.
     */
    public static Locale getAppLocale(Context context) {
        Map<Integer, LangSettingEntity> langMap = getLangSettingMap(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentLangSetting = sp.getString("applicationLangSetting", "");
        if (currentLangSetting == null || currentLangSetting.equals("")) {
            currentLangSetting = "";
        }
        Locale systemLocale = null;
        Locale defaultLocale = null;
        // The map iterates in ascending orderBy, and each match overwrites the previous one, so
        // among several flagged or matching entries the one with the highest orderBy wins.
        for (Map.Entry<Integer, LangSettingEntity> entry : langMap.entrySet()) {
            LangSettingEntity langSettingEntity = entry.getValue();
            if (langSettingEntity.isForceDefaultLang) {
                defaultLocale = new Locale(langSettingEntity.language, langSettingEntity.country, langSettingEntity.variant);
            }
            String language = langSettingEntity.language;
            if (language.equals(currentLangSetting)) {
                systemLocale = new Locale(langSettingEntity.language, langSettingEntity.country, langSettingEntity.variant);
            }
        }
        Locale locale = null;
        if (systemLocale != null) {
            locale = systemLocale;
        } else if (defaultLocale != null) {
            locale = defaultLocale;
        } else {
            // 获取系统默认显示的语言
            locale = getSystemLocale();
        }
        return locale;
    }

    /**
     * Reads the system-wide Resources rather than the app's, so locales set through
     * createLocaleContext do not affect the result; getLocales needs API 24.
     */
    public static Locale getSystemLocale() {
        Configuration systemConfiguration = Resources.getSystem()
                .getConfiguration();
        Locale systemLocale = systemConfiguration.getLocales().get(0);
        return systemLocale;
    }

    public static List<LangSettingEntity> getLangSettingList(Context context) {
        // The string resource holds a JSON array that Gson maps onto LangSettingEntity objects.
        String host = context.getString(R.string.application_lang_setting);
        Gson gson = new Gson();
        Type type = new TypeToken<List<LangSettingEntity>>() {
        }.getType();
        List<LangSettingEntity> langList = gson.fromJson(host, type);
        AppLog.trace();
        return langList;
    }

    /**
     * 获取TreeMap的key值是从小到大排序的
     */
    public static Map<Integer, LangSettingEntity> getLangSettingMap(Context context) {
        List<LangSettingEntity> langList = getLangSettingList(context);
        // Keyed by orderBy, so entries sharing an orderBy replace each other and the last one in
        // the list is kept.
        Map<Integer, LangSettingEntity> langMap = new TreeMap<>();
        for (LangSettingEntity langSettingEntity : langList) {
            langMap.put(langSettingEntity.orderBy, langSettingEntity);
        }
        AppLog.trace();
        return langMap;
    }

    public static Context getDefaultLocaleContext(Context context) {
        // Same locale choice as getAppLocale; the caller must use the returned Context, since the
        // one passed in is left as is.
        Locale locale = getAppLocale(context);
        context = createLocaleContext(context, locale);
        return context;
    }

    public static Context getPinpointContext(Context context) {
        Locale locale = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A saved LocaleEntity JSON takes precedence; with no saved value this falls back to
        // getAppLocale.
        String pinpointLocaleInfo = sp.getString("pinpointLocaleInfo", "");
        if (pinpointLocaleInfo == null || pinpointLocaleInfo.equals("")) {
            pinpointLocaleInfo = "";
        }
        if (!TextUtils.isEmpty(pinpointLocaleInfo)) {
            Gson gson = new Gson();
            LocaleEntity localeEntity = gson.fromJson(pinpointLocaleInfo, LocaleEntity.class);
            // The saved language, country and variant go into the Locale unchanged.
            locale = new Locale(localeEntity.language, localeEntity.country, localeEntity.variant);
        } else {
            locale = UrlUtils.getAppLocale(context);
        }
        context = createLocaleContext(context, locale);
        return context;
    }

    /**
     * 指定区域的上下文环境
     *
     * @param context 上下文
     * @param locale  指定区域
     * @return 新的上下文环境
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // This changes the process-wide default Locale as a side effect, affecting every later
        // locale-sensitive call that uses the default, not just the returned Context.
        Locale.setDefault(locale);
        if (configuration == null) {
            configuration = context.getResources().getConfiguration();
        }
        configuration.setLocale(locale);
        // createConfigurationContext returns a new Context whose resources resolve strings for the
        // given locale.
        return context.createConfigurationContext(configuration);
    }

    /**
     * Returns null when the encoder throws WriterException, for example on content Code 128 cannot
     * encode, so callers must check for null.
     */
    public static Bitmap createBarcode(String numberCode, int width, int height) {
        OneDimensionalCodeWriter writer = new Code128Writer();
        BitMatrix bitMatrix;
        Bitmap bitmap = null;
        try {
            bitMatrix = writer.encode(numberCode, BarcodeFormat.CODE_128, width, height, null);
            // Row-major layout: pixel (x, y) sits at y * width + x, so with width 300 the pixel
            // (5, 2) is index 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and all others opaque white.
                    pixels[offset + x] = bitMatrix.get(x, y) ?
                            0xFF000000 : 0xFFFFFFFF;
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because the array has no row padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        } catch (WriterException e) {
            AppLog.trace();
        }
        return bitmap;
    }

    /**
     * 判断url是否匹配需要在WebView中打开的url列表
     *
     * @param url url
     * @return 是否匹配
     */
    public static boolean shouldOpenInWebView(String url) {
        // Empty or null URLs return false before the pattern is built.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (sWebViewUrlPattern == null) {
            String[] urls = MujiApplication.instance.getResources().getStringArray(R.array.url_view_browser_in_web_view_values);
            StringBuilder patternString = new StringBuilder();
            // Entries are joined as regex alternatives, so each entry is a regular expression and
            // characters like '.' or '?' keep their regex meaning.
            for (String cUrlDontNeedRedirect : urls) {
                patternString.append(cUrlDontNeedRedirect);
                patternString.append("|");
            }
            // Drops the trailing '|'; without this the pattern would also accept the empty string.
            if (patternString.length() > 0) {
                patternString.deleteCharAt(patternString.length() - 1);
            }
            String pattern = patternString.toString();
            sWebViewUrlPattern = Pattern.compile(pattern);
        }
        // matches() needs the whole URL to match one alternative; a URL that only contains a
        // listed pattern does not qualify.
        return sWebViewUrlPattern.matcher(url).matches();
    }

    /**
     * Returns the buffer index of the segment at or immediately preceding {@code pos}.
     */
    public static final int getSegmentIndex(SegmentedByteString segment, int pos) {
        // The directory's first half holds each segment's cumulative end offset; the search is
        // limited to that half by using the segment count as the upper bound.
        int[] directory = segment.getDirectory$okio();
        // Searching for pos + 1 makes an exact hit land on the segment whose last byte is pos.
        int i = pos + 1;
        int low = 0;
        int high = segment.getSegments$okio().length - 1;
        int result = 0;
        while (true) {
            if (low <= high) {
                int mid = (low + high) >>> 1;
                int midVal = directory[mid];

                if (midVal < i) {
                    low = mid + 1;
                    continue;
                } else if (midVal > i) {
                    high = mid - 1;
                    continue;
                } else {
                    result = mid;
                }
            } else {
                // Not found: encodes the insertion point low, which the return decodes with ~.
                // Example: sizes 3 and 4 give directory [3, 7]; pos 3 searches 4, ends with low 1,
                // result -2, and ~(-2) = 1, the second segment.
                result = -(low + 1);
            }
            break;
        }
        return result >= 0 ? result : ~result;
    }

    public static final Sink socketSink(Socket s) throws IOException {
        // One timeout instance wraps both the stream adapter and the returned sink, so timeouts
        // apply to this socket (okio builds it so; its parts are package-private).
        return Okio.sink(s);
    }

    /**
     * Returns a new source that reads from {@code socket}.
     */
    public static final Source socketSource(Socket s) throws IOException {
        return Okio.source(s);
    }

    /** Returns the canonical form of the host, or null if it is invalid. */
    public static final String canonicalHost(String s) {
        InetAddress inetAddress = null;
        // Any colon routes the input to IPv6 parsing; a bracketed literal has its brackets removed
        // first.
        if (s.contains(":")) {
            if (s.startsWith("[") && s.endsWith("]")) {
                inetAddress = parseIpv6Address(s, 1, s.length() - 1);
            } else {
                inetAddress = parseIpv6Address(s, 0, s.length());
            }
            if (inetAddress == null) {
                return null;
            }
            byte[] address = inetAddress.getAddress();
            // A 16-byte result is rebuilt in shortest form; a 4-byte one occurs only when the
            // input is IPv4-mapped, which InetAddress.getByAddress turns into an Inet4Address.
            if (address.length == 16) {
                // Go through the address looking for the longest run of 0s. Each group is 2-bytes.
                int longestRunOffset = -1;
                int longestRunLength = 0;
                int i = 0;
                while (i < address.length) {
                    int currentRunOffset = i;
                    while (i < 16 && address[i] == 0 && address[i + 1] == 0) {
                        i += 2;
                    }
                    int currentRunLength = i - currentRunOffset;
                    // Only runs of at least two zero groups become "::", and the strict > keeps
                    // the first of equal-length runs. Example: 2001:db8:0:0:1:0:0:1 becomes
                    // "2001:db8::1:0:0:1".
                    if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                        longestRunOffset = currentRunOffset;
                        longestRunLength = currentRunLength;
                    }
                    i += 2;
                }

                // Emit each 2-byte group in hex, separated by ':'. The longest run of zeroes is "::".
                Buffer result = new Buffer();
                i = 0;
                while (i < address.length) {
                    if (i == longestRunOffset) {
                        result.writeByte(':');
                        i += longestRunLength;
                        // A run reaching the end needs a second colon, so all zeros gives "::" and
                        // 1::0 gives "1::".
                        if (i == 16) {
                            result.writeByte(':');
                        }
                    } else {
                        if (i > 0) {
                            result.writeByte(':');
                        }
                        int group = ((address[i] & 0xff) << 8) | (address[i + 1] & 0xff);
                        // okio writes lowercase hex without leading zeros, so group 0x0db8 prints
                        // as "db8".
                        result.writeHexadecimalUnsignedLong(group);
                        i += 2;
                    }
                }
                return result.readUtf8();
            } else if (address.length == 4) {
                return inetAddress.getHostAddress();
            } else {
                throw new AssertionError(("Invalid IPv6 address: '" + s + '\''));
            }
        }

        try {
            // Converts Unicode labels to ASCII-compatible form; invalid labels throw
            // IllegalArgumentException, caught below as null.
            String ipv6Host = IDN.toASCII(s);
            Locale locale = Locale.US;
            // Locale.US keeps lowercasing independent of the default locale, which
            // createLocaleContext may have changed.
            ipv6Host = ipv6Host.toLowerCase(locale);

            if (ipv6Host.length() == 0)
                return null;

            // Confirm that the IDN ToASCII result doesn't contain any illegal characters.
            for (int i = 0; i < ipv6Host.length(); i++) {
                char c = ipv6Host.charAt(i);
                // Rejects control characters, non-ASCII and URL delimiters that a host must not
                // contain.
                if (c <= 0x1f || c >= 0x7f || " #%/:?@[\\]".indexOf(c) != -1) {
                    return null;
                }
            }

            return ipv6Host;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns an address for {@code input} starting at {@code pos} and ending at {@code limit}. Returns null if the given string is not a valid IPv6
     * address.
     */
    public static final InetAddress parseIpv6Address(String input, int pos, int limit) {
        // b is the next byte to write, compress the byte index just after a "::", and groupOffset
        // the start of the last hex group so it can be reread as IPv4.
        byte[] address = new byte[16];
        int b = 0;
        int compress = -1;
        int groupOffset = -1;

        while (pos < limit) {
            if (b == 16) {
                return null;  // Too many groups.
            }

            // Read a delimiter.
            if (pos + 2 <= limit && input.startsWith("::", pos)) {
                // Compression "::" delimiter, which is anywhere in the input, including its
                // prefix.
                if (compress != -1) {
                    return null;  // Multiple "::" delimiters.
                }
                pos += 2;
                // "::" reserves at least one zero group before compress is recorded; the gap is
                // widened at the end.
                b += 2;
                compress = b;
                if (pos == limit) {
                    break;
                }
            } else if (b != 0) {
                // Group separator ":" delimiter.
                if (input.startsWith(":", pos)) {
                    pos += 1;
                } else if (input.startsWith(".", pos)) {
                    // If we parsed two bytes and there's no separator, then try to parse a trailing IPv4 address
                    // like "1:2:3.4.5.6". An IPv6 address literal's last 2 bytes are an IPv4 address literal.
                    int ipv4Offset = b - 2;
                    // The last group was parsed as hex, so its two bytes are overwritten and
                    // parsing restarts at groupOffset in decimal.
                    int ipv4Byte = ipv4Offset;
                    int p = groupOffset;
                    while (p < limit) {
                        if (ipv4Byte == 16) {
                            return null;
                        }

                        // If this isn't our first segment, we need a '.' delimiter.
                        if (ipv4Byte != ipv4Offset) {
                            if (input.charAt(p) != '.') {
                                return null;
                            }
                            p += 1;
                        }

                        // Parse an 8-bit decimal number.
                        int value = 0;
                        int start = p;
                        while (p < limit) {
                            char c = input.charAt(p);
                            if (c < '0' || c > '9') {
                                break;
                            }
                            if (value == 0 && start != p) {
                                // Reject unnecessary leading '0's.
                                return null;
                            }
                            value = (value * 10) + (c - '0');
                            // Reject 256 and greater which puts us >255 mapping in an address byte.
                            if (value > 255) {
                                return null;
                            }
                            p += 1;
                        }

                        // We need at least one digit.
                        if (p - start == 0) {
                            return null;
                        }
                        address[ipv4Byte] = (byte) value;
                        ipv4Byte += 1;
                    }
                    if (ipv4Byte != ipv4Offset + 4) {
                        return null;
                    }
                    b += 2;
                    break;
                } else {
                    return null;  // Wrong delimiter.
                }
            }

            // Read a group, one to four hex digits.
            groupOffset = pos;
            int value = 0;
            while (pos < limit) {
                int hexDigit = Util.parseHexDigit(input.charAt(pos));
                if (hexDigit == -1) {
                    break;
                }
                value = (value << 4) + hexDigit;
                pos += 1;
            }

            int groupLength = pos - groupOffset;
            // Rejects empty groups and more than four hex digits, such as "12345"; excess digits
            // are caught only after the loop.
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }

            // Pack 'value' into 'address'. 0xabcd -> 0xab, 0xcd
            address[b] = (byte) ((value >>> 8) & 0xff);
            b += 1;
            address[b] = (byte) (value & 0xff);
            b += 1;
        }

        // All done! Copy the address as necessary.
        if (b != 16) {
            // Without "::" a short address like "1:2:3" has no place to pad, so it is rejected.
            if (compress == -1) {
                // We didn't see a compression point we need at least 16 bytes!
                return null;
            }

            // Shift the suffix down the bytes to make room for padding.
            System.arraycopy(address, compress, address, 16 - (b - compress), b - compress);

            // Pad the gap where the compression point is.
            Arrays.fill(address, compress, compress + (16 - b), (byte) 0);
        }

        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // getByAddress only throws for a wrong array length and the array here is always 16
            // bytes; rethrow lets the checked exception pass without a throws clause.
            throw rethrow(e);
        }
    }

    /**
     * Rounds half away from zero to the nearest µs, ms or s; thresholds sit at 999,500 so a value
     * that would round to 1000 moves up a unit. Example: 999,499 ns gives 999 µs, 999,500 ns gives
     * 1 ms.
     */
    public static final String formatDuration(long ns) {
        String text;
        if (ns <= -999500000) {
            // Negative values subtract the half-unit because integer division truncates toward
            // zero; -1,500 ns gives -2 µs.
            text = (ns - 500000000) / 1000000000 + " s ";
        } else if (ns <= -999500) {
            text = (ns - 500000) / 1000000 + " ms";
        } else if (ns <= 0) {
            text = (ns - 500) / 1000 + " \u00b5s";
        } else if (ns < 999500) {
            text = (ns + 500) / 1000 + " \u00b5s";
        } else if (ns < 999500000) {
            text = (ns + 500000) / 1000000 + " ms";
        } else {
            text = (ns + 500000000) / 1000000000 + " s ";
        }
        // Every unit suffix is two characters wide ("s " has a trailing space), so right-padding
        // to 6 lines values up; 1.5 s prints as "  2 s ".
        String result = String.format("%6s", text);
        return result;
    }

    /**
     * Returns true if {@code byteCount} bytes of {@code a} starting at {@code aOffset} are equal to those of {@code b} starting at {@code bOffset}.
     */
    public static final boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // No bounds checks: callers must ensure both ranges fit, or ArrayIndexOutOfBoundsException
        // is thrown; a byteCount of zero or less returns true.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing the two values is negative if either is; comparing size - offset avoids overflow
        // from offset + byteCount. Example: size 10, offset 8, byteCount 3 throws since 2 < 3.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static final boolean isGetsocknameError(AssertionError e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            String message = e.getMessage();
            // The message text is checked only when a cause is present.
            if (message != null && message.contains("getsockname failed")) {
                return true;
            }
        }
        return false;
    }

    public static final void logRequest(Task task,
                                        TaskQueue queue,
                                        String message) {
        final Logger logger = TaskRunner.Companion.getLogger();
        // Line format is the queue name, the message left-justified to 22 columns, then ": " and
        // the task name, logged at FINE.
        logger.fine(queue.getName$okhttp() +
                ' ' +
                String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1)) +
                ": " +
                task.getName());
    }

    public static final void logLongMessage(int level, String message, Throwable loggable) {
        int logLevel;
        // Any level other than WARN, ERROR included, is logged at DEBUG.
        switch (level) {
            case Log.WARN:
                logLevel = Log.WARN;
                break;
            default:
                logLevel = Log.DEBUG;
        }

        String m = loggable == null ? message : message + "\n" + Log.getStackTraceString(loggable);
        // Split by line, then ensure each line can fit into Log's maximum length.
        int lineBreak;
        // Each pass handles one line; setting i to lineBreak + 1 skips the newline itself, and an
        // empty message logs nothing.
        for (int i = 0, length = m.length(); i < length; i = lineBreak + 1) {
            lineBreak = m.indexOf('\n', i);
            lineBreak = lineBreak != -1 ? lineBreak : length;
            for (; ; ) {
                // Chunks are at most 4,000 characters; a 9,000-character line prints as chunks of
                // 4,000, 4,000 and 1,000.
                int end = Math.min(lineBreak, i + 4_000);
                String substring = m.substring(i, end);
                Log.println(logLevel, "OkHttp", substring);
                if (end >= lineBreak) {
                    break;
                }
                i = end;
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original exception propagates unchanged;
        // the RuntimeException return type lets callers write "throw rethrow(e)" as a terminating
        // statement.
        throw (T) thrown;
    }

}
