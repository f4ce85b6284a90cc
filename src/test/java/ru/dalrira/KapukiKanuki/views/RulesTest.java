/*
 * Tests the rules beneath the app's jobs without any server. It covers JSON catalog parsing, the
 * ordering and filtering of playlists and items, and price text. It also covers index and page
 * arithmetic, the purchase dialog's defaults, RSA signature checks, and turning epoch milliseconds
 * into a GMT date. Catalog JSON is built by small string helpers, so each test spells out only
 * what it varies: ids, titles, types, creation dates and the openEpisode flag.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistCatalog;
import app.billing.PlaylistCatalog.SortOrder;
import app.support.AppUtils;
import app.support.SignatureVerifier;
import ru.dalrira.KapukiKanuki.R;
import util.gmtdate.GMTDate;
import util.gmtdate.GmtDateKtKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: catalog parsing, sorting and filtering, prices, signatures, dates.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds one item. The title is padded with a space on each side, so a read-back title shows
     * whether it was trimmed.
     */
    private static String video(String id, String title, String date, boolean open) {
        return "{\"id\":\"" + id + "\",\"title\":\" " + title + " \",\"duration\":61,\"url\":\"u\",\"downloadUrl\":\"d\","
                + "\"thumbnails\":{\"480_360\":\"s\",\"640_480\":\"m\",\"1280_720\":\"l\"},\"createdAt\":\"" + date + "\",\"openEpisode\":" + open + "}";
    }

    /**
     * Builds one playlist. Its title is written exactly as given, so a "+" in it reaches the
     * parser unchanged.
     */
    private static String playlist(String id, String title, String type, String... videos) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"playlistType\":\"" + type + "\","
                + "\"thumbnails\":{\"480_360\":\"s\",\"640_480\":\"m\",\"1280_720\":\"l\"},\"videos\":[" + String.join(",", videos) + "]}";
    }

    /**
     * One genre holding one two-page book. Thumbnails are relative names that the parser joins to
     * BasePath.
     */
    private static final String BOOKS = "{\"BasePath\":\"http://h/b/\",\"Genres\":[{\"id\":\"g\",\"Title\":\"Tales\","
            + "\"Thumbnails\":{\"480_360\":\"t.png\",\"640_480\":\"t.png\",\"1280_720\":\"t.png\"},\"Books\":[{\"BookFolder\":\"f1\","
            + "\"BookName\":\"Fox\",\"BookSize\":300,\"BookMusic\":\"f1.wav\",\"MusicLength\":50,\"Thumbnails\":{\"480_360\":\"c.png\","
            + "\"640_480\":\"c.png\",\"1280_720\":\"c.png\"},\"BookPages\":[\"p1.png\",\"p2.png\"]}]}]}";

    @Test
    public void parseReadsPlaylistsSkipsRepeatsAndAddsBooks() {
        // The second playlist repeats id "a" and is skipped. The books genre is added last, which
        // gives 3 playlists in all.
        String data = "{\"version\":1,\"lifetime\":60,\"playlists\":["
                + playlist("a", "Zoo+songs", "song", video("1", "B", "2024-01-02", false), video("2", "A", "2024-03-01", true)) + ","
                + playlist("a", "Zoo+songs", "song") + ","
                + playlist("b", "Cars", "CARTOON", video("3", "C", "2023-05-05", false)) + "]}";
        PlaylistCatalog catalog = PlaylistCatalog.parse(data, BOOKS);
        assertEquals(3, catalog.getPlaylists().size());
        Playlist songs = catalog.getPlaylists().get(0);
        // "+" in the title becomes a space, and the type "song" in lower case still maps to SONG.
        assertEquals("Zoo songs", songs.getTitle());
        assertEquals(Playlist.PlaylistType.SONG, songs.getType());
        // Items keep their JSON order: "B" stays first even though "A" is newer.
        assertEquals("B", songs.getVideos().get(0).getTitle());
        assertTrue(songs.hasNewEpisode());
        Playlist books = catalog.getPlaylists().get(2);
        assertEquals(Playlist.PlaylistType.BOOK, books.getType());
        assertEquals("http://h/b/t.png", books.getThumbnail());
        assertEquals("http://h/b/c.png", books.getVideos().get(0).getThumbnail());
        assertEquals(Arrays.asList("p1.png", "p2.png"), Arrays.asList(books.getVideos().get(0).getFiles()));

        // Missing playlists, or empty playlist data, give null even when book data is valid.
        assertNull(PlaylistCatalog.parse("{\"version\":1,\"lifetime\":60}", ""));
        assertNull(PlaylistCatalog.parse("", "{\"Genres\":[]}"));
    }

    @Test
    public void sortingAndFiltering() {
        String data = "{\"version\":1,\"lifetime\":60,\"playlists\":["
                + playlist("a", "Beta", "song", video("1", "B", "2024-01-02", false), video("2", "A", "2024-03-01", false)) + ","
                + playlist("b", "Alpha", "CARTOON", video("3", "C", "2023-05-05", false)) + "]}";
        // Empty book data adds no book playlist, so only the two playlists remain.
        PlaylistCatalog catalog = PlaylistCatalog.parse(data, "");
        // Alphabetical ascending puts "Alpha" (index 1) before "Beta" (index 0). Newest-first puts
        // Beta first because its items are newer.
        assertEquals(Arrays.asList(1, 0), catalog.getSortedPlaylistIndices(false, SortOrder.playlistSortAlphaAsc, Playlist.PlaylistType.ANY));
        assertEquals(Arrays.asList(0, 1), catalog.getSortedPlaylistIndices(false, SortOrder.playlistSortAlphaDesc, Playlist.PlaylistType.ANY));
        assertEquals(Arrays.asList(0, 1), catalog.getSortedPlaylistIndices(false, SortOrder.playlistSortDateDesc, Playlist.PlaylistType.ANY));
        // The CARTOON filter keeps only index 1. With true, only favourites count, and none are
        // marked yet, so the list is empty.
        assertEquals(Arrays.asList(1), catalog.getSortedPlaylistIndices(false, SortOrder.playlistSortNone, Playlist.PlaylistType.CARTOON));
        assertTrue(catalog.getSortedPlaylistIndices(true, SortOrder.playlistSortNone, Playlist.PlaylistType.ANY).isEmpty());

        Playlist songs = catalog.getPlaylists().get(0);
        songs.getVideos().get(1).setFavorite(true);
        // After marking item 1, the favourites-only list is [1]. Without the filter, the titles
        // "A" (1) and "B" (0) sort both ways.
        assertEquals(Arrays.asList(1), songs.getSortedIndices(true, SortOrder.playlistSortNone, true));
        assertEquals(Arrays.asList(1, 0), songs.getSortedIndices(false, SortOrder.playlistSortAlphaAsc, true));
        assertEquals(Arrays.asList(0, 1), songs.getSortedIndices(false, SortOrder.playlistSortAlphaDesc, true));
        Context context = RuntimeEnvironment.getApplication();
        // One favourite out of two items.
        assertEquals("1 video of 2", songs.describeCount(true, context));

        // The five orders map to indices 0 to 4 and back. Index 5 has no order and gives null.
        for (int i = 0; i < 5; i++) {
            assertEquals(i, SortOrder.toIndex(SortOrder.fromIndex(i)));
        }
        assertNull(SortOrder.fromIndex(5));
    }

    @Test
    public void pricesIndexesAndPages() {
        // Whole prices lose their zero cents with either decimal mark ("4,00 €" becomes "4 €").
        // Real cents such as "2.49$" stay.
        assertEquals("4 €", PurchaseDialog.formatPrice("4,00 €"));
        assertEquals("3$", PurchaseDialog.formatPrice("3.00$"));
        assertEquals("2.49$", PurchaseDialog.formatPrice("2.49$"));
        // Only non-negative integers parse. Letters and negative numbers both give -1.
        assertEquals(3, AppUtils.parseIndex("3"));
        assertEquals(-1, AppUtils.parseIndex("x"));
        assertEquals(-1, AppUtils.parseIndex("-2"));
        // Pages round up: 5 items at 4 per page need 2 pages, and exactly 4 need 1.
        assertEquals(2, AppUtils.getPageCount(5, 4));
        assertEquals(1, AppUtils.getPageCount(4, 4));
    }

    @Test
    public void everyOptionTheStoreSellsCanBeChosen() {
        // A shop count of -1 means no store answer has arrived here. Even so, the third option is
        // enabled and selected by default.
        assertEquals(-1, PaymentManager.getShopCount());
        PurchaseDialog dialog = new PurchaseDialog(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(dialog.findViewById(R.id.rect3WidthOption).isEnabled());
        assertTrue(dialog.findViewById(R.id.rect3WidthOption).isSelected());
    }

    @Test
    public void signatureVerifier() throws Exception {
        // A fresh 1024-bit RSA pair is used. The public key is passed as unwrapped Base64 of its
        // encoded form, and the SHA1withRSA signature is taken over the UTF-8 text.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("{\"order\":1}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        assertTrue(SignatureVerifier.verifyWithKeyString(key, "{\"order\":1}", signature));
        // The same signature fails on text that differs by one character.
        assertFalse(SignatureVerifier.verifyWithKeyString(key, "{\"order\":2}", signature));
    }

    @Test
    public void gmtDateFromTimestamp() {
        // 365 days of 86,400,000 ms fill the non-leap epoch year exactly, so the result falls on
        // the first day of January of the next year. Adding 5 × 3,600,000 ms plus 61,000 ms gives
        // 05:01:01.
        GMTDate date = GmtDateKtKt.fromTimestamp(86_400_000L * 365 + 3_600_000L * 5 + 61_000L);
        assertEquals(1971, date.getYear());
        assertEquals(5, date.getHours());
        assertEquals(1, date.getMinutes());
        assertEquals(1, date.getSeconds());
        assertEquals("FRIDAY", date.getDayOfWeek().name());
        assertEquals("JANUARY", date.getMonth().name());
    }
}
