package id.garderio.garderio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import id.garderio.garderio.R;
import id.garderio.garderio.models.MembershipInfo;
import id.garderio.garderio.util.Util;
import id.zelory.compressor.Compressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MembershipPaymentActivity extends AppCompatActivity{
    private String attachUrl;
    private SimpleDateFormat dateFormatter;
    ProgressBar progressBar;
    Button submit;
    FirebaseUser user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_payment);

        dateFormatter = new SimpleDateFormat(CreatePostActivity.DATE_FORMAT, Locale.US);



        submit = (Button) findViewById(R.id.submit_button);

        submit.setEnabled(false);

        final TextView price = (TextView) findViewById(R.id.price);
        final TextView description1 = (TextView) findViewById(R.id.description_1);
        final TextView description2 = (TextView) findViewById(R.id.description_2);



        Button attach = (Button) findViewById(R.id.attach_file);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        progressBar.setVisibility(View.VISIBLE);

        user = FirebaseAuth.getInstance().getCurrentUser();

        FirebaseDatabase.getInstance().getReference("membership_info")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MembershipInfo info = dataSnapshot.getValue(MembershipInfo.class);
                        progressBar.setVisibility(View.GONE);
                        price.setText(NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(info.getPrice()));
                        description1.setText(info.getDescription_1());
                        description2.setText(info.getDescription_2());

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(MembershipPaymentActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();

                    }
                });

        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachFile();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    private void attachFile(){
        PickImageDialog.build(new PickSetup().setButtonOrientation(LinearLayout.HORIZONTAL)).setOnPickResult(new IPickResult() {
            @Override
            public void onPickResult(PickResult pickResult) {
                File img = new File(pickResult.getPath());
                if(img.exists()){
                    try {
                        final File fileTmp = File.createTempFile("garderio_"+dateFormatter.format(new Date()), null, getCacheDir());
                        copyFile(img, fileTmp);
                        if (!fileTmp.exists()) {
                        } else {
                            File bmp = new Compressor(MembershipPaymentActivity.this)
                                    .setMaxWidth(640)
                                    .setMaxHeight(480)
                                    .compressToFile(fileTmp);

                            int size = (int) bmp.length();
                            byte[] data = new byte[size];
                            try {
                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(bmp));
                                buf.read(data, 0, data.length);
                                buf.close();
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            String md5 = Util.md5(data);
                            final StorageReference refImages = FirebaseStorage.getInstance().getReference().child("images/" + md5);
                            UploadTask uploadTask = refImages.putBytes(data);
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // Handle unsuccessful uploads
                                    fileTmp.deleteOnExit();
                                    progressBar.setVisibility(View.GONE);
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    fileTmp.deleteOnExit();
                                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                    attachUrl = downloadUrl.toString();
                                    submit.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);

                                }
                            });
                        }
                    } catch (IOException ioe){

                    }
                }
            }
        }).setOnPickCancel(new IPickCancel() {
            @Override
            public void onCancelClick() {

            }
        }).show(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    private void copyFile(File sourceFile, File destFile) throws IOException {
        if(!sourceFile.exists()) {
            return;
        }

        FileChannel source = null;
        FileChannel destination = null;
        source = new FileInputStream(sourceFile).getChannel();
        destination = new FileOutputStream(destFile).getChannel();
        if (destination != null && source != null) {
            destination.transferFrom(source, 0, source.size());
        }
        if(source != null) {
            source.close();
        }
        if(destination != null) {
            destination.close();
        }

    }

    private void submit(){
        FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                .child(user.getUid())
                .child("membership_image")
                .setValue(attachUrl)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                                .child(user.getUid())
                                .child("has_pay_membership")
                                .setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(MembershipPaymentActivity.this, "success", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(MembershipPaymentActivity.this, PendingMembershipActivity.class));
                                finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                FirebaseDatabase.getInstance().getReference(MainActivity.FIREBASE_FIELD_MEMBERS)
                                        .child(user.getUid())
                                        .child("membership_image")
                                        .setValue(null);
                                Toast.makeText(MembershipPaymentActivity.this, "submit failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MembershipPaymentActivity.this, "submit failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
