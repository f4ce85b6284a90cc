/*
 * Holds cross-promotion state in static fields and turns a JSON ad config into VAST 3.0 XML
 * documents that are served one at a time. parseVastDocuments reads adsJson as an array of groups,
 * and buildVastDocument renders each group into one document after dropping items by language,
 * installed package and country. setLocale and setInstalledApps rebuild ads whenever a filter
 * input changes, while subclasses overwrite the tuning fields and adsJson in loadConfig.
 * getNextAdXml cycles through ads and counts requests, and canRequestAds checks that count against
 * maxRequests. checkUpdateStatus compares the built-in version with the one set by parseVersion.
 */
package app.support;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import app.billing.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalrira.KapukiKanuki.KKApplication;

public class CrossPromoManager
{
    public enum UpdateStatus
    {
        OK, MAJOR_UPDATE, MINOR_UPDATE
    }

    /**
     * Built-in version, compared by checkUpdateStatus against the latest pair set by parseVersion;
     * the latest pair stays 0.0 until a version is parsed, which reads as OK.
     */
    private static int currentMajorVersion = 3;
    private static int currentMinorVersion = 33;
    private static int latestMajorVersion;
    private static int latestMinorVersion;

    protected static String deviceId;
    protected static boolean geoMatched = false;
    protected static boolean enabled;
    /**
     * Timing values are in seconds; getTimeoutMillis multiplies timeoutSeconds by 1000, so the
     * default gives 600000.
     */
    protected static int timeoutSeconds = 600;
    protected static int refreshIntervalSeconds = 600;
    protected static int repeatLimit = 5;
    /**
     * Rendered as the Linear skipoffset attribute; zero or less leaves the attribute out.
     */
    protected static int skipOffsetSeconds = 5;
    protected static boolean limitEnabled;

    /**
     * Rebuilt by parseVastDocuments; null when adsJson does not parse as a JSON array.
     */
    protected static VastDocument[] ads;
    /**
     * Next slot of ads for getNextAdXml; it wraps to 0 when it reaches the array length.
     */
    private static int adIndex;
    private static String locale;
    private static List<ResolveInfo> installedApps;

    /**
     * getNextAdXml raises requestCount, and canRequestAds refuses once the count reaches
     * maxRequests; with the default 4, the check after the fourth served ad returns false.
     */
    protected static int maxRequests = 4;
    private static int requestCount;
    protected static int retryLimit = 2;
    protected static int retryDelay = 1;

    private static long lastRequestTime;

