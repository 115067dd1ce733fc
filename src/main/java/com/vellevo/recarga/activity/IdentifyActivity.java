/*
 * Lets the user photograph a credit card and upload the photo for verification. The launching
 * intent carries JSON for a card and/or an order, which fills the creditCard and order fields and
 * drives the last-4 and brand display. Tapping the photo view starts the camera. The result is
 * decoded, downsampled and rotated when a URI comes back, or taken from the "data" extra
 * otherwise, then written as a JPEG to one app-private file. If that file exists, save uploads it,
 * routes to the confirmation screen and deletes it. The fixed file name links storeImage,
 * validate, save and the delete.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.vellevo.payments.android.util.Util;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.ContextService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class IdentifyActivity extends AbstractActivity {

    @Inject ContextService contextService;

    /**
     * Longest side, in pixels, that decodeFile aims for when it picks a power-of-two sample size.
     */
    private static final int IMAGE_MAX_SIZE = 1024;

    private CreditCard creditCard;
    private Order order;
    String photoPath;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home(){
      onBackPressed();
    }

  @Override
  @TargetApi(Build.VERSION_CODES.FROYO)
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_identify);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

      // Must run before loadData at the end of onCreate, since loadData reads the creditCard field
      // set here.
      handleIntent(getIntent());
        
     findViewById(R.id.identify_credit_card_photo).setOnClickListener
        (new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The camera launch is posted to the main thread's queue, so it runs after this
                // click handler returns and the progress indicator has started.
                startProgress();
                new Handler().post(new Runnable()
                {

                    @Override
                    public void run() {
                        try
                        {
                            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            // Asks the camera app to keep the capture within 1024 * 512 = 524288
                            // bytes.
                            cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,  1024 * 512);
                            startActivityForResult(cameraIntent, PHOTO_CREDIT_CARD_REQUEST_CODE);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            // With no camera app installed, the progress indicator is hidden and
                            // the error is reported, so the screen does not stay blocked.
                            stopProgress();
                            errorService.onError(e);
                        }
                      }
                });
        }
      });

      loadData();
  }

    /**
     * One fixed file name in internal storage, so a new photo overwrites the previous one and
     * validate, save and the delete all refer to the same file.
     */
    private String getPhotoCreditCardFile() {
        return "identify_creditcard.jpg";
    }

    private static final int PHOTO_CREDIT_CARD_REQUEST_CODE = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        try {

            if (requestCode == PHOTO_CREDIT_CARD_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    // A cancelled capture, or one with no returned data, writes nothing and
                    // uploads nothing.
                    if (data != null) {
                        Bitmap imageBitmap = null;
                        Uri uri = data.getData();

                        // When a content URI is returned, the full image is decoded at reduced
                        // size and rotated by the orientation MediaStore stores for it; otherwise
                        // the camera's small bitmap from the "data" extra is used as is.
                        if (uri != null) {
                            ContentResolver resolver = getContentResolver();

                            Bitmap b = decodeFile(resolver, uri);
                            Matrix matrix = new Matrix();
                            int orientation = getOrientation(resolver, uri);
                            matrix.postRotate(orientation);
                            imageBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                        } else {
                            Bundle extras = data.getExtras();
                            imageBitmap = (Bitmap) extras.get("data");
                        }
                        
                        // storeImage reports write errors itself without rethrowing, so the
                        // existence check in validate is what stops an upload after a failed
                        // write.
                        storeImage(imageBitmap, getPhotoCreditCardFile());
                        if (validate()) {
                            save();
                        }
                    }
                }
            }
        } catch (Exception e) {
          errorService.onError(e);
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels at
     * the chosen sample size. The stream is opened again for the second pass because the first
     * pass has consumed it.
     */
    private static Bitmap decodeFile(ContentResolver cr, Uri uri) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream stream = cr.openInputStream(uri);
        BitmapFactoryInstrumentation.decodeStream(stream, null, o);
        stream.close();

        // Smallest power-of-2 sample size that brings the larger side down to IMAGE_MAX_SIZE.
        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // Example: a 4000 x 3000 photo gives 1024 / 4000 = 0.256, and log(0.256) / log(0.5) ≈
            // 1.97 rounds up to 2, so scale = 4 and the decode is about 1000 x 750. A 1500-pixel
            // side gives ≈ 0.55, which rounds up to 1, so scale = 2.
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        // Decode with inSampleSize option
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        stream = cr.openInputStream(uri);
        Bitmap b = BitmapFactoryInstrumentation.decodeStream(stream, null, o2);
        stream.close();

        return b;
    }

    /**
     * Returns the rotation in degrees that MediaStore records for the image, which
     * onActivityResult passes to postRotate. A result with anything other than exactly one row
     * yields 0, meaning no rotation.
     */
    public static int getOrientation(ContentResolver resolver, Uri photoUri) {
        Cursor cursor = resolver.query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                null, null, null);

        try {
            if (cursor.getCount() != 1) {
                return 0;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to app-private storage, replacing any earlier file
     * with the same name.
     */
    private void storeImage(Bitmap imageBitmap, String fileName) throws IOException {
        try {
            FileOutputStream fout = openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.close();
        } catch (IOException e) {
            errorService.onError(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
      // Re-reads the card and order when the activity gets a new intent while already running.
      handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
      try {
        // Card and order arrive as JSON extras keyed by their class names; when only an order is
        // given, its card is used.
        creditCard = preferencesService.fromJson(intent.getStringExtra(CreditCard.class.getName()), CreditCard.class);
        order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);
        if (order != null && creditCard == null) {
          creditCard = order.getCreditCard();
        }
      } catch (Exception e) {
        // If parsing fails, the error is reported and the user is sent home once the report
        // finishes, whether the report succeeds or fails.
        errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
          @Override
          public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
            routerService.startHomeActivity(IdentifyActivity.this);
          }
        });
      }
    }

    private void loadData() {
        TextView last4 = (TextView) findViewById(R.id.identify_credit_card_last4);
        ImageView type = (ImageView) findViewById(R.id.identify_credit_card_type_image);

        // The last 4 digits and the brand image appear only when a card is known; otherwise both
        // views are removed from the layout.
        if (creditCard != null) {
          last4.setVisibility(View.VISIBLE);
          type.setVisibility(View.VISIBLE);
          last4.setText("(" + creditCard.getLast4() + ")");
          type.setImageResource(Util.getImage(this, creditCard.toCard()));
        } else {
          last4.setVisibility(View.GONE);
          type.setVisibility(View.GONE);
        }
    }

    protected void save() {
        startProgress();

        // Missing objects or ids are sent as null rather than the string "null", so the upload can
        // go with only an order id or only a card id.
        String creditCardId = (creditCard == null || creditCard.getId() == null) ? null : creditCard.getId().toString();
        String orderId = (order == null || order.getOrderId() == null) ? null : order.getOrderId().toString();

        userService.putFile("creditcard", creditCardId, orderId, new File(getFilesDir(), getPhotoCreditCardFile()))
        .then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                stopProgress();

                // The confirmation screen gets the order when there is one and the card otherwise,
                // the same preference used for the ids above.
                if (order != null) {
                    routerService.startVerifyCardConfirmationActivity(IdentifyActivity.this, order);
                } else {
                    routerService.startVerifyCardConfirmationActivity(IdentifyActivity.this, creditCard);
                }

                // The local photo is deleted only after a successful upload; on failure it stays,
                // so a later successful capture and save can upload a fresh copy.
                deleteFile(getPhotoCreditCardFile());
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable e) {
                errorService.onFail(e);
                stopProgress();
            }
        });
    }

    protected boolean validate() {
        // Checks only that the file exists; its size and content are not checked.
        return new File(getFilesDir(), getPhotoCreditCardFile()).exists();
    }

  @Override
  protected String getActivityName() {
    return "Identify";
  }
}
