/*
 * Before each test, a paid and active member signs in, three articles are written with update
 * times one, two and three days before the same instant, and the main screen opens on its news
 * section. Each check reads the news list the way a user sees it: `titles` and `Fixtures.row` lay
 * the list out and read the text views of each row. The tests cover four things: the order by most
 * recent update, the date and content shown, opening an article, and how the list follows later
 * writes to the articles path. The last test covers what happens after the section is left.
 */
package id.garderio.garderio;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import id.garderio.garderio.activities.ArticleActivity;
import id.garderio.garderio.activities.MainActivity;
import id.garderio.garderio.models.Articles;

import static id.garderio.garderio.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The news section of the main screen and one article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps the arithmetic on timestamps in
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Taken once per test instance, so the seeded timestamps and the expected date string come
     * from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        Fixtures.reset();
        String me = Fixtures.signIn("ana@example.com", "secret1").getUid();
        Fixtures.member(me, "Ana", "Ana Bakery", "Food", "Bandung", true, true);
        // The articles are written out of date order (a1 two days old, a2 one day, a3 three days),
        // so a correct list has to reorder them to a2, a1, a3.
        Fixtures.write("articles/a1", article("a1", "Market day", now - 2 * DAY));
        Fixtures.write("articles/a2", article("a2", "New members", now - DAY));
        Fixtures.write("articles/a3", article("a3", "Tax tips", now - 3 * DAY));
        // The activity starts only after all three articles exist in the database.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_news);
        // Lets the fragment switch from the bottom navigation commit before the news list is
        // looked up.
        Fixtures.idle();
        list = main.findViewById(R.id.news_list);
    }

    private static Articles article(String id, String title, long updatedAt) {
        Articles a = new Articles();
        a.setId(id);
        a.setTitle(title);
        a.setContent(title + ": the whole story");
        a.setUpdatedAt(updatedAt);
        return a;
    }

    /**
     * Joins the title of every adapter position with ", "; each `row` call runs pending callbacks
     * and a fresh layout pass first.
     */
    private String titles() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(i == 0 ? "" : ", ").append(text(Fixtures.row(list, i), R.id.title));
        }
        return out.toString();
    }

    @Test
    public void newsListsRecentlyUpdatedFirstAndOpensAnArticle() {
        assertEquals("New members, Market day, Tax tips", titles());
        // The expected date uses the pattern "dd MMM yyyy" in the default locale, applied to a2's
        // update time (now minus one day).
        String date = new SimpleDateFormat("dd MMM yyyy").format(new Date(now - DAY));
        assertEquals(date, text(Fixtures.row(list, 0), R.id.time));
        assertEquals("New members: the whole story", text(Fixtures.row(list, 0), R.id.content));

        // The click only records the started intent; the test builds ArticleActivity from that
        // same intent to check what it passes on.
        Fixtures.row(list, 0).findViewById(R.id.lyt_parent).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        View article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get().getWindow().getDecorView();
        assertEquals("New members", text(article, R.id.title));
        assertEquals(date, text(article, R.id.time));
        assertEquals("New members: the whole story", text(article, R.id.articleContent));
    }

    @Test
    public void changedArticleIsReplacedInPlaceAndRemovedOneLeaves() {
        // Only the title child changes, so a1 keeps its place between a2 and a3.
        Fixtures.write("articles/a1/title", "Market day moved");
        assertEquals("New members, Market day moved, Tax tips", titles());
        // Writing null deletes the a2 node, and its row disappears.
        Fixtures.write("articles/a2", null);
        assertEquals("Market day moved, Tax tips", titles());
    }

    @Test
    public void leftSectionTakesNoMoreArticles() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_feed);
        // Lets the switch to the feed section commit before the new article is written.
        Fixtures.idle();
        Fixtures.write("articles/a4", article("a4", "Late news", now)); // crashes nothing
        // a4 is the newest, so it would head the list if the old list still received updates.
        assertEquals("New members, Market day, Tax tips", titles());
    }
}
