/*
 * Runs a one-to-one chat between the signed-in user and the member whose id arrives in the intent
 * extra. Each message is stored twice, once under chats/<own id>/<other id> and once under
 * chats/<other id>/<own id>. The sender's copy is marked read and the other copy is not.
 * loadMessage keeps a live listener on the newest messages that appends each one, marks it read
 * and scrolls to the bottom. Swipe-to-refresh calls loadMoreMessages, which inserts older messages
 * at the top through the shared itemPos, mLastKey and mPrevKey fields. Picked images are
 * compressed and uploaded to Firebase Storage, and their download URL is sent as an image message.
 */
package id.garderio.garderio.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

import id.garderio.garderio.BaseActivity;
import id.garderio.garderio.R;
import id.garderio.garderio.adapter.MessageAdapter;
import id.garderio.garderio.helper.FirebaseHelper;
import id.garderio.garderio.models.Members;
import id.garderio.garderio.models.Messages;
import id.garderio.garderio.util.Util;
import id.zelory.compressor.Compressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatActivity extends BaseActivity {

    /**
     * Intent extra key whose value becomes chatMemberId, the other party in every database path
     * used here.
     */
    public static String MSG_RECEIPIENT_MEMBER_ID  = "MSG_RECEIPIENT_MEMBER_ID";
    private Toolbar toolbar;

    /**
     * Multiplied by mCurrentPage in loadMessage, so the first live window holds the last 30
     * messages.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 30;

    /**
     * Incremented on every refresh; only loadMessage reads it, and that runs once from onCreate.
     */
    private int mCurrentPage = 1;
    /**
     * Insertion index for a pull of older messages. It is reset to 0 before each pull so a batch
     * lands at the top in ascending order. The live listener also increments it.
     */
    private int itemPos = 0;

    /**
     * Key of the oldest message shown, used as the endAt anchor of the next pull. An empty value
     * means nothing has loaded yet.
     */
    private String mLastKey = "";
    /**
     * Key of the boundary message that a pull returns again because endAt is inclusive; the pull
     * listener skips it instead of inserting a duplicate.
     */
    private String mPrevKey = "";

    private RecyclerView recyclerView;
    private EditText chatText;
    private ImageButton sendButton;
    private ImageButton sendImage;
    private MessageAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    private final List<Messages> messagesList = new ArrayList<>();
    // The latest pull's listener, dropped at the next pull and when the screen is destroyed.
    private Query moreQuery;
    private ChildEventListener moreListener;
    private LinearLayoutManager mLinearLayout;
    private String chatMemberId;

    /**
     * Whitespace-only input is ignored, but the untrimmed text is sent. The field is cleared
     * before the two writes, one into each user's chat node.
     */
    private View.OnClickListener onSend  = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            String msg = chatText.getText().toString();
            if(msg.trim().length() > 0  ) {
                chatText.setText("");
                // The copy under the current user is written as read; the copy sent next under the
                // other member is unread.
                sendMessage(getCurrentUser().getUid(), chatMemberId, msg, false);
                sendMessage(chatMemberId, getCurrentUser().getUid(), msg, false);
            }
        }
    };

    private View.OnClickListener onClickImage  = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // The picker hands the chosen file's path to uploadImage; nothing is sent if the user
            // cancels.
            PickImageDialog.build(new PickSetup().setButtonOrientation(LinearLayout.HORIZONTAL))
                    .setOnPickResult(new IPickResult() {
                        @Override
                        public void onPickResult(PickResult pickResult) {
                            uploadImage(pickResult.getPath());
                        }
                    }).show(getSupportFragmentManager());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);

        // Must be set before any image is picked, since uploadImage uses it to name the temp file.
        dateFormatter = new SimpleDateFormat(CreatePostActivity.DATE_FORMAT, Locale.US);
        chatMemberId = getIntent().getStringExtra(MSG_RECEIPIENT_MEMBER_ID);
        recyclerView = (RecyclerView) findViewById(R.id.messages_list);
        chatText = (EditText) findViewById(R.id.chat_message_view);
        sendButton = (ImageButton) findViewById(R.id.chat_send_btn);
        sendButton.setOnClickListener(onSend);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_swipe_layout);
        sendImage = (ImageButton) findViewById(R.id.image_send_btn);
        sendImage.setOnClickListener(onClickImage);

        // The title is filled in asynchronously from the member record; on error it is left
        // unchanged.
        FirebaseHelper.getMembers(chatMemberId, new FirebaseHelper.CallbackGetMembers() {
            @Override
            public void onResult(Members members) {
                getSupportActionBar().setTitle(members.getFirstName() + " " + members.getLastName());
            }

            @Override
            public void onError(DatabaseError err) {

            }
        });

        // The adapter wraps messagesList itself, so the listeners only mutate the list and call
        // notifyDataSetChanged.
        mAdapter = new MessageAdapter(messagesList, this);
        recyclerView.setHasFixedSize(true);
        mLinearLayout = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayout);
        recyclerView.setAdapter(mAdapter);

        // Attached after the adapter is set, because the first callback already notifies it.
        loadMessage();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCurrentPage++;
                // Restarting at 0 makes the next batch go in from the top of the list.
                itemPos = 0;
                loadMoreMessages();
            }
        });

    }

    private void loadMoreMessages(){
        // With no message yet there is nothing older to load.
        if (mLastKey.isEmpty()) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        DatabaseReference messageRef = getDbRef().child("chats")
                .child(getCurrentUser().getUid())
                .child(chatMemberId);
        // Keys are push keys, so key order is time order. For example, with mLastKey = k30, this
        // returns up to 10 keys ending at k30, that is k21..k29 plus k30 itself.
        Query messageQuery = messageRef.orderByKey().endAt(mLastKey).limitToLast(10);

        // The previous pull's listener stays attached otherwise and would re-deliver its children
        // into the list.
        if (moreQuery != null) {
            moreQuery.removeEventListener(moreListener);
        }
        moreQuery = messageQuery;
        moreListener = messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Messages message = dataSnapshot.getValue(Messages.class);
                String messageKey = dataSnapshot.getKey();

                // In the k21..k30 example, k21..k29 are inserted at positions 0..8, and k30, which
                // equals mPrevKey from the first load, is skipped.
                if(!mPrevKey.equals(messageKey)){
                    messagesList.add(itemPos++, message);
                    // Marks this user's copy as read, as the live listener does.
                    FirebaseDatabase.getInstance().getReference("chats")
                            .child(getCurrentUser().getUid())
                            .child(chatMemberId)
                            .child(messageKey)
                            .child("read")
                            .setValue(true);

                } else {
                    // Moves the skip marker to the new anchor, so the next pull (endAt k21) skips
                    // k21 the same way.
                    mPrevKey = mLastKey;
                }

                // The first message inserted in a batch is its oldest and becomes the anchor for
                // the next pull.
                if(itemPos==1){
                    mLastKey = messageKey;
                }
                Log.d("TOTALKEYS","Last Key : " + mLastKey + " | Prev Key : " + mPrevKey + " | Message Key : " + messageKey);
                mAdapter.notifyDataSetChanged();
                // Stops the spinner started by the swipe, once per delivered child.
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Kept in a field so onDestroy can detach childEventListener from it.
     */
    Query messageQuery ;

    private void loadMessage(){

        DatabaseReference messageRef = getDbRef().child("chats")
                .child(getCurrentUser().getUid())
                .child(chatMemberId);
        // Live query: it delivers the existing last 30 children in ascending key order and then
        // every message added later.
        messageQuery = messageRef.limitToLast(mCurrentPage * TOTAL_ITEMS_TO_LOAD);
        messageQuery.addChildEventListener(childEventListener);

    }

    /**
     * Handles both the initial window and new messages as they arrive. Each one is appended to the
     * end, marked read in this user's copy and scrolled into view.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Messages message = dataSnapshot.getValue(Messages.class);

            // Shares itemPos with the pull listener; each pull resets it to 0 before use.
            itemPos++;

            String messageKey = dataSnapshot.getKey();

            // The first child ever delivered is the oldest in the window. Both paging keys start
            // from it.
            if (mLastKey.isEmpty()){
                mLastKey = messageKey;
                mPrevKey = messageKey;
            }

            messagesList.add(message);

            // The write happens for every delivered child, including ones already read and ones
            // this user just sent.
            FirebaseDatabase.getInstance().getReference("chats")
                    .child(getCurrentUser().getUid())
                    .child(chatMemberId)
                    .child(messageKey)
                    .child("read")
                    .setValue(true);
            mAdapter.notifyDataSetChanged();
            // Keeps the newest message visible as it arrives.
            recyclerView.scrollToPosition(messagesList.size()-1);
            mRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Writes one copy of a message under chats/<fromId>/<toId>. memberId is always the current
     * user, the author, whichever side is being written. read is true only for the sender's own
     * copy. push() gives a time-ordered key, which the key-ordered paging queries rely on. With
     * isImage true, msg holds a download URL.
     */
    private void sendMessage(String fromId, String toId, String msg, boolean isImage ){
        Messages messages = new Messages();
        messages.setMessage(msg);
        messages.setMemberId(getCurrentUser().getUid());
        messages.setImage(isImage);
        messages.setRead(fromId.equals(getCurrentUser().getUid()));
        Map<String, Object> postValues = messages.toMap();
        getDbRef().child("chats")
                .child(fromId)
                .child(toId)
                .push()
                .setValue(postValues);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the chat is in front, every notification this app has posted is cleared, not only
        // those from this chat.
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live listeners so no callbacks reach this activity after it is destroyed.
        if(messageQuery!=null){
            messageQuery.removeEventListener(childEventListener);
        }
        if (moreQuery != null) {
            moreQuery.removeEventListener(moreListener);
        }
    }

    /**
     * Built in onCreate and read only by uploadImage to name temp files.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Copies the picked file into the cache, compresses it and reads the result into memory. It
     * then uploads the bytes to images/<Util.md5 of the bytes> and, on success, sends the download
     * URL to both chat nodes as an image message. Any IOException along the way ends in a toast
     * and nothing is sent.
     */
    private void uploadImage(final String imageUri) {
        try {
            File sourceFile = new File(imageUri);
            // Names follow "garderio_" plus the yyyyMMdd_HHmmss pattern. createTempFile creates an
            // empty file in the cache.
            final File fileTmp = File.createTempFile("garderio_" + dateFormatter.format(new Date()), null, getCacheDir());
            copyFile(sourceFile, fileTmp);
            if (!fileTmp.exists()) {
                Toast.makeText(this, "Error: temp file not found", Toast.LENGTH_SHORT).show();
            }
            else {
                // Scales the image to fit within 960 by 720 at quality 90 and writes the result to
                // a new file.
                File bmp = new Compressor(this)
                        .setMaxWidth(960)
                        .setMaxHeight(720)
                        .setQuality(90)
                        .compressToFile(fileTmp);

                // The whole compressed file is held in memory for putBytes.
                int size = (int) bmp.length();
                byte[] data = new byte[size];
                // A failed read goes to the outer catch, so no partial bytes are uploaded.
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(bmp))) {
                    buf.read(data, 0, data.length);
                }
                // The compressed file is no longer needed once its bytes are in data.
                bmp.delete();

                //File name
                String md5 = Util.md5(data);

                //Upload
                StorageReference refImages = FirebaseStorage.getInstance().getReference().child("images/" + md5);
                // The upload runs in the background; this method returns before either listener
                // fires.
                UploadTask uploadTask = refImages.putBytes(data);
                uploadTask
                        .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // The cache copy is deleted once the upload ends.
                            fileTmp.delete();
                        }
                    })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            fileTmp.delete();
                            // The URL string is the message text, written to both sides just as a
                            // text message is.
                            Uri downloadUrl = taskSnapshot.getDownloadUrl();
                            String msg = downloadUrl.toString();
                            sendMessage(getCurrentUser().getUid(), chatMemberId, msg, true);
                            sendMessage(chatMemberId, getCurrentUser().getUid(), msg, true);
                        }
                    });
            }
        } catch (IOException e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the whole file through FileChannel.transferFrom. A missing source is a silent no-op
     * that leaves destFile as it was, which is empty when it comes from createTempFile. The source
     * channel is opened before the try, so a failure opening the destination still closes it in
     * finally.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = null;
            try {
                destination = new FileOutputStream(destFile).getChannel();

                if (destination != null && source != null) {
                    destination.transferFrom(source, 0, source.size());
                }
            } finally {
                if (source != null) source.close();
                if (destination != null) destination.close();
            }
        }
    }
}
