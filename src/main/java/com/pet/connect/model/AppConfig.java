/*
 * Gson model for one entry of the remote configuration JSON. Each field is bound to its JSON key
 * by @SerializedName, so boolean keys such as "isCloseAble" land in fields without the "is"
 * prefix. @Expose matters only when the Gson instance excludes unannotated fields. A key missing
 * from the JSON leaves the Java default: 0, false or null. Serializable lets a parsed instance be
 * put into an Intent or Bundle.
 */
package com.pet.connect.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class AppConfig implements Serializable {

    @Expose
    @SerializedName("versionCode")
    public int versionCode;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("content")
    public String content;

    @Expose
    @SerializedName("link")
    public String link;

    @Expose
    @SerializedName("isCloseAble")
    public boolean closeable;

    @Expose
    @SerializedName("isShowOnceInDay")
    public boolean showOnceInDay;

    @Expose
    @SerializedName("versionSettings")
    public int versionSettings;

    @Expose
    @SerializedName("isShowBackground")
    public boolean showBackground;

    @Expose
    @SerializedName("isShowAdsWhenPauseGame")
    public boolean showAdsWhenPauseGame;

    @Expose
    @SerializedName("isShowRateGame")
    public boolean showRateGame;

    @Expose
    @SerializedName("isUseMySeed")
    public boolean useMySeed;

    @Expose
    @SerializedName("timeDelayShowAds")
    public int timeDelayShowAds;

    @Expose
    @SerializedName("timeDelayLoadJson")
    public int timeDelayLoadJson;

    @Expose
    @SerializedName("showBackgroundBeforeTime")
    public long showBackgroundBeforeTime;

    @Expose
    @SerializedName("typeBackground")
    public int typeBackground;

    @Expose
    @SerializedName("isShowAds")
    public boolean showAds;

    @Expose
    @SerializedName("ad_id")
    public String adId;

    @Expose
    @SerializedName("ad_unit_banner_game")
    public String adUnitBannerGame;

    @Expose
    @SerializedName("ad_unit_interstitial_game")
    public String adUnitInterstitialGame;

    @Expose
    @SerializedName("ad_unit_reward_game")
    public String adUnitRewardGame;
}