    /**
     * Only NumberFormatException is caught; null input also ends here, since Integer.parseInt
     * throws that exception for null.
     */
    public static int parseIntOrDefault(String s, int defValue)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return defValue;
        }
    }


    public static boolean canRequestAds()
    {
        // No documents, either because the parse failed or because every group was filtered out.
        if (ads == null || ads.length == 0)return false;

        if (requestCount >= maxRequests)
        {
            // Reports an analytics event before refusing.
            PaymentManager.reportEvent(Utils.decode("GI2BvxQbIoXJRhTV8A1Dh5wZUcmAx5SQsMUMBJTQuw1P"));
            return false;
        }

        return true;
    }


    /**
     * With the built-in 3.33, a latest version of 3.40 gives MINOR_UPDATE, 4.0 gives MAJOR_UPDATE,
     * and 2.99 or 3.33 gives OK.
     */
    public static UpdateStatus checkUpdateStatus()
    {
        if (currentMajorVersion > latestMajorVersion)
        {
            return UpdateStatus.OK;
        }

        if (currentMajorVersion == latestMajorVersion)
        {
            if (currentMinorVersion >= latestMinorVersion)
            {
                return UpdateStatus.OK;
            }

            return UpdateStatus.MINOR_UPDATE;
        }

        return UpdateStatus.MAJOR_UPDATE;
    }


    // Returns null when every item was filtered out or the config is malformed
    private static VastDocument buildVastDocument(JSONArray config, int index)
    {
        VastDocument result = null;
        StringBuilder sb = new StringBuilder(1024);

        try
        {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<VAST version=\"3.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"vast.xsd\">\n");

            // Counts the emitted Ad elements and numbers them from 1; if it is still 1 at the end,
            // every item was filtered and no document is built.
            int adSequence = 1;

            for (int i = 0; i < config.length(); i++)
            {
                JSONObject ad = config.getJSONObject(i);

                // Items are skipped before any XML is written, so a filtered item leaves no
                // partial Ad behind.
                if (shouldFilterItem(ad.optString("package"), ad.optString("language")))
                {
                    continue;
                }

                if (isFilteredByGeo(ad.optJSONArray("geo")))
                {
                    continue;
                }

                // An item without an id gets groupIndex_position; for example, the second item of
                // the first group becomes 1_2, because parseVastDocuments passes a 1-based index.
                String id = ad.optString("id", String.format("%d_%d", index, i + 1));
                sb.append(String.format("<Ad sequence=\"%d\" id=\"%s\">\n", adSequence++, id));
                sb.append("<InLine>\n");
                sb.append("\t<AdSystem>publisher.example</AdSystem>\n");
                sb.append("\t<AdTitle>Crosspromo</AdTitle>\n");
                sb.append("\t<Creatives>\n");
                sb.append("\t\t<Creative>\n");

                if (skipOffsetSeconds <= 0)
                {
                    sb.append("\t\t\t<Linear>\n");
                }
                else
                {
                    // A value of 5 renders as 00:00:05.
                    sb.append(String.format("\t\t\t<Linear skipoffset=\"00:00:%02d\">\n", skipOffsetSeconds));
                }

                // getString throws when duration, media_files, click_through or a media field is
                // missing; the catch below then drops the whole group, not just this item.
                sb.append(String.format("\t\t\t\t<Duration>%s</Duration>\n", ad.getString("duration")));
                sb.append("\t\t\t\t<MediaFiles>\n");

                JSONArray mediaFiles = ad.getJSONArray("media_files");

                for (int j = 0; j < mediaFiles.length(); j++)
                {
                    JSONObject mediaFile = mediaFiles.getJSONObject(j);

                    // URLs are placed inside CDATA so that characters such as & in query strings
                    // need no XML escaping.
                    sb.append(String.format("\t\t\t\t\t" +
                                    "<MediaFile delivery=\"progressive\" scalable=\"true\" maintainAspectRatio=\"true\" type=\"%s\" bitrate=\"%s\" width=\"%s\" height=\"%s\"><![CDATA[%s]]></MediaFile>\n",
                            mediaFile.getString("type"),
                            mediaFile.getString("bitrate"),
                            mediaFile.getString("width"),
                            mediaFile.getString("height"),
                            mediaFile.getString("url")));
                }

                sb.append("\t\t\t\t</MediaFiles>\n");
                sb.append("\t\t\t\t<VideoClicks>\n");
                sb.append(String.format("\t\t\t\t\t<ClickThrough><![CDATA[%s]]></ClickThrough>\n", ad.getString("click_through")));
                sb.append("\t\t\t\t</VideoClicks>\n");
                sb.append("\t\t\t</Linear>\n");
                sb.append("\t\t</Creative>\n");
                sb.append("\t</Creatives>\n");
                sb.append("</InLine>\n");
                sb.append("</Ad>\n");
            }

            sb.append("</VAST>\n");

            if (adSequence != 1)
            {
                result = new VastDocument(sb.toString());
            }
        }
        catch (Throwable ignored)
        {

        }

        return result;
    }


    protected static VastDocument[] parseVastDocuments(String json)
    {
        try
        {
            // The top level is an array of arrays, and each inner array becomes one VAST document.
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<VastDocument> list = new ArrayList<>();
            int index = 0;

            while (index < jsonArray.length())
            {
                // index is incremented before it is passed, so groups are numbered from 1 in
                // default ad ids.
                VastDocument vd = buildVastDocument(jsonArray.getJSONArray(index++), index);

                if (vd != null) list.add(vd);
            }

            // Groups that render nothing are left out, so this array can be shorter than the JSON,
            // or empty.
            return list.toArray(new VastDocument[0]);
        }
        catch (Throwable ignored)
        {
            // Any parse failure yields null rather than an empty array.
            return null;
        }
    }


    /**
     * An item with no language is filtered here only when its package is installed. A language
     * mismatch only filters items that name a package.
     */
    private static boolean shouldFilterItem(String targetPackage, String targetLanguage)
    {
        // An item that names neither a language nor a package is always kept.
        if (TextUtils.isEmpty(targetLanguage) && TextUtils.isEmpty(targetPackage))
        {
            return false;
        }

        // The language is compared ignoring case; a null locale never matches, so such items are
        // filtered until setLocale runs.
        if (!TextUtils.isEmpty(targetPackage) && !TextUtils.isEmpty(targetLanguage) && !targetLanguage.equalsIgnoreCase(locale))
        {
            Utils.log("Crosspromo item filtered due language. Expected: " + targetLanguage + ", actual: " + locale);

            return true;
        }

        // Compares against the package of each resolved activity; nothing is filtered by package
        // until setInstalledApps provides a list.
        if (!TextUtils.isEmpty(targetPackage) && installedApps != null)
        {
            for (int i = 0; i < installedApps.size(); i++)
            {
                ResolveInfo resolveInfo = installedApps.get(i);

                if (resolveInfo.activityInfo.packageName.equals(targetPackage))
                {
                    Utils.log("Crosspromo item filtered due package: " + targetPackage);

                    return true;
                }
            }
        }

        return false;
    }


    private static boolean isFilteredByGeo(JSONArray geo)
    {
        // An empty or missing geo list means the item runs everywhere.
        if (geo == null || geo.length() == 0)return false;

        for (int i = 0; i < geo.length(); i++)
        {
            String geoCountry = geo.optString(i);

            // Compared ignoring case against the app-wide country; one match keeps the item.
            if (geoCountry.equalsIgnoreCase(KKApplication.country))
            {
                return false;
            }
        }

        Utils.log("Crosspromo item filtered due GEO.");

        return true;
    }


    public static int getTimeoutMillis()
    {
        return timeoutSeconds * 1000;
    }


    public static int getRefreshInterval()
    {
        return refreshIntervalSeconds;
    }


    public static boolean isGeoMatched()
    {
        return geoMatched;
    }


    public static int getRepeatLimit()
    {
        // Returns 0 when limitEnabled is false, otherwise the configured repeatLimit.
        return limitEnabled ? repeatLimit : 0;
    }


    public static String getNextAdXml()
    {
        // Returns an empty string, not null, when nothing is loaded, and the request counter is
        // not touched in that case.
        if (ads == null || ads.length == 0)
        {
            return "";
        }

        // Also covers the case where ads was replaced by a shorter array after adIndex had
        // advanced.
        if (adIndex >= ads.length)
        {
            adIndex = 0;
        }

        final String result = ads[adIndex++].getXml();

        // Only successful picks count toward maxRequests.
        lastRequestTime = System.currentTimeMillis();
        requestCount++;

        return result;
    }


    protected static String getErrorMessage(Throwable e)
    {
        // Fixed fallback text when there is no throwable.
        if (e == null) return Utils.decode("gmBx5BcbUHA");

        // cause runs one step ahead of e, so when the loop ends e is the deepest cause; for
        // example, a RuntimeException wrapping an IOException with the message timeout returns
        // timeout.
        Throwable cause = e;

        try
        {
            // Walk down to the root cause
            while (cause != null)
            {
                cause = cause.getCause();

                if (cause != null) e = cause;
            }

            String errorMessage = e.getMessage();

            // A root cause with no message falls back to fixed text.
            if (errorMessage == null || errorMessage.isEmpty()) return Utils.decode("Mej6X5+Q6/i");

            return errorMessage;
        }
        catch (Throwable ignored)
        {

        }

        return Utils.decode("AvnpbI6D2Om");
    }


    public static boolean isEnabled()
    {
        return enabled;
    }


    public static int getRetryDelay()
    {
        return retryDelay;
    }


    public static int getRetryLimit()
    {
        return retryLimit;
    }


    protected static void updateGeoMatch(boolean geoMatchCheck, String json)
    {
        // With the check switched off, the flag is cleared.
        if (!geoMatchCheck)
        {
            geoMatched = false;

            return;
        }

        try
        {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                String country = jsonArray.optString(i);

                // A match sets the flag; no match, or malformed json, leaves the earlier value
                // unchanged.
                if (country.equalsIgnoreCase(KKApplication.country))
                {
                    geoMatched = true;

                    break;
                }
            }
        }
        catch (Throwable ignored)
        {

        }
    }


    protected static void logConfig()
    {
        // Sends one analytics event that carries the geo match result and the country.
        PaymentManager.reportEventWithPairs(Utils.decode("cI8VutvaXL+WmPkkXo9fuujg/ow"),
                Utils.decode("kJ/Yevm"), Utils.decode(isGeoMatched() ? "Evgmf6ynKNl" : "ACmlAYUQWD/xxbNg3K"),
                Utils.decode("QQfPsXFg9Ab"), KKApplication.country);
    }


    /**
     * No-op hooks here; subclasses that fetch remote values override them.
     */
    public void loadConfig()
    {

    }


    public void initialize(Context context)
    {

    }


    public static void setLocale(String locale)
    {
        CrossPromoManager.locale = locale;
        // Rebuilds ads so the language filter uses the new locale.
        ads = parseVastDocuments(adsJson);
    }


    public static void setDeviceId(String deviceId)
    {
        CrossPromoManager.deviceId = deviceId;
    }


    public static void setInstalledApps(List<ResolveInfo> installedApps)
    {
        CrossPromoManager.installedApps = installedApps;
        // Rebuilds ads so the installed-package filter uses the new list.
        ads = parseVastDocuments(adsJson);
    }


    protected static void parseVersion(String version)
    {
        if (TextUtils.isEmpty(version)) return;

        // Expects exactly major.minor: 3.40 sets 3 and 40, 3.x sets 3 and 0, and 3.4.1 or 3 leaves
        // the stored values unchanged.
        String[] arr = version.split("\\.");

        if (arr.length != 2)
        {
            return;
        }

        latestMajorVersion = parseIntOrDefault(arr[0], 0);
        latestMinorVersion = parseIntOrDefault(arr[1], 0);
    }


    /**
     * Built-in ad config; RemoteConfigCrossPromo can replace it with a remote value, and it is
     * reparsed on each filter change.
     */
    protected static String adsJson = Utils.decode("cE0SWYjFcEWQhFUYrZjF2YhNWYDPesUG7sxObszG7sxOxomSwJVPY9TH90RPd0THXsTGs5BPcYCBhZwZSU3G6ZBNUQDF0QBN+IBMfJTXv8Vces3F50kPMVyQ3QVMbRjR2gRbf0THnUAYHYWDu9wfd1XX91Vfdd1eZB2UitVabtmXvp1afZGUm9lZJxiWo0kPRw3Ew5lJDdSSoE1fe0HFmJxdaomG7VVICdSV8gVPPB2T1ZgdCYnH8whJEw2C+FxYL8HILhSQt4EbMxGTsxEbmpEadxmVmZFbcxmTuRldYcnHqtQeMgmSqpkaKpmSAxmT+EVOKVxJUVjV5QldWxmTqMUYBFWQhFUYrdkG6ohOaojGQ0WTt1UbN1WTtdWR1dEcSJHSq5hdRgXH1d1dXd3V3d1dXd3VdF3UjtVaYpnWgJkKepzUkYgJGYiBmYgJGYiBMAiA64gPP0SD3UBcEU2FjpAaKpmSqpkaKpmSqpEQs5keKcGSnIkJPlzG7EwIGZzT7kROZkTG5kROZkTGT8THpkFNaoiEgEhT8NCUxIVPQ9HE9JBYQ8jS4YhYRMmCshxeeQ3GplxNaRHAutwfR4XHy0xJXNyV/0RPHUSS74EbMxGTsxEbMxGTsZWH90RPd0TH90xFMxmV0dgYOcWAe9jVyclOYgDG4gBOYIRaJlWSpN2TyIhMSIDOa8WH/8RJHIWBkFhdYkXF3cxNXczF30TEzEEJKRSUj0gYHsWRxIEMZ9zSo00JIpjSkFxYBF2W5xxeaEnEzNQIBESAhEQIrcQJVciFuwBKRMiEicxLe4yHowxKEE2FlBwccFjX9MxaOoGBlxhMTBTWr8lOXdyV2gBbPoGGxVBcC0iA4s0OPtzUxF1aJFiRzwlLGJTbGUGDgNQIBESAhEQIrcQJc4CFkQhLe4CDsYBNaVDXok0OOpCCogAKIgCCC4CD+tRdb4GHy0FOUpnD99gZAQ3FyhxdFU3WuwlfeRmRisUaJlWSplUaj9kEyIhMSIjEYUWRlVUZFVWRl9WT99EeapHQiZhfZAXF991ff93X/91ff93XVl3WrNVYQJnUopkIWJzWs4gLO4iDu4gLO4iDEgiCyYgNHUSB/0BeM02HrJAYCJmQiJkYCJmQiJESkZkcC8GQvokLHFzEzkwKO5zRzERMRETExERMRETEbcTFhEFPScUFKhTXz0FKaVgaPMGTj4UITNCD5tQJRJCU581KI1yRoolKEk2Rz0FOMJSTuEgLUQGEkxgLOQjF6hQff93X/91ff93X/9VVu4gLO4iDu4gLk83XldENR1DVy0GDlFAZJsyCrswKLsSIapnW6pFULsyCB0CcQBneHcyBncQDQBHUwBFcQpFet8XX91Vfd1XX911VMwiF0slPZt3W7t1ebtXcd9nC4pleAJ2BgFAdT0HHwJlcSJnUyJFW0ZVOUtTS5cBedE3XrglKDVSUycVPSBCU+tQebtXQjZQYAsGCplxObszG7sxOx0xPGUDB98QPNgTC80QOAYDA5AwLKxjTrg1daUnF4AUJB9iT3kBebIHA0FBfMwXHzcEJBNjW+sVKGkyEgBBZQgnW6BkYK0GG3VQbZYULOdySoogKKoiCqoAAs4wOKADAwogOKgCCyAhfRgHDt9haOwCDswALMwiJKgCW38FLzJUMQNDXxMxMJsyTmQAJEQCBkQgDi83X/91ff9XdIgCCogAKIgCCCACEiUxNX0yD7NBddgHEyIhMSIjEyIhMSIDOUYjB+wQPf8TBn80OfZTQjN0YDN2QjN0YDNWaFd2XrtlaIhmUwVRYAInBv1wLP8yDv8wLP8yDvUSCr8xbC0iQnMkKc5nXkZ0ITpiX8xFfcxHX8xFfcxndahHT8E1fPdXR0tiGFZzV0slNZY3G0ZgdZxiXwRwdFwmC+1BeS03D/FFPSYGCtlxdYsHV7FUMFFTW7tVYD9SXoogKKoiCqogKKoiCAs3W7t1ebt3W7FnKKAjEhRAaBcGOZBDVxwlfe5nX+5lf09wLP8yDFkCV0RFdU5FfJsXW5NUYEMmA3BhffMXUxFVcRFXUbdXVnRhZHQmSlAELCYXB35BeM8mCg9QfNMiVkYgJc4zW80lNVRDRmZkZGZmRmxGQiRlYTF2UrxFZTpWXq1lbblWWvBUJTFCR3gRdak3VvokLAFCW2dBdd82G+NxYTIHXoskLcVTU0YUaGx3D/twfXUTFv0QZCcHGqJgdpIUIIRyRlVUZFVWRl92QhFlYYhGWiJlYABmW4ZReQQWB3JgZERGRkREZE5kYAJXAzJRcfBTV5cxYQI2CtlhefUnGohhNDFzEzkwKPZCBkQAJEQCBOIyff93X/91f1hAKIgCCogAKIIAIQISF3cRLPs3E01BeQIjEyIhMSIjEyIhM4QhNG4DD98xPFcyT78lNBN2QjN0YDN2QjN0YpV0Zft2WqhEaSBXFhBgcG8WDv8wLP8yDv8wLP8SJJsyHvJQLCdyQqwlfeRmRjMlKexHX8xFfcxHX8xFf2pFeMxTU/pCencRJS00fQUXG2kFNblSW2NQcftCWqMUJRJzV9IFIQ53E9k0JCZDW3Q1eU5mHq5hdURnTsBgcHUSBlUQJFUSBlUQJvQFdURHV0RFdU5VBl8RPOtyRug0F29xeeMXUxFVcRFXUbBCAgAAIqEXUxtHI");


    /**
     * Immutable holder for one rendered VAST XML string.
     */
    protected static class VastDocument
    {
        private final String xml;

        VastDocument(String xml)
        {
            this.xml = xml;
        }

        String getXml()
        {
            return xml;
        }
    }
}
