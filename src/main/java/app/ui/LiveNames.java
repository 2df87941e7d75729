/*
 * Matches a prefix of 2 to 35 letters, spaces or dots followed by one or more colon, bar,
 * full-width colon or middle-dot separators, and returns the rest only when the prefix names a
 * country; for example, "FR: Sport 1" gives "Sport 1".
 */
package app.ui;

import android.util.LruCache;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strips a leading country prefix from live channel names for display. */
public final class LiveNames {
    /**
     * Remembers, for up to 256 upper-cased prefixes, whether each is a country, so the ISO scan
     * runs only once per prefix.
     */
    private static final LruCache<String,Boolean> countryCache=new LruCache<>(256);

    public static String clean(String s){
        if(s==null)return s;
        Matcher m=Pattern.compile("(?i)^\\s*([\\p{L} .]{2,35})\\s*[:|：·]+\\s*(.+?)\\s*$").matcher(s);
        if(!m.matches())return s;
        String prefix=m.group(1).trim(),key=prefix.toUpperCase(Locale.US);
        Boolean known=countryCache.get(key);
        if(known!=null)return known?m.group(2).trim():s;
        if(key.equals("UK")||key.equals("UAE")||key.equals("KSA")){countryCache.put(key,true);return m.group(2).trim();}
        String[] countries=Locale.getISOCountries();
        // A prefix is a country when it equals a two-letter ISO code, its three-letter ISO code or
        // its English country name ignoring case.
        for(int i=0;i<countries.length;i++){String code=countries[i];if(key.equals(code)){countryCache.put(key,true);return m.group(2).trim();}Locale loc=new Locale("",code);if(key.equals(loc.getISO3Country())||key.equalsIgnoreCase(loc.getDisplayCountry(Locale.US))){countryCache.put(key,true);return m.group(2).trim();}}
        countryCache.put(key,false);return s;
    }
}
