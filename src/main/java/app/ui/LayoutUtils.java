/*
 * Wraps View calls that depend on the Android version. isInLayout is only called on API 18 and
 * later, and setBackground on API 16 and later, with older fallbacks. requestLayoutSafely hands a
 * request made during a layout pass to LayoutRequester, which keeps reposting itself through
 * View.post until the pass has ended.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class LayoutUtils
{
   /**
    * Below API 18 this always reports false, even during layout.
    */
   @SuppressLint("NewApi")
   public static boolean isLaidOut( View v )
   {
      if( v == null )
         return false;

      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
         return false;

      return v.isInLayout();
   }

   @SuppressLint("NewApi")
   public static void requestLayoutSafely( View v )
   {
      if( v == null )
         return;

      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
         v.requestLayout();
      else
      {
         if( v.isInLayout() == false )
            v.requestLayout();
         else
            new LayoutRequester( v );
      }
   }

   /**
    * A request made while v is in layout is dropped, where requestLayoutSafely would defer it.
    */
   @SuppressLint("NewApi")
   public static void requestLayoutIfIdle( View v )
   {
      if( v == null )
         return;

      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
         v.requestLayout();
      else
      {
         if( v.isInLayout() == false )
            v.requestLayout();
      }
   }

   @SuppressLint("NewApi")
   public static void setBackgroundCompat( View v, Drawable d )
   {
      if( v == null )
         return;

      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
         //noinspection deprecation
         v.setBackgroundDrawable( d );
      else
         v.setBackground( d );
   }

   /**
    * The constructor queues the first attempt. Each run either requests layout or, if v is still
    * in layout, posts itself again.
    */
   private static class LayoutRequester implements Runnable
    {
       private final View      view;

       public LayoutRequester( View view )
       {
          this.view = view;
          this.view.post( this );
       }

       @Override
       @SuppressLint("NewApi")
       public void run()
       {
          View v = this.view;

          if( v == null )
             return;

          if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
             v.requestLayout();
          else
          {
             if( v.isInLayout() == false )
                view.requestLayout();
             else
                view.post( this );
          }
       }
    }
}
