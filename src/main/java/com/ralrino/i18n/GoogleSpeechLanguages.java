/*
 * Lists the languages offered for Google Speech, each pairing a lowercase key used by callers with
 * a locale-style tag returned by getTag. parse maps a key back to its constant and returns it as
 * the shared Language type.
 */
package com.ralrino.i18n;

/**
 * <code>GoogleSpeechLanguages</code> is a supported languages enumeration
 * for Google Speech
 */
public enum GoogleSpeechLanguages implements Language {
    ENGLISH_US("english_us", "en_US"),
    RUSSIAN("russian", "ru_RU"),
    SPANISH("spanish", "es_ES"),
    GERMAN("german", "de_DE"),
    FRENCH("french", "fr_FR"),
    CHINESE_CN("chinese_cn", "cmn_Hans_CN"),
    JAPANESE("japanese", "ja_JP"),
    ITALIAN("italian", "it_IT"),
    PORTUGUESE_PT("portuguese_pt", "pt_PT"),
    DUTCH("dutch", "nl_NL"),
    KOREAN("korean","ko_KR"),
    ENGLISH_GB("english_gb", "en_GB"),
    ENGLISH_IN("english_in", "en_IN"),
    ENGLISH_CA("english_ca", "en_CA"),
    PORTUGUESE_BR("portuguese_br", "pt_BR"),
    CHINESE_TW("chinese_tw", "cmn_Hant_TW"),
    CHINESE_HK("chinese_hk", "yue_Hant_HK");

    private String name;
    private String tag;

    GoogleSpeechLanguages(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    /**
     * Linear, case-sensitive scan by key; any unknown or null name, such as "English_US", yields
     * ENGLISH_US rather than null.
     */
    public static Language parse(String name){
        for (GoogleSpeechLanguages language:values()){
            if (language.getName().equals(name)){
                return language;
            }
        }
        return ENGLISH_US;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTag(){
        return tag;
    }
}
