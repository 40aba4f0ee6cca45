/*
 * Lists the smaller set of languages offered for IBM Watson, using the same keys and tags as the
 * Google Speech list.
 */
package com.ralrino.i18n;

/**
 * <code>WatsonLanguages</code> is a supported languages enumeration
 * for IBM Watson
 */
public enum WatsonLanguages implements Language {
    ENGLISH_US("english_us", "en_US"),
    SPANISH("spanish", "es_ES"),
    FRENCH("french", "fr_FR"),
    CHINESE_CN("chinese_cn", "cmn_Hans_CN"),
    JAPANESE("japanese", "ja_JP"),
    KOREAN("korean","ko_KR"),
    ENGLISH_GB("english_gb", "en_GB"),
    PORTUGUESE_BR("portuguese_br", "pt_BR");

    private String name;
    private String tag;

    WatsonLanguages(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    /**
     * Case-sensitive match on the key; names not listed here, such as "russian", fall back to
     * ENGLISH_US.
     */
    public static WatsonLanguages parse(String name){
        for (WatsonLanguages language: values()){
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
