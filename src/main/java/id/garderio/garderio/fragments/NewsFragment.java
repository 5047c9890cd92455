/*
 * Shows the "articles" node of Firebase Realtime Database as a live list ordered by updatedAt, and
 * opens ArticleActivity for a tapped article. loadData attaches one ChildEventListener in
 * onCreateView: its callbacks add, replace or remove NewsAdapter entries by article id and hide
 * the progress bar. onDestroyView detaches the same listener through an equal query, using the
 * stored ref and listener.
 */
package id.garderio.garderio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.garderio.garderio.R;
import id.garderio.garderio.activities.ArticleActivity;
import id.garderio.garderio.adapter.NewsAdapter;
import id.garderio.garderio.models.Articles;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {
    RecyclerView newsRV;
    NewsAdapter adapter;
    ProgressBar progressBar;
    DatabaseReference ref;
    /**
     * Kept in a field so onDestroyView can pass the same object to removeEventListener.
     */
    ChildEventListener listener;

    NewsAdapter.OnClickItemListener onClickItemListener = new NewsAdapter.OnClickItemListener() {
        @Override
        public void onItemClick(Articles article) {
            Intent intent = new Intent(getContext(), ArticleActivity.class);
            // putExtra with an object requires Articles to be Serializable or Parcelable.
            intent.putExtra(ArticleActivity.ARTICLE_TAG, article);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        newsRV = (RecyclerView)v.findViewById(R.id.news_list);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

        showProgressBar();

        List<Articles> articles = new ArrayList<>();
        adapter = new NewsAdapter(articles, getContext(), onClickItemListener);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        newsRV.setLayoutManager(mLayoutManager);
        newsRV.setItemAnimator(new DefaultItemAnimator());
        newsRV.setAdapter(adapter);

        loadData();

        return v;
    }

    private void showProgressBar() {
        // runOnUiThread runs the change at once when it is already called on the main thread, and
        // posts it otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadData() {
        ref = FirebaseDatabase.getInstance().getReference("articles");
        listener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // The first child hides the bar. An empty node fires no onChildAdded, so the bar
                // stays visible unless onCancelled runs.
                hideProgressBar();

                Articles article = dataSnapshot.getValue(Articles.class);

                // Skips an article whose id is already listed, so repeated deliveries don't add
                // duplicates.
                if(!adapter.isAvailable(article.getId())) {
                    adapter.addNews(article, true);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                hideProgressBar();

                Articles article = dataSnapshot.getValue(Articles.class);

                adapter.replaceNews(article);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Articles article = dataSnapshot.getValue(Articles.class);

                // Removal uses only the id taken from the removed snapshot.
                adapter.removeNews(article.getId());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}

            // On a read error the list stays as it is; the bar is hidden and the error shown.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressBar();
                Toast.makeText(getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // Children are delivered in ascending updatedAt order; where each one appears depends on
        // addNews.
        ref.orderByChild("updatedAt")
                .addChildEventListener(listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this call the listener would keep firing into an adapter whose view is gone.
        ref.orderByChild("updatedAt").removeEventListener(listener);
    }
}
