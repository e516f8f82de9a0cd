/*
 * Groups generated integer identifiers in nested classes: Attr and Id give one value per name,
 * while Styleable pairs int arrays of attribute values with index constants giving each name's
 * position in its array. Because an index is only meaningful against its array, an array and its
 * indexes must change together.
 */
package com.dalmeria.cattorrent.resources;

public final class Resources {
  /**
   * Several of these values reappear as entries in the Styleable arrays below.
   */
  public static final class Attr {
    public static final int alpha = 2130968622;

    public static final int font = 2130968825;

    public static final int fontProviderAuthority = 2130968827;

    public static final int fontProviderCerts = 2130968828;

    public static final int fontProviderFetchStrategy = 2130968829;

    public static final int fontProviderFetchTimeout = 2130968830;

    public static final int fontProviderPackage = 2130968831;

    public static final int fontProviderQuery = 2130968832;

    public static final int fontStyle = 2130968833;

    public static final int fontVariationSettings = 2130968834;

    public static final int fontWeight = 2130968835;

    public static final int ttcIndex = 2130969166;
  }

  /**
   * These values lie in a different range from Attr, and none of them occurs in a Styleable array.
   */
  public static final class Id {
    public static final int action_container = 2131296270;

    public static final int action_divider = 2131296272;

    public static final int action_image = 2131296273;

    public static final int action_text = 2131296279;

    public static final int actions = 2131296280;

    public static final int async = 2131296293;

    public static final int blocking = 2131296297;

    public static final int chronometer = 2131296315;

    public static final int forever = 2131296384;

    public static final int icon = 2131296395;

    public static final int icon_group = 2131296397;

    public static final int info = 2131296401;

    public static final int italic = 2131296405;

    public static final int line1 = 2131296412;

    public static final int line3 = 2131296413;

    public static final int normal = 2131296452;

    public static final int notification_background = 2131296453;

    public static final int notification_main_column = 2131296454;

    public static final int notification_main_column_container = 2131296455;

    public static final int right_icon = 2131296483;

    public static final int right_side = 2131296484;

    public static final int tag_transition_group = 2131296548;

    public static final int tag_unhandled_key_event_manager = 2131296549;

    public static final int tag_unhandled_key_listeners = 2131296550;

    public static final int text = 2131296551;

    public static final int text2 = 2131296552;

    public static final int time = 2131296562;

    public static final int title = 2131296563;
  }

  /**
   * Constants named Array_attr hold positions in the array called Array; the android_-prefixed
   * ones point at entries that have no Attr field here.
   */
  public static final class Styleable {
    /**
     * Index 2 holds the value of Attr.alpha; indexes 0 and 1 are the two android_ entries.
     */
    public static final int[] ColorStateListItem = new int[] { 16843173, 16843551, 2130968622 };

    /**
     * For example, ColorStateListItem[ColorStateListItem_alpha] is ColorStateListItem[2], which
     * equals Attr.alpha.
     */
    public static final int ColorStateListItem_alpha = 2;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    /**
     * The six entries equal Attr.fontProviderAuthority through Attr.fontProviderQuery in order,
     * matching the FontFamily_ indexes 0 to 5 below.
     */
    public static final int[] FontFamily = new int[] { 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832 };

    /**
     * Positions 0 to 4 are the android_ entries; positions 5 to 9 equal Attr.font, fontStyle,
     * fontVariationSettings, fontWeight and ttcIndex, matching FontFamilyFont_ indexes 5 to 9.
     */
    public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968825, 2130968833, 2130968834, 2130968835, 2130969166 };

    /**
     * The android_ indexes are not in name order: font 0, fontWeight 1, fontStyle 2, ttcIndex 3,
     * fontVariationSettings 4.
     */
    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    /**
     * Twelve entries, none from Attr; the GradientColor_ constants below map each name to one of
     * positions 0 to 11, each used once.
     */
    public static final int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    /**
     * Its first entry equals ColorStateListItem's entry at index 0, and both positions are named
     * android_color.
     */
    public static final int[] GradientColorItem = new int[] { 16843173, 16844052 };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;
  }
}
