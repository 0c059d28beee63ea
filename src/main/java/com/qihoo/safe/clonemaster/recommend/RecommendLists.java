/*
 * Supplies the package names used for social and game recommendations. Each getter starts from a
 * built-in list and appends the names returned by Analytics, skipping any already present, so the
 * built-in entries keep their order and come first. getRecommendMap caches both merged results as
 * sets, under keys 1 and 2, on its first call.
 */
package com.qihoo.safe.clonemaster.recommend;

import com.qihoo.safe.clonemaster.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendLists {
    /**
     * A fixed-size list from Arrays.asList; the getters copy it into a new ArrayList rather than
     * adding to it.
     */
    private static List<String> socialPackages = Arrays.asList(
            "com.whatsapp",
            "com.facebook.orca",
            "com.facebook.katana",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.tencent.mm",
            "org.telegram.messenger",
            "com.tinder",
            "com.badoo.mobile",
            "fr.im",
            "jp.co.matchingagent.cocotsure",
            "com.whoshere.whoshere",
            "lt.ito.eskimi",
            "com.u2opia.woo",
            "com.trulymadly.android.app",
            "com.instagram.android",
            "com.google.android.apps.fireball",
            "com.google.android.apps.tachyon",
            "com.azarlive.android",
            "com.kakao.talk",
            "com.beetalk",
            "com.facebook.lite",
            "com.facebook.mlite",
            "com.imo.android.imoim",
            "com.skype.raider",
            "com.zing.zalo",
            "com.bbm",
            "com.wWhatsUpMessenger_4083770",
            "com.icq.mobile.client",
            "com.sgiggle.production",
            "com.vkontakte.android",
            "com.grindrapp.android",
            "com.twitter.android",
            "com.linkedin.android",
            "com.snapchat.android",
            "com.bitstrips.imoji",
            "com.zhiliaoapp.musically",
            "kik.android",
            "com.all2chat.voip",
            "com.lgana.voip",
            "com.gbwhatsapp"
    );
    private static List<String> gamePackages = Arrays.asList(
            "com.nianticlabs.pokemongo",
            "com.supercell.clashofclans",
            "com.supercell.clashroyale",
            "com.netease.onmyoji.na",
            "com.madhead.tos.zh",
            "com.tencent.tgp.wzry",
            "jp.co.mixi.monsterstrikeTW",
            "com.netmarble.sknightsgb",
            "com.linecorp.LGGRTW",
            "tw.sonet.wcp",
            "jp.colopl.wcat",
            "com.nintendo.zara",
            "com.cmplay.tiles2",
            "com.kiloo.subwaysurf",
            "com.robtopx.geometrydashworld",
            "com.igg.android.lordsmobile",
            "com.epicwaronline.ms",
            "com.nkm.kp.hh",
            "com.droidhang.ad",
            "com.rovio.battlebay",
            "com.gamecircus.tycoon",
            "com.gamehivecorp.taptitans",
            "com.gamehivecorp.taptitans2",
            "com.imangi.templerun2",
            "com.king.candycrushsaga",
            "com.machinezone.gow");

    /**
     * Filled on the first getRecommendMap call and never cleared, so later changes to the
     * Analytics lists do not reach it.
     */
    private static Map<Integer, Set<String>> recommendMap = new HashMap<>();

    public static Map<Integer, Set<String>> getRecommendMap() {
        if (recommendMap.isEmpty()) {
            recommendMap.put(1, new HashSet<>(getSocialPackages()));
            recommendMap.put(2, new HashSet<>(getGamePackages()));
        }
        return recommendMap;
    }

    public static List<String> getGamePackages() {
        List<String> packages = Analytics.INSTANCE.getRecommendedGamePackages();
        // The capacity covers the case where every remote name is new. The contains check runs
        // against the growing result, so it also drops repeats within the remote list: built-in
        // [a, b] with remote [b, c, c] gives [a, b, c].
        List<String> res = new ArrayList<>(packages.size() + gamePackages.size());
        res.addAll(gamePackages);
        for (String pkg : packages) {
            if (!res.contains(pkg)) {
                res.add(pkg);
            }
        }
        return res;
    }

    public static List<String> getSocialPackages() {
        // The same merge as getGamePackages, applied to the social lists.
        List<String> packages = Analytics.INSTANCE.getRecommendedSocialPackages();
        List<String> res = new ArrayList<>(packages.size() + socialPackages.size());
        res.addAll(socialPackages);
        for (String pkg : packages) {
            if (!res.contains(pkg)) {
                res.add(pkg);
            }
        }
        return res;
    }

}
