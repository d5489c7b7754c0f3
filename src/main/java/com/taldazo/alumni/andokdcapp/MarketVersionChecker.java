package com.taldazo.alumni.andokdcapp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current version of a package from its store page.
 */
public class MarketVersionChecker {

    /** the store page of a package is storeUrl() + package; the system property alumni.market points it elsewhere */
    public static String storeUrl() {
        return System.getProperty("alumni.market", "https://play.google.com/store/apps/details?id=");
    }

    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)\\s*<");

    /**
     * The market's version of packageName, or "" when the page can't be read.
     */
    public static String getMarketVersionFast(String packageName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(storeUrl() + packageName).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Matcher matcher = VERSION.matcher(readAll(connection.getInputStream()));
            return matcher.find() ? matcher.group(1) : "";
        } catch (Exception e) {
            Log.e("MarketVersionChecker", e.toString());
            return "";
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OKFunction.copy(in, out);
        return out.toString("UTF-8");
    }
}
