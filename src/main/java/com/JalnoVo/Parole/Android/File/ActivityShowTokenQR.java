/*
 * Shows the share URL of a QrToken as a QR code sized to the root layout. The QR image stays
 * hidden until the loader view reports it was drawn, which forces the first render and sets
 * qrRendered. Later size reports post renderQr(false), which redraws only after that first render.
 * onResume may start ActivityB38Master once, for a missing token on a kind-2 file whose master is
 * locked; otherwise it shows a warning whenever the token is missing. Views are looked up through
 * a lazily filled HashMap cache.
 */
package com.JalnoVo.Parole.Android.File;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.SizeListener;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Master;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.DrawInformerView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Video.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

public final class ActivityShowTokenQR extends ActivityQR {
   /**
    * Comes from the call argument; when it is null, onCreate finishes the activity.
    */
   private ActivityQR.QrToken qrProvider;
   /**
    * Stays false until the first forced render, and blocks size-triggered redraws until then.
    */
   private boolean qrRendered;
   /**
    * Ensures the unlock screen is started at most once per instance; after coming back, onResume
    * shows the warning instead of redirecting again.
    */
   private boolean redirectedToB38;
   private HashMap viewCache;
   public static final BaumHandler getSettings() {
      return ParoleActivity.settings;
   }

   public static final void onSizeChanged(ActivityShowTokenQR activity, int width, int height) {
      activity.scheduleRefresh(width, height);
   }

   private final void renderQr(boolean force) {
      // Size events call with force false, so they draw only after onLoaderDrawn has drawn once.
      if(force || qrRendered) {
         qrRendered = true;

         Bitmap bitmap;
         try {
            String content;
            // The labeled block falls back to an empty string when there is no provider or it has
            // no share URL.
            resolveContent: {
               ActivityQR.QrToken token = qrProvider;
               if(token != null) {
                  content = token.getShareUrl();
                  if(content != null) {
                     break resolveContent;
                  }
               }

               content = "";
            }

            // A WriterException leaves the previous image in place, but the image is still shown
            // and the spinner hidden below.
            bitmap = createQrBitmap(content);
            ((ImageView)findCachedView(ViewIds.astq_qr)).setImageBitmap(bitmap);
         } catch (WriterException e) {
            e.printStackTrace();
         }

         ImageView qr = (ImageView)findCachedView(ViewIds.astq_qr);
         qr.setVisibility(View.VISIBLE);
         ProgressBar loading = (ProgressBar) findCachedView(ViewIds.astq_loading);
         loading.setVisibility(View.INVISIBLE);
      }
   }

   public final Bitmap createQrBitmap(String str) throws WriterException {
      int width = 256;

      int height = 256;

      int size;
      int[] p;
      RelativeLayout rootLayout = (RelativeLayout)this.findCachedView(ViewIds.astq_root);
      if(rootLayout != null) {
         width = rootLayout.getWidth();
      }
      rootLayout = (RelativeLayout)this.findCachedView(ViewIds.astq_root);
      if(rootLayout != null) {
         height = rootLayout.getHeight();
      }

      // Uses the smaller root side with a floor of 256: a 720x1280 root gives 720, and a root not
      // yet laid out (0x0) gives 256.
      size = Math.max(256, Math.min(width, height));

      BitMatrix bitmap;
      try {
         bitmap = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, size, size, null);
      } catch (IllegalArgumentException e) {
         // An encoder rejection returns null, which clears the image when renderQr sets it.
         return null;
      }

      // The output size is read back from the encoded matrix, and its pixels are filled in
      // row-major order.
      width = bitmap.getWidth();
      height = bitmap.getHeight();

      p = new int[width * height];
      for(int y = 0; y < height; ++y) {
         int offset = y * width;
         for(int x = 0; x < width; ++x) {
            // black or white pixel
            int color = bitmap.get(x, y) ? -16777216 : -1;
            p[offset + x] = color;
         }
      }

      Bitmap bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap1.setPixels(p, 0, size, 0, 0, width, height);
      return bitmap1;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_show_token_qr);
      this.qrProvider = (ActivityQR.QrToken)this.getCallArgument(ActivityQR.QrToken.class);
      if(this.qrProvider == null) {
         finish();
      } else {
         ImageView qr = (ImageView)this.findCachedView(ViewIds.astq_qr);
         // Hidden until renderQr makes it visible, so only the loading spinner shows at first.
         qr.setVisibility(View.INVISIBLE);
         ((SizeListener)this.findCachedView(ViewIds.astq_size)).setOnSizeListener(
            new SizeListener.SizeChangeListener() {
               @Override
               public final void onSizeReported(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                  ActivityShowTokenQR.this.scheduleRefresh(newWidth, newHeight);
               }
            });
         ((DrawInformerView)this.findCachedView(ViewIds.astq_loader)).setOnDrawn(new Runnable() {
            @Override
            public final void run() {
               ActivityShowTokenQR.onLoaderDrawn(ActivityShowTokenQR.this, true);
            }
         });
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      if(!this.isFinishing()) {
         if(this.qrProvider != null) {
            FileItem fileRecord;
            // Any one of these conditions skips the redirect: already redirected, token present,
            // no file record, a file kind other than 2, or an unlocked master.
            if(this.redirectedToB38 || !this.qrProvider.isTokenMissing() || (fileRecord = getSettings().getFileRecord()) == null || fileRecord.getKind() != 2 || (new ParoleActivity.MasterSync()).isMasterUnlocked()) {
               TextView warn = (TextView)this.findCachedView(ViewIds.astq_warningParole);
               warn.setVisibility(this.qrProvider.isTokenMissing()?View.VISIBLE:View.GONE);
            } else {
               this.redirectedToB38 = true;
               this.startCall(ActivityB38Master.class, null);
            }
         }
      }
   }

   public static final void onLoaderDrawn(ActivityShowTokenQR activity, boolean force) {
      activity.renderQr(force);
   }

   private final void scheduleRefresh(int newWidth, int newHeight) {
      // The reported width and height are not used; the post defers rendering until after the
      // current layout pass, and createQrBitmap reads the root size itself.
      ParoleActivity.uiHandler.post(new Runnable() {
         @Override
         public final void run() {
            ActivityShowTokenQR.this.renderQr(false);
         }
      });
   }

   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // A lookup that returned null is stored as null and therefore repeated on the next call.
      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }
}
