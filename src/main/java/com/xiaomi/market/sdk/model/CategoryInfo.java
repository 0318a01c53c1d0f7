/*
 * Holds constants for identifying the game category by flag or by id.
 */
package com.xiaomi.market.sdk.model;

public class CategoryInfo {

    public static final String FLAG_GAME_CATEGORY = "1";

    public static final int GAME_CATEGORY_ID = 15;

}
