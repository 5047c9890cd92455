/*
 * Shows one article: content, title, update date and image, with a back arrow in the toolbar. The
 * Articles object arrives as a Parcelable intent extra under ARTICLE_TAG, and onCreate fills the
 * views from it. The object is also written to the saved state, so onRestoreInstanceState can put
 * it back in the field. Glide loads the image from the article's URL into the image view.
 */
package id.garderio.garderio.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import id.garderio.garderio.R;
import id.garderio.garderio.models.Articles;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ArticleActivity extends AppCompatActivity {
    private Toolbar toolbar;

    private ActionBar actionBar;
    /**
     * The same key names the intent extra and the saved-state entry.
     */
    public static final String ARTICLE_TAG = "ARTICLE_INTENT";
    Articles article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        initToolbar();

        if (getIntent().getParcelableExtra(ARTICLE_TAG) != null)
            article = getIntent().getParcelableExtra(ARTICLE_TAG);


        TextView articleContent = (TextView) findViewById(R.id.articleContent);
        TextView time = (TextView) findViewById(R.id.time);
        ImageView articleImage = (ImageView) findViewById(R.id.imageArticle);
        TextView title = (TextView) findViewById(R.id.title);

        articleContent.setText(article.getContent());
        title.setText(article.getTitle());
        // getUpdatedAt goes to the Date constructor, which takes a long as milliseconds since the
        // epoch. The pattern gives a two-digit day, an abbreviated month name in the default
        // locale, and a four-digit year.
        time.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(article.getUpdatedAt())));
        Glide.with(this).load(article.getUrlImg()).into(articleImage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARTICLE_TAG, article);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so this only replaces the field; the views
        // keep what onCreate already loaded.
        article = savedInstanceState.getParcelable(ARTICLE_TAG);

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // The up arrow's press arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // An empty title keeps the toolbar free of text; the article title goes to its own view
        // instead.
        actionBar.setTitle("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
