/*
 * Drives the home screen through Robolectric: each test starts the app with Start.launch, finds
 * views by walking the content tree, taps tiles by their label text and checks what replaces or
 * keeps the content view. The helpers chain together: content gives the root, views flattens it
 * depth-first, label finds a text view in that list and tap clicks the tile around it. Opening a
 * page swaps the content for a WebView, so any test that taps several page tiles launches a fresh
 * activity for each tap.
 */
package com.mirira.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BASE = "https://www.school.example/diary/";

    /**
     * Returns the view the activity set as its content; after a page tile is tapped this is the
     * WebView, which is how tests tell which screen shows.
     */
    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Pre-order walk that adds the view before its children and returns the same list it was
     * given, so a caller can pass a new empty list each time.
     */
    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * Matches the whole text exactly and returns the first hit in walk order, or null when none
     * matches, in which case tap throws a NullPointerException.
     */
    static TextView label(Activity activity, String text) {
        for (View v : views(content(activity), new ArrayList<>())) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    /**
     * The clickable tile sits two levels above its text, so the grandparent is clicked rather than
     * the label.
     */
    static void tap(Activity activity, String tile) {
        ((View) label(activity, tile).getParent().getParent()).performClick();
    }

    /**
     * Shifts each ASCII digit by its offset from '0' onto the Bengali digit block, e.g. "07"
     * becomes "০৭"; only digit strings are passed in.
     */
    static String bengali(String digits) {
        StringBuilder b = new StringBuilder();
        for (char c : digits.toCharArray()) b.append((char) ('০' + c - '0'));
        return b.toString();
    }

    @Test public void homeScreenShowsLogoDateAndEightTiles() throws Exception {
        Activity activity = Start.launch();
        assertEquals(Color.rgb(8, 49, 151), activity.getWindow().getStatusBarColor());
        List<View> all = views(content(activity), new ArrayList<>());
        ImageView logo = (ImageView) all.stream().filter(v -> v instanceof ImageView).findFirst().get();
        assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        LocalDate today = LocalDate.now();
        // Day is zero-padded to two digits before conversion and the month is allowed to be any
        // run of Bengali-block characters, e.g. the 5th of a month gives "০৫" followed by the
        // month word and the year.
        String date = String.format("%s [\u0980-\u09FF]+ %s", bengali(String.format("%02d", today.getDayOfMonth())), bengali("" + today.getYear()));
        assertTrue(all.stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("▣  আজকের তারিখ : " + date)));
        long tiles = all.stream().filter(v -> v instanceof LinearLayout && v.hasOnClickListeners()).count();
        assertEquals(8, tiles);
    }

    /**
     * Both axes always get the same scale, the smaller of the two ratios, and a zero-sized layout
     * leaves the previous scale in place rather than setting it to zero.
     */
    @Test public void designScalesBySmallerRatioAndIgnoresZeroSize() throws Exception {
        ViewGroup frame = (ViewGroup) content(Start.launch());
        View design = frame.getChildAt(0);
        frame.layout(0, 0, 720, 2800);
        assertEquals(2f, design.getScaleX(), 1e-4f);
        assertEquals(2f, design.getScaleY(), 1e-4f);
        frame.layout(0, 0, 1400, 350);
        assertEquals(0.5f, design.getScaleX(), 1e-4f);
        assertEquals(0.5f, design.getScaleY(), 1e-4f);
        frame.layout(0, 0, 0, 0);
        assertEquals(0.5f, design.getScaleX(), 1e-4f);
    }

    /**
     * A new activity per tile is needed because a tap replaces the home content with a WebView, so
     * no tile is left to tap.
     */
    @Test public void pageTilesOpenTheirPagesInAWebView() throws Exception {
        String[][] tiles = {{"আজকের ডায়েরি", "index.php?page=today_diary"}, {"নতুন ডায়েরি লিখুন", "index.php?page=new_diary"},
            {"মাসিক তথ্য বহি", "index.php?page=all_diaries"}, {"একাডেমিক ক্যালেন্ডার", "calender.jpg"}, {"লগআউট", "logout.php"}};
        for (String[] tile : tiles) {
            Activity activity = Start.launch();
            tap(activity, tile[0]);
            WebView web = (WebView) content(activity);
            assertEquals(BASE + tile[1], shadowOf(web).getLastLoadedUrl());
            assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
            assertTrue(CookieManager.getInstance().acceptCookie());
        }
    }

    /**
     * Both taps run on the same activity, which works only because neither tile replaces the
     * content view.
     */
    @Test public void settingsAndFeedbackTilesKeepTheHomeScreen() throws Exception {
        Activity activity = Start.launch();
        View home = content(activity);
        tap(activity, "সেটিংস");
        tap(activity, "মতামত");
        assertEquals(home, content(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void outsideLinksOpenInAnotherAppOrToast() throws Exception {
        Activity activity = Start.launch();
        tap(activity, "আমাদের সম্পর্কে");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("https://www.facebook.com/schoolpage/", about.getDataString());
        label(activity, "Developed By devstudio.example").performClick();
        Intent developer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals("https://www.devstudio.example", developer.getDataString());

        // With activity checking on, starting an intent that no installed activity resolves
        // throws, so these taps exercise the toast path instead of recording an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "আমাদের সম্পর্কে");
        assertEquals("Facebook খোলা যাচ্ছে না", ShadowToast.getTextOfLatestToast());
        label(activity, "Developed By devstudio.example").performClick();
        assertEquals("ওয়েবসাইট খোলা যাচ্ছে না", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test public void backWalksWebHistoryThenRebuildsHomeThenLeaves() throws Exception {
        Activity activity = Start.launch();
        View home = content(activity);
        tap(activity, "আজকের ডায়েরি");
        WebView web = (WebView) content(activity);
        // Two history entries make the WebView able to go back, so the first back press must go
        // back in the page and keep the WebView.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(BASE + "index.php?page=dashboard");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(web, content(activity));
        activity.onBackPressed();
        // The home screen comes back as a newly built view, not the original instance, yet it
        // still carries the same tile.
        assertTrue(content(activity) != home && label(activity, "আজকের ডায়েরি") != null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
